/*
 * Maintains prepaid-wallet bookkeeping in several steps. It marks orders and wallet details as
 * reversed, stores a wallet code on an order, builds wallet-detail candidates for one order,
 * inserts detail rows, overwrites wallet balances, and pages through detail history.
 * generateWalletDetails only reads. It returns rows that lack the balance, prepaid-amount,
 * price-rate and net values that insertPrepaidWalletDetail also writes. Its NOT EXISTS guards skip
 * transactions that already have a detail row, so once a detail for an order has been inserted,
 * calling it again for that order returns nothing for that source.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.PrepaidWallet;
import net.misara.merchant.model.PrepaidWalletDetail;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PrepaidWalletMapper {

    /**
     * Every d_transaction_order row with this order id gets type 'Reverse'. The boolean is true
     * when at least one row was updated and false when the id matched nothing.
     */
    @Update("update d_transaction_order set type = 'Reverse' where order_id = #{orderId} ")
    boolean updateTransactionAsReverse(@Param("orderId") String orderId);

    /**
     * Same marking on misara20.d_wallet_detail, keyed by transaction_id instead of order_id.
     */
    @Update("UPDATE misara20.d_wallet_detail t SET t.transaction_type = 'Reverse' WHERE t.transaction_id =  #{orderId} ")
    boolean updateWalletDetailAsReverse(@Param("orderId") String orderId);

    /**
     * Returns the affected-row count, which is 0 when the order id matches no row.
     */
    @Update("update d_transaction_order set prepaid_wallet_code = #{prepaidWalletCode} where order_id = #{orderId} ")
    Integer updateTransactionPrepaidWalletCode(@Param("orderId") String orderId, @Param("prepaidWalletCode") String prepaidWalletCode);

    /**
     * Returns the UNION of two sources, with duplicate rows removed. First, coupon takes paid by a
     * prepaid wallet for this order, used on or after valid_from and, when valid_to is set, on or
     * before it; a null valid_from excludes the take. Here originalAmount restores the
     * pre-discount value: price 100, discount 20 and amount 80 give 80/80*100 = 100. Second,
     * successful 'Refunds' orders whose nonce names a transaction that already has a detail row.
     * Here originalAmount prorates that row: original 100, transaction 80 and refund 40 give
     * 100*40/80 = 50. Both sources skip transactions that already have their own detail row.
     */
    @Select("select dto.type, " +
            "       dto.order_id                                           as transactionId, " +
            "       dact.prepaid_wallet_code                                  as prepaidWalletCode, " +
            "       dto.payment_method                                     as paymentMethod, " +
            "       dto.currency                                           as currency, " +
            "       dto.payer_id                                           as userId, " +
            "       dto.payer_name                                         as userName, " +
            "       dto.amount                                             as transactionAmount, " +
            "       dto.create_date                                        as createDate, " +
            "       dto.amount / (dact.price - dact.discount) * dact.price as originalAmount, " +
            "       dacw.cost_rate                                         as costRate " +
            "from d_app_coupon_takes dact " +
            "         left join d_prepaid_wallet dacw on dact.prepaid_wallet_code = dacw.code " +
            "         left join d_transaction_order dto on dto.order_id = dact.transaction_id " +
            "where dact.transaction_id IS NOT NULL" +
            "   and dact.prepaid_wallet_code is not null" +
            "   and dacw.code is not null" +
            "   and dact.used_on >= dacw.valid_from" +
            "   and dto.order_id = #{orderId}" +
            "   and ifnull(dact.used_on <= dacw.valid_to, true)" +
            "   and not exists(select 1" +
            "                  from d_prepaid_wallet_detail dacwd" +
            "                  where dacwd.transaction_id = dact.transaction_id)" +
            " union " +
            "select dto.type, " +
            "       dto.order_id                                      as transactionId, " +
            "       dacwd.prepaid_wallet_code                              as prepaidWalletCode, " +
            "       dto.payment_method                                as paymentMethod, " +
            "       dto.currency                                      as currency, " +
            "       dto.payer_id                                      as userId, " +
            "       dto.payer_name                                    as userName, " +
            "       dto.amount                                        as transactionAmount, " +
            "       dto.create_date                                   as createDate, " +
            "       dacwd.original_amount * dto.amount / dacwd.transaction_amount as originalAmount, " +
            "       dacwd.cost_rate                                   as costRate " +
            "from d_transaction_order dto " +
            "         inner join d_prepaid_wallet_detail dacwd on dto.nonce = dacwd.transaction_id " +
            "where dto.type = 'Refunds'" +
            "   and dto.order_id = #{orderId}" +
            "   and dto.status = 'success'" +
            "   and not exists(select 1" +
            "                  from d_prepaid_wallet_detail dacwd" +
            "                  where dacwd.transaction_id = dto.order_id)")
    List<PrepaidWalletDetail> generateWalletDetails(@Param("orderId") String orderId);

    /**
     * The eighteen columns and VALUES entries match by position. modify_date is the database's UTC
     * time at insert, while create_date comes from the object. The result is the inserted-row
     * count.
     */
    @Insert("INSERT INTO `misara20`.`d_prepaid_wallet_detail` (`currency`, `payment_method`," +
            "`prepaid_amount`, `reference`," +
            "`type`, `prepaid_wallet_code`, `transaction_id`, `user_id`, `user_name`, `transaction_amount`, " +
            "`original_amount`, `credit_balance`, `prepaid_balance`, `cost_rate`, `price_rate`, `net`, " +
            "`modify_date`, `create_date`) VALUES (#{currency}, #{paymentMethod}, #{prepaidAmount}, #{reference}, #{type}, #{prepaidWalletCode}, #{transactionId}, #{userId}, #{userName}, #{transactionAmount}, #{originalAmount}, #{creditBalance}, #{prepaidBalance}, #{costRate}, #{priceRate}, #{net}, UTC_TIMESTAMP(),  #{createDate}); ")
    Integer insertPrepaidWalletDetail(PrepaidWalletDetail prepaidWalletDetail);

    /**
     * Sets prepaid_amount and credit_amount to the values carried by the passed wallet rather than
     * adding to them. The caller therefore computes the new totals, for example a stored 500 minus
     * a spend of 30 gives 470. The result is 0 when the code matches no wallet.
     */
    @Update("UPDATE `misara20`.`d_prepaid_wallet` t SET " +
            " t.`prepaid_amount` = #{prepaidAmount},  t.`credit_amount` = #{creditAmount}," +
            "  t.`modify_date` = UTC_TIMESTAMP() " +
            " WHERE t.`code` = #{code}")
    Integer updatePrepaidWalletBalance(PrepaidWallet prepaidWallet);

    /**
     * Finds wallets whose business's wallet_id is an account belonging to this user code. The
     * WHERE on du drops wallets with no business or account. A wallet repeats if several account
     * rows link the same user to that business account.
     */
    @Select("select dacw.* from d_prepaid_wallet dacw " +
            "left join d_businesses db on dacw.business_id = db.id " +
            "left join d_useraccount du on db.wallet_id = du.account_code " +
            "where du.user_code = #{userId}")
    List<PrepaidWallet> getPrepaidWalletList(@Param("userId") String userId);

    /**
     * Selects every column and maps them by name onto PrepaidWallet. It returns null when the code
     * is unknown.
     */
    @Select("select * from d_prepaid_wallet where code = #{prepaidWalletCode}")
    PrepaidWallet getPrepaidWallet(@Param("prepaidWalletCode") String prepaidWalletCode);

    /**
     * Both lists must be non-empty, since an empty IN () is rejected. Each date bound is optional
     * and inclusive, and is passed as a String for MySQL to compare with create_date. CDATA stops
     * the XML parser from reading < and >= as markup. The parameters arrive as limit then offset,
     * but SQL takes offset first: limit 20 and offset 40 give rows 41 to 60, newest id first.
     */
    @Select("<script> SELECT * FROM d_prepaid_wallet_detail WHERE  " +
            "prepaid_wallet_code in" +
            " <foreach item=\"item\" index=\"index\" collection=\"prepaidWalletCodeList\" open=\"(\" separator=\",\" close=\")\">" +
            "       #{item}" +
            "   </foreach> " +
            "AND type in" +
            " <foreach item=\"item\" index=\"index\" collection=\"typeList\" open=\"(\" separator=\",\" close=\")\">" +
            "       #{item}" +
            "   </foreach>" +
            "<if test=\"startDate!=null\">" +
            "   AND <![CDATA[create_date >= #{startDate}]]></if>" +
            "<if test=\"endDate!=null\">" +
            "   AND <![CDATA[create_date <= #{endDate}]]></if> " +
            "order by id desc LIMIT  #{offset}, #{limit}" +
            "</script>")
    List<PrepaidWalletDetail> getPrepaidWalletDetailList(@Param("prepaidWalletCodeList") List<String> prepaidWalletCodeList,
                                                         @Param("typeList") List<String> typeList,
                                                         @Param("startDate") String startDate,
                                                         @Param("endDate") String endDate,
                                                         @Param("limit") Integer limit,
                                                         @Param("offset") Integer offset);

    /**
     * Gives the total for getPrepaidWalletDetailList with the same list and date filters and no
     * paging. Both lists must again be non-empty.
     */
    @Select("<script>" +
            "select COUNT(1) from d_prepaid_wallet_detail where " +
            " prepaid_wallet_code in" +
            "    <foreach item=\"item\" index=\"index\" collection=\"prepaidWalletCodeList\" open=\"(\" separator=\",\" close=\")\">" +
            "       #{item}" +
            "   </foreach>" +
            "   AND type in " +
            "   <foreach item=\"item\" index=\"index\" collection=\"typeList\" open=\"(\" separator=\",\" close=\")\">" +
            "       #{item}" +
            "   </foreach>" +
            "<if test=\"startDate!=null\">" +
            "   AND <![CDATA[create_date >= #{startDate}]]></if>" +
            "<if test=\"endDate!=null\">" +
            "   AND <![CDATA[create_date <= #{endDate}]]></if>" +
            "</script>")
    Integer countPrepaidWalletDetailList( @Param("prepaidWalletCodeList") List<String> prepaidWalletCodeList,
                                          @Param("typeList") List<String> typeList,
                                          @Param("startDate") String startDate,
                                          @Param("endDate") String endDate);
}
