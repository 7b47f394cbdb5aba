/*
 * Stores, reads and settles transaction orders through TransactionOrderMapper. Most public methods
 * wrap one mapper call: updates report true only for the expected affected-row count, and many
 * reads turn an exception into null, false, 0 or a sentinel map. Payment callbacks run through two
 * transactional methods that lock the order row and move its status, asking AsyncService to notify
 * the app and send a result email. The margin settlement path gets an IMarginModule from
 * MarginFactory by payment method, credits the wallet through updateWallet, and writes the order.
 * For invoice-type orders it then calls updateInvoice and may queue a review task with
 * addTaskForInvoice.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.DaigouStatusEnum;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.InvoiceTypeEnum;
import net.misara.common.domain.TransactionQueryCondition;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.exception.MisaraException;
import net.misara.common.model.ComprehensiveQueryResult;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.model.OrgDaigou;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.Tasks;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgDaigouMapper;
import net.misara.merchant.repository.TasksMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletTransactionModule;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Spring singleton whose only fields are the logger and injected collaborators, so calls share no
 * per-request state inside this class.
 */
@Service
public class CTransactionOrderModule implements ITransactionOrderModule {
    private static final Logger logger = LoggerFactory.getLogger(CTransactionOrderModule.class);

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;
    @Autowired
    private WalletPayeaseMapper walletPayeaseMapper;
    /**
     * Chooses the IMarginModule that computes add, subtract and rebate amounts for an order's
     * payment method during settlement.
     */
    @Autowired
    private MarginFactory marginFactory;
    @Autowired
    private IWalletTransactionModule walletTransactionModule;
    @Autowired
    private IUserDataModule userDataModule;
    @Autowired
    private IOrganisationModule organisationModule;
    @Autowired
    private InvoiceMapper invoiceMapper;
    @Autowired
    private TasksMapper tasksMapper;
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;
    /**
     * Receives app notifications and result emails from both callback methods, before the order
     * row is written back.
     */
    @Autowired
    private AsyncService asyncService;
    @Autowired
    private OrgDaigouMapper orgDaigouMapper;


    /**
     * Both timestamps get the same UTC value, so a new order starts with equal create and modify
     * dates.
     */
    @Override
    public boolean addOrder(TransactionOrder order) {

        String utcTime = UTCTime.getUTCTime();

        order.setCreateDate(utcTime);
        order.setModifyDate(utcTime);

        int nRet = transactionOrderMapper.insert(order);
        // An insert count of 1 or 2 counts as success; 0 or any other count returns false.
        return (1 == nRet) || (2 == nRet);
    }

    /**
     * True only when exactly one row changed, so an unknown id (0 rows) returns false; mapper
     * exceptions are not caught here and reach the caller.
     */
    @Override
    public boolean updateOrder(String id, TransactionStatus status, String modifyDate) {
        int nRet = transactionOrderMapper.updateByOrderIdAndStatus(id, status, modifyDate);
        return 1 == nRet;
    }


    /**
     * Same one-row rule as the status update; a missing order gives false rather than an
     * exception.
     */
    @Override
    public boolean updateOrderPayAmount(String id, BigDecimal amount, String modifyDate) {
        int nRet = transactionOrderMapper.updatePayAmountById(id, amount, modifyDate);
        return 1 == nRet;
    }

    @Override
    public boolean updateOrder(String id, VerifyStatus status, String modifyDate) {
        int nRet = transactionOrderMapper.updateByOrderIdAndVerifyStatus(id, status, modifyDate);
        return 1 == nRet;
    }

    /**
     * A database error is logged with the order id and reported as false, the same result as an
     * order id that matched no row.
     */
    @Override
    public boolean updateNotificationFlag(String orderId) {
        try {
            return transactionOrderMapper.updateNotificationFlag(orderId) == 1;
        } catch (Exception ex) {
            logger.error("orderId: " + orderId, ex);
            return false;
        }
    }

    @Override
    public boolean updateCustomerOrderId(String orderId, String customerOrderId) {
        try {
            return transactionOrderMapper.updateCustomerOrderId(orderId, customerOrderId) == 1;
        } catch (Exception ex) {
            logger.error("orderId: " + orderId, ex);
            return false;
        }
    }

    /**
     * Lookup is narrowed by organisation and user as well as order id; on error only the exception
     * message is logged, and null is returned as for a missing order.
     */
    @Override
    public TransactionOrder getOrderById(Integer orgId, String userId, String orderId) {
        try {
            return transactionOrderMapper.selectById(orgId, userId, orderId);
        } catch (Exception ex) {
            logger.error("userId:{}, orderId:{}, ex:{}", userId, orderId, ex.getMessage());
            return null;
        }
    }

    /**
     * Looks up by the text before the first hyphen, so "A123-2" and "A123" reach the same order. A
     * null id, or an id that splits to no parts such as "-", ends in the catch block and returns
     * null.
     */
    @Override
    public TransactionOrder getOrderByOrderID(String orderId) {
        try {
            String originalOrderId = List.ofAll(Arrays.asList(orderId.split("-"))).peekOption()
                    .getOrElseThrow(() -> {
                        throw new NullPointerException("Cannot find this order");
                    });
            return transactionOrderMapper.selectOrderByOrderId(originalOrderId);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            return null;
        }
    }

    @Override
    public TransactionOrder getOrderByCustomerOrderId(String customerOrderId, String mcode) {
        try {
            // Double-brace initialisation creates an anonymous ArrayList subclass holding the
            // descriptions of the fee, rebate and refund transaction types, which the mapper
            // receives as the exempt type list.
            java.util.List<String> exemptType = new ArrayList<String>() {{
                add(TransactionTypeEnum.TransactionFee.getDesc());
                add(TransactionTypeEnum.Rebate.getDesc());
                add(TransactionTypeEnum.Refunds.getDesc());
            }};
            return transactionOrderMapper.selectByCustomerOrderId(customerOrderId, mcode, exemptType);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * A failure returns 0, which callers cannot tell apart from no successful orders.
     */
    @Override
    public int countSuccessfulOrderByCustomerOrderId(String customerOrderId, String mcode) {
        try {
            return transactionOrderMapper.countSuccessfulOrderByCustomerOrderId(customerOrderId, mcode);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return 0;
        }
    }

    /**
     * Unlike most reads here, this one and getOrdersByNonce let mapper exceptions reach the
     * caller.
     */
    @Override
    public TransactionOrder getOrderByNonce(String nonceID) {
        return transactionOrderMapper.selectByNonce(nonceID);
    }

    @Override
    public java.util.List<TransactionOrder> getOrdersByNonce(String nonceID){
        return transactionOrderMapper.selectAllByNonce(nonceID);
    }

    /**
     * Returns null on error, while a normal empty result comes back as whatever list the mapper
     * returns.
     */
    @Override
    public java.util.List<TransactionOrder> getPendingOrderByWallet(String walletCode) {
        try {
            return transactionOrderMapper.selectPendingOrdersByWalletId(walletCode);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            return null;
        }
    }

    /**
     * Turns grouped rows into one map per group key plus a grand total. Rows ("success", 100.00,
     * 3) and ("fail", 20.00, 2) give success → {totalAmount 100.00, count 3}, fail → {totalAmount
     * 20.00, count 2} and all → {count 5}. An empty list gives only all → {count 0}.
     */
    private Map<String, ?> resultTransferToMap(java.util.List<ComprehensiveQueryResult> resultList) {
        // The "all" count is the sum of the per-row counts, not the number of rows.
        final Long count = List.ofAll(resultList)
                .map(ComprehensiveQueryResult::getLongValue)
                .sum()
                .longValue();

        return
                List.ofAll(resultList)
                        .toMap(it -> Tuple.of(
                                it.getStringValue(),
                                HashMap.of("totalAmount", it.getBigDecimalValue(), "count", it.getLongValue())
                                )
                        )
                        .put(Tuple.of("all", HashMap.of("count", count)))
                        .toJavaMap();
    }


    /**
     * On failure the result is {"count": -1} with no "all" entry, a different shape from the
     * success map; the three other count methods below return the same sentinel.
     */
    @Override
    public Map<String, ?> countOrdersByAdmin(TransactionQueryCondition queryCondition) {
        try {
            java.util.List<ComprehensiveQueryResult> resultList = transactionOrderMapper.countOrdersByAdmin(queryCondition);
            return resultTransferToMap(resultList);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return HashMap.of("count", new BigDecimal(-1)).toJavaMap();
        }
    }

    @Override
    public java.util.List<TransactionOrder> getOrdersByAdmin(TransactionQueryCondition queryCondition) {
        try {
            return transactionOrderMapper.selectOrdersByAdmin(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public Map<String, ?> countOrderWithCouponByAdmin(TransactionQueryCondition queryCondition) {
        try {
            java.util.List<ComprehensiveQueryResult> resultList = transactionOrderMapper.countOrdersWithCouponByAdmin(queryCondition);
            return resultTransferToMap(resultList);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return HashMap.of("count", new BigDecimal(-1)).toJavaMap();
        }
    }

    @Override
    public java.util.List<TransactionOrder> getOrdersWithCouponByAdmin(TransactionQueryCondition queryCondition) {
        try {
            return transactionOrderMapper.selectOrdersWithCouponByAdmin(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public Map<String, ?> countOrdersByUser(TransactionQueryCondition queryCondition) {
        try {
            java.util.List<ComprehensiveQueryResult> resultList = transactionOrderMapper.countOrdersByUser(queryCondition);
            return resultTransferToMap(resultList);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return HashMap.of("count", new BigDecimal(-1)).toJavaMap();
        }
    }

    @Override
    public java.util.List<TransactionOrder> getOrdersByUser(TransactionQueryCondition queryCondition) {
        try {
            return transactionOrderMapper.selectOrdersByUser(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public Map<String, ?> countOrderWithCouponByUser(TransactionQueryCondition queryCondition) {
        try {
            java.util.List<ComprehensiveQueryResult> resultList = transactionOrderMapper.countOrdersWithCouponByUser(queryCondition);
            return resultTransferToMap(resultList);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return HashMap.of("count", new BigDecimal(-1)).toJavaMap();
        }
    }

    @Override
    public java.util.List<TransactionOrder> getOrdersWithCouponByUser(TransactionQueryCondition queryCondition) {
        try {
            return transactionOrderMapper.selectOrdersWithCouponByUser(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Runs in one transaction and reads the order through the mapper's for-update query, so
     * concurrent callbacks for one order are serialised while the read and write below run. A
     * canceled order returns false without any write. Otherwise the modify date is set and the row
     * is written, and the method returns true.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public Boolean selectForUpdateTransactionOrderByOrderId(TransactionOrder order, boolean status) {
        TransactionOrder transactionOrder = transactionOrderMapper.selectOrderForUpdateByOrderId(order.getOrderId());
        if (transactionOrder.getStatus() == TransactionStatus.canceled) {
            logger.info("selectForUpdateTransactionOrderByOrderId, transaction has been canceled, orderId: " + order.getOrderId());
            return false;
        }

        // With status true, a pending order becomes sync and triggers notification. A sync order
        // stays sync without a second notification, and a success order keeps its status. With
        // status false the order is set to fail whatever its prior status.
        if (status) {
            boolean needSendEmail = false;
            // Notification is limited to the first move into sync or success, so repeated
            // callbacks do not send duplicate emails.
            if (!transactionOrder.getStatus().equals(TransactionStatus.success) && !transactionOrder.getStatus().equals(TransactionStatus.sync)) {
                needSendEmail = true;
            }

            if (!transactionOrder.getStatus().equals(TransactionStatus.success)) {
                transactionOrder.setStatus(TransactionStatus.sync);

                if (needSendEmail) {
                    asyncService.addAppNotify(transactionOrder);

                    asyncService.sendResultEmail(transactionOrder);
                }
            }
        } else {
            transactionOrder.setStatus(TransactionStatus.fail);
        }

        transactionOrder.setModifyDate(UTCTime.getUTCTime());
        transactionOrderMapper.UpdateTransactionOrderMarginByOrderId(transactionOrder);

        return true;
    }

    /**
     * Settles a paid order inside one transaction. It locks the order, skips canceled orders
     * (false) and already successful ones (true), marks the order success and notifies. It then
     * has the margin module compute wallet amounts, credits the wallet, and writes rate, CNY
     * amount and remaining amounts back to the order.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public Boolean updateForUpdateTransactionMarginByOrderId(String orderId, BigDecimal payAmountCNY, BigDecimal rate, Organisation organisation) {

        // Diagnostic only: logs whether Spring opened a new transaction for this call or joined an
        // existing one.
        logger.debug("The transaction begins and is new: " + Option
                .of(TransactionAspectSupport.currentTransactionStatus())
                .map(org.springframework.transaction.TransactionStatus::isNewTransaction)
                .getOrNull()
        );

        TransactionOrder transactionOrder = transactionOrderMapper.selectOrderForUpdateByOrderId(orderId);

        logger.info(LogBuilder.buildLogInfo(transactionOrder.getOrderId() + "in backend callback ", "CTransactionOrderModule", "before set status ",
                " status is " + transactionOrder.getStatus()));

        if (transactionOrder.getStatus() == TransactionStatus.canceled) {
            logger.info("updateForUpdateTransactionMarginByOrderId, transaction has been canceled, orderId: " + transactionOrder.getOrderId());
            return false;
        }

        // An order that is already successful has been processed; it is not notified or credited again.
        if (transactionOrder.getStatus() == TransactionStatus.success) {
            logger.info("updateForUpdateTransactionMarginByOrderId, transaction already successful, orderId: " + transactionOrder.getOrderId());
            return true;
        }

        // Status is changed only on the in-memory object here; the database row is written further
        // down, after the wallet update.
        transactionOrder.setStatus(TransactionStatus.success);

        //When the callback received asynchronously from the payment channel, notify the merchant's background immediately
        asyncService.addAppNotify(transactionOrder); //add notification to app
        asyncService.sendResultEmail(transactionOrder); //send result email


        // Review is needed only for invoice orders whose organisation has review turned on, whose
        // invoice exists, and whose verify status is null or pending. For example, review on,
        // invoice app 0 and status pending gives true: the amount goes to the unavailable balance,
        // the invoice becomes PAID and a task is queued.
        boolean invoiceNeedReview = false;
        if (TransactionTypeEnum.Invoice.getDesc().equals(transactionOrder.getType())) {
            Invoice invoice = invoiceMapper.findOne(transactionOrder.getCustomerOrderId());

            if (organisation != null && BooleanUtils.isTrue(organisation.getReviewInvoice()) && invoice != null) {
                invoiceNeedReview = transactionOrder.getVerifyStatus() == null || transactionOrder.getVerifyStatus().equals(VerifyStatus.pending);
            }

            // An invoice with app greater than 0 bypasses review: the order is marked verified and
            // the wallet is credited directly, even if the organisation asked for review.
            if (Option.of(invoice).map(Invoice::getApp).map(it -> it > 0).getOrElse(false)) {
                transactionOrder.setVerifyStatus(VerifyStatus.completed);
                invoiceNeedReview = false;
            }

        }

        // A MisaraException is caught and turned into false. That does not roll back the
        // transaction, so writes already made in it still commit. Other runtime exceptions
        // propagate and roll back.
        try {
            OrgWallet wallet = organisationModule.getUserWallet(transactionOrder.getAccountCode());

            IMarginModule marginModule = marginFactory.getMarginModule(transactionOrder.getPaymentMethod());

            // Orders paid by "payease" skip calcAccountingFields, so their accounting fields keep
            // whatever values they already hold when the amounts below are computed.
            if (!transactionOrder.getPaymentMethod().equals("payease")) { // payease skips the accounting calculation
                logger.info("Calculating PoliPay Net: " + transactionOrder.getOrderId());
                // The wallet's currency string is mapped to a CurrencyType and passed to each
                // margin call, so amounts are computed in the merchant wallet's currency.
                marginModule.calcAccountingFields(transactionOrder, CurrencyType.getEnum(wallet.getCurrency()));
            }
            BigDecimal addMoney = marginModule.addMoney(transactionOrder);
            BigDecimal subMoney = marginModule.subMoney(transactionOrder, CurrencyType.getEnum(wallet.getCurrency()));
            BigDecimal rebateMoney = marginModule.rebateMoney(transactionOrder, CurrencyType.getEnum(wallet.getCurrency()));
            boolean isPayerFee = marginModule.isPayerPayFee(transactionOrder, CurrencyType.getEnum(wallet.getCurrency()));

            // The review flag decides which wallet balance is credited; a false result ends the
            // method before the order row is written.
            boolean updateRes = updateWallet(transactionOrder, addMoney, subMoney, rebateMoney, isPayerFee, invoiceNeedReview);
            if (!updateRes) {
                logger.error(LogBuilder.buildLogInfo("updateForUpdateTransactionMarginByOrderId", "CTransactionOrderModule",
                        "update wallet for merchant error!", "update wallet for merchant error!"));
                return false;
            }

        } catch (MisaraException e) {
            e.printStackTrace();
            logger.error(LogBuilder.buildLogInfo("updateForUpdateTransactionMarginByOrderId", "CTransactionOrderModule",
                    "margin calculation error!", "margin calculation error!"));
            return false;
        }

        // Rate and CNY amount are applied only after the wallet is credited; a null argument
        // leaves the stored value unchanged.
        if (rate != null) {
            transactionOrder.setRate(rate);
        }

        // The CNY amount is overwritten only for orders not paid in CNY.
        if (payAmountCNY != null && !transactionOrder.getPayCurrency().equals("CNY")) {
            transactionOrder.setPayAmountCNY(payAmountCNY);
        }

        // The remaining amounts are reset to the full order amounts when the order is settled.
        transactionOrder.setLeftAmount(transactionOrder.getAmount());
        transactionOrder.setLeftAmountCNY(transactionOrder.getAmountCNY());
        transactionOrder.setModifyDate(UTCTime.getUTCTime());

        // Exactly one updated row is needed before invoice work runs. Any other count returns
        // false without throwing, so Spring still commits the wallet update made above.
        int res = transactionOrderMapper.UpdateTransactionOrderMarginByOrderId(transactionOrder);
        if (1 == res) {
            if (TransactionTypeEnum.Invoice.getDesc().equals(transactionOrder.getType())) {
                // updateInvoice looks the invoice up again by customer order id and sets it to
                // PAID or SUCCESS depending on the same review flag.
                updateInvoice(transactionOrder, invoiceNeedReview);

                if (invoiceNeedReview) {
                    addTaskForInvoice(transactionOrder);
                }
            }

            logger.debug("The transaction is finishing and it completed: " + Option
                    .of(TransactionAspectSupport.currentTransactionStatus())
                    .map(org.springframework.transaction.TransactionStatus::isCompleted)
                    .getOrNull()
            );

            return true;
        } else {
            return false;
        }
    }

    @Override
    public TransactionOrder getOrderByInvoiceId(String invoiceId) {
        try {
            return transactionOrderMapper.selectByInvoiceId(invoiceId);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }


    /**
     * Passes the wallet module's result through unchanged. With review pending the amounts go to
     * the unavailable balance; otherwise they go to the normal wallet amount.
     */
    @Override
    public boolean updateWallet(TransactionOrder transactionOrder, BigDecimal addMoney, BigDecimal subMoney, BigDecimal rebateMoney, boolean isPayerFee, boolean reviewInvoice) {
        logger.info(transactionOrder.getOrderId() + " updating wallet when callback.");
        if (reviewInvoice) {
            return walletTransactionModule.updateWalletUnavailableAmountByCode(transactionOrder, addMoney, subMoney, rebateMoney, isPayerFee);
        } else {
            return walletTransactionModule.updateWalletAmountByCode(transactionOrder, addMoney, subMoney, rebateMoney, isPayerFee);
        }
    }

    /**
     * Sets the invoice linked to the order (matched by customer order id) to PAID when review is
     * pending and to SUCCESS otherwise, giving it the order's modify date. A missing invoice is
     * only logged and nothing further happens.
     */
    @Override
    public void updateInvoice(TransactionOrder transactionOrder, boolean willReviewInvoice) {
        Invoice invoice = invoiceMapper.findOne(transactionOrder.getCustomerOrderId());

        if (invoice == null) {
            logger.error("Query transaction related invoice order failed. Transaction order : [{}]", transactionOrder.toString());
        } else {

            InvoiceStatusEnum status = willReviewInvoice ? InvoiceStatusEnum.PAID : InvoiceStatusEnum.SUCCESS;

            invoice.setStatus(status.getCode());
            invoice.setModifyDate(transactionOrder.getModifyDate());

            int res = invoiceMapper.update(invoice);
            // A failed invoice update is logged but not thrown, so the transaction still commits
            // and the daigou step below still runs.
            if (1 != res) {
                logger.error("Update transaction success, but Update invoice failed. invoice detail : [{}]", invoice.toString());
            }
            // Only daigou-type invoices with a customer id reach here; the customer id is used as
            // the daigou record's key.
            if (invoice.getInvoiceType() != null && invoice.getCustomerId() != null && invoice.getInvoiceType().equals(InvoiceTypeEnum.Daigou.getCode())) {
                OrgDaigou orgDaigou = orgDaigouMapper.findOne(invoice.getCustomerId());
                if (orgDaigou != null && (invoice.getStatus().equals(InvoiceStatusEnum.PAID.getCode()) || invoice.getStatus().equals(InvoiceStatusEnum.SUCCESS.getCode()))) {

                    String time = UTCTime.getUTCTimeMil();
                    // The daigou record is marked paid and copies the fee, rate and payment method
                    // from the order.
                    orgDaigou.setPaidTime(time);
                    orgDaigou.setStatus(DaigouStatusEnum.PAID.getDesc());
                    orgDaigou.setFee(transactionOrder.getMerchantFee());
                    orgDaigou.setRate(transactionOrder.getRate());
                    orgDaigou.setPaymentMethod(transactionOrder.getPaymentMethod());

                    logger.info("daigou -- " + new Gson().toJson(orgDaigou));

                    orgDaigouMapper.updateEx(orgDaigou);
                }
            }
        }

    }

    /**
     * A null total from the mapper becomes zero, while an exception returns null, so null signals
     * an error rather than no trial orders.
     */
    @Override
    public BigDecimal getTotalTrialAmount(String accountCode) {
        try {
            BigDecimal total = transactionOrderMapper.getTotalTrialAmount(accountCode);
            return total == null ? BigDecimal.ZERO : total;
        } catch (Exception ex) {
            logger.error("getTotalTrialAmount cause exception: ", ex);
            return null;
        }
    }

    /**
     * Queues a pending task from the "MERCHANT" source whose parameter is a JSON object carrying
     * the invoice id. That id is the order's customer order id, the same key updateInvoice uses to
     * find the invoice. Created and updated share one UTC timestamp, and version is left null.
     */
    @Override
    public void addTaskForInvoice(TransactionOrder transactionOrder) {
        Tasks tasks = new Tasks();
        tasks.setTaskType(3);
        tasks.setSource("MERCHANT");
        tasks.setVersion(null);
        tasks.setStatus("PENDING");
        tasks.setDescription("invoice task");
        tasks.setParameter("{\"invoice_id\":\"" + transactionOrder.getCustomerOrderId() + "\"}");
        String time = UTCTime.getUTCTime();
        tasks.setCreated(time);
        tasks.setUpdated(time);

        tasksMapper.saveOne(tasks);
    }
}
