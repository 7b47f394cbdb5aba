/*
 * Maps Java calls to SQL on the d_transaction_order table, and on v_coupon_transaction_view for
 * coupon searches, using MyBatis annotations, and returns TransactionOrder rows or per-currency
 * ComprehensiveQueryResult totals. Single-row lookups find an order by order id, nonce, customer
 * order id or invoice id, and two of them lock the row, a lock that lasts only inside a
 * surrounding transaction. Admin and user searches come in pairs: a paged list and a per-currency
 * count built from the same TransactionQueryCondition filters, so a page and the totals behind it
 * agree. The 'dd' batch queries pick unstamped orders, stamp them with a bnz_time value and later
 * fetch them back by that stamp.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.domain.TransactionQueryCondition;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.ComprehensiveQueryResult;
import net.misara.common.model.TransactionOrder;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TransactionOrderMapper {

    /**
     * Inserts one order. If the new row collides with an existing primary or unique key, MySQL's
     * ON DUPLICATE KEY UPDATE instead overwrites only the columns listed after it. On that path
     * create_date, modify_date, pay_amount, pay_currency, verify_status, in_app, host_type,
     * goods_detail, left_amount, payee_name, bank_account and source keep their stored values. The
     * accountCode property is written to the account_id column. Under MySQL's default affected-row
     * reporting the result is 1 for a new row and 2 for a changed existing row.
     */
    @Insert("INSERT INTO d_transaction_order"
        + "(payer_id, order_id, nonce, create_date, modify_date, amount, pay_amount, currency, pay_currency, status, verify_status, gateway, customer_order_id, user_id, ip, "
        + "product_name, return_url, callback_url, present_qr, payment_method, account_id, type, in_app, "
        + "pay_amountCNY, amountCNY, margin, profit_sharing, organisation_id, host_type, goods_detail, left_amount, payer_name, payee_name, pay_org_id, pay_account_id, bank_account, source)"
        + " VALUES(#{payerId}, #{orderId}, #{nonce}, #{createDate}, #{modifyDate}, #{amount}, #{payAmount}, #{currency}, #{payCurrency}, #{status}, #{verifyStatus}, #{gateway}, #{customerOrderId}, #{userId}, #{ip}, "
        + "#{productName}, #{returnUrl}, #{callbackUrl}, #{presentQr}, #{paymentMethod}, #{accountCode}, #{type}, #{inApp}, "
        + "#{payAmountCNY}, #{amountCNY}, #{margin}, #{profitSharing}, #{organisationId}, #{hostType}, #{goodsDetail},  #{leftAmount}, #{payerName}, #{payeeName}, #{payOrgId}, #{payAccountId}, #{bankAccount}, #{source})"
        + " ON DUPLICATE KEY UPDATE payer_name=#{payerName}, pay_org_id=#{payOrgId}, pay_account_id=#{payAccountId}, payer_id=#{payerId}, "
        + "order_id=#{orderId}, nonce=#{nonce}, amount=#{amount}, currency=#{currency}, status=#{status}, "
        + "gateway=#{gateway}, customer_order_id=#{customerOrderId}, user_id=#{userId}, ip=#{ip}, product_name=#{productName}, "
        + "return_url=#{returnUrl}, callback_url=#{callbackUrl}, present_qr=#{presentQr}, payment_method=#{paymentMethod}, account_id=#{accountCode}, "
        + "type=#{type}, pay_amountCNY=#{payAmountCNY}, amountCNY=#{amountCNY}, margin=#{margin}, profit_sharing=#{profitSharing}, organisation_id=#{organisationId}")
    int insert(TransactionOrder transactionOrder);

    /**
     * Returns successful Refunds rows for one user whose nonce equals the orderId argument, so
     * that argument must carry a nonce value, not an order_id. The merchant_reference condition is
     * added only when merchantReference is non-null. With null, every successful refund under that
     * user and nonce is returned. No ORDER BY is given, so the list order is left to the database.
     */
    @Select({
     "<script>"
     + "select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
     + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
     + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
     + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, customer_order_id as customerOrderId, "
     + "ip, product_name as productName, return_url as returnUrl, callback_url as callbackUrl, "
     + "present_qr as presentQr, source, account_id as accountCode, merchant_reference as merchantReference from d_transaction_order "
     + "where user_id = #{userId} and nonce = #{orderId}", "<if test=\"merchantReference != null\"> and merchant_reference = #{merchantReference}</if>",
     "and type = 'Refunds' and status='success' "
        + "</script>"})
    List<TransactionOrder> getRefundedOrders(@Param("userId") String userId, @Param("orderId") String orderId, @Param("merchantReference") String merchantReference);

    /**
     * Fetches up to limit pending orders of types Online, StaticPay, Invoice or SpotPay for one
     * payment method. The time test keeps rows with create_date from endTime up to beginTime, both
     * inclusive, so beginTime must be the later bound. Example: beginTime 10:00 and endTime 09:00
     * match rows created from 09:00 through 10:00. Swapping them matches nothing unless the two
     * are equal. No ORDER BY is given, so the database chooses which rows fill the limit.
     */
    @Select("select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, customer_order_id as customerOrderId, "
        + "ip, product_name as productName, return_url as returnUrl, callback_url as callbackUrl, "
        + "present_qr as presentQr, source, account_id as accountCode from d_transaction_order "
        + "where create_date <= #{beginTime} and create_date >= #{endTime} and payment_method = #{paymentMethod} and type in ('Online', 'StaticPay', 'Invoice', 'SpotPay') and status='pending' limit #{limit}")
    List<TransactionOrder> getPendingOrders(@Param("beginTime") String beginTime, @Param("endTime") String endTime, @Param("paymentMethod") String paymentMethod, @Param("limit") Long limit);

    /**
     * Finds the most recently modified order that carries this customer order id for the user, or
     * returns null when there is none. When exemptType is non-null, rows whose type is in that
     * list are skipped; for example, ['Refunds'] keeps a refund that shares the reference from
     * being picked. The list must then hold at least one entry, because an empty one renders type
     * not in (), which MySQL rejects. A null exemptType applies no type filter.
     */
    @Select({
        "<script>"
            + "select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
            + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, product_type as productType, "
            + "currency, pay_currency as payCurrency, pay_amount as payAmount, pay_amountCNY as payAmountCNY, payer_id as payerId, organisation_id as organisationId, "
            + "pay_org_id as payOrgId, user_id as userId, status, verify_status as verifyStatus, gateway, "
            + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
            + "callback_url as callbackUrl, present_qr as presentQr, source, account_id as accountCode from d_transaction_order as t "
            + "where customer_order_id=#{customerOrderId} and user_id=#{userId}",
        "<if test=\"exemptType != null\"> "
            + "  and type not in "
            + "  <foreach item=\"item\" index=\"index\" collection=\"exemptType\"  open=\"(\" separator=\",\" close=\")\"> "
            + "      #{item} "
            + "  </foreach>"
            + "</if>",
        "order by modify_date desc limit 1"
            + "</script>"})
    TransactionOrder selectByCustomerOrderId(@Param("customerOrderId") String customerOrderId,
        @Param("userId")String userId,
        @Param("exemptType")List<String> exemptType);

    /**
     * Counts every row for the user and customer order id except TransactionFee and Rebate rows.
     * Status is not tested, so pending, failed and refund rows all add to the number. A result
     * above zero means the reference already appears on at least one such row.
     */
    @Select("select count(1) from d_transaction_order where user_id=#{userId} and customer_order_id=#{customerOrderId} and type not in ('TransactionFee', 'Rebate')")
    int countSuccessfulOrderByCustomerOrderId(@Param("customerOrderId") String customerOrderId, @Param("userId") String userId);

    /**
     * Loads an order by order_id and takes a row lock with FOR UPDATE, which holds until the
     * enclosing transaction ends. Under autocommit the lock is released as soon as the statement
     * completes. A non-null orgId must match either organisation_id or pay_org_id, and a non-null
     * userId must match user_id; a null value drops that check. A miss returns null. Like
     * getTransactionOrderByOrderId, this lookup also fills leftAmount, leftAmountCNY, rate,
     * refundFlag and bankAccount.
     */
    @Select({
        "<script>"
            + "select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
            + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, product_type as productType, "
            + "currency, pay_currency as payCurrency, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
            + "left_amount as leftAmount, left_amountCNY as leftAmountCNY, payer_id as payerId, payer_name as payerName, payee_name as payeeName, "
            + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, status, verify_status as verifyStatus, gateway, "
            + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
            + "callback_url as callbackUrl, present_qr as presentQr, bank_account as bankAccount, source, account_id as accountCode, rate, refund_flag as refundFlag from d_transaction_order as t "
            + "where order_id=#{orderId}",
        "<if test=\"orgId != null\"> "
            + " and (organisation_id=#{orgId} or pay_org_id=#{orgId}) "
            + "</if>",
        "<if test=\"userId != null\"> "
            + " and user_id=#{userId} "
            + "</if>"
            + " for update "
            + "</script>"})
    TransactionOrder selectById(@Param("orgId") Integer orgId, @Param("userId") String userId, @Param("orderId") String orderId);

    /**
     * Reads one order by order_id without a lock. It uses a wide column set that includes the
     * gateway and merchant fees, gross and net figures, the notification and refund flags, host
     * type, left amounts and bnz_time, but not rate. pay_account_id is selected without an alias,
     * so whether it reaches a property depends on the MyBatis column-naming settings. Returns null
     * when no row matches.
     */
    @Select("select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, pay_currency as payCurrency, payer_id as payerId, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, pay_account_id, gateway_fee as gatewayFee, "
        + "gateway_feeCNY as gatewayFeeCNY, payease_rate as payeaseRate, gross, grossCNY, net, "
        + "merchant_fee as merchantFee, notification_flag as notificationFlag,refund_flag as refundFlag, host_type as hostType, left_amount as leftAmount, left_amountCNY as leftAmountCNY, payer_name as payerName, payee_name as payeeName,"
        + " bank_account as bankAccount, bnz_time as bnzTime"
        + " from d_transaction_order where order_id = #{orderId}")
    TransactionOrder selectOrderByOrderId(String orderId);

    /**
     * Does the same lookup as selectOrderByOrderId but with FOR UPDATE. Inside a transaction,
     * other writers and locking readers of that row wait until commit or rollback, which keeps two
     * read-then-update sequences on the same order from interleaving. This query does not select
     * notification_flag, refund_flag, host_type, the left amounts or pay_account_id, so those
     * properties stay unset.
     */
    @Select("select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, pay_currency as payCurrency, payer_id as payerId, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, gateway_fee as gatewayFee, "
        + "gateway_feeCNY as gatewayFeeCNY, payease_rate as payeaseRate, gross, grossCNY, net, merchant_fee as merchantFee, "
        + "payer_name as payerName, payee_name as payeeName, bank_account as bankAccount, bnz_time as bnzTime "
        + " from d_transaction_order where order_id = #{orderId} for update")
    TransactionOrder selectOrderForUpdateByOrderId(String orderId);

    /**
     * Returns the one non-refund row with this nonce, or null when there is none. Refunds rows are
     * excluded by type. If more than one non-refund row shared a nonce, MyBatis would throw for
     * this single-object return rather than pick one.
     */
    @Select("select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, payer_name as payerName, payee_name as payeeName, bank_account as bankAccount, bnz_time as bnzTime "
        + "from d_transaction_order where nonce = #{nonid} and type!='Refunds'")
    TransactionOrder selectByNonce(String nonid);

    /**
     * Returns every row with this nonce, Refunds rows included, in no stated order. An empty list,
     * not null, means nothing matched.
     */
    @Select("select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, payer_name as payerName, payee_name as payeeName, "
        + "bank_account as bankAccount, bnz_time as bnzTime from d_transaction_order where nonce = #{nonid}")
    List<TransactionOrder> selectAllByNonce(String nonid);

    /**
     * Rows whose nonce is in the list, refund rows included, in no stated order; none for an empty
     * list.
     */
    @Select({ "<script>"
        + "select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, payer_name as payerName, payee_name as payeeName, "
        + "bank_account as bankAccount, bnz_time as bnzTime "
        + "from d_transaction_order where nonce in (NULL"
        + "  <foreach item=\"item\" index=\"index\" collection=\"nonceList\"  open=\",\" separator=\",\" close=\"\"> "
        + "      #{item} "
        + "  </foreach>)</script>"})
    List<TransactionOrder> selectByNonceList(@Param("nonceList") List<String> nonceList);

    /**
     * Counts Commission rows recorded under a nonce. A caller can read zero as meaning no
     * commission row exists yet for that nonce.
     */
    @Select("select count(*) from d_transaction_order where type='Commission' and nonce = #{nonceId}")
    int countCommissionByNonce(String nonceId);

    /**
     * Lists a wallet's orders that are still open. For payment_method 'payease', a row qualifies
     * if verify_status is pending or status is pending, success or created. For any other method,
     * success is left out. Example: a success row with verify_status completed is returned under
     * 'payease' but not under 'dd'. A row whose payment_method is NULL matches neither branch,
     * because both = and != against NULL are not true in SQL, so such rows never appear.
     */
    @Select({
        "select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
            + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
            + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
            + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
            + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
            + "callback_url as callbackUrl, present_qr as presentQr, source, account_id as accountCode from d_transaction_order "
            + "where account_id = #{walletId} and "
            + "   ("
            + "       ("
            + "           payment_method='payease' "
            + "           and "
            + "           ("
            + "              verify_status='pending' or status='pending' or status='success' or status='created' "
            + "          ) "
            + "       ) "
            + "       or "
            + "       ("
            + "           payment_method!='payease' "
            + "           and "
            + "           ("
            + "              verify_status='pending' or status='pending' or status='created' "
            + "          ) "
            + "       ) "
            + "    ) "})
    List<TransactionOrder> selectPendingOrdersByWalletId(String walletId);

    /**
     * Sets a new status and modify_date only when the stored status differs. The result is 1 for a
     * real transition and 0 both when the order is missing and when it already has that status, so
     * a caller can tell whether its own call made the change. A row whose status is NULL is also
     * left alone, since status != value is not true for NULL.
     */
    @Update("update d_transaction_order set status=#{status}, modify_date=#{modifyDate} where order_id = #{orderId} and status != #{status}")
    int updateByOrderIdAndStatus(@Param("orderId") String orderId,
        @Param("status") TransactionStatus status,
        @Param("modifyDate") String modifyDate);

    /**
     * Writes the invoiceAmount argument, bound under the name amount, into pay_amount, not into
     * the amount column, and stamps modify_date. There is no status guard. Returns the number of
     * rows changed.
     */
    @Update("update d_transaction_order set pay_amount=#{amount}, modify_date=#{modifyDate} where order_id = #{orderId}")
    int updatePayAmountById(@Param("orderId") String orderId, @Param("amount")BigDecimal invoiceAmount, @Param("modifyDate") String modifyDate);

    /**
     * Overwrites verify_status and modify_date with no guard on the current value, unlike
     * updateByOrderIdAndStatus, so repeating the call writes the same value again. The parameter
     * is bound as verify_status to match the placeholder name.
     */
    @Update("update d_transaction_order set verify_status=#{verify_status}, modify_date=#{modifyDate} where order_id = #{orderId}")
    int updateByOrderIdAndVerifyStatus(@Param("orderId") String orderId,
        @Param("verify_status") VerifyStatus verifyStatus,
        @Param("modifyDate") String modifyDate);

    /**
     * Sets notification_flag to true. modify_date is left unchanged, so this does not reorder the
     * order in lookups sorted by modify_date.
     */
    @Update("update d_transaction_order set notification_flag=true where order_id=#{orderId}")
    int updateNotificationFlag(@Param("orderId") String orderId);

    /**
     * Replaces customer_order_id for one order without touching modify_date.
     * selectByCustomerOrderId and countSuccessfulOrderByCustomerOrderId look orders up by this
     * column, so afterwards the order is found under the new reference and no longer under the old
     * one.
     */
    @Update("update d_transaction_order set customer_order_id=#{customerorderId} where order_id=#{orderId}")
    int updateCustomerOrderId(@Param("orderId") String orderId, @Param("customerorderId") String customerorderId);

    /**
     * Returns the order_id of an arbitrary row, since there is no WHERE or ORDER BY, or null when
     * the table is empty.
     */
    @Select("select order_id as orderId from d_transaction_order limit 1")
    String selectByOneForUnitest();

    /**
     * Totals the admin search per currency. Each ComprehensiveQueryResult carries the row count in
     * longValue, the currency in stringValue, and in bigDecimalValue the sum of amount with
     * Withdrawals rows negated. Example: passing EUR rows Online 100, Invoice 50 and Withdrawals
     * 30 give longValue 3 and bigDecimalValue 120. Each filter is skipped when its field is null,
     * and the where element strips the leading and when organisationId is null. Any list field
     * that is set must be non-empty, since an empty one renders in (). The filters match
     * selectOrdersByAdmin, so these counts add up to the rows that list pages through.
     */
    @Select({"<script>"
     + "SELECT COUNT(*) as longValue,  "
     + " SUM(if(type != 'Withdrawals', amount, -amount)) as bigDecimalValue,  "
     + " currency as stringValue FROM d_transaction_order ",
     "<if test=\"fuzzyString != null\">  ",
     " <bind name=\"fuzzy_input\" value=\"'%' + fuzzyString + '%'\"/>",
     "</if>",
     "<where>",
     "<if test=\"organisationId != null\">",
     "  (organisation_id = #{organisationId} or pay_org_id = #{organisationId}) ",
     "         ",
     "</if>",
     "<if test=\"accountCode != null\">",
     "      and (account_id = #{accountCode} or pay_account_id = #{accountCode}) ",
     "               ",
     "</if>",
     "<if test=\"orderId != null\">",
     "           <bind name=\"fuzzy_order_id\" value=\"'%' + orderId + '%'\"/>",
     "  and order_id LIKE #{fuzzy_order_id}",
     "</if>",
     "<if test=\"type != null\">",
     "             and type = #{type}",
     "                            ",
     "</if>",
     "<if test=\"currency != null\">",
     "         and currency = #{currency}",
     "                    ",
     "</if>",
     "<if test=\"verifyStatus != null\">",
     "    and verify_status = #{verifyStatus}",
     "          ",
     "</if>",
     "<if test=\"typeList != null\"> ",
     "  and type in  ",
     "  <foreach item=\"item\" index=\"index\" collection=\"typeList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "      #{item} ",
     "  </foreach>",
     "</if> ",
     " <if test=\"querySuccessfulOrders != null\">",
     "    and ",
     " ( ",
     "  (",
     "   (type!='Invoice' and status='success') ",
     "   or (type='Withdrawals' and status='pending') ",
     "   or (payment_method='dd' and type !='DDVerify') ",
     "   or (type='Invoice' and status='success' and verify_status='completed')",
     " )",
     " <if test=\"queryPendingOrders != null\">",
     "      or ",
     "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))",
     "     <if test=\"statusList != null\">",
     "      or (",
     "              status in ",
     "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "                  #{item} ",
     "              </foreach>",
     "          )",
     "      </if> ",
     "  </if>",
     "  <if test=\"queryPendingOrders == null\">",
     "      <if test=\"statusList != null\">",
     "      or (",
     "              status in ",
     "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "                  #{item} ",
     "              </foreach>",
     "          )",
     "      </if> ",
     "  </if> )",
     " </if>",
     " <if test=\"querySuccessfulOrders == null\">",
     "    and ",
     " ( ",
     "  <if test=\"queryPendingOrders != null\">",
     "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))",
     "     <if test=\"statusList != null\">",
     "      or (",
     "              status in ",
     "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "                  #{item} ",
     "              </foreach>",
     "         )",
     "      </if> ",
     "  </if>",
     "  <if test=\"queryPendingOrders == null\">",
     "      <if test=\"statusList != null\">",
     "      (",
     "              status in ",
     "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "                  #{item} ",
     "              </foreach>",
     "      )",
     "      </if> ",
     "      <if test=\"statusList == null\">",
     "      (",
     "          status in ('created','pending','success','fail','locked','canceled')",
     "      )",
     "      </if> ",
     "  </if> )",
     " </if>",
     "<if test=\"currencyList != null\"> ",
     "  and currency in  ",
     "  <foreach item=\"item\" index=\"index\" collection=\"currencyList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "      #{item} ",
     "  </foreach>",
     "</if> ",
    "<if test=\"accountCodeList != null\"> ",
     "  and (",
     "  account_id in  ",
     "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "      #{item} ",
     "  </foreach>",
     "  or  ",
     "  pay_account_id in  ",
     "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> ",
     "      #{item} ",
     "  </foreach>",
     "  )",
     "</if> ",
     "<if test=\"fuzzyString != null\">",
        "     and (",
        "     order_id             like #{fuzzy_input} or ",
        "     account_id           like #{fuzzy_input} or ",
        "     customer_order_id    like #{fuzzy_input} or ",
        "     amount               like #{fuzzy_input} or ",
        "     amountCNY            like #{fuzzy_input} or ",
        "     account_id     in   (SELECT code FROM d_wallet wallet where wallet.organisation_id = #{organisationId} and wallet.account_name like #{fuzzy_input})",
        "  )",
    "</if>",

    "<if test=\"paymentMethodList != null\"> ",
     "  and ( ",
     "  <foreach item=\"item\" index=\"index\" collection=\"paymentMethodList\"  open=\"\" separator=\"OR\" close=\"\"> ",
    "    payment_method = #{item} ",
    "    </foreach>",
    ") ",
    "</if> ",

     "<if test=\"startTime != null\">",
     "        and <![CDATA[create_date >= #{startTime}]]>     ",
     "</if>",
     "<if test=\"endTime != null\">",
     "          and <![CDATA[create_date <= #{endTime}]]>       ",
     "</if>",
     "<if test=\"customerOrderId != null\">",
     "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>",
     "  and customer_order_id LIKE #{fuzzy_reference}",
     "</if>",
     "<if test=\"amount  != null\">",
     "          and amount = #{amount}         ",
     "          ",
     "</if>",
     "<if test=\"walletId != null\">",
     "         and account_id = #{walletId}       ",
     "              ",
     "</if>",
     "</where>",
     "  group by currency",
     "</script>"})
    List<ComprehensiveQueryResult> countOrdersByAdmin(TransactionQueryCondition condition)
        throws Exception;

    /**
     * Produces the same per-currency count and signed sum as countOrdersByAdmin, but reads
     * v_coupon_transaction_view and filters only by organisation, create_date range, contained
     * customer reference, exact amount and wallet. Other condition fields are ignored. There is no
     * status filter, so rows of every status are counted. With all these fields null, the where
     * element emits nothing and the whole view is grouped.
     */
    @Select({"<script>"
       + "SELECT COUNT(*) as longValue,  "
       + " SUM(if(type != 'Withdrawals', amount, -amount)) as bigDecimalValue,  "
       + " currency as stringValue FROM v_coupon_transaction_view ",

       "<where>",
       "<if test=\"organisationId != null\">",
       "  (organisation_id = #{organisationId} or pay_org_id = #{organisationId}) ",
       "         ",
       "</if>",
       "<if test=\"startTime != null\">",
       "        and <![CDATA[create_date >= #{startTime}]]>     ",
       "</if>",
       "<if test=\"endTime != null\">",
       "          and <![CDATA[create_date <= #{endTime}]]>       ",
       "</if>",
       "<if test=\"customerOrderId != null\">",
       "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>",
       "  and customer_order_id LIKE #{fuzzy_reference}",
       "</if>",
       "<if test=\"amount  != null\">",
       "          and amount = #{amount}         ",
       "          ",
       "</if>",
       "<if test=\"walletId != null\">",
       "         and account_id = #{walletId}       ",
       "              ",
       "</if>",
       "</where>",
       "  group by currency",
       "</script>"})
    List<ComprehensiveQueryResult> countOrdersWithCouponByAdmin(TransactionQueryCondition condition);

    /**
     * Pages through the same filters as countOrdersByAdmin, newest create_date first. The status
     * block is always emitted. querySuccessfulOrders adds finished rows: non-Invoice success,
     * pending Withdrawals, 'dd' rows other than DDVerify, and successful completed Invoices.
     * queryPendingOrders adds pending rows, and statusList adds the listed statuses, all joined
     * with or. With all three null, the block keeps the six statuses created through canceled. The
     * flags are only tested for null, so any non-null value, false included, switches a branch on.
     * Example: querySuccessfulOrders set with statusList ['fail'] returns finished rows or failed
     * ones.
     */
    @Select({"<script>"
        + "select order_id as orderId , nonce, type, rate, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY,product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, payer_name as payerName, payee_name as payeeName, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, source, bank_account as bankAccount, account_id as accountCode from d_transaction_order "

    , "<if test=\"fuzzyString != null\"> "
    , " <bind name=\"fuzzy_input\" value=\"'%' + fuzzyString + '%'\"/>"
    , "</if>"
    , "<where>"
    , "<if test=\"customerOrderId != null\">"
    , "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>"
    , "  customer_order_id LIKE #{fuzzy_reference}"
    , "</if>"
    , "<if test=\"amount  != null\">"
    , "          and amount = #{amount}         "
    , "          "
    , "</if>"
    , "<if test=\"walletId != null\">"
    , "         and account_id = #{walletId}       "
    , "              "
    , "</if>"
    , " <if test=\"organisationId != null\"> "
    , "   and (organisation_id = #{organisationId} or pay_org_id = #{organisationId}) "
    , "          "
    , " </if> "

    , "<if test=\"accountCode != null\"> "
    , "       and (account_id = #{accountCode} or pay_account_id = #{accountCode}) "
    , "                "
    , "</if> "
    , "<if test=\"orderId != null\">"
    , "           <bind name=\"fuzzy_order_id\" value=\"'%' + orderId + '%'\"/>"
    , "  and order_id LIKE #{fuzzy_order_id}"
    , "</if>"
    , "<if test=\"type != null\">"
    , "             and type = #{type}"
    , "                            "
    , "</if>"
    , "<if test=\"currency != null\">"
    , "         and currency = #{currency}"
    , "                    "
    , "</if>"
    , "<if test=\"verifyStatus != null\">"
    , "    and verify_status = #{verifyStatus}"
    , "          "
    , "</if>"
    , "<if test=\"typeList != null\"> "
    , "  and type in  "
    , "  <foreach item=\"item\" index=\"index\" collection=\"typeList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "      #{item} "
    , "  </foreach>"
    , "</if> "
    , " <if test=\"querySuccessfulOrders != null\">"
    , "    and "
    , " ( "
    , "  ("
    , "   (type!='Invoice' and status='success') "
    , "   or (type='Withdrawals' and status='pending') "
    , "   or (payment_method='dd' and type !='DDVerify') "
    , "   or (type='Invoice' and status='success' and verify_status='completed')"
    , " )"
    , " <if test=\"queryPendingOrders != null\">"
    , "      or "
    , "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))"
    , "     <if test=\"statusList != null\">"
    , "      or ("
    , "              status in "
    , "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "                  #{item} "
    , "              </foreach>"
    , "          )"
    , "      </if> "
    , "  </if>"
    , "  <if test=\"queryPendingOrders == null\">"
    , "      <if test=\"statusList != null\">"
    , "      or ("
    , "              status in "
    , "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "                  #{item} "
    , "              </foreach>"
    , "          )"
    , "      </if> "
    , "  </if> )"
    , " </if>"
    , " <if test=\"querySuccessfulOrders == null\">"
    , "    and "
    , " ( "
    , "  <if test=\"queryPendingOrders != null\">"
    , "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))"
    , "     <if test=\"statusList != null\">"
    , "      or ("
    , "              status in "
    , "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "                  #{item} "
    , "              </foreach>"
    , "         )"
    , "      </if> "
    , "  </if>"
    , "  <if test=\"queryPendingOrders == null\">"
    , "      <if test=\"statusList != null\">"
    , "      ("
    , "              status in "
    , "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "                  #{item} "
    , "              </foreach>"
    , "      )"
    , "      </if> "
    , "      <if test=\"statusList == null\">"
    , "      ("
    , "          status in ('created','pending','success','fail','locked','canceled')"
    , "      )"
    , "      </if> "
    , "  </if> )"
    , " </if>"
    , "<if test=\"currencyList != null\"> "
    , "  and currency in  "
    , "  <foreach item=\"item\" index=\"index\" collection=\"currencyList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "      #{item} "
    , "  </foreach>"
    , "</if> "
    , "<if test=\"accountCodeList != null\"> "
    , "  and ("
    , "  account_id in  "
    , "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "      #{item} "
    , "  </foreach>"
    , "  or  "
    , "  pay_account_id in  "
    , "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> "
    , "      #{item} "
    , "  </foreach>"
    , "  )"
    , "</if> "
    , "<if test=\"fuzzyString != null\">"
    , "     and ("
    , "     order_id             like #{fuzzy_input} or "
    , "     account_id           like #{fuzzy_input} or "
    , "     customer_order_id    like #{fuzzy_input} or "
    , "     amount               like #{fuzzy_input} or "
    , "     amountCNY            like #{fuzzy_input} or "
    , "     account_id     in   (SELECT code FROM d_wallet wallet where wallet.organisation_id = #{organisationId} and wallet.account_name like #{fuzzy_input})"
    , "  )"
    , "</if>"
    , "<if test=\"paymentMethodList != null\"> "
    , "  and ( "
    , "  <foreach item=\"item\" index=\"index\" collection=\"paymentMethodList\"  open=\"\" separator=\"OR\" close=\"\"> "
    , "    payment_method = #{item} "
    , "    </foreach>"
    , "  ) "
    , "</if> "
    , "<if test=\"startTime != null\">"
    , "        and <![CDATA[create_date >= #{startTime}]]>   "
    , "</if>"
    , "<if test=\"endTime != null\">"
    , "          and <![CDATA[create_date <= #{endTime}]]>     "
    , "</if>"
    , "</where>"
    , " ORDER BY create_date desc LIMIT #{offset}, #{pageSize} "
    , "</script>"})
    List<TransactionOrder> selectOrdersByAdmin(TransactionQueryCondition condition);

    /**
     * Lists rows from v_coupon_transaction_view using only the customerOrderId contains match,
     * exact amount, walletId, organisationId and create_date range, the same filters as
     * countOrdersWithCouponByAdmin. Other condition fields, status included, are ignored. LIMIT
     * #{offset}, #{pageSize} skips offset rows and returns at most pageSize, so offset 40 with
     * pageSize 20 gives rows 41 to 60 of the newest-first order. Both values must be non-null or
     * the LIMIT clause is invalid.
     */
    @Select({"<script>"
    + "select order_id as orderId , nonce, type, rate, in_app as inApp, create_date as createDate, "
    + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
    + "pay_amountCNY as payAmountCNY,product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, payer_name as payerName, payee_name as payeeName, "
    + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, status, verify_status as verifyStatus, gateway, "
    + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
    + "callback_url as callbackUrl, present_qr as presentQr, source, bank_account as bankAccount, account_id as accountCode from v_coupon_transaction_view "

    , "<where>"
    , "<if test=\"customerOrderId != null\">"
    , "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>"
    , "  customer_order_id LIKE #{fuzzy_reference}"
    , "</if>"
    , "<if test=\"amount  != null\">"
    , "          and amount = #{amount}         "
    , "          "
    , "</if>"
    , "<if test=\"walletId != null\">"
    , "         and account_id = #{walletId}       "
    , "              "
    , "</if>"
    , " <if test=\"organisationId != null\"> "
    , "   and (organisation_id = #{organisationId} or pay_org_id = #{organisationId}) "
    , "          "
    , " </if> "
    , "<if test=\"startTime != null\">"
    , "        and <![CDATA[create_date >= #{startTime}]]>   "
    , "</if>"
    , "<if test=\"endTime != null\">"
    , "          and <![CDATA[create_date <= #{endTime}]]>     "
    , "</if>"
    , "</where>"
    , " ORDER BY create_date desc LIMIT #{offset}, #{pageSize} "
    , "</script>"})
    List<TransactionOrder> selectOrdersWithCouponByAdmin(TransactionQueryCondition condition);

    /**
     * Produces per-currency totals like countOrdersByAdmin, limited to wallets linked to userId.
     * The comma join keeps orders whose account_id equals the account_code of a d_useraccount row
     * with that user_code. That condition is always added, so a null userId yields no rows, and an
     * account linked by two d_useraccount rows counts its orders twice. With fuzzyString set, a
     * row matches if order_id, account_id, customer_order_id, amount or amountCNY contains the
     * text, or if the wallet's account_name does within organisationId. With organisationId null,
     * that wallet branch matches nothing.
     */
    @Select({"<script>"
        + "SELECT COUNT(*) as longValue,  "
        + " SUM(if(type != 'Withdrawals', amount, -amount)) as bigDecimalValue,  "
        + " currency as stringValue FROM d_transaction_order t, d_useraccount ua ",
        "<if test=\"fuzzyString != null\">  ",
        " <bind name=\"fuzzy_input\" value=\"'%' + fuzzyString + '%'\"/>",
        "</if>",
        "<where>",
        "<if test=\"organisationId != null\">",
        "  (t.organisation_id = #{organisationId} or t.pay_org_id = #{organisationId}) ",
        "         ",
        "</if>",
        "<if test=\"accountCode != null\">",
        "      and (t.account_id = #{accountCode} or t.pay_account_id = #{accountCode}) ",
        "               ",
        "</if>",
        "<if test=\"orderId != null\">",
        "           <bind name=\"fuzzy_order_id\" value=\"'%' + orderId + '%'\"/>",
        "  and t.order_id LIKE #{fuzzy_order_id}",
        "</if>",
        "<if test=\"type != null\">",
        "             and t.type = #{type}",
        "                            ",
        "</if>",
        "<if test=\"currency != null\">",
        "         and t.currency = #{currency}",
        "                    ",
        "</if>",
        "<if test=\"verifyStatus != null\">",
        "    and t.verify_status = #{verifyStatus}",
        "          ",
        "</if>",
        "<if test=\"typeList != null\"> ",
        "  and t.type in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"typeList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "</if> ",
        " <if test=\"querySuccessfulOrders != null\">",
        "    and ",
        " ( ",
        "  (",
        "   (type!='Invoice' and status='success') ",
        "   or (type='Withdrawals' and status='pending') ",
        "   or (payment_method='dd' and type !='DDVerify') ",
        "   or (type='Invoice' and status='success' and verify_status='completed')",
        " )",
        " <if test=\"queryPendingOrders != null\">",
        "      or ",
        "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))",
        "     <if test=\"statusList != null\">",
        "      or (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "          )",
        "      </if> ",
        "  </if>",
        "  <if test=\"queryPendingOrders == null\">",
        "      <if test=\"statusList != null\">",
        "      or (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "          )",
        "      </if> ",
        "  </if> )",
        " </if>",
        " <if test=\"querySuccessfulOrders == null\">",
        "    and ",
        " ( ",
        "  <if test=\"queryPendingOrders != null\">",
        "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))",
        "     <if test=\"statusList != null\">",
        "      or (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "         )",
        "      </if> ",
        "  </if>",
        "  <if test=\"queryPendingOrders == null\">",
        "      <if test=\"statusList != null\">",
        "      (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "      )",
        "      </if> ",
        "      <if test=\"statusList == null\">",
        "      (",
        "          status in ('created','pending','success','fail','locked','canceled')",
        "      )",
        "      </if> ",
        "  </if> )",
        " </if>",
        "<if test=\"currencyList != null\"> ",
        "  and t.currency in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"currencyList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "</if> ",
        "<if test=\"accountCodeList != null\"> ",
        "  and (",
        "  t.account_id in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "  or  ",
        "  t.pay_account_id in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "  )",
        "</if> ",
        "<if test=\"fuzzyString != null\">",
        "     and (",
        "     t.order_id           like #{fuzzy_input} or ",
        "     t.account_id         like #{fuzzy_input} or ",
        "     t.customer_order_id  like #{fuzzy_input} or ",
        "     t.amount             like #{fuzzy_input} or ",
        "     t.amountCNY          like #{fuzzy_input} or ",
        "     t.account_id     in   (SELECT code FROM d_wallet wallet where wallet.organisation_id = #{organisationId} and wallet.account_name like #{fuzzy_input})",
        "  )",
        "</if>",

        "<if test=\"paymentMethodList != null\"> ",
        "  and ( ",
        "  <foreach item=\"item\" index=\"index\" collection=\"paymentMethodList\"  open=\"\" separator=\"OR\" close=\"\"> ",
        "    t.payment_method = #{item} ",
        "    </foreach>",
        "  ) ",
        "</if> ",

        "<if test=\"startTime != null\">",
        "        and <![CDATA[t.create_date >= #{startTime}]]>     ",
        "</if>",
        "<if test=\"endTime != null\">",
        "          and <![CDATA[t.create_date <= #{endTime}]]>       ",
        "</if>",
        " and ua.user_code=#{userId} and t.account_id=ua.account_code",
        "<if test=\"customerOrderId != null\">",
        "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId  + '%'\"/>",
        "  and t.customer_order_id LIKE #{fuzzy_reference}",
        "</if>",
        "<if test=\"amount  != null\">",
        "          and t.amount = #{amount}         ",
        "          ",
        "</if>",
        "<if test=\"walletId != null\">",
        "         and t.account_id = #{walletId}       ",
        "              ",
        "</if>",
        "</where>",
        "  group by currency",
        "</script>"})
    List<ComprehensiveQueryResult> countOrdersByUser(TransactionQueryCondition condition);

    /**
     * Produces the per-currency count and signed sum over v_coupon_transaction_view for wallets
     * linked to userId through d_useraccount. It filters by organisation, contained customer
     * reference, exact amount, wallet and create_date range, with no status filter. The join
     * condition is always appended, so a null userId yields an empty list, and a wallet linked by
     * several d_useraccount rows is counted once per link.
     */
    @Select({"<script>"
        + "SELECT COUNT(*) as longValue,  "
        + " SUM(if(type != 'Withdrawals', amount, -amount)) as bigDecimalValue,  "
        + " currency as stringValue FROM v_coupon_transaction_view t, d_useraccount ua ",

        "<where>",
        "<if test=\"organisationId != null\">",
        "  (t.organisation_id = #{organisationId} or t.pay_org_id = #{organisationId}) ",
        "         ",
        "</if>",
        "<if test=\"customerOrderId != null\">",
        "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>",
        "  and customer_order_id LIKE #{fuzzy_reference}",
        "</if>",
        "<if test=\"amount  != null\">",
        "          and amount = #{amount}         ",
        "          ",
        "</if>",
        "<if test=\"walletId != null\">",
        "         and account_id = #{walletId}       ",
        "              ",
        "</if>",
        "<if test=\"startTime != null\">",
        "        and <![CDATA[t.create_date >= #{startTime}]]>     ",
        "</if>",
        "<if test=\"endTime != null\">",
        "          and <![CDATA[t.create_date <= #{endTime}]]>       ",
        "</if>",
        " and ua.user_code=#{userId} and t.account_id=ua.account_code",
        "</where>",
        "  group by currency",
        "</script>"})
    List<ComprehensiveQueryResult> countOrdersWithCouponByUser(TransactionQueryCondition condition);

    /**
     * Pages the user-scoped search newest first with the same filters and d_useraccount join as
     * countOrdersByUser, so its rows are the ones those totals cover. Unlike selectOrdersByAdmin,
     * it does not select rate or bank_account, so those properties stay unset here. In limit
     * #{offset},#{pageSize}, offset is a number of rows to skip, not a page number; page 3 of 20
     * needs offset 40.
     */
    @Select({"<script>"
        + "select t.order_id as orderId , t.nonce, t.type, t.in_app as inApp, t.create_date as createDate, "
        + "t.modify_date as modifyDate, t.payment_method as paymentMethod, t.amount, t.amountCNY, t.pay_amount as payAmount, "
        + "t.pay_amountCNY as payAmountCNY, t.product_type as productType, t.currency, t.payer_id as payerId, t.pay_currency as payCurrency,t.payer_name as payerName, t.payee_name as payeeName, "
        + "t.organisation_id as organisationId, t.pay_org_id as payOrgId, t.user_id as userId, t.status, t.verify_status as verifyStatus, t.gateway, "
        + "t.customer_order_id as customerOrderId, t.ip, t.product_name as productName, t.return_url as returnUrl, "
        + "t.callback_url as callbackUrl, t.present_qr as presentQr, t.source, t.account_id as accountCode from d_transaction_order t, d_useraccount ua ",
    "<if test=\"fuzzyString != null\"> ",
        " <bind name=\"fuzzy_input\" value=\"'%' + fuzzyString + '%'\"/>",
    "</if>",
    "<where>",
        "<if test=\"organisationId != null\">",
        "  (t.organisation_id = #{organisationId} or t.pay_org_id = #{organisationId}) ",
        "         ",
        "</if>",
        "<if test=\"accountCode != null\">",
        "      and (t.account_id = #{accountCode} or t.pay_account_id = #{accountCode}) ",
        "               ",
        "</if>",
        "<if test=\"customerOrderId != null\">",
        "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>",
        "  and t.customer_order_id LIKE #{fuzzy_reference}",
        "</if>",
        "<if test=\"amount  != null\">",
        "          and t.amount = #{amount}         ",
        "          ",
        "</if>",
        "<if test=\"walletId != null\">",
        "         and t.account_id = #{walletId}       ",
        "              ",
        "</if>",
    "<if test=\"orderId != null\">",
        "           <bind name=\"fuzzy_order_id\" value=\"'%' + orderId + '%'\"/>",
    "  and t.order_id LIKE #{fuzzy_order_id}",
    "</if>",
    "<if test=\"type != null\">",
        "             and t.type = #{type}",
        "                            ",
    "</if>",
    "<if test=\"currency != null\">",
        "         and t.currency = #{currency}",
        "                    ",
    "</if>",
    "<if test=\"verifyStatus != null\">",
        "    and t.verify_status = #{verifyStatus}",
    "          ",
    "</if>",
    "<if test=\"typeList != null\"> ",
    "  and t.type in  ",
    "  <foreach item=\"item\" index=\"index\" collection=\"typeList\"  open=\"(\" separator=\",\" close=\")\"> ",
    "      #{item} ",
    "  </foreach>",
    "</if> ",
    " <if test=\"querySuccessfulOrders != null\">",
        "    and ",
        " ( ",
        "  (",
        "   (type!='Invoice' and status='success') ",
        "   or (type='Withdrawals' and status='pending') ",
        "   or (payment_method='dd' and type !='DDVerify') ",
        "   or (type='Invoice' and status='success' and verify_status='completed')",
        " )",
        " <if test=\"queryPendingOrders != null\">",
        "      or ",
        "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))",
        "     <if test=\"statusList != null\">",
        "      or (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "          )",
        "      </if> ",
        "  </if>",
        "  <if test=\"queryPendingOrders == null\">",
        "      <if test=\"statusList != null\">",
        "      or (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "          )",
        "      </if> ",
        "  </if> )",
        " </if>",
        " <if test=\"querySuccessfulOrders == null\">",
        "    and ",
        " ( ",
        "  <if test=\"queryPendingOrders != null\">",
        "        ((type!='Invoice' and status='pending') or (type='Invoice' and (status='pending' or verify_status='pending')))",
        "     <if test=\"statusList != null\">",
        "      or (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "         )",
        "      </if> ",
        "  </if>",
        "  <if test=\"queryPendingOrders == null\">",
        "      <if test=\"statusList != null\">",
        "      (",
        "              status in ",
        "               <foreach item=\"item\" index=\"index\" collection=\"statusList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "                  #{item} ",
        "              </foreach>",
        "      )",
        "      </if> ",
        "      <if test=\"statusList == null\">",
        "      (",
        "          status in ('created','pending','success','fail','locked','canceled')",
        "      )",
        "      </if> ",
        "  </if> )",
        " </if>",
        "<if test=\"currencyList != null\"> ",
        "  and t.currency in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"currencyList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "</if> ",
        "<if test=\"accountCodeList != null\"> ",
        "  and (",
        "  t.account_id in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "  or  ",
        "  t.pay_account_id in  ",
        "  <foreach item=\"item\" index=\"index\" collection=\"accountCodeList\"  open=\"(\" separator=\",\" close=\")\"> ",
        "      #{item} ",
        "  </foreach>",
        "  )",
        "</if> ",
        "<if test=\"fuzzyString != null\">",
        "     and (",
        "     t.order_id           like #{fuzzy_input} or ",
        "     t.account_id         like #{fuzzy_input} or ",
        "     t.customer_order_id  like #{fuzzy_input} or ",
        "     t.amount             like #{fuzzy_input} or ",
        "     t.amountCNY          like #{fuzzy_input} or ",
        "     t.account_id     in   (SELECT code FROM d_wallet wallet where wallet.organisation_id = #{organisationId} and wallet.account_name like #{fuzzy_input})",
        "  )",
        "</if>",
        "<if test=\"paymentMethodList != null\"> ",
        "  and ( ",
        "  <foreach item=\"item\" index=\"index\" collection=\"paymentMethodList\"  open=\"\" separator=\"OR\" close=\"\"> ",
        "    t.payment_method = #{item} ",
        "    </foreach>",
        "  ) ",
        "</if> ",
        "<if test=\"startTime != null\">",
        "        and <![CDATA[t.create_date >= #{startTime}]]>   ",
        "</if>",
        "<if test=\"endTime != null\">",
        "          and <![CDATA[t.create_date <= #{endTime}]]>     ",
        "</if>",
        " and ua.user_code=#{userId} and t.account_id=ua.account_code ",
        "</where>",
        " order by t.create_date desc limit #{offset},#{pageSize}",
        "</script>"})
    List<TransactionOrder> selectOrdersByUser(TransactionQueryCondition condition);

    /**
     * Pages the coupon view for one user's linked wallets, newest create_date first, with the same
     * filters as countOrdersWithCouponByUser. customerOrderId is matched as a contains test, so
     * 'A1' finds 'XA12'. It selects rate but not bank_account. offset and pageSize must both be
     * set, or the limit clause is invalid.
     */
    @Select({"<script>"
        + "select t.order_id as orderId , t.nonce, t.type, t.rate, t.in_app as inApp, t.create_date as createDate, "
        + "t.modify_date as modifyDate, t.payment_method as paymentMethod, t.amount, t.amountCNY, t.pay_amount as payAmount, "
        + "t.pay_amountCNY as payAmountCNY, t.product_type as productType, t.currency, t.pay_currency as payCurrency, t.payer_id as payerId, t.payer_name as payerName, t.payee_name as payeeName, "
        + "t.organisation_id as organisationId, t.pay_org_id as payOrgId, t.user_id as userId, t.status, t.verify_status as verifyStatus, t.gateway, "
        + "t.customer_order_id as customerOrderId, t.ip, t.product_name as productName, t.return_url as returnUrl, "
        + "t.callback_url as callbackUrl, t.present_qr as presentQr, t.source, t.account_id as accountCode from v_coupon_transaction_view t, d_useraccount ua "
        , "<where>"
        , "<if test=\"customerOrderId != null\">"
        , "          <bind name=\"fuzzy_reference\" value=\"'%' + customerOrderId + '%'\"/>"
        , "  t.customer_order_id LIKE #{fuzzy_reference}"
        , "</if>"
        , "<if test=\"amount  != null\">"
        , "          and t.amount = #{amount}         "
        , "          "
        , "</if>"
        , "<if test=\"walletId != null\">"
        , "         and t.account_id = #{walletId}       "
        , "              "
        , "</if>"
        , " <if test=\"organisationId != null\"> "
        , "   and (t.organisation_id = #{organisationId} or t.pay_org_id = #{organisationId}) "
        , "          "
        , " </if> "
        , "<if test=\"startTime != null\">"
        , "        and <![CDATA[t.create_date >= #{startTime}]]>   "
        , "</if>"
        , "<if test=\"endTime != null\">"
        , "          and <![CDATA[t.create_date <= #{endTime}]]>     "
        , "</if>"
        , " and ua.user_code=#{userId} and t.account_id=ua.account_code "
        , "</where>"
        , " order by t.create_date desc limit #{offset},#{pageSize}"
        , "</script>"})
    List<TransactionOrder> selectOrdersWithCouponByUser(TransactionQueryCondition condition);

    /**
     * Always assigns gateway_fee, gateway_feeCNY, gross, grossCNY, net, merchant_fee, status,
     * verify_status and modify_date, so a null property stores NULL in its column. payeaseRate,
     * rate, payAmountCNY, leftAmount and leftAmountCNY are written only when non-null; otherwise
     * the stored values stay. Each conditional fragment starts with a comma, which works because
     * modify_date is the last unconditional assignment. A new optional column must follow the same
     * pattern. A non-null payeaseRate is written to both payease_rate and rate.
     */
    @Update({"<script>",
        "update d_transaction_order set ",
        " gateway_fee = #{gatewayFee},",
        " gateway_feeCNY = #{gatewayFeeCNY},",
        " gross = #{gross},",
        " grossCNY = #{grossCNY},",
        " net = #{net},",
        " merchant_fee = #{merchantFee},",
        " status = #{status},",
        " verify_status = #{verifyStatus},",
    " modify_date = #{modifyDate} "
        , "<if test=\"payeaseRate != null\"> "
        , " ,payease_rate = #{payeaseRate}, rate = #{payeaseRate} "
        , "</if>"
         , "<if test=\"rate != null\">"
         , "              ,rate = #{rate}       "
         , "</if>"
         , "<if test=\"payAmountCNY != null\">"
         , "       ,pay_amountCNY = #{payAmountCNY}       "
         , "</if>"
         , "<if test=\"leftAmount != null\">"
         , "       ,left_amount = #{leftAmount}       "
         , "</if>"
         , "<if test=\"leftAmountCNY != null\">"
         , "       ,left_amountCNY = #{leftAmountCNY}       "
         , "</if>"
        , " where order_id = #{orderId}"
        , "</script>"})
    int UpdateTransactionOrderMarginByOrderId(TransactionOrder transactionOrder);

    /**
     * Finds the most recently modified Invoice row whose customer_order_id equals the invoice id,
     * or returns null. Rows of other types that share the reference are ignored. Besides the usual
     * fields, it fills rate, gatewayFee and merchantFee.
     */
    @Select("select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, payer_name as payerName, "
        + "payee_name as payeeName, callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, "
        + "rate as rate, gateway_fee as gatewayFee, merchant_fee as merchantFee"
        + " from d_transaction_order where customer_order_id=#{invoiceId} and type='Invoice' order by modify_date desc limit 1")
    TransactionOrder selectByInvoiceId(@Param("invoiceId") String invoiceId);

    /**
     * Returns every Invoice row for the listed ids, oldest modify_date first, as a batch form of
     * selectByInvoiceId. An id with two rows appears twice, and because the order is ascending, a
     * caller wanting the latest per id can keep the last row seen for each. The list must hold at
     * least one id, since an empty list renders in ().
     */
    @Select({"<script>"
        + "select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, "
        + "pay_amountCNY as payAmountCNY, product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, source, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, payer_name as payerName, "
        + "payee_name as payeeName, callback_url as callbackUrl, present_qr as presentQr, account_id as accountCode, "
        + "rate as rate, gateway_fee as gatewayFee, merchant_fee as merchantFee"
        + " from d_transaction_order "
        + " where type='Invoice' and customer_order_id in "
        + "  <foreach item=\"item\" index=\"index\" collection=\"invoiceId\"  open=\"(\" separator=\",\" close=\")\"> "
        + "      #{item} "
        + "  </foreach>"
        + " order by modify_date"
        + "</script>"})
    List<TransactionOrder> selectByInvoiceIdList(@Param("invoiceId") List<String> invoiceId);

    /**
     * Sums amount over the successful rows of one account_id, leaving out Withdrawals and Refunds.
     * SQL SUM over no rows is NULL, so an account with no such rows returns null rather than zero,
     * and the caller must check for that before doing arithmetic.
     */
    @Select("select sum(amount) from d_transaction_order where account_id=#{accountCode} and status='success' and type not in ('Withdrawals', 'Refunds')")
    BigDecimal getTotalTrialAmount(String accountCode);

    /**
     * Lists 'dd' Transfer orders still in status created whose create_date lies between the two
     * bounds, both ends included by BETWEEN, whether or not bnz_time is set. startDate must not be
     * later than endDate, or BETWEEN matches nothing.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, pay_currency as payCurrency, payer_id as payerId, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where type = 'Transfer' and payment_method ='dd' and status ='created' "
        + "and create_date between #{start_date} and #{end_date};"
        + "</script>"})
    List<TransactionOrder> selectBNZOrdersByTime(@Param("start_date") String startDate, @Param("end_date") String endDate);

    /**
     * Lists 'dd' Transfer orders that carry a bnz_time while status is still created and
     * verify_status is pending. The test is only bnz_time IS NOT NULL, so any stamp value
     * qualifies, and no time range limits the result.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, pay_currency as payCurrency, payer_id as payerId, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where type = 'Transfer' and payment_method ='dd' and status ='created' "
        + "and verify_status ='pending' and bnz_time is not NULL;"
        + "</script>"})
    List<TransactionOrder> selectDisTransferBNZOrders();

    /**
     * Lists successful 'dd' orders of types StaticPay, Online or Invoice that carry a bnz_time and
     * have verify_status pending. updateBNZTimeByStaticPayOrderList leaves the orders it stamps in
     * exactly this state.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where (type = 'StaticPay' or type ='Online' or type ='Invoice') and payment_method ='dd' and status ='success' "
        + "and verify_status ='pending' and bnz_time is not NULL;"
        + "</script>"})
    List<TransactionOrder> selectDisStaticpayBNZOrders();

    /**
     * Returns created 'dd' Transfer orders with no bnz_time yet. Passing their ids to
     * updateBNZTimeByTransferOrderList sets bnz_time and status pending. That removes them from
     * this query and makes them visible to selectUnProcessTransferBNZOrdersByBNZTime under the
     * stamp used.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where type = 'Transfer' and payment_method ='dd' and status ='created' "
        + "and bnz_time is NULL;"
        + "</script>"})
    List<TransactionOrder> selectUnProcessTransferBNZOrders();

    /**
     * Returns successful 'dd' orders of types StaticPay, Online or Invoice with no bnz_time.
     * updateBNZTimeByStaticPayOrderList stamps them and sets verify_status pending but keeps
     * status success. After that they match selectUnProcessStaticPayBNZOrdersByBNZTime and
     * selectDisStaticpayBNZOrders instead of this query.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where (type = 'StaticPay' or type ='Online' or type ='Invoice') and payment_method ='dd' and status ='success' "
        + "and bnz_time is NULL;"
        + "</script>"})
    List<TransactionOrder> selectUnProcessStaticpayBNZOrders();

    /**
     * Returns unstamped 'dd' rows of type 'ddverify' in status created. Once such a row is given a
     * bnz_time and status pending, for example by updateBNZTimeByTransferOrderList, which sets
     * both, it matches selectUnVerifyTransferBNZOrdersByBNZTime for that stamp.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where type = 'ddverify' and payment_method ='dd' and status ='created' "
        + "and bnz_time is NULL;"
        + "</script>"})
    List<TransactionOrder> selectUnProcessVerifyBNZOrders();

    /**
     * Fetches the pending 'dd' 'ddverify' rows whose bnz_time equals the given value, which is the
     * batch stamped with it. The comparison is exact equality with no range, so the caller must
     * pass the same stamp value that was stored.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where type = 'ddverify' and payment_method ='dd' and status ='pending' "
        + "and bnz_time = #{bnztime};"
        + "</script>"})
    List<TransactionOrder> selectUnVerifyTransferBNZOrdersByBNZTime(@Param("bnztime") String bnzTime);

    /**
     * Returns the 'dd' Transfer orders stamped with this bnz_time that are still pending. Rows
     * drop out once their status moves off pending, so running it again with the same stamp
     * returns only what is left of that batch.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, bank_account as bankAccount,"
        + " account_id as accountCode"
        + " from d_transaction_order where type = 'Transfer' and payment_method ='dd' and status ='pending' "
        + "and bnz_time = #{bnztime};"
        + "</script>"})
    List<TransactionOrder> selectUnProcessTransferBNZOrdersByBNZTime(@Param("bnztime") String bnzTime);

    /**
     * Returns successful 'dd' StaticPay, Online or Invoice orders stamped with this bnz_time whose
     * verify_status is anything but completed. verify_status != 'completed' is not true for NULL,
     * so a stamped row with NULL verify_status is not returned. updateBNZTimeByStaticPayOrderList
     * sets pending when it stamps, which avoids that case for its rows.
     */
    @Select({"<script>"
        + "select order_id as orderId, nonce, type, in_app as inApp, create_date as createDate, modify_date as modifyDate, "
        + "payment_method as paymentMethod, amount, amountCNY, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "product_type as productType, currency, payer_id as payerId, pay_currency as payCurrency, organisation_id as organisationId,"
        + " pay_org_id as payOrgId, user_id as userId, payer_name as payerName, payee_name as payeeName, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "present_qr as presentQr, callback_url as callbackUrl, bnz_time as bnzTime, source, "
        + "account_id as accountCode, bank_account as bankAccount"
        + " from d_transaction_order where (type = 'StaticPay' or type ='Online' or type ='Invoice') and payment_method ='dd' and status ='success' "
        + "and verify_status !='completed' and bnz_time = #{bnztime};"
        + "</script>"})
    List<TransactionOrder> selectUnProcessStaticPayBNZOrdersByBNZTime(@Param("bnztime") String bnzTime);

    /**
     * Stamps every listed order with the same bnz_time and sets status to pending, so the stamp
     * later identifies the batch. No type or status guard applies, and any listed order_id is
     * changed. An empty list renders in () and fails, so skip the call when there is nothing to
     * stamp. The method returns void, so the number of changed rows is not reported.
     */
    @Update({"<script>"
        + "update d_transaction_order set bnz_time=#{bnztime}, status='pending' where order_id in "
        + "  <foreach item=\"item\" index=\"index\" collection=\"orderID\"  open=\"(\" separator=\",\" close=\")\"> "
        + "      #{item} "
        + "  </foreach>"
        + "</script>"})
    void updateBNZTimeByTransferOrderList(@Param("orderID") List<String> orderId, @Param("bnztime") String bnztime);

    /**
     * Stamps every listed order with the same bnz_time like updateBNZTimeByTransferOrderList, but
     * sets verify_status to pending and leaves status untouched. A successful order therefore
     * stays successful. The list must be non-empty, and no count of changed rows is returned.
     */
    @Update({"<script>"
        + "update d_transaction_order set bnz_time=#{bnztime}, verify_status='pending' where order_id in "
        + "  <foreach item=\"item\" index=\"index\" collection=\"orderID\"  open=\"(\" separator=\",\" close=\")\"> "
        + "      #{item} "
        + "  </foreach>"
        + "</script>"})
    void updateBNZTimeByStaticPayOrderList(@Param("orderID") List<String> orderId, @Param("bnztime") String bnztime);

    /**
     * Loads an order only when its payer_id, not its user_id, equals the given id. A mismatch and
     * a missing order both return null. The column set matches selectById, but no lock is taken
     * and no organisation filter applies.
     */
    @Select("select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, product_type as productType, "
        + "currency, pay_currency as payCurrency, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "left_amount as leftAmount, left_amountCNY as leftAmountCNY, payer_id as payerId, payer_name as payerName, payee_name as payeeName, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, bank_account as bankAccount, source, account_id as accountCode, rate, refund_flag as refundFlag from d_transaction_order where order_id = #{orderId} and payer_id = #{userId}")
    TransactionOrder getTransactionOrderByOrderIdAndCustomerUserId(@Param("orderId")String orderId,
        @Param("userId")String userId);

    /**
     * Returns the same columns as getTransactionOrderByOrderIdAndCustomerUserId, with no owner
     * check and no lock, or null for an unknown order_id. Unlike selectOrderByOrderId, it fills
     * rate but not the fee, gross and net figures, the notification flag, host type or bnz_time.
     */
    @Select("select order_id as orderId , nonce, type, in_app as inApp, create_date as createDate, "
        + "modify_date as modifyDate, payment_method as paymentMethod, amount, amountCNY, product_type as productType, "
        + "currency, pay_currency as payCurrency, pay_amount as payAmount, pay_amountCNY as payAmountCNY, "
        + "left_amount as leftAmount, left_amountCNY as leftAmountCNY, payer_id as payerId, payer_name as payerName, payee_name as payeeName, "
        + "organisation_id as organisationId, pay_org_id as payOrgId, user_id as userId, status, verify_status as verifyStatus, gateway, "
        + "customer_order_id as customerOrderId, ip, product_name as productName, return_url as returnUrl, "
        + "callback_url as callbackUrl, present_qr as presentQr, bank_account as bankAccount, source, account_id as accountCode, rate, refund_flag as refundFlag from d_transaction_order where order_id = #{orderId}")
    TransactionOrder getTransactionOrderByOrderId(@Param("orderId") String orderId);
}
