/*
 * Implements AsyncService by submitting each task to a private pool of two threads with an
 * unbounded queue, so callers return at once and tasks start in submission order. Callback and
 * WeChat tasks only put a message carrying the order id on MQSender. The result email task builds
 * a JSON variable map from the order, its org user, organisation and wallet, and raises an event
 * with it. App notices and ticket emails go to the notification and email modules. submit returns
 * futures that are thrown away, so an exception inside a task is held in its future and never
 * seen, except in sendResultEmail, which catches and logs its own exceptions.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.misara.common.api.mandrill.schema.MergeVarUrls;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.MisaraJmsType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.message.MerchantCallbackMsg;
import net.misara.common.message.WechatNotifyMsg;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.ResponseCheckUtil;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.init.MQSender;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service("asyncService")
public class AsyncServiceImpl implements AsyncService, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(AsyncServiceImpl.class);

    private Logger logger = LoggerFactory.getLogger(AsyncServiceImpl.class);

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private WechatOfficialAccountNotify wechatOfficialAccountNotify;

    @Autowired
    private INotificationModule notificationModule;

    @Autowired
    private IEmailModule mailModule;

    @Autowired
    private EventRegisterModule eventRegisterModule;

    @Autowired
    private MQSender mqSender;

    /**
     * Core and maximum size are both 2, and the LinkedBlockingQueue has no capacity, so extra
     * tasks wait without limit rather than being rejected. The zero keep-alive has no effect
     * because core threads are not timed out.
     */
    private ExecutorService executorService = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    @Override
    public void destroy() {
        // Called by Spring when the bean is destroyed. shutdown lets tasks already queued run but
        // does not wait for them, and any later submit is rejected with
        // RejectedExecutionException.
        executorService.shutdown();
    }

    @Override
    public void invokeCallback(final TransactionOrder txn, final boolean success) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                MerchantCallbackMsg msg = new MerchantCallbackMsg();
                msg.setSuccess(success);
                msg.setTransactionId(txn.getOrderId());
                mqSender.send(msg, MisaraJmsType.TYPE_MERCHANT_CALLBACK);
            }
        });
    }

    @Override
    public void notifyWechat(final TransactionOrder txn) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                WechatNotifyMsg msg = new WechatNotifyMsg();
                msg.setTransactionId(txn.getOrderId());
                mqSender.send(msg, MisaraJmsType.TYPE_WECHAT_NOTIFY);
            }
        });
    }

    @Override
    public void sendResultEmail(final TransactionOrder txn) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Catches any exception from the steps below, such as a null organisation, a
                // create date in another format or a null amount, and logs it with the order id.
                try {
                final Gson gson = new Gson();
                OrgUser orgUser = userDataModule.getOrgUser(txn.getUserId());
                Organisation organisation = organisationModule.getOrg(txn.getOrganisationId());
                if (orgUser != null) {
                    NotifySetting notifySetting = userDataModule.getNotify(txn.getUserId());
                    if (notifySetting != null && notifySetting.isOnlinePayment()) {
                        // A missing primary currency id leaves the display currency null.
                        // CountryCode then falls back to "", and a CNY wallet keeps the UTC time.
                        CurrencyType displayCurrencyType = Option.of(organisation.getPrimaryCurrencyId())
                                .map(CurrencyType::getEnum).getOrNull();
                        // createDate must match yyyy-MM-dd HH:mm:ss and is read as UTC. The Date
                        // entry below moves it into the time zone of the wallet's currency, using
                        // the display currency instead when the wallet is in CNY. It stays UTC
                        // when the wallet, its currency or that display currency is missing.
                        // CountryCode is the first two letters of the display currency's English
                        // description. Amount is rounded half up to two places, so 12.345 becomes
                        // "$ 12.35 " followed by the order currency.
                        ZonedDateTime nzTime = ZonedDateTime.of(
                                LocalDateTime.parse(txn.getCreateDate(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                                ZoneId.of("UTC"));

                        // Json body string
                        String oJsonTemplateVariables = gson.toJson(
                                HashMap.<String, Object>of(
                                        "CountryCode",               Option.of(displayCurrencyType).map(CurrencyType::getDescEng).map(it -> it.substring(0,2)).getOrElse(""),
                                        "DisplayFooter",             Boolean.TRUE,
                                        "EmailTo",                   orgUser.getEmail(),
                                        "Amount",                    "$ " + txn.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " " + txn.getCurrency(),
                                        "TransactionId",             txn.getOrderId(),
                                        "WalletId",                  txn.getAccountCode(),
                                        "Date",                      Option.of(txn.getAccountCode())
                                        .map(orgWalletMapper::getOrgWalletByCode)
                                        .flatMap(Option::of)
                                        .map(OrgWallet::getCurrency)
                                        .map(CurrencyType::getEnum)
                                        .flatMap(Option::of)
                                        .map(it -> it.equals(CurrencyType.CNY) ? displayCurrencyType : it)
                                        .flatMap(Option::of)
                                        .map(CurrencyType::getTimeZone)
                                        .map(ZoneId::of)
                                        .map(nzTime::withZoneSameInstant)
                                        .getOrElse(nzTime)
                                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss ('GMT'xxx)"))
                                ).toJavaMap());

                        // Passes the JSON string as the only payload of the merchant
                        // payment-notification event. The return value is not checked.
                        eventRegisterModule.DoEvent(MisaraEventType.MERCHANT_EMAIL_PAYMENT_NOTIFICATION, oJsonTemplateVariables);
                    }
                }
                } catch (final Exception ex) {
                    logger.error("sendResultEmail for " + txn.getOrderId() + " cause exception, ", ex);
                }
            }
        });
    }

    /**
     * Prints the current Pacific/Auckland time in the dd/MM/yyyy HH:mm:ss Z pattern.
     * System.console() returns null when no interactive console is attached, and then this line
     * throws NullPointerException.
     */
    public static void main(final String[] param) {
        ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneId.of("Pacific/Auckland"));
        System.console().printf(zonedDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss Z")));
    }

    @Override
    public void addAppNotify(final TransactionOrder txn) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                INotificationModule.TransContent transContent = new INotificationModule.TransContent();
                transContent.tranID = txn.getOrderId();
                // The amount is written with BigDecimal.toString at its stored scale, not rounded
                // to two places as in the email.
                transContent.money = txn.getAmount().toString();
                transContent.currency = txn.getCurrency();
                transContent.paymentWay = txn.getPaymentMethod();
                transContent.paymentType = txn.getType();
                transContent.time = txn.getModifyDate();
                transContent.paymentType = txn.getType();
                transContent.read = 0;

                OrgWallet wallet = organisationModule.getWalletByCode(txn.getAccountCode());
                // Shows the wallet's account name when the account code finds a wallet, and
                // otherwise the raw account code.
                transContent.walletName = wallet != null ? wallet.getAccountName() : txn.getAccountCode();
                transContent.walletCode = txn.getAccountCode();

                notificationModule.AddTransNotify(txn.getUserId(), INotificationModule.NotifyType.NOTIFY_TRANS_LIST, transContent);
            }
        });
    }

    @Override
    public void sendTicketConfirmationEmail(int category, String email, String customerName, String transactionId,
                                            String ticketSession, String ticketDetails, String ticketDate, MergeVarUrls.NameAndUrl[] pdfs) {
        // The boolean from the email module is only logged. A false result is neither retried nor
        // reported to the caller.
        executorService.submit(
                () -> {
                    logger.info("AsyncService: sendTicketConfirmationEmail starting...");
                    boolean result = mailModule.sendTicketConfirmationEmail(category, email, customerName, transactionId,
                            ticketSession, ticketDetails, ticketDate, pdfs);
                    logger.info("AsyncService: sendTicketConfirmationEmail result: " + result);
                }
        );
    }

    @Override
    public void sendTicketConfirmationFailedEmail(int category, String email, String customerName, String transactionId,
                                                  String ticketSession, String ticketDetails, String ticketDate, String reason) {
        // As with the confirmation email, the result is only logged, and reason is passed through
        // unchanged.
        executorService.submit(
                () -> {
                    logger.info("AsyncService: sendTicketConfirmationFailedEmail starting...");
                    boolean result = mailModule.sendTicketConfirmationFailedEmail(category, email, customerName, transactionId,
                            ticketSession, ticketDetails, ticketDate, reason);
                    logger.info("AsyncService: sendTicketConfirmationFailedEmail result: " + result);
                }
        );
    }

    @Override
    public void sendTicketPaymentSuccessEmailForAgent(String email, String agentName, String transactionId) {
        // The result is only logged, and the agent email takes no ticket fields, just the address,
        // agent name and transaction id.
        executorService.submit(
                () -> {
                    logger.info("AsyncService: sendTicketPaymentSuccessEmailForAgent starting...");
                    boolean result = mailModule.sendTicketPaymentSuccessEmailForAgent(email, agentName, transactionId);
                    logger.info("AsyncService: sendTicketPaymentSuccessEmailForAgent result: " + result);
                }
        );
    }

    /**
     * Posts a form-encoded result to the order's callback URL, but not for static-pay orders. The
     * order is marked notified only when the reply is HTTP 200 and its body passes
     * ResponseCheckUtil, and other failures inside the try are only logged.
     */
    private void postToCallBack(final TransactionOrder transactionOrder, boolean success) {

        // The type is matched against the StaticPay description, ignoring case. A null type throws
        // here, before the try block.
        if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.StaticPay.getDesc())) {
            return;
        }

        String merchantReference = transactionOrder.getCustomerOrderId();
        String currency = transactionOrder.getCurrency();
        String amount = transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        String amountCNY = transactionOrder.getAmountCNY().setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        String status = success ? "paid" : "failed";
        // The stored method "payease" is reported as onlineBank, and every other method is sent as
        // stored.
        String payType = transactionOrder.getPaymentMethod().equals("payease") ? "onlineBank" : transactionOrder.getPaymentMethod();
        String payTime = transactionOrder.getModifyDate();
        String orderId = transactionOrder.getOrderId();

        // The signature covers reference, pay type, status, currency and amount joined with no
        // separator and hashed with HMAC-SHA256 under the merchant's API key. For example, REF1,
        // card, paid, NZD and 10.00 sign "REF1cardpaidNZD10.00". The CNY amounts, pay_time, rate
        // and order_id are sent but not signed.
        StringBuffer signTxt = new StringBuffer();
        signTxt.append(merchantReference).append(payType)
                .append(status).append(currency)
                .append(amount);
        String signature = Sha256.hmacDigest(signTxt.toString(), userDataModule.getMerchantAPIKey(transactionOrder.getUserId()), "HmacSHA256");

        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("merchant_reference", merchantReference);
        params.add("status", status);
        params.add("currency", currency);
        params.add("amount", amount);
        params.add("amountCNY", amountCNY);
        params.add("payment_method", payType);
        params.add("signature", signature);
        params.add("pay_time", payTime);
        // The CNY amount is sent twice, under amountCNY and amount_cny, both rounded half up to
        // two places.
        params.add("amount_cny", transactionOrder.getAmountCNY().setScale(2, RoundingMode.HALF_UP).toString());
        // rate is payAmountCNY divided by payAmount to six places, so 47.50 and 10.00 give
        // 4.750000. It is "" when payAmountCNY is null, and a zero payAmount throws
        // ArithmeticException outside the try.
        params.add("rate", Option.of(transactionOrder.getPayAmountCNY())
                .map(it -> it.divide(transactionOrder.getPayAmount(), 6, RoundingMode.HALF_UP))
                .map(BigDecimal::toString)
                .getOrElse(""));
        params.add("order_id", orderId);


        if (logger.isInfoEnabled()) {
            logger.info("invoke callback body: " + params.toString());
        }

        try {

            HttpHeaders headers = new HttpHeaders();
            headers.set("User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

            HttpEntity<?> httpEntity = new HttpEntity<Object>(params, headers);
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(transactionOrder.getCallbackUrl(), HttpMethod.POST, httpEntity, String.class);

            // Any status other than 200, including other 2xx codes, is logged and leaves the
            // notification flag unset. RestTemplate's default error handler throws on 4xx and 5xx,
            // and those exceptions are logged by the catch below.
            if (HttpStatus.OK != response.getStatusCode()) {

                if (logger.isErrorEnabled()) {
                    logger.error("invoke callback for " + transactionOrder.getOrderId() + ", return code: " + response.getStatusCode() +
                            ", response: " + response.toString());
                }
            } else {
                // A 200 reply whose body fails the check leaves the flag unset and writes no log
                // line.
                if (ResponseCheckUtil.checkTransactionNotifyResponse(response.getBody())) {
                    if (logger.isInfoEnabled()) {
                        logger.info("invoke callback for " + transactionOrder.getOrderId() + " success");
                    }
                    transactionOrderModule.updateNotificationFlag(transactionOrder.getOrderId());
                }
            }
        } catch (final Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("invoke callback for " + transactionOrder.getOrderId() + " cause exception, ", ex);
            }
        }
    }
}
