/*
 * Exposes the merchant-facing /v2 payment HTTP API. Merchants can query order status, wallet
 * details and FX rates, and can open payment transactions, each authenticated by HMAC, MisaraSign
 * or MD5 signatures keyed with the merchant API key. dealWithRes is the hub: it validates the
 * request and the wallet, resolves gateway, pricing plan and CNY conversion, then stores a
 * TransactionOrderRedis under a nonce and returns that nonce, a host URL and a response signature.
 * The invoice and mini-app endpoints build and sign an AuthRequest themselves and call
 * dealWithRes; mini-alipay reaches it by posting to /v2/transaction over HTTP. The injected fields
 * hold only configuration URLs and services.
 */
package net.misara.merchant.controller.payment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import io.vavr.Tuple;
import io.vavr.Tuple4;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionSourceEnum;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.Constants;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.JsonUtil;
import net.misara.common.util.PaymentMethodUtils;
import net.misara.merchant.common.domain.GatewayEnum;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.Nounce;
import net.misara.merchant.common.utils.QRCode.QrCodeGenHelper;
import net.misara.merchant.common.utils.QRCode.QrCodeRequest;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.controller.miniapp.requestbody.CRequestMiniPay;
import net.misara.merchant.controller.miniapp.responsebody.CResponseMiniPay;
import net.misara.merchant.controller.payment.invoice.Request.CRequestCreateInvoice;
import net.misara.merchant.controller.payment.invoice.Request.CRequestInvoiceAPIPay;
import net.misara.merchant.controller.payment.invoice.Response.CResponseCreateInvoice;
import net.misara.merchant.controller.payment.schema.AuthRequest;
import net.misara.merchant.controller.payment.schema.AuthResponse;
import net.misara.merchant.controller.payment.schema.MerchantQueryOrderResponse;
import net.misara.merchant.controller.payment.schema.QueryRateRequest;
import net.misara.merchant.controller.payment.schema.QueryRateResponse;
import net.misara.merchant.controller.payment.schema.WalletDetailResponse;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.AccountOrganisationUser;
import net.misara.merchant.model.FxRate;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletPayEaseModule;
import net.misara.merchant.service.InvoiceService;
import net.misara.merchant.service.MiniAppService;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.impl.margin.MarginFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.joor.Reflect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2")
public class AuthController {
    /**
     * Default host URL from getHostUrl, used when the request is not merchant-hosted, not the
     * combined "all" method, not from an IOS or ANDROID source and not wechat.
     */
    @Value("${payment.frontend.url}")
    private String frontendURL;

    /**
     * Host URL that getHostUrl returns for wechat payments whose source is not IOS or ANDROID.
     */
    @Value("${payment.wechat.frontend.url}")
    private String wechatFrontendURL;

    /**
     * Host URL that getHostUrl returns for IOS or ANDROID sourced requests whose payment method is
     * anything but wechat.
     */
    @Value("${payment.gatewaydata.url}")
    private String gatewaydataURL;

    /**
     * Host URL that getHostUrl checks first: whenever host_type equals the merchant-hosted code it
     * is returned, before any payment-method test.
     */
    @Value("${payment.gatewaydata.merchanthosted.url}")
    private String gatewayDataMerchantHostedUrl;

    /**
     * Base for combined-QR payments. It is returned as host URL when payment_method is "all", and
     * generateQrCode encodes it as base + "/" + nonce into the QR image.
     */
    @Value("${payment.gatewaydata.combineqr.url}")
    private String gatewayDataCombineQrUrl;

    /**
     * Cap on cumulative trial volume used by statusVerification. Organisations past trial approval
     * but below full approval are refused once the existing trial total plus the new amount
     * reaches this value.
     */
    @Value("${transaction.trial.amount}")
    private Integer TRANSACTION_TRIAL_AMOUNT;

    /**
     * Whitespace-separated wallet ids, split with StringUtils.split. For these wallets dealWithRes
     * forces spot pay and present_qr after the signature check, whatever the request asked for.
     */
    @Value("${transaction.forced.spot}")
    private String TRANSACTION_FORCED_SPOT;

    /**
     * Passed to generateOrderId as the env argument of every generated transaction order id.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;

    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    InvoiceService invoiceService;

    @Autowired
    IUserDataModule userDataModule;

    @Autowired
    ITransactionOrderModule transactionOrderModule;

    @Autowired
    IAccountModule accountModule;

    @Autowired
    IOrganisationModule organisationModule;

    @Autowired
    IGateWayDataModule gateWayDataModule;

    @Autowired
    INoSqlServiceModule noSqlServiceModule;

    @Autowired
    IWalletPayEaseModule walletPayEaseModule;

    @Autowired
    TransactionNosql transactionNosql;

    @Autowired
    PricingService pricingService;

    @Autowired
    FxRateMapper fxRateMapper;

    @Autowired
    InvoiceMapper invoiceMapper;

    @Autowired
    OrgWalletMapper orgWalletMapper;

    @Autowired
    MiniAppService miniAppService;

    @Autowired
    ConfigurationMapper configurationMapper;

    @Autowired
    private MarginFactory marginFactory;

    /**
     * Callback URL that both invoice flows set on the transaction they create. The mini-app flow
     * also uses it when no notify URL is given, so results come back to this service.
     */
    @Value("${misara.self.notification.url}")
    private String selfNotificationUrl;

    /**
     * Return URL for invoice payments that have no return URL of their own, and for every mini-app
     * payment.
     */
    @Value("${misara.self.confirmation.url}")
    private String selfConfirmationUrl;

    /**
     * Host URL that getHostUrl returns for wechat payments coming from IOS or ANDROID sources.
     */
    @Value("${payment.wechat.apporder.url}")
    private String wechatAppOrderUrl;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Base64.Decoder decoder = Base64.getDecoder();

    /**
     * Holds the parameters of a status query so they can be turned into a map and checked against
     * the MisaraSign form in merchantQueryAuto.
     */
    @Data
    public static class MerchantQueryRequest {
        private String merchant_reference;
        private String user_id;
        private String signature;
        private Integer is_block;

        /**
         * Builds a name-to-text map from this object's declared fields by reflection. String
         * fields are kept only when non-empty, other non-null fields go through String.valueOf,
         * and nulls are left out. For example reference "A1", user "u", empty signature and
         * is_block 1 give {merchant_reference=A1, user_id=u, is_block=1}. A non-empty signature is
         * included like any other String field. If a field cannot be read, the method returns
         * null.
         */
        public Map<String, String> fieldsToMap() {
            Map<String, String> fieldsMap = new java.util.HashMap<>();
            Field[] fields = this.getClass().getDeclaredFields();
            try {
                for (Field f : fields) {

                    if (f.get(this) != null) {
                        String type = f.getGenericType().toString();
                        // The test looks for "String" in the text of the generic type, so only the
                        // String-typed fields take this branch; is_block goes to the else branch.
                        if (type.indexOf("String") >= 0) {
                            String ss = (String) f.get(this);
                            if (ss != null && !ss.isEmpty())
                                fieldsMap.put(f.getName(), ss);
                        } else {
                            fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
            return fieldsMap;
        }
    }

    /**
     * Returns the status of one merchant order with a response signature. The request must carry
     * either an HMAC-SHA256 of merchant_reference + user_id, or a MisaraSign signature over
     * fieldsToMap, both keyed with the merchant API key. An unknown or disabled user yields
     * FIELDS_MISSING, a wrong signature SIGNATURE_ERROR, and no order ORDER_NOT_EXIST.
     */
    MerchantQueryOrderResponse merchantQueryAuto(MerchantQueryRequest request) {
        MerchantQueryOrderResponse response = new MerchantQueryOrderResponse();
        String merchantReference = request.getMerchant_reference();
        String userId = request.getUser_id();
        String signature = request.getSignature();

        String secret = userDataModule.getMerchantAPIKey(userId);
        if (secret == null) {
            response.setCode(ResCode.FIELDS_MISSING);
            return response;
        }

        // First accepted form: an HMAC over the plain concatenation, with no separator. For
        // example reference "R1" and user "U9" are signed as "R1U9". The MisaraSign form below is
        // tried only when this digest does not match, and that comparison ignores case.
        String calcSign = Sha256.hmacDigest(merchantReference + userId, secret, "HmacSHA256");

        if (StringUtils.isBlank(calcSign) || (!calcSign.equals(signature))) {
            if (!signature.equalsIgnoreCase(MisaraSign.sign(request.fieldsToMap(), secret))) {
                logger.error("merchantQuery, " + ResCode.SIGNATURE_ERROR +
                        ", merchant_reference:" + merchantReference +
                        ", user_id:" + userId +
                        ", signature:" + signature +
                        ", calcSign:" + calcSign);
                response.setCode(ResCode.SIGNATURE_ERROR);
                return response;
            }
        }

        // The reference is tried as an invoice first: if an invoice matches this reference and
        // user, the order linked by its order id is used. Otherwise the order whose customer order
        // id equals the reference is used. getOrElse takes an already evaluated argument, so the
        // customer-order lookup runs on every call. If an invoice matches but no order is linked
        // to it, Option.map yields Some(null), so the result is null rather than the
        // customer-order result.
        TransactionOrder transactionOrder = Option.of(invoiceMapper.findOneEx(merchantReference, userId))
                .map(Invoice::getOrderId)
                .map(transactionOrderModule::getOrderByInvoiceId)
                .getOrElse(transactionOrderModule.getOrderByCustomerOrderId(merchantReference, userId));

        if (transactionOrder == null) {
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return response;
        } else {
            // Both transaction_id and order_id carry the internal order id, and pay_time is taken
            // from the order's modify date.
            response.setTransaction_id(transactionOrder.getOrderId());
            response.setOrder_id(transactionOrder.getOrderId());
            response.setPay_time(transactionOrder.getModifyDate());
        }

        response.setMerchant_reference(merchantReference);
        response.setCurrency(transactionOrder.getCurrency());
        response.setStatus(convertTransactionStatus(transactionOrder.getStatus()));
        // Amounts are rounded half-up to two decimals; for example 12.345 becomes 12.35.
        response.setAmount(transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));

        // Set amount in CNY and rate
        response.setAmount_cny(Option.of(transactionOrder.getAmountCNY())
                .map(it -> it.setScale(2, BigDecimal.ROUND_HALF_UP)).getOrNull());
        // The rate is payAmountCNY divided by payAmount to six decimals, half-up; for example 690
        // over 100 gives 6.900000. It stays null when the order has no CNY pay amount.
        response.setRate(Option.of(transactionOrder.getPayAmountCNY())
                .map(it -> it.divide(transactionOrder.getPayAmount(), 6, BigDecimal.ROUND_HALF_UP)).getOrNull());

        // hide detailed payment method
        String paymentMethod = transactionOrder.getPaymentMethod();
        // Orders paid through PAYEASE are reported as "onlineBank", the same alias that
        // dealWithRes accepts on input and turns into payease.
        if (StringUtils.isNotBlank(paymentMethod) && PaymentType.PAYEASE.equalWith(paymentMethod)) {
            paymentMethod = "onlineBank";
        }

        response.setPayment_method(paymentMethod);
        // Response signature: HMAC-SHA256 with the merchant key over merchant_reference,
        // payment_method, status, currency and amount, concatenated in that order with no
        // separators. Amount is the two-decimal value, so 100 is signed as "100.00", and a null
        // status is appended as the text "null". Merchants verifying it must rebuild the same
        // string.
        StringBuffer signTxt = new StringBuffer();
        signTxt.append(response.getMerchant_reference());
        signTxt.append(response.getPayment_method());
        signTxt.append(response.getStatus());
        signTxt.append(response.getCurrency());
        signTxt.append(response.getAmount());

        String resultSign = Sha256.hmacDigest(signTxt.toString(), secret, "HmacSHA256");
        response.setSignature(resultSign);
        response.setCode(ResCode.SUCCESS);

        return response;
    }

    /**
     * GET entry for a status query. Without is_block=1 it answers at once through
     * merchantQueryAuto; with it, the request is held open while the order is polled.
     */
    @RequestMapping(value = "/transaction/{merchant_reference}", method = RequestMethod.GET)
    MerchantQueryOrderResponse merchantQuery(@PathVariable("merchant_reference") String merchantReference,
                                             @RequestParam(value = "user_id", required = true) String userId,
                                             @RequestParam(value = "signature", required = true) String signature,
                                             @RequestParam(value = "is_block", required = false) String isBlock) {
        MerchantQueryRequest request = new MerchantQueryRequest();
        request.setMerchant_reference(merchantReference);
        request.setUser_id(userId);
        request.setSignature(signature);
        try {
            // is_block is stored on the request only so that fieldsToMap includes it in the
            // MisaraSign check. A non-numeric value is dropped rather than rejected, which also
            // removes it from that signed map.
            request.setIs_block(isBlock != null ? Integer.valueOf(isBlock) : null);
        } catch (NumberFormatException ex) {
            request.setIs_block(null);
        }

        if (isBlock != null && isBlock.equals("1")) { //is_block = 1
            // poll until the order is paid or failed, or the attempts run out
            int nSleepSecond = 3;
            int nSleepTime = 60;
            int nSleepCount = 0;

            // The pre-increment loop runs 59 times with a 3-second sleep after each query, about
            // three minutes in all. A final query after the loop answers with whatever status the
            // order has then. Lookup errors, and paid or failed orders, end the wait early.
            while (++nSleepCount < nSleepTime) {
                MerchantQueryOrderResponse response = merchantQueryAuto(request);
                logger.info("response " + response);

                if (response.getCode() != ResCode.SUCCESS.getCode()) {
                    return response;
                }

                if ("paid".equals(response.getStatus()) || "failed".equals(response.getStatus()))
                    return response;

                try {
                    Thread.sleep(nSleepSecond * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return merchantQueryAuto(request);
    }

    /**
     * @param walletId
     * @param userId
     * @return response
     * get currency and support payment method by wallet id
     */
    @RequestMapping(value = "/detail/{wallet_id}", method = RequestMethod.GET)
    public WalletDetailResponse getCurrencyAndPaymentMethod(@PathVariable("wallet_id") String walletId,
                                                            @RequestParam("user_id") String userId,
                                                            @RequestParam(value = "signature", required = false) String signature) {
        // Looks up a wallet's currency and its supported payment methods as text.
        WalletDetailResponse response = new WalletDetailResponse();

        String secret = userDataModule.getMerchantAPIKey(userId);
        // The signature is optional here. A request without one passes as long as the local digest
        // is not blank; a supplied one must equal HMAC-SHA256 of walletId + userId under the
        // merchant key.
        String localSign = Sha256.hmacDigest(walletId + userId, secret, "HmacSHA256");
        if (StringUtils.isBlank(localSign)
                || (signature != null && !localSign.equals(signature))) {
            logger.error("getCurrencyAndPaymentMethod failed, " +
                    ResCode.SIGNATURE_ERROR +
                    ", walletId:" + walletId +
                    ", userId:" + userId +
                    ", inputSign:" + signature +
                    ", localSign:" + localSign);

            response.setCode(ResCode.SIGNATURE_ERROR);
            return response;
        }

        // The wallet is looked up by id alone; the user id serves only the signature check above.
        OrgWallet orgWallet = organisationModule.getUserWallet(walletId);

        if (orgWallet == null) {
            logger.info("getCurrencyAndPaymentMethod fail, " + ResCode.WALLET_NOT_EXIST
                    + ", walletId:{}, userId:{}", walletId, userId);

            response.setCode(ResCode.WALLET_NOT_EXIST);
            return response;
        } else {
            // The wallet's numeric currency is mapped through CurrencyType to its English
            // description.
            response.setCurrency(CurrencyType.getEnum(orgWallet.getCurrency().intValue()).getDescEng());
            // wallets listed in ALL_PAYMENT_METHOD_UPPERCASE get upper-case payment method names
            Boolean allUpperCase = Option.of(configurationMapper.getConfigByKey("ALL_PAYMENT_METHOD_UPPERCASE"))
                    .map(Configuration::getSvalue)
                    .map(it -> it.split(","))
                    .map(Arrays::asList)
                    .map(List::ofAll)
                    .getOrElse(List.empty())
                    .contains(orgWallet.getAccountCode());

            // The configuration value is a comma-separated list of wallet account codes, matched
            // exactly and case-sensitively, with no trimming after commas. An absent entry gives
            // an empty list, so the names stay in their default case. PaymentMethodUtils builds
            // the text from the wallet's stored payment-method value.
            String paymentMethod = PaymentMethodUtils.getPaymentMethodString(orgWallet.getPaymentMethod(), allUpperCase);
            response.setPaymentMethod(paymentMethod);
            response.setCode(ResCode.SUCCESS);
            logger.info("getCurrencyAndPaymentMethod success, walletId:{}, userId:{}, response:{}",
                    walletId, userId, paymentMethod);

            return response;
        }
    }

    /**
     * query rate info
     *
     * @param request request
     * @return response
     */
    @RequestMapping(value = "/all_rate", method = RequestMethod.GET)
    public ResponseEntity<?> getRates(QueryRateRequest request) {
        // Rate query. After checkData and a signature check it returns the online and offline FX
        // rates for the wallet's currency against CNY, plus the wechat and alipay margins from the
        // wallet's offline pricing plans. A failed checkData returns HTTP 400; every later failure
        // returns 200 with a code.
        QueryRateResponse response = new QueryRateResponse();

        if (!request.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
        }

        String apiKey = userDataModule.getMerchantAPIKey(request.getUser_id());
        if (apiKey == null) {
            // the user is not existing, no-corresponding key or the user account is disabled

            logger.error("No corresponding key or user is disabled or user is not activity", "merchant code is : " + request.getUser_id());
            response.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Two signature forms are accepted: MisaraSign over fieldsToMap, or a legacy MD5 of a
        // fixed query string ending in &apiKey=<key>. Both are compared ignoring case.
        // request_time is part of the MD5 string only when the caller sent it; for example user u,
        // wallet w and no time give the MD5 of "user_id=u&wallet_id=w&apiKey=<key>".
        if (request.getRequest_time() != null) {
            String oldCalcSign = DigestUtils.md5Hex("request_time=" + request.getRequest_time()
                    + "&user_id=" + request.getUser_id()
                    + "&wallet_id=" + request.getWallet_id()
                    + "&apiKey=" + apiKey);
            String newCalcSign = MisaraSign.sign(request.fieldsToMap(), apiKey);
            if (!request.getSignature().equalsIgnoreCase(newCalcSign) &&
                    !request.getSignature().equalsIgnoreCase(oldCalcSign)) {
                logger.error("Signature from Merchant request is wrong: " + request.getSignature());
                response.setCode(ResCode.SIGNATURE_ERROR);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        } else {
            String oldCalcSign = DigestUtils.md5Hex("user_id=" + request.getUser_id()
                    + "&wallet_id=" + request.getWallet_id()
                    + "&apiKey=" + apiKey);
            String newCalcSign = MisaraSign.sign(request.fieldsToMap(), apiKey);
            if (!request.getSignature().equalsIgnoreCase(newCalcSign) &&
                    !request.getSignature().equalsIgnoreCase(oldCalcSign)) {
                logger.error("Signature from Merchant request is wrong: " + request.getSignature());
                response.setCode(ResCode.SIGNATURE_ERROR);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        }

        String walletId = request.getWallet_id();
        String userId = request.getUser_id();

        // Unlike getCurrencyAndPaymentMethod, here the wallet must belong to the given user.
        OrgWallet wallet = organisationModule.getOrgWallet(walletId, userId);
        if (wallet == null) {
            logger.error("query rate get wallet failed, walletId:" + walletId + ", userId:" + userId);
            response.setCode(ResCode.WALLET_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // check currency, in case pay in CNY
        CurrencyType currencyType = CurrencyType.getEnum(wallet.getCurrency().intValue());
        String fxRateName = currencyType.getDescEng() + "CNY";
        // For a CNY wallet the pair is named after the organisation's primary currency instead.
        // For example a CNY wallet whose organisation's primary currency is X queries "XCNY". If
        // the organisation is not found, the CNY-based name is kept.
        if (currencyType == CurrencyType.CNY) {
            Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId().intValue());
            if (organisation != null) {
                currencyType = CurrencyType.getEnum(organisation.getPrimaryCurrencyId().intValue());
                fxRateName = currencyType.getDescEng() + "CNY";
            }
        }

        logger.info("query rate, walletId:" + walletId + ", fxRateName:" + fxRateName);

        // The wallet's payment-method set is turned into PaymentType flags, so only rates for
        // methods enabled on the wallet are fetched.
        java.util.List<String> sourceTypes = PaymentType.getFlags(PaymentMethodUtils.getPaymentMethodSet(wallet.getPaymentMethod()));
        logger.info("query rate, sourceTypes size:" + sourceTypes.size());
        for (int i = 0; i < sourceTypes.size(); i++) {
            logger.info("query rate, sourceTypes[:" + i + "]  " + sourceTypes.get(i));
        }

        // Both lists use the same pair and methods and differ only in the channel, online versus
        // offline.
        java.util.List<FxRate> fxRates = fxRateMapper.getFxRateByCondition(fxRateName, sourceTypes, "online");
        java.util.List<FxRate> fxRatesOff = fxRateMapper.getFxRateByCondition(fxRateName, sourceTypes, "offline");

        if (fxRates != null) {
            logger.info("query rate, fxRates size:" + fxRates.size());
            for (int i = 0; i < fxRates.size(); i++) {
                logger.info("query rate, fxRates[:" + i + "]  " + fxRates.get(i).toString());
            }
        }

        // The merchant key is fetched again for the user and handed to setRates together with both
        // rate lists.
        response.setRates(fxRates, fxRatesOff, userDataModule.getMerchantAPIKey(userId));

        try {
            // Margins come from the offline plans. The resolved currency (the primary currency for
            // CNY wallets) is the plan currency and the wallet's own currency the customer
            // currency. A pricing error is printed, and the response still succeeds without
            // margins.
            PricingPlanObj wechatPricingPlan = pricingService.getPricingPlan(wallet.getOrganisationId(),
                    PaymentType.WECHAT.getFlag(), currencyType.getDescEng(), "offline",
                    CurrencyType.getEnum(wallet.getCurrency().intValue()).getDescEng(), InApp.NO, walletId);
            PricingPlanObj aliPricingPlan = pricingService.getPricingPlan(wallet.getOrganisationId(),
                    PaymentType.ALIPAY.getFlag(), currencyType.getDescEng(), "offline",
                    CurrencyType.getEnum(wallet.getCurrency().intValue()).getDescEng(), InApp.NO, walletId);

            if (wechatPricingPlan != null) {
                response.setMargin_wechat(wechatPricingPlan.getMargin());
                response.setIs_merchant_pays_margin_wechat(wechatPricingPlan.getIsMerchantPaysMargin());
            }

            if (aliPricingPlan != null) {
                response.setMargin_alipay(aliPricingPlan.getMargin());
                response.setIs_merchant_pays_margin_alipay(aliPricingPlan.getIsMerchantPaysMargin());
            }
        } catch (MisaraException e) {
            e.printStackTrace();
        }

        response.setCode(ResCode.SUCCESS);

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Maps internal statuses to the merchant vocabulary by enum name: pending and locked give
     * "pending", fail gives "failed", success "paid", canceled "cancel". Any other status, or
     * null, returns null. merchantQueryAuto sends that null as the status and signs it as "null",
     * and the blocking poll treats it as not final.
     */
    private String convertTransactionStatus(TransactionStatus status) {
        String finalStatus = null;
        if (status != null) {
            if (status.name().equals("pending") || status.name().equals("locked"))
                finalStatus = "pending";
            else if (status.name().equals("fail")) {
                finalStatus = "failed";
            } else if (status.name().equals("success")) {
                finalStatus = "paid";
            } else if (status.name().equals("canceled")) {
                finalStatus = "cancel";
            } else {
                logger.error("Merchant shouldn't query this transaction, status is:" + status.name()
                        + " only pending,locked,fail,success are acceptable");
            }
        }
        return finalStatus;
    }

    /**
     * Computes the mini-alipay signature. Every field read by jOOR reflection is used except
     * signature and errorCode, each rendered with toString; null or failing values become "" and
     * are dropped with blanks. The rest are sorted by name and joined as k=v with &, the key is
     * appended, and the result is HMAC-SHA256'ed with the same key. For example amount=10 and
     * user_id=u give the digest of "amount=10&user_id=u" + key. reduce throws when no field
     * survives.
     */
    static String generateSignature(AuthRequest input, String merchantKey) {
        // filter out blank values, signature and errorCode
        String message = HashMap.ofAll(Reflect.on(input).fields())
                .filter(it -> !"signature".equalsIgnoreCase(it._1))
                .filter(it -> !"errorCode".equalsIgnoreCase(it._1))
                .mapValues(it -> {
                    try {
                        return it.get().toString();
                    } catch (Exception e) {
                        return "";
                    }
                })
                .filter(it -> StringUtils.isNotBlank(it._2))
                .toSortedMap(it -> it._1, it -> it._2)
                .map(it -> it._1 + "=" + it._2)
                .reduce((prev, next) -> prev + "&" + next)
                + merchantKey;
        return Sha256.hmacDigest(message, merchantKey, "HmacSHA256");
    }

    /**
     * Mini-alipay entry. It checks the caller's generateSignature digest, presets payment method
     * and return URL and re-signs with the same scheme. It then calls this service's own
     * /v2/transaction and /v2/gatewaydata endpoints over HTTP and returns the gateway body as a
     * plain map.
     */
    @RequestMapping(value = "/minialipay", method = RequestMethod.POST)
    public ResponseEntity<?> aliMiniAppPay(@RequestBody AuthRequest input, HttpServletRequest request) throws IOException {
        String merKey = userDataModule.getMerchantAPIKey(input.getUser_id());
        String requestSignature = generateSignature(input, merKey);
        if (!requestSignature.equals(input.getSignature())) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.SIGNATURE_ERROR).toJavaMap());
        }

        // preset alipay mini for transaction
        input.setPayment_method("alipay");
        input.setReturn_url("http://AlipayMiniApp.example");
        // The signature is recomputed because the two preset fields change the signed content.
        String byPassSignature = generateSignature(input, merKey);
        input.setSignature(byPassSignature);

        logger.debug("MiniAliPay Remote Host: {}", request.getRemoteHost());
        String protocol;
        String hostName = request.getRemoteHost();
        // The forwarded calls target localhost on the port that received this request, so the
        // protocol test below picks http.
        hostName = "localhost:" + request.getLocalPort();
        if (hostName.contains("localhost") |
                hostName.contains("127.0.0.1") |
                hostName.contains("0.0.0.0")) {
            protocol = "http";
        } else {
            protocol = "https";
        }

        Gson gson = new Gson();
        OkHttpClient client = new OkHttpClient();

        // prepare payment transaction
        okhttp3.RequestBody body = okhttp3.RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                gson.toJson(input));
        String baseUrl = protocol + "://" + hostName;
        String transactionUrl = baseUrl + "/v2/transaction";
        Request transactionRequest = new Request.Builder()
                .url(transactionUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build();
        Response transactionResponse = client.newCall(transactionRequest).execute();
        // A non-zero code from the transaction call goes back to the caller unchanged, so the
        // gateway-data call only runs once a nonce exists.
        AuthResponse nonceResponse = gson.fromJson(transactionResponse.body().string(), AuthResponse.class);
        if (nonceResponse.getCode() != 0)
            return ResponseEntity.ok(nonceResponse);


        // query gateway data
        String nonce = nonceResponse.getNonce();
        // The nonce from the transaction response is the path key for the gateway data. The
        // request is sent with a "mobile" User-Agent and its body is returned untyped through
        // Gson.
        String gatewayUrl = baseUrl + "/v2/gatewaydata/" + nonce;
        Request gatewayRequest = new Request.Builder()
                .url(gatewayUrl)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "mobile")
                .build();
        Response gatewayResponse = client.newCall(gatewayRequest).execute();
        String gatewayBody = gatewayResponse.body().string();

        // response it
        return ResponseEntity.ok(gson.fromJson(gatewayBody, Map.class));
    }

    // pay with merchant API key
    @RequestMapping(value = "/transaction", method = RequestMethod.POST)
    public ResponseEntity<?> dealWithRes(
            @RequestBody AuthRequest input,
            HttpServletRequest httpServletRequest) throws MisaraException {

        // Payer details are filled only for in-app payments. That needs an X-USER-ID header naming
        // an org user whose organisation is an EWALLET merchant, and a callback URL ending in
        // /orders/notify. The tuple holds the user code, the organisation id, the account code of
        // the user's first wallet in that organisation and that wallet's account name. Without
        // these, payerInfo stays null and the order is marked not in-app.
        Tuple4<String, Integer, String, String> payerInfo = Option.of(httpServletRequest.getHeader("X-USER-ID"))
                .filter(StringUtils::isNotBlank)
                .map(userDataModule::getOrgUser)
                .flatMap(Option::of)
                .filter(it -> organisationModule.getOrg(it.getOrganisationId()).getMerchantType().equals(MerchantType.EWALLET))
                .filter(it -> Option.of(input.getCallback_url()).map(i -> i.endsWith("/orders/notify")).getOrElse(false))
                .map(it -> {
                    String payAccountId = List.ofAll(orgWalletMapper.getWalletByOrgAndUser(it.getOrganisationId(), it.getCode())).peekOption()
                            .map(OrgWallet::getAccountCode).getOrNull();

                    String payAccountName = Option.of(payAccountId).map(orgWalletMapper::getOrgWalletByCode)
                            .flatMap(Option::of).map(OrgWallet::getAccountName).getOrNull();
                    return Tuple.of(it.getCode(), Integer.valueOf(it.getOrganisationId()), payAccountId, payAccountName);
                }).getOrNull();

        // The checks below run in a fixed order, and each returns HTTP 200 with its own ResCode on
        // failure. The order is: fields, payee merchant type, amount, wallet, channel, limit,
        // gateway, sub-appid, key, signature, binding, onboarding, invoice amount, currency,
        // method. The misara gateway then branches to invoice creation; every other gateway
        // allocates an order id and stores the nonce record.
        AuthResponse authResponse = new AuthResponse();

        logger.info("transaction post data : [{}]", input.toString());

        if (!input.checkData()) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "input id null or some keys items are null", "input is : " + input));
            authResponse.setCode(ResCode.FIELDS_MISSING);
            authResponse.setMessage(ResCode.FIELDS_MISSING.getFlag() + " or " + "reference info too long");
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // The payee may not be an EWALLET organisation. Such users appear here only as payers,
        // through payerInfo; as user_id they are refused with ORDER_PARAM_ERROR.
        if (Option.of(input.getUser_id()).map(userDataModule::getOrgUser).flatMap(Option::of)
                .map(OrgUser::getOrganisationId).flatMap(Option::of)
                .map(organisationModule::getOrg).flatMap(Option::of)
                .map(Organisation::getMerchantType).map(it -> it.equals(MerchantType.EWALLET)).getOrElse(false)) {
            authResponse.setCode(ResCode.ORDER_PARAM_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        BigDecimal inputAmount = new BigDecimal(input.getAmount());

        // Zero and negative amounts are refused.
        if (inputAmount.compareTo(BigDecimal.ZERO) <= 0) {
            authResponse.setCode(ResCode.ORDER_PARAM_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        AccountOrganisationUser orgWallet = accountModule.getOrgAccount(input.getUser_id(), input.getWallet_id());

        if (orgWallet == null) {
            logger.error("dealWithRes|AuthController|Wrong account info|request account userId:[{}], walletId:[{}] : ",
                    input.getUser_id(), input.getWallet_id());
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }


        // Refused when the wallet is not transaction-active, or when its channel type lacks the
        // required word and the wallet is not exempt. Whether "offline" or "online" is required
        // depends on whether host_type was sent. Wallets whose account code sorts below the
        // CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM value are exempt, and with no such entry every
        // wallet is exempt. For example, with limit "W100", wallet "W050" skips the channel test
        // and "W200" must pass it.
        if (orgWallet.getActive() != Constants.WalletConfig.WALLET_TRANSACTION_ACTIVE.intValue() ||
                !Option.of(input.getHost_type()).map(it -> it.equalsIgnoreCase("1")).map(it -> orgWallet.getChannelType().toLowerCase().contains("offline")).getOrElse(orgWallet.getChannelType().toLowerCase().contains("online")) &&
                        !Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM")).map(Configuration::getSvalue).map(it -> orgWallet.getAccountCode().compareTo(it) < 0).getOrElse(true)) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "wallet not support transaction",
                    "wallet id: " + orgWallet.getAccountCode()));
            authResponse.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // A null limitation means no limit. Otherwise amounts above it are refused, and an amount
        // equal to it passes.
        if (Option.of(orgWallet.getAmountLimitation()).map(it -> it.compareTo(new BigDecimal(input.getAmount())) < 0).getOrElse(false)) {
            authResponse.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // A fresh AuthRequest copies only the fields the flow needs from input. The signature
        // checks still use input, so the signed content is what the merchant sent, not these
        // normalised values.
        AuthRequest authRequest = new AuthRequest();
        authRequest.setPay_currency(input.getPay_currency());
        // With no pay currency given, the wallet's currency is assumed, so the CNY conversion
        // below runs only for CNY wallets or an explicit CNY pay currency.
        if (StringUtils.isBlank(authRequest.getPay_currency())) {
            authRequest.setPay_currency(CurrencyType.getEnum(orgWallet.getCurrency()).getDescEng());
        }

        authRequest.setAmount(input.getAmount());
        authRequest.setUser_id(input.getUser_id());

        if (input.getMerchant_reference() != null) {
            authRequest.setMerchant_reference(input.getMerchant_reference());
        } else {
            authRequest.setMerchant_reference("");
        }

        // moneymore is renamed to misara, so the gateway lookups below use that name.
        authRequest.setPayment_method(input.getPayment_method().equalsIgnoreCase("moneymore") ? "misara" : input.getPayment_method());
        authRequest.setVersion(input.getVersion());
        authRequest.setIp(getClientIp(httpServletRequest));
        authRequest.setProduct_name(input.getProduct_name());
        authRequest.setCallback_url(input.getCallback_url());

        if (StringUtils.isEmpty(input.getReturn_url()))
            authRequest.setReturn_url("");
        else
            authRequest.setReturn_url(input.getReturn_url());

        authRequest.setBackPage_url(input.getBackPage_url());
        authRequest.setPresent_qr(input.getPresent_qr());

        authRequest.setWallet_id(input.getWallet_id());

        if (input.getProduct_type() != null)
            authRequest.setProduct_type(input.getProduct_type());

        // Invoice payments always present a QR code.
        if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice"))
            authRequest.setPresent_qr("1");

        // Blank or unknown sources are stored as WEB (see getSource).
        authRequest.setSource(getSource(input.getSource()));
        // For wechat, the merchant's goods_detail is replaced by a fixed JSON that names the
        // wallet's wechat MCC code. It falls back to the general MCC code, then to an empty
        // string.
        if (input.getPayment_method().equalsIgnoreCase(PaymentType.WECHAT.getFlag().toLowerCase())) {
            String strGoodDetail = "{\"goods_detail\":[{\"wxpay_goods_id\":\"MCC_CODE\"}]}".replace("MCC_CODE",
                    Option.of(orgWallet.getWechatMccCode()).getOrElse(Option.of(orgWallet.getMccCode()).getOrElse("")));
            authRequest.setGoods_detail(strGoodDetail);
        } else
            authRequest.setGoods_detail(input.getGoods_detail());

        authRequest.setBank_id(input.getBank_id());
        authRequest.setId_name(input.getId_name());
        authRequest.setId_number(input.getId_number());

        if (input.getIs_spotpay() != null) {
            authRequest.setIs_spotpay(input.getIs_spotpay());
        }

        if (input.getIs_staticpay() != null) {
            authRequest.setIs_staticpay(input.getIs_staticpay());
        }

        // treat as spot pay if hosttype = 1
        if (StringUtils.isNotBlank(input.getHost_type())) {
            authRequest.setHost_type(input.getHost_type());
            // host_type "1" clears static pay, so the spot-pay choice holds in the type, pricing
            // and rate selection further down.
            if ("1".equalsIgnoreCase(authRequest.getHost_type())) {
                authRequest.setIs_spotpay("1");
                authRequest.setIs_staticpay(null);
            }
        } else {
            authRequest.setHost_type(PaymentHostedType.MISARA_HOSTED.getCode());
        }

        //------return if gateway of the payment method is null----//
        if (input.getPayment_method().equalsIgnoreCase("onlineBank"))
            authRequest.setPayment_method("payease");

        // This check runs after the moneymore and onlineBank renames, so GatewayEnum is asked
        // about the renamed method, not the one the merchant sent.
        if (null == (GatewayEnum.getEnum(authRequest.getPayment_method()))) {
            logger.error(LogBuilder.buildLogInfo("pay", "PaymentController",
                    "payment is null", " gateway is : " + authRequest.getPayment_method()));
            authResponse.setCode(ResCode.GATEWAY_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Only wechat payments from IOS or ANDROID sources need a sub-appid on the wallet;
        // MiniAppPay requests are exempt.
        if (!checkSubAppid(authRequest, orgWallet)) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "No SubAppid for App Wechat payment", "merchant code is : " + authRequest.getUser_id()));
            authResponse.setCode(ResCode.SUBAPPID_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }


        String merKey = userDataModule.getMerchantAPIKey(authRequest.getUser_id());
        if (merKey == null) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Can not find out corresponding key for the user code or user is disabled or user is not activity", "merchant code is : " + authRequest.getUser_id()));
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Legacy form: HMAC-SHA256 over createItemString of the normalised request. The same
        // digest is later passed to Nounce.getNounce to build the nonce.
        String mess = authRequest.createItemString();

        String signature = Sha256.hmacDigest(mess, merKey, "HmacSHA256");

        String signForApp = "(\\w+)\\.(\\w+)\\.(\\w+)";
        Pattern  signForAppPattern = Pattern.compile(signForApp);

        // the three-part form is the app user's login token, taken only where it is that user's valid token
        boolean appToken = signForAppPattern.matcher(input.getSignature()).find()
                && userDataModule.getLoginContextByToken(httpServletRequest.getHeader("X-USER-ID"), input.getSignature()) != null;
        // Three ways to pass: a valid app login token, the MisaraSign signature over input's
        // fields, or the legacy HMAC. The internal invoice and mini-app callers sign the
        // AuthRequest they built with MisaraSign, so they pass through the second form.
        if (!appToken && !input.getSignature().equalsIgnoreCase(MisaraSign.sign(input.fieldsToMap(), merKey)) && !signature.equals(input.getSignature())) {

            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Signature from Merchant request is wrong", "signature is : " + input.getSignature()));
            authResponse.setCode(ResCode.SIGNATURE_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // This runs after the signature check, so the forced spot settings are not part of any
        // signed content.
        if (List.ofAll(Arrays.asList(StringUtils.split(TRANSACTION_FORCED_SPOT))).filter(StringUtils::isNotBlank).contains(input.getWallet_id())) {
            authRequest.setIs_staticpay(null);
            authRequest.setIs_spotpay("1");
            authRequest.setPresent_qr("1");
        }


        // Besides being found for this user id, the wallet must be bound to the user and enabled,
        // as accountModule decides.
        if (!accountModule.isUserBindToEnableWallet(authRequest.getUser_id(), orgWallet.getAccountCode())) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "user can not use this wallet for transaction", "wallet account is : " + orgWallet.getAccountCode()));
            authResponse.setCode(ResCode.WALLET_NOT_ASSIGN_TO_USER);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Uses the normalised amount in the request currency, before the CNY conversion further
        // down.
        ResCode resCode = statusVerification(orgWallet, new BigDecimal(authRequest.getAmount()));

        if (resCode != ResCode.SUCCESS) {
            authResponse.setCode(resCode);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Only requests with product type Invoice are compared against their invoice; all other
        // requests pass.
        if (!checkInvoiceAmount(authRequest)) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Invoice amount is not equal to the transaction amount. ", "Not equal."));
            authResponse.setCode(ResCode.PAY_AMOUNT_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // CNY wallets allow only wechat and alipay. The test is case-sensitive and uses the
        // normalised method name.
        String walletCcy = CurrencyType.getEnum(orgWallet.getCurrency()).getDescEng();
        if (!AuthController.this.currencyMatchPaymentMethod(walletCcy, authRequest.getPayment_method())) {
            logger.error("Wrong account info or currency info", "request account is : " + orgWallet);
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }
        // "all" selects the combined-QR flow: the gateway check is skipped, the gateway id is
        // stored as -1, and a QR image is returned with the nonce.
        boolean combineQr = authRequest.getPayment_method().equalsIgnoreCase("all");

        PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(authRequest.getPayment_method());
        if (!combineQr && !checkPaymentMethod(paymentGateway, orgWallet.getAccountCode())) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Wrong payType from merchant or payment method is not enabled", "payment method is : " + authRequest.getPayment_method()));
            authResponse.setCode(ResCode.PAY_METHOD_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Direct merchant payments are not stored as nonce records. An invoice is created from the
        // raw input values and its id becomes the nonce. host_url is the invoice URL with its last
        // path segment dropped, so "a/b/INV1" gives "a/b", and the response is signed over nonce +
        // host_url as in the normal path.
        if (paymentGateway.getGateway().equalsIgnoreCase("misara")) {//misara -merchant direct
            CRequestCreateInvoice invoiceRequest = new CRequestCreateInvoice();
            invoiceRequest.setAmount(new BigDecimal(input.getAmount()));
            invoiceRequest.setWallet_id(input.getWallet_id());
            invoiceRequest.setUser_id(input.getUser_id());
            invoiceRequest.setProduct_name(input.getProduct_name());
            invoiceRequest.setApp(1);
            invoiceRequest.setNotify_url(input.getCallback_url());
            invoiceRequest.setReturn_url(input.getReturn_url());
            invoiceRequest.setCustomer_order_id(input.getMerchant_reference());
            invoiceRequest.setCustomer_reference(input.getMerchant_reference());
            invoiceRequest.setSignature("innerCall");
            CResponseCreateInvoice responseCreateInvoice = invoiceService.createInvoice(invoiceRequest, true);
            authResponse.setCode(Option.of(ResCode.getEnum(responseCreateInvoice.getCode())).getOrElse(ResCode.FAIL));
            if (authResponse.getCode() != ResCode.SUCCESS.getCode()) {
                return ResponseEntity.ok(authResponse);
            }
            authResponse.setNonce(responseCreateInvoice.getInvoice_id());
            authResponse.setHost_url(String.join("/", List.ofAll(Arrays.asList(responseCreateInvoice.invoice_url.split("/"))).dropRight(1)));
            authResponse.setSignature(Sha256.hmacDigest(authResponse.getNonce() + authResponse.getHost_url(), merKey, "HmacSHA256"));
            return ResponseEntity.ok(authResponse);
        }

        //payment
        String orderId = generateOrderId(input, SYSTEM_ENV);

        TransactionOrderRedis transactionOrderRedis = new TransactionOrderRedis();

        // In-app orders record who pays and from which wallet, and they are flagged as coming from
        // the mall.
        if (payerInfo != null) {
            transactionOrderRedis.setPayerId(payerInfo._1);
            transactionOrderRedis.setPayOrgId(payerInfo._2);
            transactionOrderRedis.setPayAccountId(payerInfo._3);
            transactionOrderRedis.setPayerName(payerInfo._4);
            transactionOrderRedis.setInApp(InApp.YES.getId());
            transactionOrderRedis.setFromMoneyMoreMall(true);
        } else {
            transactionOrderRedis.setInApp(InApp.NO.getId());
        }


        // The order currency is the organisation's primary currency, unless the wallet has a
        // different, non-CNY currency, in which case the wallet currency wins. For example,
        // primary X with a CNY wallet stays X, while primary X with a Y wallet becomes Y.
        String primaryCcy = organisationModule.getPrimaryCurrencyByUserId(authRequest.getUser_id());
        if (CurrencyType.getEnum(walletCcy) != CurrencyType.CNY
                && CurrencyType.getEnum(walletCcy) != CurrencyType.getEnum(primaryCcy)) {
            primaryCcy = walletCcy;
        }
        transactionOrderRedis.setCurrency(primaryCcy);

        // With CNY as pay currency, the amount is converted into the order currency by dividing by
        // the rate, to two decimals half-up. For example 690 CNY at rate 6.9 gives amount 100.00
        // and amountCNY "69000", and the stored order amount later becomes 10000.00. The rate uses
        // the same offline/online choice as the pricing plan.
        if (authRequest.getPay_currency().equals(CurrencyType.CNY.getDescEng())) {
            FxRate fxRate = getFxRate(authRequest, primaryCcy);
            BigDecimal moneyOrigin = new BigDecimal(authRequest.getAmount());
            authRequest.setAmount(moneyOrigin.divide(fxRate.getRate(), 2, BigDecimal.ROUND_HALF_UP).toString());
            // user's input is in CNY, so here is by 100
            transactionOrderRedis.setAmountCNY((moneyOrigin.multiply(new BigDecimal(100))).toString());
            transactionOrderRedis.setShifoushicnm(true);
        } else {
            transactionOrderRedis.setShifoushicnm(false);
        }
        transactionOrderRedis.setPayCurrency(authRequest.getPay_currency());

        logger.info("primaryCcy:" + primaryCcy + " authRequest.getAmount():" + authRequest.getAmount());

        // The pricing plan for the same channel choice must be active. A pricing lookup error is
        // also reported as PAY_METHOD_DISABLED.
        try {
            if (!isPricingPlanActive(authRequest, orgWallet.getMerhantId(), primaryCcy, walletCcy, transactionOrderRedis.getInApp(), orgWallet.getAccountCode())) {
                authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
                return new ResponseEntity<>(authResponse, HttpStatus.OK);
            }
        } catch (MisaraException e) {
            logger.error("get pricing plan part error, merchantId : " + orgWallet.getMerhantId() + "  paymentMethod : " + authRequest.getPayment_method().toUpperCase() + "  currency : " + walletCcy);
            authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // From here the call succeeds unless storing the record or building the QR fails. The
        // response signature is HMAC-SHA256 of nonce + host_url under the merchant key.
        String nounce = Nounce.getNounce(signature);
        authResponse.setCode(ResCode.SUCCESS);

        authResponse.setNonce(nounce);

        String hostUrl = getHostUrl(authRequest);
        authResponse.setHost_url(hostUrl);

        String sigReturn = nounce + hostUrl;

        String signatureReturn = Sha256.hmacDigest(sigReturn, merKey, "HmacSHA256");
        authResponse.setSignature(signatureReturn);
        transactionOrderRedis.setUserId(authRequest.getUser_id());
        transactionOrderRedis.setNonce(nounce);
        BigDecimal amount = new BigDecimal(authRequest.getAmount());
        // Amounts are stored in cents; for example 12.34 becomes 1234.00.
        transactionOrderRedis.setAmount(amount.multiply(new BigDecimal(100)));
        transactionOrderRedis.setIp(authRequest.getIp());
        transactionOrderRedis.setProductName(authRequest.getProduct_name());
        transactionOrderRedis.setReturnUrl(authRequest.getReturn_url());
        transactionOrderRedis.setCallbackUrl(authRequest.getCallback_url());
        transactionOrderRedis.setBackPageUrl(authRequest.getBackPage_url());
        transactionOrderRedis.setPresentQr(authRequest.getPresent_qr());

        transactionOrderRedis.setPaymentMethod(authRequest.getPayment_method());
        transactionOrderRedis.setOrderId(orderId);
        transactionOrderRedis.setAccountId(orgWallet.getAccountCode());
        transactionOrderRedis.setOrganisationId(orgWallet.getMerhantId());
        transactionOrderRedis.setBankId(authRequest.getBank_id());

        transactionOrderRedis.setName(authRequest.getId_name());
        transactionOrderRedis.setNationId(authRequest.getId_number());

        String date = UTCTime.getUTCTime();
        transactionOrderRedis.setCreateDate(date);
        transactionOrderRedis.setCustomerOrderId(authRequest.getMerchant_reference());
        transactionOrderRedis.setGateway(combineQr ? -1 : paymentGateway.getId());
        transactionOrderRedis.setStatus(TransactionStatus.created);
        // The type is chosen in priority order: spot pay, static pay, Invoice product, MiniAppPay
        // product, otherwise Online. isPricingPlanActive and getFxRate use the same order, without
        // the mini-app case, to pick offline or online.
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            transactionOrderRedis.setType(TransactionTypeEnum.SpotPay.getDesc());
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            transactionOrderRedis.setType(TransactionTypeEnum.StaticPay.getDesc());
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            transactionOrderRedis.setType(TransactionTypeEnum.Invoice.getDesc());
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("MiniAppPay")) {
            transactionOrderRedis.setType(TransactionTypeEnum.MiniAppPay.getDesc());
        } else {
            transactionOrderRedis.setType(TransactionTypeEnum.Online.getDesc());
        }

        transactionOrderRedis.setSource(authRequest.getSource());
        transactionOrderRedis.setHostedType(authRequest.getHost_type());
        transactionOrderRedis.setGoodsDetail(authRequest.getGoods_detail());

        logger.info("check transaction rule for transactionOrderRedis=" + transactionOrderRedis.toString());
        // The record is keyed by the nonce. dealWithMiniAppTransaction reads it back by that nonce
        // right after this method returns.
        boolean res = transactionNosql.setTransactionInfo(nounce, transactionOrderRedis);

        if (!res) {
            logger.error(LogBuilder.buildLogInfo(nounce, "AuthController", "insert into transaction order error", "it should return 1, means insert one item"));
            authResponse.setCode(ResCode.FAIL);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Combined QR answers with a data-URI PNG. If building it fails the call reports FAIL,
        // although the record is already stored.
        if (combineQr) {
            String qrCode = generateQrCode(nounce);
            if (qrCode == null) {
                authResponse.setCode(ResCode.FAIL);
                return new ResponseEntity<>(authResponse, HttpStatus.OK);
            }
            authResponse.setQr_code(qrCode);
        }

        return new ResponseEntity<>(authResponse, HttpStatus.OK);
    }


    /**
     * Encodes gatewayDataCombineQrUrl + "/" + nonce into a PNG and returns it as a base64 data
     * URI. Any error is logged and gives null.
     */
    private String generateQrCode(String nounce) {
        try {
            QrCodeRequest qrCodeRequest = new QrCodeRequest();
            qrCodeRequest.setContent(gatewayDataCombineQrUrl + "/" + nounce);
            return "data:image/png;base64," + QrCodeGenHelper.build(qrCodeRequest).asString();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    private ResCode statusVerification(AccountOrganisationUser orgWallet, BigDecimal amount) {

        // Organisations with no onboarding data, or below the trial-pass step, get
        // ORGANISATION_VERIFY_STATUS_ERROR, and full-pass organisations pass. For example, with a
        // cap of 1000 and an existing total of 900, 99.99 passes but 100 is refused, since the sum
        // reaches the cap. A null total skips the cap.
        OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(orgWallet.getMerhantId());
        if (orgOnBoard == null || orgOnBoard.getStep() < OrgOnBoard.OnBoardStatus.TRIL_PASS.getCode()) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "The OnBoard is not verified.",
                    "The OnBoard is not verified." + ": "));
            return ResCode.ORGANISATION_VERIFY_STATUS_ERROR;
        }
        // organisations still in the trial stage are limited by the total trial amount
        if (orgOnBoard.getStep() < OrgOnBoard.OnBoardStatus.FULL_PASS.getCode()) {
            BigDecimal total = transactionOrderModule.getTotalTrialAmount(orgWallet.getAccountCode());
            if (total != null && total.add(amount).compareTo(new BigDecimal(TRANSACTION_TRIAL_AMOUNT.intValue())) >= 0) {
                logger.error("trial amount check, total:{}, amount:{}, greater than 1000", total, amount);

                return ResCode.TRIAL_AMOUNT_MAX;
            }
        }

        return ResCode.SUCCESS;
    }

    /**
     * Pays an existing invoice by id with the method in the path. It rejects ids over 40
     * characters, unknown PaymentType names, and missing, paid or canceled invoices. It then marks
     * the invoice pending, builds and signs an AuthRequest from the invoice and runs dealWithRes
     * with it. The invoice stays pending even if dealWithRes then refuses the request.
     */
    @RequestMapping(value = "/transaction/invoice/{invoice_id}/{payment_method}", method = RequestMethod.POST)
    ResponseEntity<?> dealWithInvoiceTransaction(@PathVariable("invoice_id") String invoiceId,
                                                 @PathVariable("payment_method") String paymentMethod,
                                                 HttpServletRequest httpServletRequest) {
        AuthResponse authResponse = new AuthResponse();

        if (StringUtils.isEmpty(invoiceId) || invoiceId.length() > 40
                || StringUtils.isEmpty(paymentMethod) || PaymentType.getEnum(paymentMethod) == null) {
            logger.error("Transaction parameters error. [{}],[{}]", invoiceId, paymentMethod);
            authResponse.setCode(ResCode.ORDER_PARAM_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        Invoice invoice = invoiceMapper.findOne(invoiceId);
        if (invoice == null) {
            logger.error("Query invoice detail failed. [{}],[{}]", invoiceId, paymentMethod);
            authResponse.setCode(ResCode.TRANSACTION_QUERY_INVOICE_DETAIL_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // check whether the invoice has been paid
        if (invoice.getStatus().equals(InvoiceStatusEnum.PAID.getCode())
                || invoice.getStatus().equals(InvoiceStatusEnum.SUCCESS.getCode())) {
            logger.warn("Invoice has been paid. [{}]", invoiceId);
            authResponse.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Any positive cancel status counts as canceled; null counts as not canceled.
        if (invoice.getCancelStatus() != null && invoice.getCancelStatus() > 0) {
            logger.error("Query invoice has be canceled. [{}],[{}]", invoiceId, paymentMethod);
            authResponse.setCode(ResCode.INVOICE_HAS_BEEN_CANCELED);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        //------------Push invoice status to 'pending'------------//
        updateInvoiceStatus(invoice);
        //-------------------------------------------------------//

        AuthRequest request = new AuthRequest();
        // The Invoice product type makes dealWithRes force present_qr, compare the amount with the
        // invoice, and use offline pricing and rates.
        request.setProduct_type(TransactionTypeEnum.Invoice.getDesc());
        request.setAmount(invoice.getAmount().toString());
        // checkInvoiceAmount looks the invoice up again by this merchant_reference value.
        request.setMerchant_reference(invoice.getOrderId());
        request.setPayment_method(paymentMethod);

        try {
            // The server's own address is set as ip and becomes part of the signed fields;
            // dealWithRes then stores the HTTP client's address from getClientIp instead.
            request.setIp(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            request.setIp("127.0.0.1");
        }
        // invoice return url customized
        if (invoice.getReturnUrl() != null && invoice.getReturnUrl().length() > 0) {
            request.setReturn_url(invoice.getReturnUrl());
        } else {
            request.setReturn_url(selfConfirmationUrl);
        }
        request.setCallback_url(selfNotificationUrl);
        request.setUser_id(invoice.getUserId());
        request.setWallet_id(invoice.getWalletCode());
        // No pay_currency is set here, so dealWithRes falls back to the wallet currency.
        request.setVersion("2.0");
        request.setPresent_qr("1");
        if (StringUtils.isNotBlank(invoice.getDescription())){
            request.setProduct_name(invoice.getDescription());
        }else {
            request.setProduct_name(invoice.getWalletName());
        }
        String merKey = userDataModule.getMerchantAPIKey(invoice.getUserId());
        if (merKey == null) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Can not find out corresponding key for the user code or user is disabled or user is not activity", "merchant code is : " + invoice.getUserId() + ";walletId : " + invoice.getWalletCode()));
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Signed with MisaraSign over the request's own fields, so dealWithRes accepts it through
        // the MisaraSign form.
        request.setSignature(MisaraSign.sign(request.fieldsToMap(), merKey));

        try {
            return dealWithRes(request, httpServletRequest);
        } catch (MisaraException e) {
            logger.error("Invoke transaction interface failed. Request : [{}]", request.toString());
            authResponse.setCode(ResCode.UNKNOW);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }
    }


    /**
     * API variant of invoice payment. It adds checkData (HTTP 400 on failure) and an expiry test
     * to the checks of dealWithInvoiceTransaction.
     */
    @RequestMapping(value = "/invoice/payinner", method = RequestMethod.POST)
    ResponseEntity<?> dealWithAPIInnerInvoiceTransaction(@RequestBody CRequestInvoiceAPIPay requestBody,
                                                         HttpServletRequest httpServletRequest) {
        AuthResponse authResponse = new AuthResponse();

        if (!requestBody.checkData()) {
            authResponse.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(authResponse, HttpStatus.BAD_REQUEST);
        }

        if (StringUtils.isEmpty(requestBody.getInvoice_id()) || requestBody.getInvoice_id().length() > 40
                || StringUtils.isEmpty(requestBody.getPayment_method()) || PaymentType.getEnum(requestBody.getPayment_method()) == null) {
            logger.error("Transaction parameters error. [{}],[{}]", requestBody.getInvoice_id(), requestBody.getPayment_method());
            authResponse.setCode(ResCode.ORDER_PARAM_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        Invoice invoice = invoiceMapper.findOne(requestBody.getInvoice_id());
        if (invoice == null) {
            logger.error("Query invoice detail failed. [{}],[{}]", requestBody.getInvoice_id(), requestBody.getPayment_method());
            authResponse.setCode(ResCode.TRANSACTION_QUERY_INVOICE_DETAIL_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        if (invoice.getCancelStatus() != null && invoice.getCancelStatus() > 0) {
            logger.error("Query invoice has be canceled. [{}],[{}]", requestBody.getInvoice_id(), requestBody.getPayment_method());
            authResponse.setCode(ResCode.INVOICE_HAS_BEEN_CANCELED);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // check whether the invoice is expired
        if (invoice.getPeriodTime() != null) {
            // Expiry uses the invoice's period in seconds, and a zero or negative period never
            // expires. Any parsing or date error is printed and the invoice is treated as not
            // expired.
            try {
                Date orderDate = UTCTime.string2Date(invoice.getCreateDate());
                Integer time = Integer.parseInt(invoice.getPeriodTime());
                if (time > 0) {
                    Date expiredDate = net.misara.common.util.UTCTime.getUTCTimeOutBySeconds(time);
                    if (orderDate.compareTo(expiredDate) < 0) {
                        logger.error("invoice expired. order create date : [{}], expired date : [{}]", invoice.getCreateDate(), UTCTime.date2String(expiredDate));
                        authResponse.setCode(ResCode.INVOICE_EXPIRED);
                        return new ResponseEntity<>(authResponse, HttpStatus.OK);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // check whether the invoice has been paid
        if (invoice.getStatus().equals(InvoiceStatusEnum.PAID.getCode())
                || invoice.getStatus().equals(InvoiceStatusEnum.SUCCESS.getCode())) {
            logger.warn("Invoice has been paid. [{}]", requestBody.getInvoice_id());
            authResponse.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        //------------Push invoice status to 'pending'------------//
        updateInvoiceStatus(invoice);
        //-------------------------------------------------------//

        if (invoice.getCancelStatus() != null && invoice.getCancelStatus() > 0) {
            logger.error("Query invoice has be canceled. [{}],[{}]", requestBody.getInvoice_id(), requestBody.getPayment_method());
            authResponse.setCode(ResCode.INVOICE_HAS_BEEN_CANCELED);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        AuthRequest request = new AuthRequest();
        request.setProduct_type(TransactionTypeEnum.Invoice.getDesc());
        request.setAmount(invoice.getAmount().toString());
        request.setMerchant_reference(invoice.getOrderId());
        request.setPayment_method(requestBody.getPayment_method());

        try {
            request.setIp(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            request.setIp("127.0.0.1");
        }
        // invoice return url customized
        if (invoice.getReturnUrl() != null && invoice.getReturnUrl().length() > 0) {
            request.setReturn_url(invoice.getReturnUrl());
        } else {
            request.setReturn_url(selfConfirmationUrl);
        }
        request.setCallback_url(selfNotificationUrl);
        // Unlike the path-variable variant, the pay currency is the invoice's, so a CNY invoice
        // goes through the CNY conversion branch in dealWithRes.
        request.setPay_currency(CurrencyType.getEnum(invoice.getCurrency().intValue()).getDescEng());
        request.setUser_id(invoice.getUserId());
        request.setWallet_id(invoice.getWalletCode());
        request.setVersion("2.0");
        request.setPresent_qr("1");
        if (StringUtils.isNotBlank(invoice.getDescription())) {
            request.setProduct_name(invoice.getDescription());
        } else {
            request.setProduct_name(invoice.getWalletName());
        }
        String merKey = userDataModule.getMerchantAPIKey(invoice.getUserId());
        if (merKey == null) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Can not find out corresponding key for the user code or user is disabled or user is not activity", "merchant code is : " + invoice.getUserId() + ";walletId : " + invoice.getWalletCode()));
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        request.setSignature(MisaraSign.sign(request.fieldsToMap(), merKey));

        try {
            return dealWithRes(request, httpServletRequest);
        } catch (MisaraException e) {
            logger.error("Invoke transaction interface failed. Request : [{}]", request.toString());
            authResponse.setCode(ResCode.UNKNOW);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }
    }


    @RequestMapping(value = "/invoice/pay", method = RequestMethod.POST)
    ResponseEntity<?> dealWithAPIInvoiceTransaction(@RequestBody CRequestInvoiceAPIPay requestBody,
                                                    HttpServletRequest httpServletRequest) {
        // /invoice/pay only delegates, so both routes behave the same.
        return dealWithAPIInnerInvoiceTransaction(requestBody, httpServletRequest);
    }

    @RequestMapping(value = "/miniapppay", method = RequestMethod.POST)
    ResponseEntity<?> dealWithMiniAppTransaction(@RequestBody CRequestMiniPay requestBody, HttpServletRequest httpServletRequest) {

        // Mini-program wechat payment. It verifies a MisaraSign signature, opens a transaction
        // through the overload below and attaches the app and open ids to the stored record. It
        // then asks miniAppService for gateway data and returns the client payment parameters with
        // their MD5 paySign.
        Gson gson = new Gson();
        logger.info(gson.toJson(requestBody));


        if (!requestBody.checkData()) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setCode(ResCode.FAIL_CHECK_DATA);
            // The message is the flag of the error code that checkData left on the body.
            authResponse.setMessage(requestBody.getErrorCode().getFlag());

            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        String merKey = userDataModule.getMerchantAPIKey(requestBody.getUser_id());

        if (merKey == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setCode(ResCode.APIKEY_ERROR);

            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // Signing uses getAllFields filtered by paraFilter, not the fieldsToMap used elsewhere;
        // clients must sign exactly the fields paraFilter keeps.
        Map<String, String> allFields = MisaraSign.getAllFields(requestBody);
        Map<String, String> fields = MisaraSign.paraFilter(allFields);
        String sign = MisaraSign.sign(fields, merKey);
        if (!sign.equalsIgnoreCase(requestBody.getSignature())) {
            logger.error("sign  client" + requestBody.getSignature());
            AuthResponse authResponse = new AuthResponse();
            authResponse.setCode(ResCode.SIGNATURE_ERROR);

            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        ResponseEntity<?> responseEntity = dealWithMiniAppTransaction(requestBody.getUser_id(),
                requestBody.getWallet_id(),
                requestBody.getAmount(),
                requestBody.getProduct_name(),
                requestBody.getMerchant_reference(),
                requestBody.getNotify_url(),
                httpServletRequest);

        // The overload returns an AuthResponse body on every path, its own errors included, so
        // this cast holds.
        AuthResponse authResponse = (AuthResponse) responseEntity.getBody();
        logger.info(gson.toJson(authResponse));
        if (authResponse.getCode() != ResCode.SUCCESS.getCode()) {
            return responseEntity;
        }

        // The record is read back and rewritten under the same nonce, so that gatewaydata, called
        // next, sees the app and open ids. A missing record ends the call with FAIL.
        TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(authResponse.getNonce());
        if (transactionOrder != null) {
            transactionOrder.setAppID(requestBody.getApp_id());
            transactionOrder.setOpenID(requestBody.getOpen_id());
            transactionOrder.setProductName(requestBody.getProduct_name());
            transactionNosql.setTransactionInfo(authResponse.getNonce(), transactionOrder);

            logger.info(JsonUtil.toJson(transactionOrder));

            ResponseEntity<?> responseEntityGateway = miniAppService.gatewaydata(authResponse.getNonce());
            CResponseMiniPay responseMiniPay = (CResponseMiniPay) responseEntityGateway.getBody();

            if (responseMiniPay.getCode() != 0) {
                logger.error("miniAppService.gatewaydata failed " + responseMiniPay.toString());
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }

            CResponseMiniPay.MiniPayMent miniPayMent = new CResponseMiniPay.MiniPayMent();

            // Company info is chosen by wechat, the order currency and the wallet's additional
            // currency; its private_key is the key for paySign.
            OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(transactionOrder.getAccountId());
            PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, CurrencyType.getEnum(transactionOrder.getCurrency()), wallet.getCurrencyAdditional());

            paymentCompanyInfo.getAttributeMap().get("appid").toString();
            String private_key = paymentCompanyInfo.getAttributeMap().get("private_key").toString();

            // Client parameters: nonceStr from the gateway, package as prepay_id=<id>, signType
            // MD5, and timeStamp as the current UTC time in whole seconds.
            miniPayMent.nonceStr = responseMiniPay.getGatewaydata().getNonce_str();
            miniPayMent.packageStr = "prepay_id=" + responseMiniPay.getGatewaydata().getPrepay_id();
            miniPayMent.signType = "MD5";

            Long second = UTCTime.getUTCMillis() / 1000;
            miniPayMent.timeStamp = second.toString();

            // The paySign input lists appId, nonceStr, package, signType and timeStamp in this
            // fixed order, joined by &, then &key=<private_key>. appId is the gateway's sub_appid.
            // For example "appId=A&nonceStr=N&package=prepay_id=P&signType=MD5&timeStamp=T&key=K"
            // is hashed by miniAppService.getMD5.
            StringBuilder sb = new StringBuilder();
            sb.append("appId=").append(responseMiniPay.getGatewaydata().getSub_appid());
            sb.append("&nonceStr=").append(miniPayMent.nonceStr);
            sb.append("&package=").append(miniPayMent.packageStr);
            sb.append("&signType=").append(miniPayMent.signType);
            sb.append("&timeStamp=").append(miniPayMent.timeStamp);
            sb.append("&key=").append(private_key);

            miniPayMent.paySign = miniAppService.getMD5(sb.toString());

            logger.info("Sign = " + miniPayMent.paySign);
            responseMiniPay.setPayment(miniPayMent);
            authResponse.setCode(ResCode.SUCCESS);

            return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
        }

        authResponse.setCode(ResCode.FAIL);

        return new ResponseEntity<>(authResponse, HttpStatus.OK);
    }

    // for mini program
    ResponseEntity<?> dealWithMiniAppTransaction(String userID, String walletID, BigDecimal amount, String proName, String ref, String notifyUrl, HttpServletRequest httpServletRequest) {

        // Builds a wechat MiniAppPay AuthRequest from plain arguments, signs it with MisaraSign
        // and runs dealWithRes. MiniAppPay skips the sub-appid check, and the IOS source makes
        // getHostUrl return wechatAppOrderUrl for this wechat payment.
        AuthResponse authResponse = new AuthResponse();

        AuthRequest request = new AuthRequest();
        request.setProduct_type(TransactionTypeEnum.MiniAppPay.getDesc());
        request.setAmount(amount.toString());
        // The empty reference is replaced by ref further down; if ref is null, dealWithRes stores
        // an empty reference instead.
        request.setMerchant_reference("");

        request.setPayment_method("wechat");

        try {
            request.setIp(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            request.setIp("127.0.0.1");
        }

        request.setReturn_url(selfConfirmationUrl);
        if (notifyUrl == null) {
            request.setCallback_url(selfNotificationUrl);
        } else {
            request.setCallback_url(notifyUrl);
        }
        request.setSource(TransactionSourceEnum.IOS.getDesc());
        request.setUser_id(userID);
        request.setWallet_id(walletID);
        request.setVersion("2.0");
        request.setPresent_qr("1");
        request.setProduct_name(proName);
        request.setMerchant_reference(ref);

        String merKey = userDataModule.getMerchantAPIKey(userID);
        if (merKey == null) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "Can not find out corresponding key for the user code or user is disabled or user is not activity", "merchant code is : " + userID + ";walletId : " + walletID));
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        request.setSignature(MisaraSign.sign(request.fieldsToMap(), merKey));

        try {
            return dealWithRes(request, httpServletRequest);
        } catch (MisaraException e) {
            logger.error("Invoke transaction interface failed. Request : [{}]", request.toString());
            authResponse.setCode(ResCode.UNKNOW);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }
    }

    /**
     * Passes invoiceMapper.update a fresh Invoice holding only the order id, PENDING status and
     * the current UTC time. The loaded invoice object is not changed.
     */
    private void updateInvoiceStatus(Invoice invoice) {
        Invoice param = new Invoice();
        param.setOrderId(invoice.getOrderId());
        param.setStatus(InvoiceStatusEnum.PENDING.getCode());
        param.setModifyDate(UTCTime.getUTCTime());

        invoiceMapper.update(param);

    }


    /**
     * Applies only to the Invoice product type: the amount must equal the invoice amount
     * numerically, both scaled to five decimals, so "100" and 100.00 match. A missing invoice or
     * any error fails the check. That includes an amount with more than five decimals, since
     * setScale without rounding throws.
     */
    private Boolean checkInvoiceAmount(AuthRequest authRequest) {
        try {
            if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
                BigDecimal amount = new BigDecimal(authRequest.getAmount()).setScale(5);

                Invoice invoice = invoiceMapper.findOne(authRequest.getMerchant_reference());
                if (invoice != null) {
                    BigDecimal invoiceAmount = invoice.getAmount().setScale(5);
                    if (amount.compareTo(invoiceAmount) != 0) {
                        logger.warn("Invoice amount : [{}], input amount : [{}]", invoiceAmount, amount);
                        return false;
                    }
                } else {
                    logger.error("Invoice not exist, invoice id: " + authRequest.getMerchant_reference());
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Query invoice record failed.", e);
            return false;
        }
        return true;
    }

    /**
     * The source is compared exactly with the IOS and ANDROID descriptions, while the wechat
     * comparison ignores case.
     */
    private boolean checkSubAppid(AuthRequest authRequest, AccountOrganisationUser orgWallet) {

        if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("MiniAppPay")) {
            return true;
        }

        if (authRequest.getSource() != null &&
                (authRequest.getSource().equals(TransactionSourceEnum.IOS.getDesc()) || authRequest.getSource().equals(TransactionSourceEnum.ANDROID.getDesc())) &&
                authRequest.getPayment_method().equalsIgnoreCase("wechat")) {
            if (StringUtils.isBlank(orgWallet.getSubAppid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first matching rule wins: merchant-hosted, then "all", then IOS or ANDROID sources
     * (wechat gets the app-order URL, others the gateway-data URL), then wechat, then the default
     * frontend URL.
     */
    private String getHostUrl(AuthRequest authRequest) {
        String hostUrl = "";
        if (authRequest.getHost_type() != null && authRequest.getHost_type().equals(PaymentHostedType.MERCHANT_HOSTED.getCode())) {
            hostUrl = gatewayDataMerchantHostedUrl;
        } else if (authRequest.getPayment_method().equalsIgnoreCase("all")) {
            hostUrl = gatewayDataCombineQrUrl;
        } else if (authRequest.getSource() != null
                && (authRequest.getSource().equals(TransactionSourceEnum.IOS.getDesc()) || authRequest.getSource().equals(TransactionSourceEnum.ANDROID.getDesc()))) {
            if (authRequest.getPayment_method().equalsIgnoreCase("wechat")) {//wechat pay is for native wechat apps only
                hostUrl = wechatAppOrderUrl;
            } else {
                hostUrl = gatewaydataURL;
            }
        } else if (authRequest.getPayment_method().equalsIgnoreCase("wechat")) {
            //if wechat authRequest, url of frontend should be different
            hostUrl = wechatFrontendURL;
        } else {
            hostUrl = frontendURL;
        }
        return hostUrl;
    }

    /**
     * Every order id consumes the next auto-increment value, and onlineBank also looks up the
     * wallet's payease number. dealWithRes passes input, whose method still reads onlineBank, not
     * the renamed request.
     */
    private String generateOrderId(AuthRequest authRequest, String env) {
        String autoIncrementId = noSqlServiceModule.getAutoIncrementOrderID();
        if (authRequest.getPayment_method().equalsIgnoreCase("onlineBank")) {
            String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(authRequest.getWallet_id());
            return GenerateTransactionOrderId.getTransactionOrderId(payeaseNo, true, autoIncrementId, env);
        } else {
            return GenerateTransactionOrderId.getTransactionOrderId(null, false, autoIncrementId, env);
        }
    }

    /**
     * The gateway must exist and be enabled, and its numeric id must appear in the wallet's
     * comma-separated payment-method list. For example list "1,3" with gateway 3 passes and with
     * gateway 2 fails. Entries are matched as untrimmed text.
     */
    private boolean checkPaymentMethod(PaymentGateway paymentGateway, String walletId) {
        if (paymentGateway == null || !paymentGateway.isEnabled()) {
            return false;
        }
        String walletPaymentMethod = organisationModule.getUserWallet(walletId).getPaymentMethod();
        if (StringUtils.isBlank(walletPaymentMethod)) {
            return false;
        }

        Set<String> paymentMethodSet = new HashSet<>(Arrays.asList(walletPaymentMethod.split(",")));
        if (!paymentMethodSet.contains(String.valueOf(paymentGateway.getId()))) {
            return false;
        }
        return true;
    }

    /**
     * Spot pay, static pay and Invoice look up the offline plan, always as not in-app; everything
     * else looks up the online plan with the order's in-app flag. The method name is upper-cased
     * for the lookup.
     */
    private boolean isPricingPlanActive(AuthRequest authRequest, Integer orgId, String currency, String customerCcy, Integer inApp, String walletId) throws MisaraException {
        PricingPlanObj pricingPlan = null;
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency, "offline", customerCcy, InApp.NO, walletId);
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency, "offline", customerCcy, InApp.NO, walletId);
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency, "offline", customerCcy, InApp.NO, walletId);
        } else {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency, "online", customerCcy, InApp.getInApp(inApp), walletId);
        }
        return pricingPlan.getIsActive();
    }

    /**
     * Uses the same channel rule as isPricingPlanActive. The pair is <order currency>CNY, and the
     * method upper-cased must be a PaymentType constant name, because valueOf is used.
     */
    private FxRate getFxRate(AuthRequest authRequest, String primaryCcy) {
        String fxName = primaryCcy + "CNY";
        PaymentType pwType = PaymentType.valueOf(authRequest.getPayment_method().toUpperCase());

        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "online");
        }
    }


    /**
     * The first X-Forwarded-For entry, trimmed, wins over the socket address; for example "a, b"
     * gives "a". Without the header, the remote address is used.
     */
    private String getClientIp(HttpServletRequest request) {
        String clientIp = request.getRemoteAddr();
        String xForwardedFor = request.getHeader("X-FORWARDED-FOR");
        if (StringUtils.isNotBlank(xForwardedFor)) {
            String[] ipArr = xForwardedFor.split(",");
            clientIp = ipArr[0];
        }
        return clientIp.trim();
    }

    private String getSource(String source) {
        if (StringUtils.isNotBlank(source)) {
            Set<String> allSources = TransactionSourceEnum.getAllTypes();
            if (allSources.contains(source)) {
                return source;
            }
        }
        return TransactionSourceEnum.WEB.getDesc();
    }

    /**
     * Check currency matches paymentmethod.
     *
     * @param walletCcy     CurrencyType value
     * @param paymentMethod string
     * @return false when a CNY wallet is used with anything but wechat or alipay
     */
    private boolean currencyMatchPaymentMethod(String walletCcy, String paymentMethod) {

        // The comparison is exact and case-sensitive, so "WeChat" on a CNY wallet is refused.
        if (walletCcy.equals(CurrencyType.CNY.getDescEng()) && !paymentMethod.equals("wechat")
                && !paymentMethod.equals("alipay")) {
            return false;
        }

        return true;
    }
}
