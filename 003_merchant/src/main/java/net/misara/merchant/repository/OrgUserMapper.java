package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgUser;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface OrgUserMapper {

    /**
     * The aggregate always yields exactly one row, so the primitive boolean always gets a value.
     * It is true when at least one d_businesses row is linked to an account the user holds. The
     * "db.id is not null" filter turns that left join into an inner one.
     */
    @Select("select if(count(distinct db.id) > 0, TRUE, FALSE) from d_useraccount dua " +
            "         left join d_users du on dua.user_code = du.code " +
            "         left join d_businesses db on db.wallet_id = dua.account_code " +
            "where user_code = #{userCode}  " +
            " and db.id is not null")
    boolean isMoneyMoreMerchant(String userCode);


    /**
     * Only the three columns listed get explicit mappings. The rest go through automatic mapping.
     */
    @Select("SELECT "
            + "code, secret_key, salt, organisation_id, email, password, name, preferred_language, locked, roles_id, "
            + "activate, disabled, login_count, phone_num, login_multiple, payment_password "
            + "FROM d_users WHERE CODE = #{mcode}")
    @Results(value = {@Result(property = "secretKey", column = "secret_key"),
        @Result(property = "organisationId", column = "organisation_id"),
        @Result(property = "roleId", column = "roles_id")})
    OrgUser getMerchantUserByCode(String merchantCode);
   
    /**
     * The merchant_type filter in WHERE drops users with no organisation and users whose
     * merchant_type is NULL, because != NULL is never true. Without an ORDER BY, "limit 1" returns
     * any one matching row when several active users share the email. payment_password is not
     * loaded here.
     */
    @Select("SELECT "
            + "u.code, u.secret_key, u.salt, u.organisation_id, u.email, u.password, u.name, "
            + "u.preferred_language, u.locked, u.roles_id, "
            + "u.activate, u.disabled, u.login_count, u.phone_num, u.login_multiple from d_users u "
            + "         left join d_organisation d on u.organisation_id = d.id " +
            "where d.merchant_type != 'EWALLET' " +
            "  and u.disabled = 0 " +
            "  and email = #{email} limit 1 ")
    
    @Results(value = {@Result(property = "secretKey", column = "secret_key"),
        @Result(property = "organisationId", column = "organisation_id"),
        @Result(property = "roleId", column = "roles_id")})
    OrgUser getMerchantUserByEmail(String email);

 
    /**
     * Exactly one roles_id 0 user per organisation is expected. A second one makes MyBatis throw
     * on the single-object return.
     */
    @Select("SELECT "
            + "code, secret_key, salt, organisation_id, email, password, name, preferred_language, locked, roles_id, "
            + "activate, disabled, login_count, phone_num, login_multiple, payment_password "
            + "FROM d_users WHERE organisation_id = #{orgId} AND roles_id=0")
    @Results(value = {@Result(property = "secretKey", column = "secret_key"),
        @Result(property = "organisationId", column = "organisation_id"),
        @Result(property = "roleId", column = "roles_id")})
    OrgUser getAdminByOrgId(Integer orgId);

    /**
     * A single-object return throws if the phone number is shared. Use getMerchantUserListByPhone
     * where duplicates are possible.
     */
    @Select("SELECT "
            + "code, secret_key, salt, organisation_id, email, password, name, preferred_language, locked, roles_id, "
            + "activate, disabled, login_count, phone_num, login_multiple "
            + " FROM d_users WHERE phone_num = #{phone}")
    @Results(value = {@Result(property = "secretKey", column = "secret_key"),
        @Result(property = "organisationId", column = "organisation_id"),
        @Result(property = "roleId", column = "roles_id")})
    OrgUser getMerchantUserByPhone(String phone);

   
    @Select("SELECT "
            + "code, secret_key, salt, organisation_id, email, password, name, preferred_language, locked, roles_id, "
            + "activate, disabled, login_count, phone_num, login_multiple "
            + " FROM d_users WHERE phone_num = #{phone}")
    @Results(value = {@Result(property = "secretKey", column = "secret_key"),
        @Result(property = "organisationId", column = "organisation_id"),
        @Result(property = "roleId", column = "roles_id")})
    List<OrgUser> getMerchantUserListByPhone(String phone);

    /**
     * Unlike the email login lookups, there is no merchant_type or status filter. Several users
     * with one email make this throw.
     */
    @Select("SELECT password " + " FROM d_users WHERE email = #{email}")
    String getMerchantPasswordByEmail(String email);

    @Select("SELECT code " + " FROM d_users WHERE email = #{email}")
    String getCodeByEmail(String email);

    /**
     * Returns null when no user has this code.
     */
    @Select("SELECT organisation_id " + " FROM d_users WHERE code = #{code}")
    Integer getOrganisationIdByCode(String code);

    /**
     * Uses the same filters as getMerchantUserByEmail so both agree on which user is meant. With
     * no matching row there is no value for the primitive boolean, and MyBatis raises an error
     * instead of returning false.
     */
    @Select("SELECT u.locked from d_users u " +
            "         left join d_organisation d on u.organisation_id = d.id" +
            " where d.merchant_type != 'EWALLET' " +
            "  and email = #{email} " +
            "  and u.disabled = 0 limit 1 ")
    boolean getMerchantLockStatusByEmail(String email);

    @Select("SELECT locked " + " FROM d_users WHERE phone_num = #{phone}")
    boolean getLockStatusByPhone(String phone);

    /**
     * Joining d_organisation limits the change to non-EWALLET users. The return value is the
     * number of rows changed, which is 0 when the email matches no merchant user.
     */
    @Update("update d_users, d_organisation" +
            " set d_users.password = #{password}" +
            " where d_users.email = #{email}" +
            " and d_organisation.id = d_users.organisation_id" +
            " and d_organisation.merchant_type != 'EWALLET' "
    )
    int updateMerchantPasswordByEmail(@Param("password") String password, @Param("email") String email);

    @Update("update d_users" +
            " set password = #{password}" +
            " where code = #{userID}"
    )
    int updatePasswordByUserID(@Param("password") String password, @Param("userID") String userID);

    @Update("update d_users" +
            " set email = #{email}" +
            " where code = #{userID}"
    )
    int updateUserEmail(@Param("userID") String userID, @Param("email") String email);

    @Update("update d_users" +
            " set payment_password = #{password}" +
            " where code = #{userID}"
    )
    int updatePaymentPassowrd(@Param("userID") String userID, @Param("password") String password);

    /**
     * Matches on email alone, so every user with that email changes, including EWALLET users.
     */
    @Update("update d_users" +
            " set activate =#{activate}" +
            " where email = #{email}"
    )
    int updateActivate(@Param("activate") int activate, @Param("email") String email);

    @Update("update d_users" +
            " set disabled =#{disabled}" +
            " where email = #{email}"
    )
    int updateDisabled(@Param("disabled") int disabled, @Param("email") String email);

    @Update("update d_users, d_organisation" +
            " set d_users.login_count = #{loginCount} where email = #{email} " +
            "  and d_organisation.id = d_users.organisation_id " +
            "  and d_organisation.merchant_type != 'EWALLET'"
    )
    int updateMerchantLoginCount(@Param("loginCount") int loginCount, @Param("email") String email);

    /**
     * Filters on disabled and activate, which updateMerchantLoginCount does not. A disabled or
     * inactive user can be written by that method but not read here. No matching row raises an
     * error because the return type is primitive.
     */
    @Select("SELECT login_count from d_users u " +
            "         left join d_organisation d on u.organisation_id = d.id" +
            " where d.merchant_type != 'EWALLET' " +
            "  and u.disabled = 0 " +
            "  and u.activate = 1 " +
            "  and email = #{email} limit 1 ")

    int getMerchantLoginCount(@Param("email") String email);

    @Update("update d_users" +
            " set name = #{name}" +
            " where code = #{id}"
    )
    int updateUserNameById(@Param("name") String name, @Param("id") String id);

   
    @Update("update d_users" +
            " set roles_id = #{role}" +
            " where code = #{id}"
    )
    int updateUserRoleById(@Param("role") int role, @Param("id") String id);

    @Update("update d_users" +
            " set locked = 1" +
            " where email = #{email}"
    )
    int updateUserLockedByemail(@Param("email") String email);

    @Update("update d_users" +
            " set locked = 1" +
            " where phone_num = #{phone}"
    )
    int updateUserLockedByPhone(@Param("phone") String phone);

    /**
     * Unlocking exists only by email. Phone-locked users are unlocked through their email.
     */
    @Update("update d_users" +
            " set locked = 0" +
            " where email = #{email}"
    )
    int updateUserUnLockedByemail(@Param("email") String email);

    /**
     * Upsert. On a unique-key clash every listed column except code is overwritten with the values
     * passed in, so null fields on the user replace stored values. payment_password is never
     * written by either branch.
     */
    @Insert(
            "INSERT INTO d_users(" +
                    "code," +
                    "secret_key," +
                    "salt," +
                    "organisation_id, " +
                    "email, password, " +
                    "name, " +
                    "preferred_language, " +
                    "locked, " +
                    "roles_id, " +
                    "activate, " +
                    "disabled, " +
                    "login_count, " +
                    "phone_num" +
                    ")" +
                    " VALUES(" +
                    "#{code}," +
                    "#{secretKey}," +
                    "#{salt}," +
                    "#{organisationId}, " +
                    "#{email}, " +
                    "#{password}, " +
                    "#{name}, " +
                    "#{preferredLanguage}, " +
                    "#{locked}, " +
                    "#{roleId}, " +
                    "#{activate}, " +
                    "#{disabled}, " +
                    "#{loginCount}, " +
                    "#{phoneNum}" +
                    ") " +
                    "ON DUPLICATE KEY UPDATE secret_key=#{secretKey}, salt=#{salt}, organisation_id=#{organisationId}, email =  #{email}, password = #{password}, " +
                    "name = #{name}, " +
                    "preferred_language = #{preferredLanguage}, " +
                    "locked = #{locked}, " +
                    "roles_id = #{roleId}, " +
                    "activate = #{activate}, " +
                    "disabled = #{disabled}, " +
                    "login_count = #{loginCount}, " +
                    "phone_num = #{phoneNum}"
    )

   
    int insert(OrgUser user);

    @Delete("DELETE FROM d_users WHERE CODE = #{mcode}")
    int delete(String merchantCode);

    @Delete("DELETE FROM d_users WHERE email = #{email}")
    int deleteByEmail(String email);


    @Select("SELECT * " + " FROM d_notify_setting WHERE user_id = #{userId}")
    NotifySetting getNotify(@Param("userId") String userId);

   

    @Insert("INSERT INTO d_notify_setting (user_id, invoice_payment, settlements, system_update, promotions, " +
            "merchant_detail_change, online_payment)" +
            " VALUES (#{userId}, #{invoicePayment}, #{settlements}, #{systemUpdate}, #{promotions}, #{merchantDetailChange}, #{onlinePayment})")
    int addNotify(NotifySetting notifySetting);

    /**
     * Returns 0 when the user has no d_notify_setting row. addNotify must run first.
     */
    @Update("UPDATE d_notify_setting set invoice_payment=#{invoicePayment}, settlements=#{settlements}, " +
            "system_update=#{systemUpdate},  promotions=#{promotions}, merchant_detail_change=#{merchantDetailChange}, " +
            "online_payment=#{onlinePayment} WHERE user_id=#{userId}")
   
    int updateNotify(NotifySetting notifySetting);
}
