/*
 * Gathers inputs for transaction fee rewards. Organisation and currency pairs come from
 * getAllValidOrganisationId. Their wallet codes come from getAllWalletCodesByOrgIdAndCurrency.
 * Those codes feed the three sum and count queries over a time window, and getRuleByCurrency
 * supplies the newest enabled tier rule text. The wallet queries use the same version above 1
 * filter, so the codes match the pairs.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.ComprehensiveQueryResult;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TransactionFeeRewardMapper {

    /**
     * Organisations with no report row for the reward month, with each currency of their
     * wallets. Only wallets with version above 1 count.
     */
    @Select("select distinct d_organisation.id as longValue, "
            + "sc.currency as stringValue from d_organisation "
            + "         left join d_wallet dw on d_organisation.id = dw.organisation_id\n"
            + "         left join d_transaction_fee_reward_report dtfrr on d_organisation.id = "
            + "dtfrr.organisation_id and dtfrr.reward_month = #{rewardMonth} "
            + "         left join s_currency sc on dw.currency = sc.id where dw.version > 1 "
            + "  and dtfrr.organisation_id is null")
    List<ComprehensiveQueryResult> getAllValidOrganisationId(String rewardMonth);

    /**
     * Currency is matched on its text in s_currency, not on the wallet's numeric currency id.
     */
    @Select("select code from d_wallet "
            + "         left join s_currency sc on d_wallet.currency = sc.id where version > 1 "
            + "  and sc.currency = #{currency} "
            + "  and organisation_id = #{organisationId}")
    List<String> getAllWalletCodesByOrgIdAndCurrency(@Param("currency") String currency,
            @Param("organisationId") Integer organisationId);

    /**
     * Picks the most recently updated enabled rule and returns its text unparsed, or null if there
     * is none.
     */
    @Select("select rules from d_transaction_fee_tier_rule where currency = #{currency} "
            + "  and enable = 1 order by updated_at desc limit 1")
    String getRuleByCurrency(String currency);

    // Successful payments plus refunds of successful NZD payments of organisation 1, within the time range
    @Select("<script>select sum(pay_amount) from ("
        + "         select pay_amount "
        + "         from d_transaction_order "
        + "         where status = 'success' "
        + "           and type in ('StaticPay', 'Online', 'Invoice', 'BarcodePay', 'MiniAppPay') "
        + "           and account_id in "
        + "   <foreach item=\"item\" index=\"index\" "
        + "collection=\"walletList\"" + " open=\"(\" separator=\",\" close=\")\"> "
        + "    #{item}" + "   </foreach> "
        + "           and create_date >= #{beginTime}"
        + "            and create_date &lt; #{endTime} "
        + "         union all "
        + "         select pay_amount "
        + "         from d_transaction_order "
        + "         where status = 'success' "
        + "           and type = 'refunds' "
        + "           and account_id in "
        + "   <foreach item=\"item\" index=\"index\" "
        + "collection=\"walletList\"" + " open=\"(\" separator=\",\" close=\")\"> "
        + "    #{item}" + "   </foreach>"
        + "           and create_date >= #{beginTime}"
        + "            and create_date &lt; #{endTime}"
        + "            and order_id in ("
        + "              select order_id"
        + "              from d_transaction_order"
        + "              where organisation_id = 1"
        + "                and currency = 'NZD'"
        + "                and status = 'success'"
        + "                and type in ('StaticPay', 'Online', 'Invoice', 'BarcodePay', 'MiniAppPay')"
        + "          )) as dtopadtopa</script>"
    )
    BigDecimal getAllValidAmountFromWallets(
        @Param("walletList") List<String> walletList,
            @Param("beginTime") String beginTime,
            @Param("endTime") String endTime
    );

    /**
     * Sums amount rather than pay_amount over successful TransactionFee orders in the same window;
     * the result is null when none match.
     */
    @Select("<script>select sum(amount) from d_transaction_order "
            + "where status = 'success' "
            + "  and type = 'TransactionFee' "
            + "  and account_id in " + "   <foreach item=\"item\" index=\"index\" "
            + "collection=\"walletList\"" + " open=\"(\" separator=\",\" close=\")\"> "
            + "    #{item}" + "   </foreach> "
            + "           and create_date >= #{beginTime}"
            + "            and create_date &lt; #{endTime} </script>")
    BigDecimal getAllTransactionFeeAmount(@Param("walletList") List<String> walletList,
            @Param("beginTime") String beginTime,
            @Param("endTime") String endTime);

    /**
     * Counts the same payment types as the first branch of the amount query, without refunds; with
     * no match the count is 0.
     */
    @Select("<script>select count(1) from d_transaction_order "
            + "where status = 'success' "
            + "  and type in ('StaticPay', 'Online', 'Invoice', 'BarcodePay', 'MiniAppPay') "
            + "  and account_id in " + "   <foreach item=\"item\" index=\"index\" "
            + "collection=\"walletList\"" + " open=\"(\" separator=\",\" close=\")\"> "
            + "    #{item}" + "   </foreach> "
            + "           and create_date >= #{beginTime}"
            + "            and create_date &lt; #{endTime} </script>")
    Integer getAllValidCountFromWallets(@Param("walletList") List<String> walletList,
            @Param("beginTime") String beginTime, @Param("endTime") String endTime);

}
