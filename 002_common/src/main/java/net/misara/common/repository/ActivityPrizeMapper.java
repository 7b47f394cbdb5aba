/*
 * Maps prize activity tables to MyBatis queries, and the queries depend on each other. A caller
 * looks up the current activity for a wallet, then asks getConditions for the prize conditions
 * matching a price in that activity. Each prize assignment is written to the prize log table, and
 * getConditions counts those log rows, so assigned prizes are capped by their stock. Redeem codes
 * form a separate path: one query reads a code and another marks it redeemed. getAllOwnedPrize
 * collects the prize ids a user already holds across vouchers, coupons and applicable goods.
 */
package net.misara.common.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.AppActivityPrize;
import net.misara.common.model.AppActivityPrizeCondition;
import net.misara.common.model.AppActivityPrizeLog;
import net.misara.common.model.AppRedeemablePrizeCode;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface ActivityPrizeMapper {

    /**
     * Returns null when no row has the code; MyBatis throws if more than one row matches, because
     * the return type is a single object.
     */
    @Select("select * from d_app_prize_code where redeem_code = #{redeemCode}")
    AppRedeemablePrizeCode getPrizeByRedeemCode(String redeemCode);

    /**
     * Stamps the user and the current UTC time on the code's row and returns the number of rows
     * updated, which is 0 for an unknown code.
     */
    @Update("update d_app_prize_code\n" +
            "set user_id=#{userId},\n" +
            "    redemption_time=utc_timestamp()\n" +
            "where redeem_code = #{redeemCode}")
    Integer redeemCode(@Param("redeemCode")String redeemCode, @Param("userId")String userId);

    /**
     * The wallet filter needs a condition row, so activities with no condition for the wallet are
     * dropped despite the left join. The lowest sticky value wins among enabled activities not yet
     * past valid_to, and the result is null when none match.
     */
    @Select("select daa.id from d_app_activities daa " +
            "         left join d_app_activity_prize_conditions daapc on daa.id = daapc.activity_id" +
            " where daa.enabled = 1 " +
            "  and daapc.wallet_id = #{walletId} " +
            "  and daa.valid_to > utc_timestamp()" +
            " order by sticky limit 1")
    Integer getCurrentActivityId(@Param("walletId") String walletId);

    /**
     * The price bounds are half-open: min_amount is inclusive, max_amount is exclusive, and a null
     * bound means no limit. A condition with min 100 and max 200 matches price 100 but not price
     * 200. A prize is unlimited when number is negative. Otherwise it stays only while its log
     * count is below number, so a number of 5 with 5 logs excludes it. The newest conditions come
     * first.
     */
    @Select("select distinct daapc.* from d_app_activity_prize_conditions daapc " +
            "         left join d_app_activity_prize dap on dap.id = daapc.prize_id " +
            "         left join d_app_activities daa on daapc.activity_id = daa.id" +
            " where if(daapc.min_amount is null, true, daapc.min_amount <= #{price}) " +
            "  and if(daapc.max_amount is null, true, daapc.max_amount > #{price}) " +
            "  and daapc.wallet_id = #{walletId} " +
            "  and daapc.enabled = 1 " +
            "  and dap.enabled = 1 " +
            "  and daa.id = #{activityId} " +
            "  and (dap.number < 0 or dap.number > (select count(1) from d_app_activity_prize_logs daapl where daapl.prize_id = daapc.prize_id))" +
            " order by daapc.created_on desc")
    List<AppActivityPrizeCondition> getConditions(@Param("price")BigDecimal price,
                                                  @Param("walletId")String walletId,
                                                  @Param("activityId")Integer activityId);

    /**
     * The schema is named explicitly, so rows land in misara20 whatever the connection default.
     * These rows feed the count that caps prizes in getConditions.
     */
    @Insert("INSERT INTO `misara20`.`d_app_activity_prize_logs` (`activity_id`, `prize_id`, `user_id`, `created_on`) VALUES (#{activityId}, #{prizeId}, #{userId}, #{createdOn})")
    void insertPrizeAssignmentLog(AppActivityPrizeLog log);

    /**
     * Returns null when no prize has this id.
     */
    @Select("select * from d_app_activity_prize where id = #{prizeId}")
    AppActivityPrize getPrize(@Param("prizeId") Integer prizeId);

    /**
     * Finds the prize tied to a given item; a single-object return makes MyBatis throw if several
     * prizes share the pair.
     */
    @Select("select * from d_app_activity_prize where item_type = #{itemType} and item_id = #{itemId}")
    AppActivityPrize getPrizeByItemTypeAndItemId(@Param("itemType") Integer itemType, @Param("itemId") Integer itemId);

    /**
     * Four branches are combined with UNION, which drops duplicate ids. The type-2 branch takes
     * prizes whose voucher is unexpired and unredeemed for the user. The two type-3 branches take
     * coupons the user took with status 1, or has as good_type 1 with status 0 or 1 and not
     * expired. The type-4 branch takes goods the user has as good_type 2 under the same status and
     * expiry rules.
     */
    @Select("select daap.id from d_app_activity_prize daap" +
            "          left join d_virtual_good_voucher_inventories dvgvi on daap.item_id = dvgvi.virtual_good_id" +
            "          left join d_virtual_good_vouchers dvgv on dvgv.inventory_id = dvgvi.inventory_id" +
            " where daap.item_type = 2 " +
            "   and dvgv.valid_to > utc_timestamp()" +
            "   and dvgv.user_id = #{userId}" +
            "   and dvgv.redemption_date is null" +
            " union" +
            " select daap.id from d_app_activity_prize daap" +
            "          left join d_app_coupons dac on daap.item_id = dac.id" +
            "          left join d_app_coupon_takes dact on dac.id = dact.coupon_id" +
            " where daap.item_type = 3" +
            "   and dact.user_id = #{userId}" +
            "   and dact.status = 1" +
            " union" +
            " select daap.id from d_app_activity_prize daap" +
            "          left join d_app_coupons dac on daap.item_id = dac.id" +
            "          left join d_app_good_applicable_users dagau on dac.id = dagau.good_id" +
            " where daap.item_type = 3" +
            "   and dagau.good_type = 1" +
            "   and dagau.status in (0, 1)" +
            "   and dagau.valid_to >= utc_timestamp()" +
            "   and dagau.user_id = #{userId}" +
            " union " +
            " select daap.id from d_app_activity_prize daap" +
            "          left join d_app_good_applicable_users dagau on daap.item_id = dagau.good_id" +
            " where daap.item_type = 4" +
            "   and dagau.good_type = 2" +
            "   and dagau.status in (0, 1)" +
            "   and dagau.valid_to >= utc_timestamp()" +
            "   and dagau.user_id = #{userId}")
    List<Integer> getAllOwnedPrize(@Param("userId") String userId);
}
