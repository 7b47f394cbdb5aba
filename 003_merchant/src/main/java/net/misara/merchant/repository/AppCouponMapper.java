/*
 * MyBatis mapper for app coupons, the per-user coupon takes issued from them, and the per-user
 * eligibility rows for goods. Takes go through an insert, a partial update and several reads. The
 * reads filter on status and the deleted flag, with status 1 meaning usable and status 2 meaning
 * used within a transaction.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.AppGoodApplicableUser;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppCouponMapper {

    @Select("select * from d_app_coupons where id = #{id}")
    AppCouponDO getCouponById(@Param("id") Integer couponId);

    @Select("select * from d_app_coupon_takes where id = #{id}")
    AppCouponTakeDO getCouponTakeById(@Param("id") Integer couponTakeId);

    /**
     * A take is usable only when it is not deleted, has status 1 and has both activated_on and
     * taken_on set. utcNow must fall within the validity window, inclusive at both ends, and a
     * null bound is replaced by an extreme value so the window stays open on that side. At most
     * one row is returned, in no set order.
     */
    @Select("select * from d_app_coupon_takes where deleted = 0 and coupon_id = #{couponId} and user_id = #{userId} " +
            "and status = 1 and activated_on is not null and taken_on is not null  " +
            " and #{utcNow} between (ifnull(valid_from, '2000-01-01 00:00:00')) and (ifnull(valid_to, '9999-12-31 00:00:00')) " +
            "limit 1")
    AppCouponTakeDO getUsableCouponTakeByCouponIdAndUserIdAndValidDate(@Param("couponId") Integer couponId,
                                                                       @Param("userId") String userId,
                                                                       @Param("utcNow") String utcNow);

    /**
     * With generated keys enabled, MyBatis writes the new id back into couponTake.id. The return
     * value is the inserted row count, not the id.
     */
    @Insert("insert into d_app_coupon_takes (coupon_id, user_id, status, taken_on, activated_on, deleted, created_on, prepaid_wallet_code) " +
            "value(#{couponId}, #{userId}, #{status}, #{takenOn}, #{activatedOn}, #{deleted}, #{createdOn}, #{prepaidWalletCode})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertCouponTake(AppCouponTakeDO couponTake);

    /**
     * Counts only non-deleted takes that have a user assigned; unassigned takes are left out.
     */
    @Select("select count(1) from d_app_coupon_takes where coupon_id = #{couponId} and deleted = 0 and user_id is not null")
    int countAssignedCouponTakesByCouponId(@Param("couponId") Integer couponId);

    /**
     * Each non-null argument adds one "column = value, " assignment, and modified_on is always
     * written last, so the trailing commas stay valid. Because a null argument means "leave
     * unchanged", this update cannot set any of those columns to NULL. It returns the number of
     * matched rows, which is 0 for an unknown id.
     */
    @Update({"<script>" +
            "update d_app_coupon_takes set " +
            "  <if test=\"userId!=null\">user_id = #{userId}, </if>" +
            "  <if test=\"transactionId!=null\">transaction_id = #{transactionId}, </if>" +
            "  <if test=\"validFrom!=null\">valid_from = #{validFrom}, </if>" +
            "  <if test=\"validTo!=null\">valid_to = #{validTo}, </if>" +
            "  <if test=\"status!=null\">status = #{status}, </if>" +
            "  <if test=\"takenOn!=null\">taken_on = #{takenOn}, </if>" +
            "  <if test=\"activatedOn!=null\">activated_on = #{activatedOn}, </if>" +
            "  <if test=\"usedOn!=null\">used_on = #{usedOn}, </if>" +
            "  <if test=\"deleted!=null\">deleted = #{deleted}, </if>" +
            "  <if test=\"price!=null\">price = #{price}, </if>" +
            "  <if test=\"discount!=null\">discount = #{discount}, </if>" +
            "  <if test=\"fee!=null\">fee = #{fee}, </if>" +
            "  <if test=\"snapshot!=null\">snapshot = #{snapshot}, </if>" +
            "  <if test=\"prepaidWalletCode!=null\">prepaid_wallet_code = #{prepaidWalletCode}, </if>" +
            " modified_on = #{modifiedOn} where id = #{id}" +
            "</script>"})
    int updateCouponTakeById(@Param("id") Integer couponTakeId,
                             @Param("userId") String userId,
                             @Param("transactionId") String transactionId,
                             @Param("validFrom") String validFrom,
                             @Param("validTo") String validTo,
                             @Param("status") Integer status,
                             @Param("takenOn") String takenOn,
                             @Param("activatedOn") String activatedOn,
                             @Param("usedOn") String usedOn,
                             @Param("deleted") Boolean deleted,
                             @Param("price") BigDecimal price,
                             @Param("discount") BigDecimal discount,
                             @Param("fee") BigDecimal fee,
                             @Param("snapshot") String snapshot,
                             @Param("modifiedOn") String modifiedOn,
                             @Param("prepaidWalletCode") String prepaidWalletCode);

    /**
     * Returns every non-deleted take with status 2 for the user and transaction, or an empty list.
     */
    @Select("select * from d_app_coupon_takes where user_id = #{userId} and transaction_id = #{transactionId} " +
            "and status = 2 and deleted = 0")
    List<AppCouponTakeDO> getUsedCouponTakesByUserIdAndTransactionId(@Param("userId") String userId, @Param("transactionId") String v2TransactionId);

    /**
     * Only status 0 or 1 counts. When several rows qualify, the lowest id wins.
     */
    @Select("select * from d_app_good_applicable_users where good_type = #{goodType} and good_id = #{goodId} and user_id = #{userId} " +
            "and status in (0, 1) order by id asc limit 1")
    AppGoodApplicableUser getFirstValidGoodApplicableUserByGoodTypeAndGoodIdAndUserId(@Param("goodType") Integer goodType,
                                                                                      @Param("goodId") Integer goodId,
                                                                                      @Param("userId") String userId);

    /**
     * The status is always set, while the virtual good order id changes only when one is given.
     * modified_on comes from the database's UTC clock.
     */
    @Update("<script>" +
            "  update d_app_good_applicable_users set status = #{status}, " +
            " <if test=\"vgOrderId!=null\"> virtual_good_order_id = #{vgOrderId}, </if> " +
            " modified_on = utc_timestamp() " +
            " where id = #{id}" +
            "</script>")
    int updateGoodApplicableUserStatusAndVirtualGoodOrderIdById(@Param("id") int id, @Param("status") int status, @Param("vgOrderId") String virtualGoodOrderId);
}
