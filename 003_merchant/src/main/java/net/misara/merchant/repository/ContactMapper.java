/*
 * MyBatis mapper for a user's saved contacts, keyed by user code and account code. Reads use the
 * connection's default schema, while writes name the misara20 schema.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.ContactInfo;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface ContactMapper {
    /**
     * The single unannotated parameter binds to #{userCode}; returns all contacts of the user, or
     * an empty list.
     */
    @Select("select * from d_contact_info where user_code = #{userCode} ")
    List<ContactInfo> getAllContacts(String userCode);

    /**
     * Returns one contact or null; duplicate user and account pairs make the single-object return
     * fail.
     */
    @Select("select * from d_contact_info where user_code = #{userCode} and account_code = #{accountCode}")
    ContactInfo getOneContact(@Param("userCode") String userCode, @Param("accountCode") String accountCode);

    /**
     * Schema-qualified with misara20, unlike the selects, so it writes there whatever the
     * connection's default schema is.
     */
    @Insert("INSERT INTO misara20.d_contact_info (user_code, account_code, contact_info) VALUES (#{userCode}, #{accountCode}, #{info})")
    int saveContact(@Param("userCode") String userCode, @Param("accountCode") String accountCode, @Param("info") String info);

    /**
     * Uses the same misara20 schema as saveContact, so deletes reach the rows that inserts wrote.
     * Returns the number removed, 0 if none.
     */
    @Delete("DELETE FROM misara20.d_contact_info where user_code = #{userCode}   and account_code = #{accountCode}")
    int deleteContact(@Param("userCode") String userCode, @Param("accountCode") String accountCode);
}
