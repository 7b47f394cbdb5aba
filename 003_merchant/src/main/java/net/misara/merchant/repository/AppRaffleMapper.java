/*
 * MyBatis mapper for raffles, prizes, prize items, redemption wallets and applicable-wallet
 * estimates; each method runs the one SQL statement in its annotation. A prize item moves through
 * issue, activation and redemption as issue_date, activation_date and redeem_date are filled. The
 * status filters in the selects read those same columns, and updatePrizeItem is the only statement
 * here that writes them. Several lookups turn a Java list into an SQL IN list with MyBatis script
 * tags.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.AppPrizeApplicableWalletEstDO;
import net.misara.common.model.AppPrizeDO;
import net.misara.common.model.AppPrizeItemDO;
import net.misara.common.model.AppPrizeRedemptionWalletDO;
import net.misara.common.model.AppRaffleDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppRaffleMapper {
    /**
     * A null ids list drops the whole where clause, so every raffle is returned; otherwise each id
     * becomes its own bound parameter inside the IN parentheses.
     */
    @Select(
            "<script>" +
            "select * from d_app_raffles " +
            "<if test=\"ids!=null\"> " +
            "where id in " +
            "   <foreach item=\"item\" index=\"index\" collection=\"ids\"" +
            "       open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach>"+
            "</if>"+
            "</script>")
    List<AppRaffleDO> getRafflesByIds(@Param("ids") List<Integer> ids);

    /**
     * Picks the lowest-id enabled raffle whose minimum the amount reaches and whose window holds
     * the date, with the start inclusive and the end exclusive. Example: amount 50 with enabled,
     * in-window raffles id 3 (min 20) and id 5 (min 10) returns id 3. A raffle whose end_date
     * equals the date is already excluded. Returns null when none qualify.
     */
    @Select("select rf.* from d_app_raffles rf where rf.min_amount <= #{amount} and rf.start_date <= #{date} and rf.end_date > #{date} and rf.enabled = 1 order by rf.id asc limit 1")
    AppRaffleDO getFirstEnabledRaffleByMinAmountAndDate(@Param("amount") BigDecimal amount, @Param("date") String date);

    /**
     * Matches only an item owned by this user that has a transaction and an issue date but no
     * activation or redeem date yet. This is the 'issued' state, so an item already activated or
     * redeemed gives null.
     */
    @Select("select * from d_app_prize_items where deleted = 0 and enabled = 1 and user_id = #{userId} and id = #{id} " +
            "and transaction_id is not null and issue_date is not null and activation_date is null and redeem_date is null")
    AppPrizeItemDO getIssuedPrizeItemByIdAndUserId(@Param("id") Integer id, @Param("userId") String userId);

    @Select("select * from d_app_prizes where id = #{id}")
    AppPrizeDO getPrizeById(@Param("id") Integer id);

    /**
     * Links from a wallet to the prizes it can redeem; an unknown wallet gives an empty list.
     */
    @Select("select * from d_app_prize_redemption_wallets where wallet_id = #{walletId}")
    List<AppPrizeRedemptionWalletDO> getPrizeRedemptionWalletsByWalletId(@Param("walletId") String walletId);

    /**
     * The reverse lookup of the one above: every redemption-wallet row tied to one prize.
     */
    @Select("select * from d_app_prize_redemption_wallets where prize_id = #{prizeId}")
    List<AppPrizeRedemptionWalletDO> getPrizeRedemptionWalletsByPrizeId(@Param("prizeId") Integer prizeId);

    /**
     * Same null-means-all rule as getRafflesByIds: a null ids list returns every prize.
     */
    @Select(
            "<script> select * from d_app_prizes " +
                    "<if test=\"ids!=null\"> " +
                    "where id in " +
                    "   <foreach item=\"item\" index=\"index\" collection=\"ids\"" +
                    "       open=\"(\" separator=\",\" close=\")\"> " +
                    "     #{item} " +
                    "   </foreach>"+
                    "</if>"+
                    "</script>")
    List<AppPrizeDO> getPrizesByIds(@Param("ids") List<Integer> ids);

    /**
     * The deleted = 0 filter sits inside the if block, so a null prizeIds returns all prize items,
     * deleted ones included. A non-null list returns only the live items of those prizes.
     */
    @Select(
            "<script> select * from d_app_prize_items " +
                    "<if test=\"prizeIds!=null\"> " +
                    "where deleted = 0 and prize_id in " +
                    "   <foreach item=\"item\" index=\"index\" collection=\"prizeIds\"" +
                    "       open=\"(\" separator=\",\" close=\")\"> " +
                    "     #{item} " +
                    "   </foreach>"+
                    "</if>"+
                    "</script>")
    List<AppPrizeItemDO> getPrizeItemsByPrizeIds(@Param("prizeIds") List<Integer> prizeIds);

    /**
     * Returns null for a deleted item as well as for an unknown id.
     */
    @Select("select * from d_app_prize_items where deleted = 0 and id = #{id}")
    AppPrizeItemDO getPrizeItemById(@Param("id") Integer id);

    /**
     * The issued-item filters (not deleted, has user, transaction and issue date) apply only when
     * prizeIds is non-null. Status 'expired' compares currentDate to the prize end_date as
     * strings; the "&gt;" is escaped because the script is XML. A status other than the four
     * listed adds no filter. Newest issue first.
     */
    @Select({
            "<script>",
            "select pi.* from d_app_prize_items pi, d_app_prizes p where pi.prize_id = p.id ",
            " <if test=\"prizeIds!=null\"> and pi.deleted = 0 and pi.user_id is not null and pi.transaction_id is not null and pi.issue_date is not null and pi.prize_id in ",
            "     <foreach item=\"item\" index=\"index\" collection=\"prizeIds\"",
            "       open=\"(\" separator=\",\" close=\")\">",
            "       #{item}",
            "     </foreach>",
            " </if>",

            " <if test=\"pin!=null\"> and pi.pin = #{pin}</if>",

            " <if test=\"status!=null\"> ",
            " <if test=\"status=='issued'\"> and pi.issue_date is not null and pi.activation_date is null and pi.redeem_date is null </if> ",
            " <if test=\"status=='activated'\"> and pi.issue_date is not null and pi.activation_date is not null and pi.redeem_date is null</if>",
            " <if test=\"status=='redeemed'\"> and pi.issue_date is not null and pi.activation_date is not null and pi.redeem_date is not null </if> ",
            " <if test=\"status=='expired'\"> and #{currentDate} &gt;= p.end_date ",
            " </if> ",
            " </if> ",

            " order by pi.issue_date desc</script>"
    })
    List<AppPrizeItemDO> getIssuedPrizeItemsByPrizeIds(@Param("prizeIds") List<Integer> prizeIds,
                                                      @Param("pin") String pin,
                                                      @Param("status") String status,
                                                      @Param("currentDate") String currentDate);

    /**
     * modify_date is always written, and each other column is set only when its argument is
     * non-null. A call can therefore advance an item (for example, set only activateDate) without
     * touching its other dates, but it can never clear a column back to null. Returns the number
     * of rows changed, 0 for an unknown id.
     */
    @Update({
            "<script> update d_app_prize_items set modify_date = #{modifyDate} ",
            "<if test=\"userId!=null\">, user_id = #{userId} </if>",
            "<if test=\"tnxId!=null\">, transaction_id = #{tnxId} </if>",
            "<if test=\"issueDate!=null\">, issue_date = #{issueDate} </if>",
            "<if test=\"activateDate!=null\">, activation_date = #{activateDate} </if>",
            "<if test=\"redeemDate!=null\">, redeem_date = #{redeemDate} </if> ",
            "where id = #{id}</script>"
    })
    int updatePrizeItem(@Param("id") Integer id, @Param("userId") String userId,
                           @Param("tnxId") String tnxId, @Param("issueDate") String issueDate,
                           @Param("activateDate") String activateDate,
                           @Param("redeemDate") String redeemDate,
                           @Param("modifyDate") String modifyDate);

    /**
     * Lists every applicable-wallet estimate row recorded for one raffle.
     */
    @Select("select * from d_app_prize_applicable_wallet_est where raffle_id = #{raffleId}")
    List<AppPrizeApplicableWalletEstDO> getApplicableEstWalletsByRaffleId(@Param("raffleId") Integer raffleId);
}
