/*
 * MyBatis mapper that adds, removes and looks up blacklisted user codes in a single table.
 */
package net.misara.merchant.repository;

import net.misara.merchant.model.BlackList;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface BlackListMapper {
    @Insert("INSERT INTO d_blacklist(user_code,add_date) VALUES(#{code}, #{add_date})")
    int insert(@Param("code") String code, @Param("add_date") String add_date);

    /**
     * With a single unannotated parameter, MyBatis binds it to the #{user_code} placeholder
     * whatever its name. Every row for that code is deleted, and the count is returned.
     */
    @Delete("DELETE FROM d_blacklist WHERE user_code = #{user_code}")
    int delete(String userCode);

    /**
     * Returns one entry or null; more than one row for the same code would make the single-object
     * return fail.
     */
    @Select("SELECT id,user_code,add_date FROM d_blacklist WHERE user_code = #{user_code}")
    BlackList getBlackListByCode(String userCode);
}
