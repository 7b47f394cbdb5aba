package net.misara.merchant.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.TransactionQueryCondition;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.model.Organisation;

/**
 * Contract for creating, updating and querying transaction orders and their wallet and invoice
 * side effects.
 */
public interface ITransactionOrderModule {

    /**
     * add new order
     *
     * @param order
     * @return
     */
    boolean addOrder(TransactionOrder order);

    /**
     * update order status and modify date
     *
     * @param orderId
     * @param orderStatus
     * @param modifyDate
     * @return
     */
    boolean updateOrder(String orderId, TransactionStatus orderStatus, String modifyDate);
    /**
     * update order amount
     *
     * @param orderId
     * @param amount
     * @param modifyDate
     * @return
     */
    boolean updateOrderPayAmount(String orderId, BigDecimal amount, String modifyDate);

    /**
     * Shares its name with the status update above. The overload is chosen by TransactionStatus
     * versus VerifyStatus, and the third argument is the modify date in both.
     */
    boolean updateOrder(String orderId, VerifyStatus verifyStatus, String modifyDate);

    boolean updateNotificationFlag(String orderId);

    boolean updateCustomerOrderId(String orderID, String customerOrderID);

    /**
     * The lookup by order ID is also narrowed by org ID and user ID.
     */
    TransactionOrder getOrderById(Integer orgId, String userId, String orderId);

    TransactionOrder getOrderByOrderID(String orderID);
    /**
     * get order by merchant order id
     *
     * @param customerOrderId
     * @param userId
     * @return
     */
    TransactionOrder getOrderByCustomerOrderId(String customerOrderId, String userId);

    /**
     * Returns a count of successful orders for the merchant order ID instead of an order.
     */
    int countSuccessfulOrderByCustomerOrderId(String customerOrderId, String userId);

    TransactionOrder getOrderByNonce(String nonce);

    List<TransactionOrder> getOrdersByNonce(String nonce);
    /**
     * get pending applications by wallet to verify
     *
     * @param wallet
     * @return
     */
    List<TransactionOrder> getPendingOrderByWallet(String wallet);

    /**
     * Admin, user and coupon queries come in count and list pairs that take the same condition.
     * The count returns a String-keyed map.
     */
    Map<String, ?> countOrdersByAdmin(TransactionQueryCondition condition);

    List<TransactionOrder> getOrdersByAdmin(TransactionQueryCondition condition);

    Map<String, ?> countOrderWithCouponByAdmin(TransactionQueryCondition condition);

    List<TransactionOrder> getOrdersWithCouponByAdmin(TransactionQueryCondition condition);

    Map<String, ?> countOrdersByUser(TransactionQueryCondition condition);

    List<TransactionOrder> getOrdersByUser(TransactionQueryCondition condition);

    Map<String, ?> countOrderWithCouponByUser(TransactionQueryCondition condition);

    List<TransactionOrder> getOrdersWithCouponByUser(TransactionQueryCondition condition);

    Boolean selectForUpdateTransactionOrderByOrderId(TransactionOrder order, boolean status);

    /**
     * payAmountCNY and rate are both BigDecimal and positional, so their order at the call site matters.
     */
    Boolean updateForUpdateTransactionMarginByOrderId(String orderId, BigDecimal payAmountCNY, BigDecimal rate, Organisation organisation);

    TransactionOrder getOrderByInvoiceId(String invoiceID);

    /**
     * Three positional BigDecimal amounts and two flags: whether the payer pays the fee, and whether
     * the invoice is under review. Swapping either the amounts or the flags compiles silently.
     */
    boolean updateWallet(TransactionOrder order, BigDecimal addMoney, BigDecimal subMoney, BigDecimal rebateMoney, boolean isPayerFee, boolean reviewInvoice);

    /**
     * The willReviewInvoice flag selects between two invoice updates for the same order.
     */
    void updateInvoice(TransactionOrder order, boolean willReviewInvoice);

    BigDecimal getTotalTrialAmount(String userId);

    void addTaskForInvoice(TransactionOrder order);
}
