/*
 * Builds the signed Alipay request for a transaction order and, for QR orders, sends the
 * pre-create call and turns the answer into a QR image. getRequestPayData first resolves the
 * currency and the ALIPAY gateway config: OFFLINE or ONLINE depending on
 * TransactionUtils.isOfflineTxn, and keyed by the wallet's currency additional. It then picks one
 * of four builders from the transaction type, hosted type, source, in-app flags and user agent.
 * Each builder fills the shared gateway fields and the merchant identity, and signs as its last
 * step. createOrder only accepts the pre-create payload from the QR builder, so getRequestPayData
 * must run first and must have taken that branch.
 */
package net.misara.merchant.controller.payment.pay.impl.alipay;

import io.vavr.collection.List;
import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.StoreInfo;
import net.misara.common.domain.TransactionSourceEnum;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.FileUtil;
import net.misara.common.util.JsonUtil;
import net.misara.common.util.TransactionUtils;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.QRCode.QrCodeGenHelper;
import net.misara.merchant.common.utils.QRCode.QrCodeRequest;
import net.misara.merchant.controller.payment.pay.IAliPayPayment;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IWalletTransactionModule;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring singleton whose mutable state is only injected collaborators, so every request builds its
 * own payload object and nothing is shared between calls.
 */
@Service
public class AliPayPayment implements IPayment, IAliPayPayment {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sent as timeout_rule, and only by the desktop online builder.
     */
    private static final String TIMEOUT                  = "5m";
    /**
     * Sent as order_valid_time, and only by the desktop online builder.
     */
    private static final String ORDER_VALID_TIME         = "600";
    /**
     * Used both as the declared _input_charset and as the encoding for URLEncoder in urlEncode, so
     * the two always agree.
     */
    private static final String CHARSET                  = "UTF-8";
    /**
     * Sign type for the deeplink, online, QR and query requests; the APP request uses
     * RSA_SIGN_TYPE instead.
     */
    private static final String SIGN_TYPE                = "MD5";
    private static final String RSA_SIGN_TYPE            = "RSA";
    /**
     * Only the desktop online builder uses this constant; the deeplink and APP builders set
     * NEW_WAP_OVERSEAS_SELLER, and the QR builder sets OVERSEAS_MBARCODE_PAY.
     */
    private static final String PRODUCT_CODE             = "NEW_OVERSEAS_SELLER";

    @Value("${alipay.order.query.url}")
    private String              alipayQueryUrl;

    /**
     * File path of the key that signs APP requests; it is read from disk on every APP request.
     */
    @Value("${alipay.private.key.path}")
    private String              privateKeyPath;

    /**
     * Used only by createOrder, to find the stored order and from it the account whose currency
     * additional picks the response-checking config.
     */
    @Autowired
    private TransactionOrderMapper  transactionOrderMapper;
    
    /**
     * Looked up by account code; the wallet supplies secondary-merchant overrides and the currency
     * additional that selects a gateway config.
     */
    @Autowired
    private OrgWalletMapper orgWalletMapper;

    /**
     * Supplies the store info and the MCC code used for the secondary-merchant fields and for
     * body.
     */
    @Autowired
    private IAccountModule          accountModule;
    
    @Autowired
    private IWalletTransactionModule walletTransactionModule;

    @Override
    public boolean checkParam() {
        return false;
    }

    @Override
    public boolean checkPermission() {
        return false;
    }

    @Override
    public boolean checkBank() {
        return false;
    }

    @Override
    public boolean doPayment() {
        return false;
    }

    /**
     * Builds the mobile-browser request, service create_forex_trade_wap with app_pay Y. The
     * secondary merchant id falls back from store id to account id. The seller name falls back
     * from store name to wallet name to "MisaraUser". A wallet row can then replace the id and the
     * name, but not the industry. A missing notifyurl or aliPayFront attribute makes toString
     * throw out of this method.
     */
    private IRequestPayData generateAlipayDeeplinkPaymentData(TransactionOrderRedis order,
                                                              PaymentCompanyInfo paymentCompanyInfo, CurrencyType currency) {

        AlipayDeepLinkRequestData requestPayData = new AlipayDeepLinkRequestData();
        Map<String, Object> paymentCompanyInfoAttribute = paymentCompanyInfo.getAttributeMap();
        requestPayData.setService("create_forex_trade_wap");
        requestPayData.setPartner(paymentCompanyInfo.getAccountNo());
        requestPayData.set_input_charset(CHARSET);
        requestPayData.setSign_type(SIGN_TYPE);
        requestPayData.setNotify_url(paymentCompanyInfoAttribute.get("notifyurl").toString());
        requestPayData.setReturn_url(paymentCompanyInfoAttribute.get("aliPayFront").toString());
        requestPayData.setSubject(order.getProductName());
        requestPayData.setOut_trade_no(order.getOrderId());
        requestPayData.setCurrencyAndFee(order);
        // Fetched once and used for both the merchant id and the seller name.
        StoreInfo storeInfo = accountModule.getStoreInfoByAccount(order.getAccountId());

        // A null store, or a blank store id, sends the account id itself. For example, account
        // "A100" with no store gives secondary_merchant_id "A100".
        if (storeInfo == null || StringUtils.isBlank(storeInfo.getStoreId())) {
            requestPayData.setSecondary_merchant_id(order.getAccountId());
        } else {
            requestPayData.setSecondary_merchant_id(storeInfo.getStoreId());
        }

        String sellerName = "MisaraUser"; // TODO what should we put here if it was null?
        // Store name wins when non-blank; otherwise a non-empty wallet name is used. With store
        // name blank and wallet name "Cafe", supplier and secondary_merchant_name are both "Cafe".
        if (storeInfo != null && StringUtils.isNotBlank(storeInfo.getStoreName())) {
            sellerName = storeInfo.getStoreName();
        } else if (!order.getWalletName().isEmpty()) {
            sellerName = order.getWalletName();
        }
        requestPayData.setSupplier(sellerName);
        // The same MCC code fills both the industry and body.
        String mccCode = accountModule.getMccCodeByAccount(order.getAccountId());
        requestPayData.setSecondary_merchant_industry(mccCode);
        requestPayData.setSecondary_merchant_name(sellerName);
        requestPayData.setBody(mccCode);
        requestPayData.setProduct_code("NEW_WAP_OVERSEAS_SELLER");
        requestPayData.setApp_pay("Y");

        // Non-blank secmerchant values on the wallet overwrite what the store gave. The lambda
        // returns the wallet itself, so the same lookup also feeds the currency additional; no
        // wallet leaves the fields as set and yields null here.
        OrgWallet wallet = Option.of(orgWalletMapper.getOrgWalletByCode(order.getAccountId())).map(it -> {
            Option.of(it.getSecmerchantId()).filter(StringUtils::isNotBlank)
                    .forEach(requestPayData::setSecondary_merchant_id);

            Option.of(it.getSecmerchantName()).filter(StringUtils::isNotBlank)
                    .forEach(requestPayData::setSecondary_merchant_name);
            return it;
        }).getOrNull();

        // Signing comes after every field is set, so each value above is covered by the sign. The
        // account id goes in the second argument, where the APP builder passes key text.
        String sign = requestPayData.generateSign(currency, order.getAccountId(), currencyAdditionalOf(wallet));
        requestPayData.setSign(sign);
        logger.info(requestPayData.toString());
        return requestPayData;
    }

    /**
     * Builds the desktop-browser request, service create_forex_trade. It adds a timeout rule, the
     * creation time from UTCTime.getCTTTime and a 600 valid time. It uses the wallet name, not the
     * product name, as subject. Otherwise its merchant fallbacks match the deeplink builder.
     */
    private IRequestPayData generateAlipayOnlinePaymentData(TransactionOrderRedis order,
                                                            PaymentCompanyInfo paymentCompanyInfo, CurrencyType currency) {
        AliPayRequestData requestPayData = new AliPayRequestData();
        Map<String, Object> paymentCompanyInfoAttribute = paymentCompanyInfo.getAttributeMap();
        requestPayData.setService("create_forex_trade");
        requestPayData.setPartner(paymentCompanyInfo.getAccountNo());
        requestPayData.set_input_charset(CHARSET);
        requestPayData.setSign_type(SIGN_TYPE);
        requestPayData.setNotify_url(paymentCompanyInfoAttribute.get("notifyurl").toString());
        requestPayData.setReturn_url(paymentCompanyInfoAttribute.get("aliPayFront").toString());
        requestPayData.setSubject(order.getWalletName());
        requestPayData.setOut_trade_no(order.getOrderId());
        requestPayData.setCurrencyAndFee(order);
        requestPayData.setTimeout_rule(TIMEOUT);
        // Creation time is taken when the payload is built, so order_valid_time counts from this
        // moment.
        requestPayData.setOrder_gmt_create(UTCTime.getCTTTime());
        requestPayData.setOrder_valid_time(ORDER_VALID_TIME);
        requestPayData.setProduct_code(PRODUCT_CODE);
        StoreInfo storeInfo = accountModule.getStoreInfoByAccount(order.getAccountId());

        if (storeInfo == null || StringUtils.isBlank(storeInfo.getStoreId())) {
            requestPayData.setSecondary_merchant_id(order.getAccountId());
        } else {
            requestPayData.setSecondary_merchant_id(storeInfo.getStoreId());
        }
        // Same fallback chain as the other builders: store name, then a non-empty wallet name,
        // then "MisaraUser".
        String sellerName = "MisaraUser"; // TODO what should we put here if it was null?
        if (storeInfo != null && StringUtils.isNotBlank(storeInfo.getStoreName())) {
            sellerName = storeInfo.getStoreName();
        } else if (!order.getWalletName().isEmpty()) {
            sellerName = order.getWalletName();
        }
        requestPayData.setSupplier(sellerName);
        String mccCode = accountModule.getMccCodeByAccount(order.getAccountId());
        requestPayData.setSecondary_merchant_industry(mccCode);
        requestPayData.setSecondary_merchant_name(sellerName);
        requestPayData.setBody(mccCode);

        // Unlike the deeplink builder, a wallet row here also replaces the industry with its own
        // MCC code. That happens even when that code is blank, because there is no isNotBlank
        // filter on it.
        OrgWallet wallet = Option.of(orgWalletMapper.getOrgWalletByCode(order.getAccountId())).map(it -> {
            Option.of(it.getSecmerchantId()).filter(StringUtils::isNotBlank)
                    .forEach(requestPayData::setSecondary_merchant_id);

            Option.of(it.getSecmerchantName()).filter(StringUtils::isNotBlank)
                    .forEach(requestPayData::setSecondary_merchant_name);

            requestPayData.setSecondary_merchant_industry(it.getMccCode());
            return it;
        }).getOrNull();

        // The sign is computed only after the wallet overrides, so the overridden merchant fields
        // are the ones signed.
        String sign = requestPayData.generateSign(currency, order.getAccountId(), currencyAdditionalOf(wallet));
        requestPayData.setSign(sign);
        return requestPayData;
    }

    /**
     * Builds the QR pre-create request, service alipay.acquire.precreate with
     * OVERSEAS_MBARCODE_PAY. Secondary-merchant data travels inside one JSON extend_params string
     * instead of separate fields. Wallet secmerchant overrides are not applied here; the wallet
     * only supplies the currency additional for signing.
     */
    private IRequestPayData generateAlipayTransactionQRPaymentData(TransactionOrderRedis order,
                                                                   PaymentCompanyInfo paymentCompanyInfo,
                                                                   CurrencyType currency) {
        AliPayPreCreateRequestData requestPayData = new AliPayPreCreateRequestData();
        Map<String, Object> paymentCompanyInfoAttribute = paymentCompanyInfo.getAttributeMap();
        requestPayData.setService("alipay.acquire.precreate");
        requestPayData.setPartner(paymentCompanyInfo.getAccountNo());
        requestPayData.set_input_charset(CHARSET);
        requestPayData.setSign_type(SIGN_TYPE);
        requestPayData.setNotify_url(paymentCompanyInfoAttribute.get("notifyurl").toString());
        // The timestamp is the CTT clock in milliseconds, as a string.
        requestPayData.setTimestamp(UTCTime.getCTTMillis().toString());
        requestPayData.setOut_trade_no(order.getOrderId());
        requestPayData.setSubject(order.getWalletName());
        requestPayData.setProduct_code("OVERSEAS_MBARCODE_PAY");
        String mccCode = accountModule.getMccCodeByAccount(order.getAccountId());
        requestPayData.setBody(mccCode);
        requestPayData.setCurrencyAndFee(order);

        // Five keys go in, and store_id and store_name repeat the secondary merchant id and name.
        // For store "S1" named "Shop" the map holds S1 twice and Shop twice, plus the MCC code.
        // HashMap gives no fixed key order in the JSON.
        Map<String, String> extendParams = new HashMap<>();
        String storeID = null;
        StoreInfo storeInfo = accountModule.getStoreInfoByAccount(order.getAccountId());

        if (storeInfo == null || StringUtils.isBlank(storeInfo.getStoreId())) {
            storeID = order.getAccountId();
        } else {
            storeID = storeInfo.getStoreId();
        }

        extendParams.put("SECONDARY_MERCHANT_ID", storeID);
        String sellerName = "MisaraUser"; // TODO what should we put here if it was null?
        if (storeInfo != null && StringUtils.isNotBlank(storeInfo.getStoreName())) {
            sellerName = storeInfo.getStoreName();
        } else if (!order.getWalletName().isEmpty()) {
            sellerName = order.getWalletName();
        }

        // Fetched only for currencyAdditionalOf below; a null wallet signs with "0".
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());

        extendParams.put("SECONDARY_MERCHANT_NAME", sellerName);
        extendParams.put("secondary_merchant_industry", mccCode);

        extendParams.put("store_id", storeID);
        extendParams.put("store_name", sellerName);
        // The JSON is stored raw; createOrder percent-encodes it when building the query string.
        requestPayData.setExtend_params(JsonUtil.toJson(extendParams));

        String sign = requestPayData.generateSign(currency, order.getAccountId(), currencyAdditionalOf(wallet));
        requestPayData.setSign(sign);
        return requestPayData;
    }

    /**
     * Builds the in-app request, service mobile.securitypay.pay, signed with RSA using the key
     * file at privateKeyPath. It sets payment_type 1, seller_id equal to the partner and forex_biz
     * FP. Any exception, including a missing attribute or an unreadable key file, is logged and
     * turns into a null result.
     */
    private IRequestPayData generateAlipayAPPPaymentData(TransactionOrderRedis order,
                                                         PaymentCompanyInfo paymentCompanyInfo, CurrencyType currency) {
        try {
            AliPayAPPCreateRequestData requestPayData = new AliPayAPPCreateRequestData();
            Map<String, Object> paymentCompanyInfoAttribute = paymentCompanyInfo.getAttributeMap();
            requestPayData.setService("mobile.securitypay.pay");
            requestPayData.setPartner(paymentCompanyInfo.getAccountNo());
            requestPayData.set_input_charset(CHARSET);
            requestPayData.setSign_type(RSA_SIGN_TYPE);
            requestPayData.setNotify_url(paymentCompanyInfoAttribute.get("notifyurl").toString());
            requestPayData.setOut_trade_no(order.getOrderId());
            requestPayData.setSubject(order.getProductName());
            requestPayData.setPayment_type("1");
            requestPayData.setSeller_id(paymentCompanyInfo.getAccountNo());
            requestPayData.setCurrencyAndFee(order);
            String mccCode = accountModule.getMccCodeByAccount(order.getAccountId());
            requestPayData.setBody(mccCode);
            requestPayData.setForex_biz("FP");
            StoreInfo storeInfo = accountModule.getStoreInfoByAccount(order.getAccountId());
            if (storeInfo == null || StringUtils.isBlank(storeInfo.getStoreId())) {
                requestPayData.setSecondary_merchant_id(order.getAccountId());
            } else {
                requestPayData.setSecondary_merchant_id(storeInfo.getStoreId());
            }
            requestPayData.setSecondary_merchant_industry(mccCode);
            requestPayData.setProduct_code("NEW_WAP_OVERSEAS_SELLER");
            String sellerName = "MisaraUser"; // TODO what should we put here if it was null?
            if (storeInfo != null && StringUtils.isNotBlank(storeInfo.getStoreName())) {
                sellerName = storeInfo.getStoreName();
            } else if (!order.getWalletName().isEmpty()) {
                sellerName = order.getWalletName();
            }
            requestPayData.setSecondary_merchant_name(sellerName);

            // Same wallet override as the online builder: non-blank id and name replace the store
            // values, and the wallet's MCC code always replaces the industry.
            OrgWallet wallet = Option.of(orgWalletMapper.getOrgWalletByCode(order.getAccountId())).map(it -> {
                Option.of(it.getSecmerchantId()).filter(StringUtils::isNotBlank)
                      .forEach(requestPayData::setSecondary_merchant_id);

                Option.of(it.getSecmerchantName()).filter(StringUtils::isNotBlank)
                      .forEach(requestPayData::setSecondary_merchant_name);

                requestPayData.setSecondary_merchant_industry(it.getMccCode());
                return it;
            }).getOrNull();

            String privateKey = "";
            String privateKeyPos = privateKeyPath;
            // The key is read from disk on every call, so a moved or unreadable file fails each
            // APP request through the catch below.
            privateKey = FileUtil.readFile(privateKeyPos);
            
            // The private key text goes in the second argument, where the MD5 builders pass the
            // account id.
            String sign = requestPayData.generateSign(currency, privateKey, currencyAdditionalOf(wallet));
            requestPayData.setSign(sign);

            // Encoding runs after signing, so the sign is computed over the raw values. The sign
            // field itself is excluded, leaving it as generated.
            urlEncode(requestPayData, "sign");

            return requestPayData;

        } catch (Exception e) {
            logger.error("get private key error. Exception : ", e);
            return null;
        }
    }

    /**
     * No wallet gives "0". Vavr's map keeps a null result as Some(null), so a wallet whose
     * currency additional is null yields null, not "0".
     */
    private String currencyAdditionalOf(OrgWallet wallet) {
        return Option.of(wallet).map(OrgWallet::getCurrencyAdditional).getOrElse("0");
    }

    /**
     * Replaces, in place, each non-blank String field declared directly on the object's runtime
     * class with its form-URL-encoded value. Names in except, non-String fields and inherited
     * fields are skipped. For example, subject "Coffee & Tea" becomes "Coffee+%26+Tea". If an
     * error stops the loop, fields already processed stay encoded.
     */
    private void urlEncode(Object object, String... except) {
        try {
            Set<String> names = new HashSet<>(Arrays.asList(except));
            Field[] fields = object.getClass().getDeclaredFields();
            // getDeclaredFields never returns null, and an empty array just skips the loop.
            if (fields != null && fields.length > 0) {
                for (Field field : fields) {
                    if (!names.contains(field.getName()) && field.getType() == String.class) {
                        field.setAccessible(true);
                        String value = (String) field.get(object);
                        if (StringUtils.isNotBlank(value)) {
                            field.set(object, URLEncoder.encode(value, CHARSET));
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when the currency is unknown, when no gateway config exists, or when the APP
     * builder fails. Otherwise it returns one of four payload types, chosen in the order of the
     * branches below.
     */
    @Override
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData request) {
        IRequestPayData requestPayData = null;

        CurrencyType currency = CurrencyType.getEnum(order.getCurrency());
        if (currency == null) {
            logger.error(LogBuilder.buildLogInfo("pay", "getRequestPayData", "Currnecy is null",
                    " Currnecy is null"));
            return requestPayData;
        }

        PaymentCompanyInfo paymentCompanyInfo = null;

        // The wallet is read only to pick the config variant through its currency additional.
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());
        
        // A null order type always takes the ONLINE config, without calling isOfflineTxn.
        if (order.getType() != null && TransactionUtils.isOfflineTxn(order)) {
            paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, GatewaySubType.OFFLINE, currencyAdditionalOf(wallet));
        } else {
            paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, GatewaySubType.ONLINE, currencyAdditionalOf(wallet));
        }

        if (paymentCompanyInfo == null) {
            logger.error(LogBuilder.buildLogInfo("pay", "getRequestPayData",
                    "PaymentCompanyInfo is null", " PaymentCompanyInfo is null"));
            return requestPayData;
        }

        // A null mall flag counts as not from the mall.
        final boolean inMall = Option.of(order.isFromMoneyMoreMall()).getOrElse(false);
        final InApp inApp = InApp.getInApp(order.getInApp());

        // For StaticQR & Invoice payment at offline env. Or static payment from phone camera scan. return the code_url.
        if (TransactionTypeEnum.SpotPay.getDesc().equals(order.getType())
            || (TransactionTypeEnum.StaticPay.getDesc().equals(order.getType()) && inApp == InApp.NO)
            || (TransactionTypeEnum.Invoice.getDesc().equals(order.getType()) && inApp == InApp.NO)
            || (order.getHostedType() != null
                && order.getHostedType().equals(PaymentHostedType.MERCHANT_HOSTED.getCode()))) {
            // Only this branch's payload type is accepted by createOrder; any other type fails its
            // cast there.
            requestPayData = generateAlipayTransactionQRPaymentData(order, paymentCompanyInfo, currency);
        } else if (order.getSource() != null && (order.getSource().equals(TransactionSourceEnum.IOS.getDesc())
                                                 || order.getSource().equals(TransactionSourceEnum.ANDROID.getDesc()) || (inApp == InApp.YES && !inMall))) {
            // A null source skips this branch entirely, even for an in-app order. Such an order
            // then falls through to the browser builders below.
            requestPayData = generateAlipayAPPPaymentData(order, paymentCompanyInfo, currency);
        } else {
            // The match ignores case. A user agent that contains "Mobile" in any case
            // gets the mobile request.
            boolean reqFromMobile = StringUtils.isBlank(request.getUserAgent())
                ? false
                : request.getUserAgent().toLowerCase().indexOf("mobile") != -1;
            if (reqFromMobile) {
                // For example, a user agent containing "iPhone ... Mobile/15E148" gets the
                // deeplink request. A blank or missing user agent gets the desktop request.
                requestPayData = generateAlipayDeeplinkPaymentData(order, paymentCompanyInfo, currency);
            } else {
                requestPayData = generateAlipayOnlinePaymentData(order, paymentCompanyInfo, currency);
            }
        }

        return requestPayData;
    }

    /**
     * Sends the QR pre-create request as an HTTP GET and converts the reply into a QR response. It
     * returns a response with a failure code when Alipay rejects the order, and null on bad
     * arguments or on any exception. returnUrl and primaryCurrency do not affect the result.
     */
    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl,
                                             String primaryCurrency) {

        if (requestPayData != null && gatewayUrl != null) {
            try {
                // A payload from any builder other than the QR one throws ClassCastException here,
                // which the catch below turns into null.
                AliPayPreCreateRequestData requestData = (AliPayPreCreateRequestData) requestPayData;

                StringBuilder sb = new StringBuilder(gatewayUrl);
                sb.append("?service={service}&");
                sb.append("partner={partner}&");
                sb.append("sign={sign}&");
                sb.append("sign_type={sign_type}&");
                sb.append("_input_charset={_input_charset}&");
                sb.append("notify_url={notify_url}&");
                sb.append("timestamp={timestamp}&");
                sb.append("out_trade_no={out_trade_no}&");
                sb.append("subject={subject}&");
                sb.append("out_trade_no={out_trade_no}&");
                sb.append("product_code={product_code}&");
                sb.append("total_fee={total_fee}&");
                sb.append("body={body}&");
                sb.append("currency={currency}&");
                sb.append("trans_currency={trans_currency}&");
                sb.append("extend_params={extend_params}");

                String uriStr = sb.toString();
                Map<String, String> uriParams = new HashMap<>();
                uriParams.put("service", requestData.getService());
                uriParams.put("partner", requestData.getPartner());
                uriParams.put("sign", requestData.getSign());
                uriParams.put("sign_type", requestData.getSign_type());
                uriParams.put("_input_charset", requestData.get_input_charset());
                uriParams.put("notify_url", requestData.getNotify_url());
                uriParams.put("timestamp", requestData.getTimestamp());
                uriParams.put("out_trade_no", requestData.getOut_trade_no());
                uriParams.put("subject", requestData.getSubject());
                uriParams.put("product_code", requestData.getProduct_code());
                uriParams.put("total_fee", requestData.getTotal_fee());
                uriParams.put("body", requestData.getBody());
                uriParams.put("currency", requestData.getCurrency());
                uriParams.put("trans_currency", requestData.getTrans_currency());
                uriParams.put("extend_params", requestData.getExtend_params());

                // encode() percent-encodes each value exactly once, which is where the raw QR
                // payload, including the extend_params JSON, gets encoded.
                URI uri = UriComponentsBuilder.fromUriString(gatewayUrl)
                        .queryParam("service", requestData.getService())
                        .queryParam("partner", requestData.getPartner())
                        .queryParam("sign", requestData.getSign())
                        .queryParam("sign_type", requestData.getSign_type())
                        .queryParam("_input_charset", requestData.get_input_charset())
                        .queryParam("notify_url", requestData.getNotify_url())
                        .queryParam("timestamp", requestData.getTimestamp())
                        .queryParam("out_trade_no", requestData.getOut_trade_no())
                        .queryParam("subject", requestData.getSubject())
                        .queryParam("product_code", requestData.getProduct_code())
                        .queryParam("total_fee", requestData.getTotal_fee())
                        .queryParam("body", requestData.getBody())
                        .queryParam("currency", requestData.getCurrency())
                        .queryParam("trans_currency", requestData.getTrans_currency())
                        .queryParam("extend_params", requestData.getExtend_params())
                        .build().encode().toUri();
                logger.info("Pre-create order Uri : [{}]", uri.toString());
                // A new RestTemplate is created per call, and the body comes back as a plain
                // String.
                RestTemplate restTemplate = new RestTemplate();
                String resultXML;
                resultXML = restTemplate.getForObject(uri, String.class);

                logger.info("response : [{}]", resultXML);

                // The currency additional comes from the stored order's account rather than from
                // the payload. It falls back to "0" only when no stored order is found, because a
                // null at a later step stays Some(null).
                final String currencyAdditional = Option.of(transactionOrderMapper.selectOrderByOrderId(requestData.getOut_trade_no()))
                        .map(TransactionOrder::getAccountCode)
                        .map(it -> orgWalletMapper.getOrgWalletByCode(it))
                        .map(OrgWallet::getCurrencyAdditional)
                        .getOrElse("0");

                // The response is always read with the OFFLINE config, whose MD5 key signed the
                // pre-create request and checks the response. valueOf throws on an
                // unknown currency name, and that exception is caught below and yields null.
                PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY,
                    CurrencyType.valueOf(requestData.getCurrency()), GatewaySubType.OFFLINE, currencyAdditional);
                // The account password of this config is the MD5 key; a missing config throws here
                // and ends in the catch.
                String md5Key = paymentCompanyInfo.getAccountPassword();

                AlipayUnifiedOrderResponse alipayUnifiedOrderResponse = new AlipayUnifiedOrderResponse(resultXML,
                    md5Key);

                // A null return code or FAIL counts as failure, and so does any result code other
                // than SUCCESS, compared without case. Failure returns the
                // CREATE_ALIPAY_UNIFIED_ORDER_FAILED code rather than null.
                if (alipayUnifiedOrderResponse.getReturn_code() == null
                    || alipayUnifiedOrderResponse.getReturn_code().equalsIgnoreCase("FAIL")
                    || !alipayUnifiedOrderResponse.getResult_code().equalsIgnoreCase("SUCCESS")) {
                    logger.error("creat alipay unified order error. [{}]", alipayUnifiedOrderResponse.toString());
                    AlipayQrCodeCreateOrderResponse alipayQrCodeCreateOrderResponse = new AlipayQrCodeCreateOrderResponse();
                    alipayQrCodeCreateOrderResponse.setCode(ResCode.CREATE_ALIPAY_UNIFIED_ORDER_FAILED);
                    return alipayQrCodeCreateOrderResponse;
                } else {
                    // On success, qr_code holds a PNG data URI rendered from the gateway's QR
                    // content, and qr_code_url holds that raw content.
                    AlipayQrCodeCreateOrderResponse alipayQrCodeCreateOrderResponse = new AlipayQrCodeCreateOrderResponse();
                    alipayQrCodeCreateOrderResponse.setCode(ResCode.SUCCESS);
                    logger.info("qr = [{}]", alipayUnifiedOrderResponse.getQr_code());
                    QrCodeRequest qrCodeRequest = new QrCodeRequest();
                    qrCodeRequest.setContent(alipayUnifiedOrderResponse.getQr_code());
                    alipayQrCodeCreateOrderResponse
                        .setQr_code("data:image/png;base64," + QrCodeGenHelper.build(qrCodeRequest).asString());
                    alipayQrCodeCreateOrderResponse.setQr_code_url(alipayUnifiedOrderResponse.getQr_code());
                    return alipayQrCodeCreateOrderResponse;
                }
            } catch (Exception e) {
                // Cast, HTTP, parsing and config errors all land here and fall through to the null
                // return.
                logger.error("http send post throw exception : ", e);
            }
        } else {
            logger.error("Parameters error. requestPayData : [{}], gatewayUrl:[{}]", requestPayData,
                    gatewayUrl);
        }
        return null;
    }

    /**
     * Delegates with a null returnUrl, which the main overload does not read.
     */
    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl,
                                             String primaryCurrency) {
        return createOrder(requestPayData, gatewayUrl, null, primaryCurrency);
    }

    /**
     * Uses the Cache overload that takes no gateway sub-type; the wallet only contributes its
     * currency additional.
     */
    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.ALIPAY, currencyType, currencyAdditionalOf(wallet));
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId,
                                             GatewaySubType gatewaySubType) {
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.ALIPAY, currencyType, gatewaySubType, currencyAdditionalOf(wallet));
    }

    /**
     * Builds and signs a single_trade_query request for the order. It uses the same currency check
     * and the same OFFLINE or ONLINE choice as getRequestPayData. It returns nothing.
     */
    @Override
    public void queryPaymentOrder(TransactionOrderRedis order) {

        AliPayPaymentQueryRequestData requestData = new AliPayPaymentQueryRequestData();
        CurrencyType currency = CurrencyType.getEnum(order.getCurrency());
        if (currency == null) {
            logger.error(LogBuilder.buildLogInfo("pay", "getRequestPayData", "Currnecy is null",
                    " Currnecy is null"));
            return;
        }

        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());

        PaymentCompanyInfo paymentCompanyInfo;
        if (order.getType() != null && TransactionUtils.isOfflineTxn(order)) {
            paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, GatewaySubType.OFFLINE, currencyAdditionalOf(wallet));
        } else {
            paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, GatewaySubType.ONLINE, currencyAdditionalOf(wallet));
        }

        requestData.setService("single_trade_query");
        requestData.setPartner(paymentCompanyInfo.getAccountNo());
        requestData.set_input_charset(CHARSET);
        requestData.setOut_trade_no(order.getOrderId());
        requestData.setSign_type(SIGN_TYPE);

        // The sign is computed from the request's own parameter map, with the config's account
        // password as the MD5 key.
        requestData.setSign(AlipaySign.generateSign(requestData.getRequestData(), paymentCompanyInfo.getAccountPassword()));
    }

    /**
     * Zips 1 to 5 with a repeating 1, 2, giving pairs (1,1), (2,2), (3,1), (4,2), (5,1). It
     * collects them into a Vavr HashMap and prints it as the Java map {1=1, 2=2, 3=1, 4=2, 5=1}.
     */
    public static void main(String[] args) {
        System.out.println(
            List.of(1, 2, 3, 4, 5).zip(Stream.of(1, 2).cycle()).collect(io.vavr.collection.HashMap.collector()).toJavaMap()
        );
    }
}
