/*
 * Keeps a per-user notification inbox in d_notification, where each row has a user, an integer
 * type, a read flag and a data payload. addNotify always creates rows with read set to 0. The read
 * flag can then be set for one notification, for one type, or for all of a user's notifications.
 * read is written in backticks because READ is a reserved word in MySQL. Every statement filters
 * by user, so changes never reach another user's rows.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.Notification.NotifyModel;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface NotificationMapper {
    /**
     * Pages newest first by id. start is a row offset and size is the maximum row count, so start
     * 0 with size 20 gives the first page and start 20 gives the next.
     */
    @Select(
            "SELECT * FROM d_notification where user = #{user} and type = #{type} "
                    + " ORDER BY id desc LIMIT #{start}, #{size}")
    List<NotifyModel> getNotifyByUser(@Param("user") String user,
                                      @Param("type") int type,
                                      @Param("start") int start,
                                      @Param("size") int size);

    /**
     * Matching on user and type as well as id means an id that belongs to another user or type
     * updates nothing and returns 0.
     */
    @Update(
            "UPDATE d_notification SET `read`=#{read}"
                    + " where user = #{user} and type = #{type} and id = #{id};")
    int setNotifyRead(@Param("user") String user,
                      @Param("type") int type,
                      @Param("id") int id,
                      @Param("read") int read);


    @Update(
            "UPDATE d_notification SET `read`=#{read}"
                    + " where user = #{user} and type = #{type};")
    int setNotifyReadByUserAndType(
            @Param("user") String user, @Param("type") int type,
            @Param("read") int read);

    @Update(
            "UPDATE d_notification SET `read`=#{read}"
                    + " where user = #{user};")
    int setNotifyReadByUser(
            @Param("user") String user,
            @Param("read") int read);

    @Delete(
            "DELETE FROM d_notification where user = #{user}"
                    + " and type = #{type} and id = #{id}")
    int delNotify(
            @Param("user") String user,
            @Param("type") int type,
            @Param("id") int id);

    /**
     * Stores data as the given string without transforming it.
     */
    @Insert(
            "INSERT INTO d_notification("
                    + "user, type, `read`, data)"
                    + " VALUES(#{user}, #{type}, 0, #{data})")
    int addNotify(
            @Param("user") String user,
            @Param("type") int type,
            @Param("data") String data);




}
