/*
 * MyBatis mapper that finds or removes d_admin rows by email address.
 */
package net.misara.merchant.repository;

import net.misara.common.model.Admin;
import net.misara.common.repository.BaseMapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AdminMapper extends BaseMapper<Admin> {
    @Select("select * from d_admin where email = #{email}")
    Admin getAdminByEmail(String email);

    /**
     * Returns the number of deleted rows, which is 0 when the email is absent.
     */
    @Delete("delete from d_admin where email = #{email}")
    int deleteFromAdminByEmail(String email);
}
