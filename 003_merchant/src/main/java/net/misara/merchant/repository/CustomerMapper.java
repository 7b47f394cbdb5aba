/*
 * MyBatis mapper that looks up customers by user id, phone number, hashed phone number or a list
 * of user ids. The single-customer reads share one column list that aliases snake_case columns to
 * camel-case properties.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.Customer;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface CustomerMapper {
    @Select("select id, user_id as userId, nickname, avatar_url as avatarUrl, description, email, mobile, verification_status as verificationStatus, first_name as firstName, last_name as lastName, gender, date_of_birth as dateOfBirth, source, referrer_id, create_date as createDate, modify_date as modifyDate " +
            "from d_customers where user_id = #{userId}")
    Customer getCustomerByUserId(String userId);

    /**
     * Compares the argument directly with the mobile_md5 column, so the caller must pass the hash,
     * not the raw number.
     */
    @Select("select id, user_id as userId, nickname, avatar_url as avatarUrl, description, email, mobile, verification_status as verificationStatus, first_name as firstName, last_name as lastName, gender, date_of_birth as dateOfBirth, source, referrer_id, create_date as createDate, modify_date as modifyDate " +
            "from d_customers where mobile_md5 = #{mobile}")
    Customer getCustomerByPhoneMD5(String mobile);

    /**
     * The sole unannotated parameter binds to #{phone} regardless of its Java name. An exact match
     * on the stored mobile value is required, and duplicates make the single-object return fail.
     */
    @Select("select id, user_id as userId, nickname, avatar_url as avatarUrl, description, email, mobile, verification_status as verificationStatus, first_name as firstName, last_name as lastName, gender, date_of_birth as dateOfBirth, source, referrer_id, create_date as createDate, modify_date as modifyDate " +
            "from d_customers where mobile = #{phone}")
    Customer getCustomerByPhone(String mobile);

    /**
     * Returns customers, not orders, whose user_id is in the list. It uses select * and the
     * model's column mapping rather than the aliases above, and the list is expected to be
     * non-empty.
     */
    @Select("<script>" +
            "SELECT * FROM d_customers WHERE user_id IN " +
            "       <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" close=\")\" separator=\",\"> " +
            "           #{item} " +
            "       </foreach>" +
            "</script>")
    List<Customer> getOrdersByIds(@Param("ids") List<String> ids);
}
