/*
 * Handles payment-gateway callbacks: asynchronous server notifications, synchronous browser
 * returns, a Payease foreign-exchange confirmation, and parsing of UnionPay form bodies.
 * processPayNotify picks the gateway's INotify from NotifyFactory, parses the payload and checks
 * its signature where required. It then hands off to poliProcess for POLi or commonProcess for
 * everything else. Both move a pending order to locked, then record either the failure or the
 * margin, and fire events and the merchant callback. processPaySyncNotify sends the browser back
 * to the merchant's return URL with parameters signed by HMAC-SHA256 under the merchant's
 * decrypted API key. The Payease handler runs in one database transaction holding a row lock on
 * the order while it fills in accounting fields and credits the wallet.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.misara.common.controller.payment.notify.impl.payease.PayeaseForeignExchangeData;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.exception.MisaraException;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.MD5;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.notify.impl.NotifyFactory;
import net.misara.merchant.controller.payment.notify.impl.polipay.PoliResponsePayData;
import net.misara.merchant.controller.payment.notify.impl.polipay.PoliTransactionData;
import net.misara.merchant.controller.payment.notify.impl.unionpay.UnionpayResponsePayData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.CfgFxService;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.INotifyService;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Spring service bean shared by all requests; beyond the injected collaborators it holds only the
 * logger and a Base64 decoder, so no per-request data lives in fields.
 */
@Service
public class CNotifyService implements INotifyService {

    /**
     * When false, processPayNotify accepts notifications from every non-POLi gateway without
     * calling checkSign.
     */
    @Value("${pay.notify.signcheck}")
    private Boolean notifyCheckSign;

    @Value("${inner.account}")
    private String account;

    @Value("${inner.password}")
    private String password;

    @Autowired
    private EventRegisterModule eventRegisterModule;

    @Autowired
    private NotifyFactory notifyFactory;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private CfgFxService cfgFxService;

    @Autowired
    private INoSqlModule noSqlModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private TransactionNosql transactionNosql;

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private MarginFactory marginFactory;

    @Autowired
    private WalletPayeaseMapper walletPayeaseMapper;

    @Autowired
    private WalletPayEaseModule walletPayEaseModule;

    @Autowired
    private AsyncService asyncService;

    @Autowired
    private Des3Utils des3Utils;

    @Autowired
    private IUserDataModule userDataModule;

    /**
     * Used only by getMerchantAPIKey to turn the stored Base64 secret into bytes before 3DES
     * decryption.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Recovers the merchant's API key in three steps whose order matters: Base64-decode the stored
     * secret, decrypt it with Des3Utils, then strip the per-user salt with ShuffleKey.delSalt.
     * Returns null when no OrgUser exists for the code. The result is the HMAC key for redirect
     * signatures.
     */
    private String getMerchantAPIKey(String userCode) {
        OrgUser merchant = userDataModule.getOrgUser(userCode);
        if (merchant == null) {
            logger.error(LogBuilder.buildLogInfo("getMerchantAPIKey", "AuthController", "get org user error",
                    "usercode is : " + userCode));
            return null;
        }
        byte[] originByte = des3Utils.decryptMode(decoder.decode(merchant.getSecretKey()));
        // Bytes become text with the platform default charset before the salt is removed.
        String originStr = new String(originByte);
        return ShuffleKey.delSalt(originStr, merchant.getSalt());
    }

    /**
     * Null passes straight through, and String.format then prints it as the text "null". UTF-8 is
     * always available in Java, so the wrapped exception cannot occur in practice.
     */
    private String urlEncode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the merchant return URL. The signed text is customer order id + payment method +
     * status + currency + amount rounded to 2 places, joined with no separators. Example: order
     * "A1", payType "payease", status "success", currency "AUD", amount 10.005 gives
     * "A1onlineBanksuccessAUD10.01". The signature is computed over the raw values, but the URL
     * carries the merchant reference and status URL-encoded, so a receiver must decode them before
     * verifying.
     */
    private String generateRedirectUrl(String redirectUrl, String orderId, String customer_orderId, String status, String currency,
                                       BigDecimal amount, String userId, String payType, BigDecimal rate) {
        String paramsFormate;
        // A return URL that already has a query string gets the parameters appended with '&'
        // instead of starting a new one with '?'.
        if (redirectUrl.contains("?")) {
            paramsFormate = "&merchant_reference=%s&payment_method=%s&status=%s&currency=%s&amount=%s&order_id=%s&signature=%s";
        } else {
            paramsFormate = "?merchant_reference=%s&payment_method=%s&status=%s&currency=%s&amount=%s&order_id=%s&signature=%s";
        }
        String paymentMethod;
        // The gateway name "payease" is reported to merchants as "onlineBank"; every other payType
        // is passed through unchanged. payType must be non-null here.
        if (payType.equals("payease")) {
            paymentMethod = "onlineBank";
        } else {
            paymentMethod = payType;
        }
        // HALF_UP to two places, for example 12.345 becomes "12.35". The same string goes into
        // both the signed text and the URL, so they always agree.
        String amountReturn = amount.setScale(2, RoundingMode.HALF_UP).toString();
        String signTxt = customer_orderId + paymentMethod + status +
                currency + amountReturn;
        String signature = Sha256.hmacDigest(signTxt, getMerchantAPIKey(userId), "HmacSHA256");
        String result = redirectUrl + String.format(paramsFormate, urlEncode(customer_orderId), paymentMethod, urlEncode(status),
                currency, amountReturn, orderId, signature);
        logger.info("front signature  order is : " + customer_orderId + " |  str is : " + signTxt.toString()
                + "  |  sig ： " + signature);
        // The rate is appended after the signature and is not part of the signed text. A null rate
        // gives an empty Option, so no "&rate=" parameter appears.
        return result + Option.of(rate).map(BigDecimal::toString)
                .map(it -> "&rate=" + it).getOrElse("");
    }

    /**
     * Handles POLi notifications without the Redis lock that commonProcess uses. An
     * already-successful order returns true, re-sending the callback only when the notification
     * flag is 0. Orders that are locked, canceled or failed, and any POLi status other than
     * "Completed", return false with no change. Otherwise the order is marked locked, then settled
     * as failed or successful. Unlike commonProcess, the success path also deletes the nonce entry
     * from NoSQL and starts an FX order.
     */
    private boolean poliProcess(IResponsePayData responsePayData) {
        //first get payorderdata;
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(responsePayData.getOrderID());
        if (transactionOrder == null) {
            logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "transactionOrder is null",
                    "transactionOrder is null for nodify"));
            return false;
        }

        // getStatus is compared with equals, so every order reaching here must have a non-null
        // status.
        if (transactionOrder.getStatus().equals(TransactionStatus.success)) {
            logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "order status is success",
                    "response success"));

            //返回结果
            if (transactionOrder.getNotificationFlag().equals(0)) {
                // Only a notification flag equal to 0 triggers another success callback.
                // getNotificationFlag must be non-null or equals throws.
                asyncService.invokeCallback(transactionOrder, true);
            }
            return true;
        }

        // A locked order is already being processed by another notification, so this one is turned
        // away.
        if (transactionOrder.getStatus().equals(TransactionStatus.locked)) {
            logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "concurrent response received ",
                    "concurrent response received"));
            return false;
        }

        if (transactionOrder.getStatus().equals(TransactionStatus.canceled)) {
            logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "concurrent response received ",
                    "transaction has been canceled"));
            return false;
        }

        if (transactionOrder.getStatus().equals(TransactionStatus.fail)) {
            logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "concurrent response received ",
                    "transaction has been failed"));
            return false;
        }

        // The cast holds because processPayNotify routes only PaymentType.POLIPAY here; any other
        // IResponsePayData would throw ClassCastException.
        PoliResponsePayData poliResponsePayData = (PoliResponsePayData) responsePayData;
        PoliTransactionData poliTransactionData = poliResponsePayData.getPoliTransactionData();

        // Case-sensitive match on POLi's status code; anything else returns false, and
        // processPayNotify then answers with the unpack-failed reply.
        boolean completed = poliTransactionData.getTransactionStatusCode().equals("Completed");

        if (!completed) {
            return false;
        }

        // The locked status is written to storage only; the in-memory order keeps its earlier
        // status and gets just the new modify date.
        transactionOrder.setModifyDate(UTCTime.getUTCTime());
        transactionOrderModule.updateOrder(transactionOrder.getOrderId(), TransactionStatus.locked,
                transactionOrder.getModifyDate());

        // A failed payment is still a handled notification. The merchant callback reports false,
        // the order is marked failed, and true is returned so the gateway receives the success
        // acknowledgement.
        if (!responsePayData.success()) {
            logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "responsePayData.success() error",
                    "responsePayData.success() return error"));
            asyncService.invokeCallback(transactionOrder, false);
            boolean res = transactionOrderModule.selectForUpdateTransactionOrderByOrderId(transactionOrder, false);

            if (!res) {
                logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "update transaction order error!",
                        "update transaction order error!"));
            }
            return true;
        }

        if (!transactionOrder.getStatus().equals(TransactionStatus.success)) {
            BigDecimal payAmountCNY = responsePayData.getPayAmountCNY();
            // The rate is derived by the response object from the stored order, so it can differ
            // per gateway implementation.
            BigDecimal rate = responsePayData.getRate(transactionOrder);

            Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());
            // Records the CNY amount, rate and organisation on the order. A false result stops the
            // flow before any event, NoSQL cleanup or callback.
            boolean res = transactionOrderModule.updateForUpdateTransactionMarginByOrderId(transactionOrder.getOrderId(), payAmountCNY, rate, organisation);

            if (!res) {
                logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "update transaction order error!",
                        "update transaction order error!"));
                return false;
            }

            // The NoSQL entry is keyed by the order's nonce. A failed delete is only logged and
            // does not change the outcome.
            if (false == transactionNosql.deleteTransactionInfo(transactionOrder.getNonce())) {
                logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "delete transaction order from redis error",
                        "it should return true, means delete one item"));
            }

            // Both events carry the full order serialised as JSON.
            eventRegisterModule.DoEvent(MisaraEventType.USER_POST_PUSH, new Gson().toJson(transactionOrder));
            eventRegisterModule.DoEvent(MisaraEventType.PREPAID_ORDER, new Gson().toJson(transactionOrder));
            asyncService.notifyWechat(transactionOrder);
            // Starts the FX order using the remittance record stored in NoSQL under the same order
            // ID.
            cfgFxService.createOrderAsync(transactionOrder.getOrderId(), noSqlServiceModule.getRemittanceTxn(transactionOrder.getOrderId()));
            // The success callback comes last, after the margin update and all events.
            asyncService.invokeCallback(transactionOrder, true);
        }
        return true;
    }

    /**
     * Handles every non-POLi notification. A per-order Redis key serialises handlers only while
     * the order is read and moved from pending to locked. The rest runs after the key is released,
     * because the locked status itself turns away later handlers. Returns true for
     * already-successful orders, settled failures and settled successes. Returns false for
     * unknown, canceled, sync, locked or other statuses, and when the lock step is interrupted or
     * a write fails.
     */
    private boolean commonProcess(IResponsePayData responsePayData) {
        TransactionOrder transactionOrder;

        // One lock key per order ID, so notifications for different orders never wait on each
        // other.
        String transactionRedisLock = "TRANSACTION_ORDER_REDIS_LOCK_" + responsePayData.getOrderID();
        boolean lockAcquired = false;

        try {
            logger.debug("Waiting for the redis lock: " + responsePayData.getOrderID());
            // spin until the per-order redis lock is acquired
            while (true) {
                try {
                    // setNX returns a positive count only when this call created the key. The
                    // 30-second expiry limits how long a holder that never deletes the key can
                    // block others. The loop retries every 100 ms with no timeout of its own.
                    long i = noSqlModule.setNX(transactionRedisLock, "locked");
                    if (i > 0) {
                        lockAcquired = true;
                        noSqlModule.expireKey(transactionRedisLock, 30);
                        break;
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag and gives up. lockAcquired is still false, so
                    // the finally block leaves the key alone.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // The order is read only after taking the lock, so the status checks below see the
            // state left by any previous holder.
            transactionOrder = transactionOrderModule.getOrderByOrderID(responsePayData.getOrderID());
            if (transactionOrder == null) {
                logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "transactionOrder is null",
                        "transactionOrder is null for nodify"));
                return false;
            }

            logger.debug("I got the redis lock: " + transactionOrder.getOrderId() + "and current status is " + transactionOrder.getStatus());

            // A repeated notification for a settled order is acknowledged as success; the callback
            // is re-sent only while the notification flag is 0.
            if (transactionOrder.getStatus().equals(TransactionStatus.success)) {
                logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "order status is success",
                        "response success"));

                //返回结果
                if (transactionOrder.getNotificationFlag().equals(0)) {
                    asyncService.invokeCallback(transactionOrder, true);
                }
                return true;
            }

            if (transactionOrder.getStatus().equals(TransactionStatus.canceled)) {
                logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "concurrent response received ",
                        "transaction has been canceled"));
                return false;
            }

            // 确保支付账户号或者我们平台单号的唯一性, 重复单号, 返回 false
            if (transactionOrder.getStatus().equals(TransactionStatus.sync) || transactionOrder.getStatus().equals(TransactionStatus.locked)) {
                logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "concurrent response received ",
                        "concurrent response received"));
                return false;
            } else if (transactionOrder.getStatus().equals(TransactionStatus.pending)) {
                transactionOrder.setModifyDate(UTCTime.getUTCTime());
                boolean success = transactionOrderModule.updateOrder(transactionOrder.getOrderId(), TransactionStatus.locked,
                        transactionOrder.getModifyDate());

                if (!success) {
                    return false;
                }
            } else {
                // Any other status, for example fail, is logged and rejected without changes.
                logger.info(transactionOrder.toString());
                return false;
            }
        } finally {
            // Runs on every exit from the try, including the early returns, so the key is deleted
            // as soon as the status step finishes. It is deleted only when this call created it.
            if (lockAcquired) {
                noSqlModule.delKey(transactionRedisLock);
            }
        }

        // From here the order is locked in storage and no Redis key is held; the locked status
        // alone keeps other handlers out.
        logger.debug("I got the mysql lock: " + transactionOrder.getOrderId());

        if (!responsePayData.success()) {
            logger.info(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "responsePayData.success() error",
                    "responsePayData.success() return error"));
            // The failure callback goes out before the order is marked failed. A failed mark is
            // only logged and true is still returned.
            asyncService.invokeCallback(transactionOrder, false);
            boolean res = transactionOrderModule.selectForUpdateTransactionOrderByOrderId(transactionOrder, false);

            if (!res) {
                logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "update transaction order error!",
                        "update transaction order error!"));
            }
            return true;
        }

        if (!transactionOrder.getStatus().equals(TransactionStatus.success)) {
            BigDecimal payAmountCNY = responsePayData.getPayAmountCNY();
            BigDecimal rate = responsePayData.getRate(transactionOrder);

            Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());

            logger.info("Processing add money of Tnx: " + transactionOrder.getOrderId());
            // A false result returns before the events and the callback, leaving the order in the
            // locked state.
            boolean res = transactionOrderModule.updateForUpdateTransactionMarginByOrderId(transactionOrder.getOrderId(), payAmountCNY, rate, organisation);

            if (!res) {
                logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "update transaction order error!",
                        "update transaction order error!"));
                return false;
            }

            eventRegisterModule.DoEvent(MisaraEventType.USER_POST_PUSH, new Gson().toJson(transactionOrder));
            eventRegisterModule.DoEvent(MisaraEventType.PREPAID_ORDER, new Gson().toJson(transactionOrder));
            asyncService.notifyWechat(transactionOrder);
        }

        asyncService.invokeCallback(transactionOrder, true);

        return true;
    }

    /**
     * Returns the gateway-specific reply body the caller sends back to the payment provider. Every
     * exit after parsing uses IResponseBackData, so each gateway gets its own success,
     * sign-failure or unpack-failure text. An unknown payment type yields the literal "error".
     */
    @Override
    public String processPayNotify(PaymentType paymentType, Object params, Map<String, Object> ext) {
        IResponsePayData responsePayData;
        IResponseBackData responseBackData;

        INotify notify = notifyFactory.getNotifyWay(paymentType);
        if (notify == null) {
            logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "notify is null",
                    "paymentType is : " + paymentType));
            return "error";
        }

        // The back-data object is fetched even when parsing fails, because it supplies the failure
        // reply.
        responsePayData = notify.getResponsePayData(params, ext);
        responseBackData = notify.getResponseBackData();

        if (responsePayData == null) {
            logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "response or responseBackData data is null",
                    "responsePayData is : " + responsePayData + " responseBackData is : " + responseBackData));
            return responseBackData.getUnpackFailedData();
        }

        // DD notifications stop right after parsing: no order lookup, signature check or status
        // change.
        if (paymentType == PaymentType.DD) {
            logger.info("finished dd");
            return "finished dd";
        }

        logger.info("processPayNotify receive responsPayData data[{}]", responsePayData.getOrderID());

        // This first lookup supplies the currency and account code for the signature check; the
        // process methods read the order again themselves.
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(responsePayData.getOrderID());
        if (transactionOrder == null) {
            logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "response or responseBackData data is null",
                    "responsePayData is : " + responsePayData + " responseBackData is : " + responseBackData));
            return responseBackData.getUnpackFailedData();
        }

        // The wallet is dereferenced only if the signature check actually runs, because the
        // condition below short-circuits when the switch is off or the order is exempt.
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(transactionOrder.getAccountCode());
        String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(transactionOrder.getAccountCode());

        // POLi notifications skip this check; poliProcess relies on the POLi status code instead.
        if (paymentType != PaymentType.POLIPAY) {
            // Rejects only when all three hold: the global switch is on, the order ID is not in
            // Cache.notCheckSignTxnSet, and checkSign fails. Example: switch true, order not
            // exempt, checkSign false gives the check-sign-failed reply.
            if (notifyCheckSign && !Cache.notCheckSignTxnSet.contains(responsePayData.getOrderID()) &&
                    !responsePayData.checkSign(CurrencyType.valueOf(transactionOrder.getCurrency()), payeaseNo, wallet.getCurrencyAdditional())) {
                logger.error(LogBuilder.buildLogInfo("processPayNotify", "NotifyController", "md5 check error",
                        "md5 check error for notify"));
                return responseBackData.getCheckSignFailedData();
            }
        }

        boolean resNotify = true;
        if (paymentType == PaymentType.POLIPAY) {
            resNotify = poliProcess(responsePayData);
        } else {
            logger.info("To process common Tnx ID:"+transactionOrder.getOrderId());
            resNotify = commonProcess(responsePayData);
        }

        // Duplicates, locked, canceled and failed-write cases all come back as false here, so the
        // gateway sees the unpack-failed reply for each of them.
        if (!resNotify) {
            return responseBackData.getUnpackFailedData();
        }

        return responseBackData.getSuccessBackData();
    }

    /**
     * Handles the browser returning from the gateway and always resolves the merchant's return URL
     * from the stored order. Returns null for an unknown type, bad parameters, a missing order or
     * a blank return URL. A bad signature still redirects with status "failed". A canceled order
     * redirects with "canceled". Otherwise the status reported by the gateway is passed through.
     */
    @Override
    public RedirectView processPaySyncNotify(PaymentType paymentType, Object params) {
        INotify notify = notifyFactory.getNotifyWay(paymentType);
        if (notify == null) {
            logger.error(LogBuilder.buildLogInfo("processPayFrontNotify", "NotifyController", "notify is null",
                    "paymentType is : " + paymentType));
            return null;
        }

        ISyncResponsPayData sysncResponse = notify.getSyncResponsePayData(params);
        logger.info("in processPaySyncNotify receive transactionOrder. orderId:[{}]", sysncResponse.getOrderId());
        // checkData validates the gateway's parameters before any order lookup.
        if (!sysncResponse.checkData()) {
            logger.error(LogBuilder.buildLogInfo("processPayFrontNotify", "NotifyController", "processPaySyncNotify check parameters error.",
                    "pprocessPaySyncNotify check parameters error."));
            return null;
        }
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(sysncResponse.getOrderId());
        if (transactionOrder == null) {
            logger.error("processPaySyncNotify transactionOrder doesnot exist. orderId:[{}]", sysncResponse.getOrderId());
            return null;
        }
        String redirectUrl = transactionOrder.getReturnUrl();
        if (StringUtils.isBlank(redirectUrl)) {
            logger.error("sync order return url does not exist. orderId:[{}]", sysncResponse.getOrderId()); //同步通知从url
            return null;
        }

        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(transactionOrder.getAccountCode());
        // Verification uses the Payease number for the order's account and the wallet's
        // additional-currency value.
        if (!sysncResponse.checkSign(walletPayEaseModule.getPayeaseNoByAccountCode(transactionOrder.getAccountCode()), wallet.getCurrencyAdditional())) {
            logger.error("processPaySyncNotify sign error.");
            // The rate is payAmountCNY divided by payAmount to 6 places, HALF_UP; for example 650
            // / 100 gives 6.500000. A null payAmountCNY omits the rate, and a zero payAmount makes
            // divide throw ArithmeticException.
            return new RedirectView(generateRedirectUrl(redirectUrl, transactionOrder.getOrderId(), transactionOrder.getCustomerOrderId(),
                    "failed", transactionOrder.getCurrency(), transactionOrder.getAmount(), transactionOrder.getUserId(),
                    transactionOrder.getPaymentMethod(), Option.of(transactionOrder.getPayAmountCNY())
                    .map(it -> it.divide(transactionOrder.getPayAmount(), 6, RoundingMode.HALF_UP)).getOrNull()));
        }

        // The canceled check comes after the signature check, so a bad signature reports "failed"
        // even for a canceled order.
        if (transactionOrder.getStatus() == TransactionStatus.canceled) {
            logger.error("processPaySyncNotify, transaction has been canceled, orderId: " + transactionOrder.getOrderId());
            return new RedirectView(generateRedirectUrl(redirectUrl, transactionOrder.getOrderId(), transactionOrder.getCustomerOrderId(),
                    "canceled", transactionOrder.getCurrency(), transactionOrder.getAmount(), transactionOrder.getUserId(), transactionOrder.getPaymentMethod(),
                    Option.of(transactionOrder.getPayAmountCNY())
                            .map(it -> it.divide(transactionOrder.getPayAmount(), 6, RoundingMode.HALF_UP)).getOrNull()));
        }
        // The status here comes from the gateway's sync response, not from the stored order.
        String redirecData = generateRedirectUrl(redirectUrl, transactionOrder.getOrderId(), transactionOrder.getCustomerOrderId(),
                sysncResponse.getPayStatus(), transactionOrder.getCurrency(), transactionOrder.getAmount(),
                transactionOrder.getUserId(), transactionOrder.getPaymentMethod(),
                Option.of(transactionOrder.getPayAmountCNY())
                        .map(it -> it.divide(transactionOrder.getPayAmount(), 6, RoundingMode.HALF_UP)).getOrNull());
        logger.info("redirecting to " + redirecData);
        return new RedirectView(redirecData);
    }


    /**
     * Confirms a Payease foreign-exchange settlement. selectOrderForUpdate holds a row lock until
     * the transaction ends, so concurrent requests for the same order run one after another. Only
     * a RuntimeException or the explicit setRollbackOnly on wallet failure undoes writes; the
     * other false returns end the transaction normally. An order with net already set returns true
     * at once.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = {RuntimeException.class})
    public Boolean handlePayeaseForeignExchangeRequest(PayeaseForeignExchangeData requestData) {
        TransactionOrder transactionOrder = transactionOrderMapper.selectOrderForUpdateByOrderId(requestData.getV_oid());
        logger.info("in processPayNotify receive transactionOrder. orderId:[{}]", transactionOrder);
        if (transactionOrder == null) {
            logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule",
                    "transactionOrder is null", "transactionOrder is null for nodify"));
            return false;
        }

        // A non-null net means the accounting fields were already filled in, so a repeat request
        // is acknowledged without further work.
        if (transactionOrder.getNet() != null) {
            logger.info(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule",
                    "oder status is success", "response success"));
            return true;
        }

        // Success or pending orders queue an app notification and a result email. Sync orders
        // continue without them. Any other status returns false.
        if (!transactionOrder.getStatus().equals(TransactionStatus.success) &&
                !transactionOrder.getStatus().equals(TransactionStatus.pending)) {
            if (!transactionOrder.getStatus().equals(TransactionStatus.sync)) {
                logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule",
                        "payment notify failed ", "payment notify failed "));
                return false;
            }
        } else {
            asyncService.addAppNotify(transactionOrder);
            asyncService.sendResultEmail(transactionOrder);
        }

        try {
            StringBuilder md5Str = new StringBuilder();
            // The signed text is v_oid + v_amount + v_moneytype. It is URL-encoded as UTF-8 and
            // HMAC-MD5'd with the company's private_key from the cached company info.
            md5Str.append(requestData.getV_oid()).append(requestData.getV_amount()).append(requestData.getV_moneytype());
            MD5 md5 = new MD5("");

            // Maps the order's account code to a Payease number; with no mapping there is no key
            // to verify with, so the request is rejected.
            String payeaseNo = walletPayeaseMapper.getPayeaseNoByWalletCode(transactionOrder.getAccountCode());

            if (null == payeaseNo) {
                logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule", "Wallet id error ", "Wallet id error"));
                return false;
            }

            PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(payeaseNo);
            if (null == paymentCompanyInfo) {
                logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule", "paycompany info error ", "paycompany info error "));
                return false;
            }
            md5.hmac_MD5(URLEncoder.encode(md5Str.toString(), "UTF-8"), (String) paymentCompanyInfo.getAttributeMap().get("private_key"));

            byte[] b = md5.getDigest();
            String digestString = MD5.stringify(b);

            logger.info("checkMd5Money checkVsign param sign:[{}]", requestData.getV_sign());

            // Exact, case-sensitive comparison of the computed digest with v_sign.
            if (!digestString.equals(requestData.getV_sign())) {
                logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule", "md5 check error ", "payease md5 : " + requestData.getV_sign()));
                return false;
            }
        } catch (IOException e) {
            logger.error(LogBuilder.buildLogInfo("sync/notify", "checkVsign", "Throwing exception", "Throwing exception, exception[{}]" + e.getMessage()));
        }

        Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());
        // Review is needed only for Invoice orders of an organisation with reviewInvoice set. Then
        // a null or pending verify status means true and any other status means false.
        boolean invoiceNeedReview = false;
        if (TransactionTypeEnum.Invoice.getDesc().equals(transactionOrder.getType()) &&
                organisation != null && BooleanUtils.isTrue(organisation.getReviewInvoice())) {
            invoiceNeedReview = transactionOrder.getVerifyStatus() != null ? transactionOrder.getVerifyStatus().equals(VerifyStatus.pending) : true;
        }

        // The margin module is chosen by payment method and computes fees and wallet movements for
        // this order.
        IMarginModule marginModule = marginFactory.getMarginModule(transactionOrder.getPaymentMethod());
        try {
            OrgWallet wallet = organisationModule.getUserWallet(transactionOrder.getAccountCode());

            // The status is saved before being overwritten with success. The wallet is then
            // credited only when the order was not already successful, so a success already
            // recorded is not credited twice.
            TransactionStatus orginalStatus = transactionOrder.getStatus();
            transactionOrder.setStatus(TransactionStatus.success);
            // The Payease rate is set before calcAccountingFields runs; payAmountCNY is replaced
            // only after it.
            transactionOrder.setPayeaseRate(requestData.getV_cbpexchangerate());
            // Fees are worked out in the wallet's currency, mapped from its integer code through
            // CurrencyType.getEnum.
            marginModule.calcAccountingFields(transactionOrder, CurrencyType.getEnum(wallet.getCurrency().intValue()));
            transactionOrder.setModifyDate(UTCTime.getUTCTime());
            transactionOrder.setPayAmountCNY(requestData.getV_cbprmbamount());

            // Exactly one updated row is expected; any other count returns false.
            int res = transactionOrderMapper.UpdateTransactionOrderMarginByOrderId(transactionOrder);

            if (res != 1) {
                logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule", "update margin for merchant error!", "update margin for merchant error!"));
                return false;
            }

            if (!orginalStatus.equals(TransactionStatus.success)) {
                BigDecimal addMoney = marginModule.addMoney(transactionOrder);
                BigDecimal subMoney = marginModule.subMoney(transactionOrder, CurrencyType.getEnum(wallet.getCurrency().intValue()));
                BigDecimal rebateMoney = marginModule.rebateMoney(transactionOrder, CurrencyType.getEnum(wallet.getCurrency().intValue()));
                boolean isPayerFee = marginModule.isPayerPayFee(transactionOrder, CurrencyType.getEnum(wallet.getCurrency().intValue()));

                // Applies the credit, debit and rebate amounts and the payer-fee flag to the
                // merchant wallet. invoiceNeedReview is passed along so the wallet update can
                // treat held invoices differently.
                boolean updateRes = transactionOrderModule.updateWallet(transactionOrder, addMoney, subMoney, rebateMoney, isPayerFee, invoiceNeedReview);

                if (!updateRes) {
                    logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule", "update wallet for merchant error!", "update wallet for merchant error!"));
                    // Marks the transaction rollback-only so the order update above is undone
                    // together with the failed wallet update.
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                    return false;
                }

                if (TransactionTypeEnum.Invoice.getDesc().equals(transactionOrder.getType())) {
                    // Invoices needing review also get a review task. Every invoice in this branch
                    // triggers a WeChat notification.
                    transactionOrderModule.updateInvoice(transactionOrder, invoiceNeedReview);
                    if (invoiceNeedReview) {
                        transactionOrderModule.addTaskForInvoice(transactionOrder);
                    }
                    asyncService.notifyWechat(transactionOrder);
                }
            }
        } catch (MisaraException e) {
            e.printStackTrace();
            logger.error(LogBuilder.buildLogInfo("selectForUpdateTransactionOrderPayeaseByOrderId", "CTransactionOrderModule", "margin calculation error!", "margin calculation error!"));
            return false;
        }
        return true;
    }

    /**
     * Parses a form-style body "k1=v1&k2=v2" into a map, then uses reflection to copy values into
     * every declared field of UnionpayResponsePayData whose name matches a key. Values are not
     * URL-decoded. Fields with no matching key are set to null, and for duplicate keys the last
     * one wins. Every declared field must accept a String; any failure, including a null body, is
     * logged and returns null.
     */
    @Override
    public UnionpayResponsePayData convert(String body) {
        try {
            Map<String, String> data = new HashMap<>();
            String[] kvs = body.split("&");
            if (kvs != null) {
                for (String kv : kvs) {
                    // the signature value may itself contain '=', so take everything after the key
                    if(kv.startsWith("Signature=")) {
                        // 10 is the length of "Signature=", so a value containing '=' survives
                        // whole: "Signature=ab=c" stores "ab=c".
                        data.put("Signature", kv.substring(10));
                    } else {
                        // Other pairs keep only the text up to the next '=': "a=b=c" stores "b",
                        // and "a=" or "a" yields fewer than two parts and is dropped.
                        String[] arr = kv.split("=");
                        if ((arr != null) && (arr.length > 1)) {
                            data.put(arr[0], arr[1]);
                        }
                    }
                }
            }
            UnionpayResponsePayData params = new UnionpayResponsePayData();
            Field[] fields = UnionpayResponsePayData.class.getDeclaredFields();

            for (Field f : fields) {
                String v = data.get(f.getName());
                // Needed to write private fields; f.set throws if a field's type cannot hold a
                // String, which ends the conversion with null.
                f.setAccessible(true);
                f.set(params, v);
            }

            return params;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }
}
