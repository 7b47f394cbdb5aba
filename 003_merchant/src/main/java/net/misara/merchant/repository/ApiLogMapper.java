/*
 * MyBatis mapper that pages through d_api_log rows using optional filters and records async task
 * results. The count and page queries share WHERE_CLAUSE, so a page and its total always apply the
 * same filters.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.common.domain.ApiLogQueryCondition;
import net.misara.merchant.model.ApiLog;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface ApiLogMapper extends BaseMapper<ApiLog> {

    /**
     * Each test adds a condition only when its field is non-null, and the <where> element drops
     * the leading "and", or leaves out WHERE when every field is null. The bound value wraps
     * fuzzyString in %, so "12" matches any order, user or wallet id containing "12". CDATA
     * protects the inclusive time bounds from XML parsing.
     */
    String WHERE_CLAUSE = "" +
            "<if test=\" fuzzyString != null\">" +
            "   <bind name=\"fuzzy_input\" value=\"'%' +  fuzzyString + '%'\"/>" +
            "</if>" +
            "<where>" +
            "<if test=\"status!=null\">" +
            "    and status=#{status}  " +
            "</if>" +
            "<if test=\"type!=null\">" +
            "      and type=#{type}  " +
            "</if>" +
            "<if test=\"startTime!=null\">" +
            " and <![CDATA[created >= #{startTime}]]> " +
            "</if>" +
            "<if test=\"endTime!=null\">" +
            "   and <![CDATA[created <= #{endTime}]]> " +
            "</if>" +
            "<if test=\"fuzzyString != null\">" +
            "   and   (" +
            "      order_id     like #{fuzzy_input} or" +
            "      user_id      like #{fuzzy_input} or" +
            "       wallet_id    like #{fuzzy_input}" +
            "    )" +
            "</if>" +
            "</where>";

    @Select({"<script>" +
            "SELECT count(*) FROM d_api_log " +
            WHERE_CLAUSE +
            "</script>"})
    int countApiLog(ApiLogQueryCondition condition);

    /**
     * Newest first; offset 40 with pageSize 20 returns rows 41 to 60.
     */
    @Select({"<script>" +
            "SELECT * FROM d_api_log " +
            WHERE_CLAUSE +
            " ORDER BY created DESC LIMIT #{offset}, #{pageSize}" +
            "</script>"})
    List<ApiLog> getApiLogByPage(ApiLogQueryCondition condition);

    /**
     * The taskContent value goes into task_result, the database stamps the UTC time, and the count
     * of inserted rows is returned.
     */
    @Insert("INSERT INTO misara20.d_async_record (task_name, task_result, task_status, log_datetime) VALUES (#{taskName}, #{taskContent}, #{taskStatus}, utc_timestamp())")
    int addAsyncLog(@Param("taskName") String taskName, @Param("taskContent") String taskContext, @Param("taskStatus") int status);
}
