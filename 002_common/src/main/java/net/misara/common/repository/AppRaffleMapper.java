/*
 * Backs a raffle flow over prizes, prize items and raffles. A prize item is available while
 * user_id, issue_date and transaction_id are all null and it is enabled and not deleted.
 * getFirstAvailablePrizeItemByPrizeId picks the oldest such item, and updatePrizeItem then stamps
 * it with the user, transaction and dates, after which it counts as issued. Prizes are split by
 * rate into ratio prizes (rate above 0) and non-ratio prizes (rate null or at most 0). Each
 * candidate query keeps only prizes whose start_date to end_date window holds currentDate. The
 * user history queries return issued, undeleted items and leave out prizes of type 1.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppPrizeApplicableWalletDO;
import net.misara.common.model.AppPrizeDO;
import net.misara.common.model.AppPrizeItemDO;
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
     * An item counts as issued only when both issue_date and transaction_id are set. Results are
     * ordered newest issue first and paged by offset and size.
     */
    @Select("select pi.* from d_app_prize_items pi, d_app_prizes p "
            + "  where pi.deleted = 0 and pi.user_id = #{userId} and pi.issue_date is not null and pi.transaction_id "
            + "is not null and pi.prize_id = p.id and p.type != 1 "
            + "  order by pi.issue_date desc limit #{offset}, #{size}")
    List<AppPrizeItemDO> getUserPrizeItems(@Param("userId") String userId, @Param("offset") Integer offset,
                                           @Param("size") Integer size);

    /**
     * Uses the same conditions as getUserPrizeItems, so the count matches its pages.
     */
    @Select("select count(1) from d_app_prize_items pi, d_app_prizes p "
            + "  where pi.deleted = 0 and pi.user_id = #{userId} and pi.issue_date is not "
            + "null and pi.transaction_id is not null and pi.prize_id = p.id and p.type != 1")
    int countUserPrizeItems(@Param("userId") String userId);

    /**
     * Also checks the owner, so an id that belongs to another user returns null.
     */
    @Select("select pi.* from d_app_prize_items pi, d_app_prizes p "
            + "  where pi.deleted = 0 and pi.user_id = #{userId} and pi.issue_date is not null and "
            + "pi.transaction_id is not null and pi.prize_id = p.id and p.type != 1 and pi.id = #{id}")
    AppPrizeItemDO getUserPrizeItemById(@Param("userId") String userId, @Param("id") Integer id);

    /**
     * A null ids list drops the where clause and returns every prize row.
     */
    @Select("<script>" +
            "select * from d_app_prizes " +
            "<if test=\"ids!=null\">" +
            " where id in" +
            "     <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "     #{item}" +
            "   </foreach>" +
            "</if>" +
            "</script>")
    List<AppPrizeDO> getPrizesByIds(@Param("ids") List<Integer> ids);

    /**
     * Inside <script> the statement is parsed as XML, so comparisons are written as &lt; and &gt;.
     * The date window is half-open, so a prize whose end_date equals currentDate is already
     * excluded. A null or empty ids list skips the "not in" clause, since "not in ()" would not be
     * valid SQL.
     */
    @Select("<script>" +
            "select * from d_app_prizes " +
            " where raffle_id = #{raffleId} and enabled = 1 and rate is not null and rate &gt; 0 and start_date &lt;= #{currentDate} and #{currentDate} &lt; end_date" +
            "<if test=\"ids!=null and ids.size() &gt; 0\"> and id not in" +
            "    <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "     #{item}" +
            "   </foreach>" +
            "</if>" +
            "</script>")
    List<AppPrizeDO> getEnabledRatioApplicablePrizesByExcludeIds(@Param("raffleId") Integer raffleId, @Param("ids") List<Integer> ids, @Param("currentDate") String currentDate);

    /**
     * Same filter as the exclude-ids variant but without exclusions; as plain SQL outside
     * <script>, it uses < and > directly.
     */
    @Select("select * from d_app_prizes where raffle_id = #{raffleId} " +
            "and enabled = 1 and rate is not null and rate > 0 " +
            "and start_date <= #{currentDate} and #{currentDate} < end_date")
    List<AppPrizeDO> getAllEnabledRatioApplicablePrizes(@Param("raffleId") Integer raffleId, @Param("currentDate") String currentDate);

    /**
     * Complement of the ratio query: together the two split the raffle's enabled, in-window prizes
     * by whether rate is above 0.
     */
    @Select("<script>" +
            "select * from d_app_prizes " +
            " where raffle_id = #{raffleId} and enabled = 1 and (rate is null or rate &lt;= 0) and start_date &lt;= #{currentDate} and #{currentDate} &lt; end_date" +
            "<if test=\"ids!=null and ids.size() &gt; 0\"> and id not in" +
            "    <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "     #{item}" +
            "   </foreach>" +
            "</if>" +
            "</script>")
    List<AppPrizeDO> getEnabledNonRatioApplicablePrizesByExcludeIds(@Param("raffleId") Integer raffleId, @Param("ids") List<Integer> ids, @Param("currentDate") String currentDate);

    @Select("select * from d_app_prizes where raffle_id = #{raffleId} " +
            "and enabled = 1 and (rate is null or rate <= 0) " +
            "and start_date <= #{currentDate} and #{currentDate} < end_date")
    List<AppPrizeDO> getAllEnabledNonRatioApplicablePrizes(@Param("raffleId") Integer raffleId, @Param("currentDate") String currentDate);

    @Select("<script>" +
            "select * from d_app_raffles " +
            "<if test=\"ids!=null\">" +
            " where id in" +
            "    <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "     #{item}" +
            "   </foreach>" +
            "</if>" +
            "</script>")
    List<AppRaffleDO> getRafflesByIds(@Param("ids") List<Integer> ids);

    /**
     * Filters by id alone and returns null when no raffle has this id.
     */
    @Select("select * from d_app_raffles where id = #{id}")
    AppRaffleDO getEnabledRaffleById(@Param("id") Integer id);

    @Select("select * from d_app_prizes where raffle_id = #{raffleId} and enabled = 1")
    List<AppPrizeDO> getAllEnabledPrizesByRaffleId(@Param("raffleId") Integer raffleId);

    /**
     * Returns the prizes shown on the raffle page: only those flagged display_in_raffle_prizes and
     * active at currentDate, in ascending queue.
     */
    @Select("select * from d_app_prizes " +
            "where raffle_id = #{raffleId} and enabled = 1 and display_in_raffle_prizes = 1 " +
            "and start_date <= #{currentDate} and #{currentDate} < end_date " +
            "order by queue asc")
    List<AppPrizeDO> getAllRaffleDisplayPrizesByRaffleId(@Param("raffleId") Integer raffleId, @Param("currentDate") String currentDate);

    @Select("<script>" +
            "select * from d_app_prizes " +
            "where raffle_id = #{raffleId} and enabled = 1 and display_in_raffle_prizes = 1 " +
            "and start_date &lt;= #{currentDate} and #{currentDate} &lt; end_date " +
            " <if test=\"ids!=null and ids.size() &gt; 0\"> and id not in" +
            "    <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "     #{item}" +
            "   </foreach> " +
            "</if> " +
            "order by queue asc" +
            "</script>")
    List<AppPrizeDO> getAllRaffleDisplayPrizesByExcludeIds(@Param("raffleId") Integer raffleId, @Param("ids") List<Integer> ids, @Param("currentDate") String currentDate);

    /**
     * Returns the latest issued items across all users of the raffle, newest issue_date first,
     * capped at limit.
     */
    @Select("select pi.* from d_app_prize_items pi, d_app_prizes p "
            + "  where p.raffle_id = #{raffleId} and p.id = pi.prize_id and pi.user_id is not null and pi.issue_date is not null "
            + "and pi.transaction_id is not null and pi.deleted = 0 " +
            "  order by pi.issue_date desc limit #{limit}")
    List<AppPrizeItemDO> getRecentPrizeItems(@Param("raffleId") Integer raffleId, @Param("limit") int limit);

    /**
     * Finds the item issued to this user under this transaction id, or null if none matches.
     */
    @Select("select * from d_app_prize_items where user_id = #{userId} " + "and transaction_id = #{tnxId} "
            + "and issue_date is not null " + " and deleted = 0")
    AppPrizeItemDO getPrizeItemByUserIdAndTnxId(@Param("userId") String userId, @Param("tnxId") String tnxId);

    @Select("select * from d_app_prize_applicable_wallets where raffle_id = #{raffleId} " +
            "and wallet_id = #{walletId}")
    List<AppPrizeApplicableWalletDO> getApplicableWalletsByRaffleIdAndWalletId(@Param("raffleId") Integer raffleId,
                                                                               @Param("walletId") String walletId);

    /**
     * Returns the raffle's wallet rows whose wallet_id differs from the given one.
     */
    @Select("select * from d_app_prize_applicable_wallets where raffle_id = #{raffleId} " +
            "and wallet_id != #{walletId}")
    List<AppPrizeApplicableWalletDO> getNonApplicableWalletsByRaffleIdAndWalletId(@Param("raffleId") Integer raffleId,
                                                                                  @Param("walletId") String walletId);

    /**
     * Returns null once the prize has no available item left. The returned item stays available
     * until updatePrizeItem sets its user, transaction and issue date.
     */
    @Select("select * from d_app_prize_items where "
            + " deleted = 0 and enabled = 1 "
            + " and user_id is null and issue_date is null and transaction_id is null "
            + " and prize_id = #{prizeId} "
            + " order by create_date asc limit 1")
    AppPrizeItemDO getFirstAvailablePrizeItemByPrizeId(@Param("prizeId") Integer prizeId);

    /**
     * modify_date is always written. Every other column is set only when its argument is non-null,
     * so a null argument leaves the stored value unchanged and this method cannot clear a column.
     * For example, with only userId, tnxId and issueDate given, activation_date and redeem_date
     * keep their values.
     */
    @Update("<script>" +
            "update d_app_prize_items set " +
            "modify_date = #{modifyDate} " +
            " <if test=\"userId!=null\">, user_id = #{userId} </if>" +
            " <if test=\"tnxId!=null\">, transaction_id = #{tnxId} </if>" +
            " <if test=\"issueDate!=null\">, issue_date = #{issueDate} </if>" +
            " <if test=\"activateDate!=null\">, activation_date = #{activateDate} </if>" +
            " <if test=\"redeemDate!=null\">, redeem_date = #{redeemDate} </if>" +
            " where id = #{id}" +
            "</script>")
    int updatePrizeItem(@Param("id") Integer id, @Param("userId") String userId,
                        @Param("tnxId") String tnxId, @Param("issueDate") String issueDate,
                        @Param("activateDate") String activateDate, @Param("redeemDate") String redeemDate,
                        @Param("modifyDate") String modifyDate);

    /**
     * Counts the same available items that getFirstAvailablePrizeItemByPrizeId picks from, so 0
     * means that method will return null.
     */
    @Select("select count(1) from d_app_prize_items "
            + " where enabled = 1 and deleted = 0 "
            + "and user_id is null and issue_date is null and transaction_id is null "
            + " and prize_id = #{prizeId}")
    int countAvailablePrizesByPrizeId(@Param("prizeId") Integer prizeId);

}
