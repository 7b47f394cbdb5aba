/*
 * MyBatis mapper that reads and writes coupon definitions, per-user coupon takes, user grants for
 * goods and pre-coupon vouchers. A take can sit as a pooled row with status 0 and no user.
 * assignedCouponTake claims it for a user, updateCouponTakeById changes chosen columns, and
 * releaseCouponTakeById returns it to the pool. Each paged list query has a count query with the
 * same filters, and the two must stay in step so totals match pages. Validity is checked by
 * comparing a caller-supplied utcNow string with valid_from/valid_to, where a null bound counts as
 * open.
 */
package net.misara.common.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.AppGoodApplicableUser;
import net.misara.common.model.BusinessDO;
import net.misara.common.model.VirtualGoodVoucherDO;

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

    /**
     * Returns null when no coupon has this id.
     */
    @Select("select * from d_app_coupons " +
            "where id = #{id}")
    AppCouponDO getCouponById(@Param("id") Integer id);

    /**
     * Starts from the coupon's wallet links and joins each linked wallet to its businesses, so
     * distinct keeps one row per business when several links reach it. The join to d_app_coupons
     * filters nothing.
     */
    @Select("select distinct dbs.* from d_app_coupon_applicable_wallets dacaw " +
            "         left join d_app_coupons dac on dacaw.coupon_id = dac.id " +
            "         left join d_businesses dbs on dacaw.wallet_id = dbs.wallet_id" +
            " where dacaw.coupon_id = #{couponId} ")
    List<BusinessDO> getBusinessByCouponId(Integer couponId);

    /**
     * A null list drops the where clause and returns every coupon. Callers should pass null or a
     * non-empty list, because an empty list renders an empty in-list.
     */
    @Select("<script> " +
            " select * from d_app_coupons" +
            "  <if test=\"ids!=null\"> where id in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"ids\" " +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "    </foreach>" +
            "  </if></script>")
    List<AppCouponDO> getCouponsByIds(@Param("ids") List<Integer> ids);

    /**
     * Only coupons with status 1 that are linked to at least one wallet are returned. Any null
     * argument drops its filter. There is no distinct, so a coupon linked to two of the given
     * wallets comes back twice. A null valid_from or valid_to is replaced by a far past or far
     * future sentinel, so a coupon with no dates passes the window check.
     */
    @Select("<script> " +
            " select ac.* from d_app_coupons ac, d_app_coupon_applicable_wallets acaw " +
            " where ac.id = acaw.coupon_id and ac.status = 1 " +
            "  <if test=\"showFront!=null\"> and ac.show_front = #{showFront} </if>" +
            "  <if test=\"takable!=null\"> and ac.takable = #{takable} </if>" +
            "  <if test=\"walletIds!=null\"> and acaw.wallet_id in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"walletIds\" " +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "    </foreach>" +
            "  </if>" +
            "  <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(valid_from, '2000-01-01 00:00:00')) and (ifnull(valid_to, '9999-12-31 00:00:00')) </if>" +
            "</script>")
    List<AppCouponDO> getCouponsByTakableAndWalletIdsAndValidDate(@Param("takable") Boolean takable,
                                                                  @Param("walletIds") List<String> walletIds,
                                                                  @Param("utcNow") String utcNow,
                                                                  @Param("showFront") Boolean showFront);

    /**
     * Finds this user's taken takes of one coupon that are not deleted, have status 0 or 1, and
     * whose own validity window contains utcNow. Null bounds are treated as open.
     */
    @Select("select * from d_app_coupon_takes " +
            "  where coupon_id = #{couponId} and user_id = #{userId} and deleted = 0 and status in (0, 1) and taken_on is not null " +
            "  and #{utcNow} between (ifnull(valid_from, '2000-01-01 00:00:00')) and (ifnull(valid_to, '9999-12-31 00:00:00'))")
    List<AppCouponTakeDO> getUnusedCouponTakesByCouponIdAndUserIdAndValidDate(@Param("couponId") Integer couponId,
                                                                              @Param("userId") String userId,
                                                                              @Param("utcNow") String utcNow);

    /**
     * Paged list of a user's usable takes, limited to coupons with takable = 1 and ordered by
     * taken_on newest first. MySQL reads limit as offset then row count, so offset 20 and limit 10
     * return rows 21 to 30. Both must be non-null. The filters must match
     * countUnusedCouponTakesByUserIdAndValidDate.
     */
    @Select("<script>" +
            " select act.* from d_app_coupon_takes act, d_app_coupons ac " +
            "  where act.deleted = 0 and act.status in (0, 1) and ac.id = act.coupon_id and act.taken_on is not null and ac.takable = 1" +
            "  <if test=\"couponTypes!=null\"> and ac.type in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"couponTypes\" " +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "    </foreach>" +
            "   </if>" +
            "  <if test=\"userId!=null\"> and act.user_id = #{userId} </if>" +
            "  <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(act.valid_from, '2000-01-01 00:00:00')) and (ifnull(act.valid_to, '9999-12-31 00:00:00')) </if>" +
            " order by act.taken_on desc limit #{offset}, #{limit}" +
            "</script>")
    List<AppCouponTakeDO> getUnusedCouponTakesByUserIdAndValidDate(@Param("couponTypes") List<Integer> couponTypes,
                                                                   @Param("userId") String userId,
                                                                   @Param("utcNow") String utcNow,
                                                                   @Param("limit") Integer limit,
                                                                   @Param("offset") Integer offset);

    /**
     * Count with exactly the same filters as getUnusedCouponTakesByUserIdAndValidDate, used as the
     * total for its pages.
     */
    @Select("<script>" +
            " select count(1) from d_app_coupon_takes act, d_app_coupons ac " +
            "  where act.deleted = 0 and act.status in (0, 1) and ac.id = act.coupon_id and act.taken_on is not null and ac.takable = 1" +
            "  <if test=\"couponTypes!=null\"> and ac.type in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"couponTypes\" " +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "    </foreach>" +
            "   </if>" +
            "  <if test=\"userId!=null\"> and act.user_id = #{userId} </if>" +
            "  <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(act.valid_from, '2000-01-01 00:00:00')) and (ifnull(act.valid_to, '9999-12-31 00:00:00')) </if>" +
            "</script>")
    int countUnusedCouponTakesByUserIdAndValidDate(@Param("couponTypes") List<Integer> couponTypes,
                                                       @Param("userId") String userId,
                                                       @Param("utcNow") String utcNow);

    /**
     * A take counts as invalid when its status is 2, or when its status is 0 or 1 and utcNow falls
     * outside its window. If utcNow is null, only status 2 qualifies. Takes with any other status
     * are never returned. The filters must match countInvalidCouponTakesByUserIdAndValidDate.
     */
    @Select("<script>" +
            " select act.* from d_app_coupon_takes act, d_app_coupons ac " +
            "  where act.deleted = 0 and ac.id = act.coupon_id and act.taken_on is not null and ac.takable = 1" +
            "  <if test=\"couponTypes!=null\"> and ac.type in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"couponTypes\" " +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "    </foreach>" +
            "  </if>" +
            "  <if test=\"userId!=null\"> and act.user_id = #{userId} </if>" +
            "  <if test=\"utcNow!=null\"> and (act.status = 2 or (act.status in (0, 1) and #{utcNow} not between (ifnull(act.valid_from, '2000-01-01 00:00:00')) and (ifnull(act.valid_to, '9999-12-31 00:00:00')))) </if>" +
            "  <if test=\"utcNow==null\"> and act.status = 2 </if>" +
            " order by act.taken_on desc limit #{offset}, #{limit}" +
            "</script>")
    List<AppCouponTakeDO> getInvalidCouponTakesByUserIdAndValidDate(@Param("couponTypes") List<Integer> couponTypes,
                                                                    @Param("userId") String userId,
                                                                    @Param("utcNow") String utcNow,
                                                                    @Param("limit") Integer limit,
                                                                    @Param("offset") Integer offset);

    /**
     * Count with exactly the same filters as getInvalidCouponTakesByUserIdAndValidDate.
     */
    @Select("<script>" +
            " select count(1) from d_app_coupon_takes act, d_app_coupons ac " +
            "  where act.deleted = 0 and ac.id = act.coupon_id and act.taken_on is not null and ac.takable = 1" +
            "  <if test=\"couponTypes!=null\"> and ac.type in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"couponTypes\" " +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "    </foreach>" +
            "  </if>" +
            "  <if test=\"userId!=null\"> and act.user_id = #{userId} </if>" +
            "  <if test=\"utcNow!=null\"> and (act.status = 2 or (act.status in (0, 1) and #{utcNow} not between (ifnull(act.valid_from, '2000-01-01 00:00:00')) and (ifnull(act.valid_to, '9999-12-31 00:00:00')))) </if>" +
            "  <if test=\"utcNow==null\"> and act.status = 2 </if>" +
            "</script>")
    int countInvalidCouponTakesByUserIdAndValidDate(@Param("couponTypes") List<Integer> couponTypes,
                                                    @Param("userId") String userId,
                                                    @Param("utcNow") String utcNow);

    /**
     * Counts non-deleted takes of the coupon that have a user, whatever their status, transaction
     * or validity.
     */
    @Select("select count(1) from d_app_coupon_takes " +
            "  where coupon_id = #{couponId} and deleted = 0 and user_id is not null")
    int countAssignedCouponTakesByCouponId(@Param("couponId") Integer couponId);

    /**
     * Takes from the pool: status 0 and every assignment column null, which is the state that
     * releaseCouponTakeById writes. They are returned oldest created first, up to limit rows.
     */
    @Select("select * from d_app_coupon_takes " +
            "  where coupon_id = #{couponId} and deleted = 0 and " +
            "  status = 0 " +
            "  and user_id is null " +
            "  and transaction_id is null " +
            "  and valid_from is null " +
            "  and valid_to is null " +
            "  and taken_on is null " +
            "  and activated_on is null " +
            "  and used_on is null " +
            "  and price is null " +
            "  and discount is null " +
            "  and fee is null " +
            "  and snapshot is null " +
            " order by created_on asc limit #{limit}")
    List<AppCouponTakeDO> getUnassignedCouponTakesByCouponId(@Param("couponId") Integer couponId,
                                                        @Param("limit") Integer limit);

    /**
     * Uses the same pool filter as getUnassignedCouponTakesByCouponId. Keep the two identical.
     */
    @Select("select count(1) from d_app_coupon_takes " +
            "  where coupon_id = #{couponId} and deleted = 0 and " +
            "  status = 0 " +
            "  and user_id is null " +
            "  and transaction_id is null " +
            "  and valid_from is null " +
            "  and valid_to is null " +
            "  and taken_on is null " +
            "  and activated_on is null " +
            "  and used_on is null " +
            "  and price is null " +
            "  and discount is null " +
            "  and fee is null " +
            "  and snapshot is null")
    int countUnassignedCouponTakesByCouponId(@Param("couponId") Integer couponId);

    /**
     * Only non-null arguments are written, so passing null leaves a column unchanged and this
     * method cannot clear a column. Use releaseCouponTakeById to clear one. Every optional clause
     * ends in a comma, which works only because modified_on is always written last. Returns the
     * number of rows matched by id, so 0 means no such take. transaction_id cannot be set here.
     */
    @Update("<script>" +
            "update d_app_coupon_takes set " +
            "  <if test=\"userId!=null\">user_id = #{userId}, </if>" +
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
            "  <if test=\"virtualGoodOrderId!=null\">virtual_good_order_id = #{virtualGoodOrderId}, </if>" +
            "  <if test=\"prepaidWalletCode!=null\">prepaid_wallet_code = #{prepaidWalletCode}, </if>" +
            " modified_on = #{modifiedOn} where id = #{id}" +
            "</script>")
    int updateCouponTakeById(@Param("id") Integer id,
                          @Param("userId") String userId,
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
                          @Param("virtualGoodOrderId") String virtualGoodOrderId,
                          @Param("modifiedOn") String modifiedOn,
                          @Param("prepaidWalletCode") String prepaidWalletCode);

    /**
     * Clears every assignment column and sets status to 0, so the row matches the pool filter
     * again as long as deleted is 0. deleted, virtual_good_order_id and prepaid_wallet_code are
     * not changed. There is no check of the row's current state.
     */
    @Update("update d_app_coupon_takes set " +
            "user_id = null, transaction_id = null, valid_from = null, valid_to = null, " +
            "status = 0, taken_on = null, activated_on = null, used_on = null, " +
            "   price = null, discount = null, fee = null, snapshot = null, modified_on = #{modifiedOn}" +
            " where id = #{id}")
    int releaseCouponTakeById(@Param("id") Integer id,
                          @Param("modifiedOn") String modifiedOn);

    /**
     * The condition on dac.valid_to makes the left join act as an inner join, and a coupon with a
     * null valid_to matches nothing. Unlike the pool query, this one checks only user_id, treating
     * an empty string like null, and deleted, not status or other columns. With no order by, which
     * matching row is returned is not fixed, and null is returned when none match.
     */
    @Select("select dact.* from d_app_coupon_takes dact" +
            "          left join d_app_coupons dac" +
            "                    on dact.coupon_id = dac.id" +
            " where dac.valid_to > utc_timestamp() " +
            "  and (user_id = '' or user_id is null) " +
            "  and deleted = 0 " +
            "  and coupon_id = #{appCouponId} limit 1 ")
    AppCouponTakeDO getUnassignedCouponTake(@Param("appCouponId") Integer appCouponId);

    /**
     * Claims a take for the user, with all timestamps set to the database's UTC time and status
     * set to 1. The coupon's valid_days sets valid_to. A negative value uses the coupon's
     * valid_to. Otherwise the earlier of the coupon's end and now plus valid_days is used: with 7
     * days and a coupon ending in 30 days the take ends in 7 days, and if the coupon ends in 3
     * days the take ends in 3. The current user_id and status are not checked.
     */
    @Update("update d_app_coupon_takes, d_app_coupons " +
            "set d_app_coupon_takes.user_id     = #{userId}, " +
            "    d_app_coupon_takes.taken_on    = utc_timestamp(), " +
            "    d_app_coupon_takes.activated_on= utc_timestamp(), " +
            "    d_app_coupon_takes.modified_on = utc_timestamp(), " +
            "    d_app_coupon_takes.valid_from  = utc_timestamp(), " +
            "    d_app_coupon_takes.valid_to    = " +
            "                if(d_app_coupons.valid_days < 0, d_app_coupons.valid_to, " +
            "    least(d_app_coupons.valid_to, utc_timestamp() + interval d_app_coupons.valid_days day)), " +
            "    d_app_coupon_takes.status      = 1" +
            " where d_app_coupon_takes.id = #{appCouponTakeId} and d_app_coupon_takes.coupon_id = d_app_coupons.id ")
    Integer assignedCouponTake(@Param("appCouponTakeId") Integer appCouponTakeId, @Param("userId") String userId);

    /**
     * status is always inserted as 0, whatever the object holds, and no generated key is written
     * back.
     */
    @Insert("INSERT INTO d_app_good_applicable_users (`good_type`, `good_id`, `user_id`, `valid_from`, `valid_to`, " +
            "                                                       `created_on`, `status`)" +
            " VALUES (#{goodType}, #{goodId}, #{userId}, #{validFrom}, #{validTo}, #{createdOn}, 0)")
    int insertGoodApplicable(AppGoodApplicableUser goodApplicableUser);

    /**
     * Paged list of the user's grants with status 0 or 1, newest id first. A null utcNow drops the
     * window check. offset and limit must be non-null. The filters must match
     * countGoodApplicableUsersByUserIdAndValidDate.
     */
    @Select("<script>" +
            " select acau.* from d_app_good_applicable_users acau where acau.user_id = #{userId}" +
            "  <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(acau.valid_from, '2000-01-01 00:00:00')) and (ifnull(acau.valid_to, '9999-12-31 00:00:00')) </if>" +
            " and acau.status in (0, 1)" +
            " order by acau.id desc limit #{offset}, #{limit}" +
            "</script>")
    List<AppGoodApplicableUser> getGoodApplicableUsersByUserIdAndValidDate(@Param("userId") String userId,
                                                                    @Param("utcNow") String utcNow,
                                                                    @Param("limit") Integer limit,
                                                                    @Param("offset") Integer offset);

    /**
     * Count with the same filters as getGoodApplicableUsersByUserIdAndValidDate.
     */
    @Select("<script>" +
            " select count(1) from d_app_good_applicable_users acau where acau.user_id = #{userId}" +
            "  <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(acau.valid_from, '2000-01-01 00:00:00')) and (ifnull(acau.valid_to, '9999-12-31 00:00:00')) </if>" +
            " and acau.status in (0, 1)" +
            "</script>")
    int countGoodApplicableUsersByUserIdAndValidDate(@Param("userId") String userId,
                                                     @Param("utcNow") String utcNow);

    /**
     * status is always written. vgOrderId and validTo are written only when non-null. modified_on
     * uses the database's UTC time.
     */
    @Update("<script> update d_app_good_applicable_users set status = #{status}, " +
            "<if test=\"vgOrderId!=null\"> virtual_good_order_id = #{vgOrderId}, </if>" +
            "<if test=\"validTo!=null\"> valid_to = #{validTo}, </if>" +
            " modified_on = utc_timestamp() " +
            " where id = #{id}</script>")
    int updateGoodApplicableUserStatusAndVirtualGoodOrderIdById(@Param("id") int id,
                                                                @Param("status") int status,
                                                                @Param("vgOrderId") String vgOrderId,
                                                                @Param("validTo") String validTo);

    /**
     * Grants whose valid_to is before utcNow, of any status. A null valid_to never compares true,
     * so such grants are never returned.
     */
    @Select("select * from d_app_good_applicable_users where #{utcNow} > valid_to")
    List<AppGoodApplicableUser> getExpiredApplicableUsers(@Param("utcNow") String utcNow);

    /**
     * useGeneratedKeys writes the new row id back into couponTake.id. The return value is the
     * inserted row count. Price, discount, fee, snapshot and transaction_id are left unset.
     */
    @Insert("insert into d_app_coupon_takes (coupon_id, user_id, status, taken_on, activated_on, deleted, created_on, valid_from, valid_to, prepaid_wallet_code) " +
            " value(#{couponId}, #{userId}, #{status}, #{takenOn}, #{activatedOn}, #{deleted}, #{createdOn}, #{validFrom}, #{validTo}, #{prepaidWalletCode})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertCouponTake(AppCouponTakeDO couponTake);

    /**
     * Counts non-deleted takes of this user and coupon that carry a transaction_id.
     */
    @Select("select count(1) from d_app_coupon_takes where user_id = #{userId} and coupon_id = #{couponId} and transaction_id is not null and deleted = 0")
    int countUsedCouponTakesByUserIdAndCouponId(@Param("userId") String userId, @Param("couponId") Integer couponId);

    /**
     * Exact match on all four keys, returning the lowest id. A null vgOrderId matches nothing,
     * because SQL equality with null is never true, so the result is null.
     */
    @Select("select * from d_app_good_applicable_users where good_type = #{goodType} and good_id = #{goodId} and " +
            " user_id = #{userId} and virtual_good_order_id = #{vgOrderId} " +
            "order by id asc limit 1")
    AppGoodApplicableUser getGoodApplicableUserByGoodTypeAndGoodIdAndUserIdAndVirtualGoodOrderId(@Param("goodType") Integer goodType,
                                                                                                 @Param("goodId") Integer goodId,
                                                                                                 @Param("userId") String userId,
                                                                                                 @Param("vgOrderId") String vgOrderId);

    /**
     * Returns the user's oldest grant with status 0 for this good, or null.
     */
    @Select("select * from d_app_good_applicable_users where good_type = #{goodType} and good_id = #{goodId} and " +
            " user_id = #{userId} and status = 0 " +
            "order by id asc limit 1")
    AppGoodApplicableUser getFirstUnusedGoodApplicableUserByGoodTypeAndGoodIdAndUserId(@Param("goodType") Integer goodType,
                                                                                     @Param("goodId") Integer goodId,
                                                                                     @Param("userId") String userId);

    /**
     * Returns the take only if it belongs to this user. Deleted rows are not excluded.
     */
    @Select("select * from d_app_coupon_takes where id = #{id} and user_id = #{userId}")
    AppCouponTakeDO getAppCouponTakeByIdAndUserId(@Param("id") Integer id, @Param("userId") String userId);

    /**
     * Coupons granted to the user through good_type 1 grants with status 0 or 1 whose wallet links
     * include the given business's wallet. There is no distinct, so several matching grants or
     * links repeat a coupon. A null utcNow skips the grant window check.
     */
    @Select("<script> " +
            " select c.* from d_app_coupons c, d_app_good_applicable_users gau, d_app_coupon_applicable_wallets caw, d_businesses b" +
            "    where gau.good_type = 1 and gau.user_id = #{userId} and c.id = gau.good_id and caw.coupon_id = c.id and b.wallet_id = caw.wallet_id and b.id = #{businessId}" +
            "   and gau.status in (0, 1)" +
            "   <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(gau.valid_from, '2000-01-01 00:00:00')) and (ifnull(gau.valid_to, '9999-12-31 00:00:00')) </if>" +
            "</script>")
    List<AppCouponDO> getSpecialCouponsByBusinessIdAndUserId(@Param("businessId") Integer businessId
                                                           , @Param("userId") String userId
                                                           , @Param("utcNow") String utcNow);

    /**
     * The where conditions make every left join act as an inner join. Prize logs are not filtered
     * by user; they only decide which coupons, those named by prizes with item_type 3, are
     * considered. The user's usable, in-window takes of those coupons are then kept when the
     * coupon is linked to the business's wallet. distinct removes repeats caused by several prize
     * logs.
     */
    @Select("select distinct dact.* from d_app_activity_prize_logs daapl" +
            "  left join d_app_activity_prize daap on daapl.prize_id = daap.id" +
            "  left join d_app_coupon_takes dact on dact.coupon_id = daap.item_id" +
            "  left join d_app_coupons dac on dac.id = dact.coupon_id" +
            "  left join d_businesses b on b.id = #{businessId}" +
            "  left join d_app_coupon_applicable_wallets caw on caw.wallet_id = b.wallet_id" +
            "  where daap.item_type = 3" +
            "    and dact.user_id = #{userId}" +
            "    and (#{utcNow} between ifnull(dact.valid_from, '2000-01-01 00:00:00') and ifnull(dact.valid_to, '9999-12-31 00:00:00'))" +
            "    and dac.id = caw.coupon_id " +
            "    and dact.deleted = 0 and dact.status in (0, 1) and dact.taken_on is not null")
    List<AppCouponTakeDO> getSpecialCouponTakesByBusinessIdAndUserId(@Param("businessId") Integer businessId
                                                                    , @Param("userId") String userId
                                                                    , @Param("utcNow") String utcNow);

    /**
     * Uses the coupon's own validity window, not the grant's, to decide which good_type 1 grants
     * with status 0 or 1 are still current.
     */
    @Select("select distinct agau.* from d_app_good_applicable_users agau, d_app_coupons ap " +
            "  where agau.good_type = 1 and ap.id = agau.good_id" +
            "  and agau.status in (0, 1)" +
            "  and #{utcNow} between (ifnull(ap.valid_from, '2000-01-01 00:00:00')) and (ifnull(ap.valid_to, '9999-12-31 00:00:00'))")
    List<AppGoodApplicableUser> getNonExpiredCouponApplicableUsers(@Param("utcNow")String utcNow);

    /**
     * A coupon with a null valid_to is treated as ending far in the future, so its grants never
     * count as expired here.
     */
    @Select("select distinct agau.* from d_app_good_applicable_users agau, d_app_coupons ap " +
            "  where agau.good_type = 1 and ap.id = agau.good_id" +
            "  and agau.status in (0, 1)" +
            "  and #{utcNow} > (ifnull(ap.valid_to, '9999-12-31 00:00:00'))")
    List<AppGoodApplicableUser> getExpiredCouponApplicableUsers(@Param("utcNow") String utcNow);

    @Select("select act.* from d_app_coupon_takes act where act.user_id = #{userId} and act.coupon_id = #{couponId} and deleted = 0 ")
    List<AppCouponTakeDO> getAppCouponTakesByUserIdAndCouponId(@Param("userId") String userId, @Param("couponId") Integer couponId);

    /**
     * Follows good_type 2 grants through the virtual good to its pre-coupon and keeps those whose
     * pre-coupon window contains utcNow.
     */
    @Select("select distinct agau.*, pc.* from d_app_good_applicable_users agau, d_virtual_goods vg, d_pre_coupon pc " +
            "  where agau.good_type = 2 and agau.good_id = vg.id and vg.detail_id = pc.id" +
            "  and agau.status in (0, 1)" +
            "  and #{utcNow} between (ifnull(pc.valid_from, '2000-01-01 00:00:00')) and (ifnull(pc.valid_to, '9999-12-31 00:00:00'))")
    List<AppGoodApplicableUser> getNonExpiredPreCouponApplicableUsers(@Param("utcNow")String utcNow);

    /**
     * Same join as getNonExpiredPreCouponApplicableUsers, but keeps grants whose pre-coupon
     * valid_to has passed. A null valid_to never expires.
     */
    @Select("select distinct agau.*, pc.* from d_app_good_applicable_users agau, d_virtual_goods vg, d_pre_coupon pc " +
            "  where agau.good_type = 2 and agau.good_id = vg.id and vg.detail_id = pc.id" +
            "  and agau.status in (0, 1)" +
            "  and #{utcNow} > (ifnull(pc.valid_to, '9999-12-31 00:00:00'))")
    List<AppGoodApplicableUser> getExpiredPreCouponApplicableUsers(@Param("utcNow") String utcNow);

    /**
     * Vouchers that are not deleted, from this user's category 2 orders for the given item whose
     * order status is 1 or 3.
     */
    @Select("select vgv.* from d_virtual_goods_order vgo, d_virtual_good_vouchers vgv " +
            "  where vgo.category = 2 and vgo.item_id = #{vgId} and vgo.user_id = #{userId} and vgo.`status` in (1, 3) " +
            "  and vgv.virtual_good_order_id = vgo.id and vgv.deleted = 0 ")
    List<VirtualGoodVoucherDO> getPreCouponVouchersByUserIdAndVirtualGoodId(@Param("userId")String userId, @Param("vgId") Integer vgId);
}
