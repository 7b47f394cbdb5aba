/*
 * Builds WeChat Pay unified-order requests for cached merchant orders, sends them, and turns the
 * reply into what the client needs to pay. getRequestPayData reads the order and loads the
 * wallet's WeChat configuration by currency and the wallet's currency-additional value. It picks
 * an APP, JSAPI or NATIVE trade type from the order source, in-app flag, user agent and openId,
 * then signs the request. createOrder writes that request as XML through reflection, posts it to
 * the gateway, and parses the reply with the configured private key. It returns either a signed
 * set of client payment fields or a QR code. The openId helpers exchange an authorization code at
 * configured endpoints, and queryPaymentOrder posts a signed order query.
 */
package net.misara.merchant.controller.payment.pay.impl.wechat;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionSourceEnum;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.HttpService;
import net.misara.common.util.JsonUtil;
import net.misara.common.util.Nounce;
import net.misara.merchant.common.utils.QRCode.QrCodeGenHelper;
import net.misara.merchant.common.utils.QRCode.QrCodeRequest;
import net.misara.merchant.common.utils.xml.XMLDocument;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.IWechatPayment;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.IAccountModule;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joor.Reflect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class WechatPayment implements IPayment, IWechatPayment {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IAccountModule accountModule;

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    /**
     * Endpoint that receives the signed order query from queryPaymentOrder.
     */
    @Value("${wechat.order.query.url}")
    private String wechatQueryUrl;

    /**
     * Base URL for the OAuth code exchange. getWechatOpenId appends appid, secret, code and
     * grant_type to it as query parameters.
     */
    @Value("${wechat.oauth2.openid.url}")
    private String openIdUrl;

    /**
     * Base URL for the mini-program code exchange, where the code is sent as js_code instead of
     * code.
     */
    @Value("${wechat.miniapp.api.pay}")
    private String miniPayUrl;

    /**
     * Sub app id used for APP orders flagged InApp.YES, in place of the account's own sub app id.
     */
    @Value("${latipayapp.txn.sub_appid}")
    private String LATIPAYAPP_TXN_SUB_APPID;

    /**
     * Sub merchant id sent for InApp.YES orders instead of the one looked up for the account.
     */
    @Value("${latipayapp.txn.sub_mch_id}")
    private String LATIPAYAPP_TXN_SUB_MCH_ID;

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
     * Exchanges an OAuth authorization code for the user's openid with a GET request. The reply is
     * parsed as JSON, and the method returns whatever the parsed map holds under openid. It
     * returns null only when decoding the body throws IOException.
     */
    @Override
    public String getWechatOpenId(String code, String appId, String secretKey) {
        try {

            // Only a byte-array converter is registered, so the body arrives as raw bytes whatever
            // content type the server reports. It is decoded as UTF-8 by hand below.
            List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
            messageConverters.add(new ByteArrayHttpMessageConverter());

            RestTemplate restTemplate = new RestTemplate(messageConverters);
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<String> entity = new HttpEntity<String>(headers);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(openIdUrl);
            urlBuilder.append("?appid=" + appId);
            urlBuilder.append("&secret=" + secretKey);
            urlBuilder.append("&code=" + code);
            urlBuilder.append("&grant_type=authorization_code");
            // Only the base URL and appid are logged, which keeps the secret and code in the full
            // URL out of the log.
            logger.info("getWechatOpenId wechat request url:[{}], appid:[{}]", openIdUrl, appId);

            ResponseEntity<byte[]> response = restTemplate.exchange(urlBuilder.toString(), HttpMethod.GET, entity,
                    byte[].class);
            logger.info("getWechatOpenId wechat respons body:[{}]",
                    IOUtils.toString(response.getBody(), "UTF-8"));
            // The body is decoded a second time here, because the first decode was used only for
            // logging.
            String openId = (String) JsonUtil.toMap(IOUtils.toString(response.getBody(), "UTF-8")).get("openid");
            return openId;
        } catch (IOException e) {
            logger.error("getWechatOpenId throw exception. Exception : [{}]", e.getMessage());
        }
        return null;
    }

    /**
     * Same exchange as getWechatOpenId, but against miniPayUrl with the code sent as js_code. Its
     * log lines reuse the getWechatOpenId wording.
     */
    @Override
    public String getWechatMiniPayOpenId(String code, String appId, String secretKey) {
        try {

            List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
            messageConverters.add(new ByteArrayHttpMessageConverter());

            RestTemplate restTemplate = new RestTemplate(messageConverters);
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<String> entity = new HttpEntity<String>(headers);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(miniPayUrl);
            urlBuilder.append("?appid=" + appId);
            urlBuilder.append("&secret=" + secretKey);
            urlBuilder.append("&js_code=" + code);
            urlBuilder.append("&grant_type=authorization_code");
            logger.info("getWechatOpenId wechat request url:[{}], appid:[{}]", miniPayUrl, appId);

            ResponseEntity<byte[]> response = restTemplate.exchange(urlBuilder.toString(), HttpMethod.GET, entity,
                    byte[].class);
            logger.info("getWechatOpenId wechat respons body:[{}]",
                    IOUtils.toString(response.getBody(), "UTF-8"));
            String openId = (String) JsonUtil.toMap(IOUtils.toString(response.getBody(), "UTF-8")).get("openid");
            return openId;
        } catch (IOException e) {
            logger.error("getWechatOpenId throw exception. Exception : [{}]", e.getMessage());
        }
        return null;
    }

    /**
     * Builds the signed unified-order request for a cached order and returns null when the order
     * currency maps to no CurrencyType. The wallet looked up by account id chooses the
     * configuration variant through its currency-additional value. From that configuration, appid,
     * mch_id and backurl become request fields.
     */
    @Override
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData request) {
        logger.info("request parameters transactionOrderRedis : [{}], request parameters : [{}]", order.toString(), request.toString());
        WechatRequestData requestPayData = new WechatRequestData();
        CurrencyType currencyType = CurrencyType.getEnum(order.getCurrency());
        if (currencyType == null) {
            return null;
        }
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, currencyType, wallet.getCurrencyAdditional());
        // Each lookup calls toString, so a configuration lacking appid, private_key or secret_key
        // throws NullPointerException here.
        String appId = paymentCompanyInfo.getAttributeMap().get("appid").toString();
        String private_key = paymentCompanyInfo.getAttributeMap().get("private_key").toString();
        String secret_key = paymentCompanyInfo.getAttributeMap().get("secret_key").toString();

        // An empty openId leads to NATIVE below. openId becomes null only when the order's stored
        // openId is null, and null also leads to NATIVE.
        String openId = "";
        // The code exchange runs only for non-mini-app requests that carry a WeChat code. Mini-app
        // orders take the openId already stored on the order.
        if (request.getWechatCode() != null) {
            if (order.getType().equals(TransactionTypeEnum.MiniAppPay.getDesc())) {
                openId = order.getOpenID();
                logger.info(" appid " + appId);
            } else {
                // Non-mini-app orders exchange the OAuth code for an openId. A blank result
                // is treated as no openId, so the order falls back to QR payment.
                openId = getWechatOpenId(request.getWechatCode(), appId,
                        paymentCompanyInfo.getAttributeMap().get("secret_key").toString());
                if (StringUtils.isBlank(openId)) {
                    openId = "";
                }
            }
            if (StringUtils.isBlank(openId)) {
                logger.error("order in redis has wechat code , but get WechatOpenId failed. code : [{}]", request.getWechatCode());
            }
        }

        // After any exchange, mini-app orders take the order's stored openId and replace the
        // exchanged value. So do requests whose user agent contains micromessenger after index 0
        // and does not contain windowswechat. The match is case-sensitive.
        if (order.getType().equals(TransactionTypeEnum.MiniAppPay.getDesc())) {
            openId = order.getOpenID();
            logger.info("----------openId " + openId);
        } else if (request.getUserAgent() != null && request.getUserAgent()
                .indexOf("micromessenger") > 0 && request.getUserAgent().indexOf("windowswechat") < 0) {
            openId = order.getOpenID();
        }

        requestPayData.setAppid(appId);
        requestPayData.setMch_id(paymentCompanyInfo.getAttributeMap().get("mch_id").toString());
        // InApp.YES orders use the configured sub merchant id, and all others look it up by
        // account id.
        InApp inApp = InApp.getInApp(order.getInApp());
        if (inApp == InApp.YES) {
            requestPayData.setSub_mch_id(LATIPAYAPP_TXN_SUB_MCH_ID);
        } else {
            requestPayData.setSub_mch_id(accountModule.getSubMccIdByAccount(order.getAccountId()));
        }
        requestPayData.setNotify_url(paymentCompanyInfo.getAttributeMap().get("backurl").toString());
        requestPayData.setAttach(order.getCustomerOrderId());
        // nonce_str is the first 31 characters of the stored nonce. A nonce shorter than 31
        // characters throws StringIndexOutOfBoundsException.
        requestPayData.setNonce_str(order.getNonce().substring(0, 31));
        // Spot and static orders always use the wallet name as body. Other orders use the product
        // name cut to 31 characters, or the wallet name when the product name is null.
        if(order.getType().equals(TransactionTypeEnum.SpotPay.getDesc()) || order.getType().equals(TransactionTypeEnum.StaticPay.getDesc())){
            requestPayData.setBody(order.getWalletName());
        }else{
            if(order.getProductName() != null){
                requestPayData.setBody(order.getProductName().length() > 31 ? order.getProductName().substring(0, 31) : order.getProductName());
            }else{
                requestPayData.setBody(order.getWalletName());
            }
        }

        requestPayData.setOut_trade_no(order.getOrderId());
        requestPayData.setSpbill_create_ip(order.getIp());
        if (StringUtils.isNotBlank(order.getIp()) && order.getIp().indexOf(":") != -1) { // IPv6 addresses are replaced with a loopback IPv4 address
            requestPayData.setSpbill_create_ip("127.0.0.1");
        }
        requestPayData.setCurrencyAndFee(order);

        // A null mall flag counts as false.
        boolean inMall = Option.of(order.isFromMoneyMoreMall()).getOrElse(false);
        // APP applies to iOS or Android sources, and to in-app orders that do not come from the
        // mall. Inside that branch, mini-app orders switch to JSAPI with sub_appid and sub_openid
        // taken from the order. For example, an ANDROID MiniAppPay order ends up as JSAPI with
        // sub_openid set.
        if (order.getSource() != null && (order.getSource().equals(TransactionSourceEnum.IOS.getDesc()) || order.getSource().equals(
                TransactionSourceEnum.ANDROID.getDesc()) || (
                inApp == InApp.YES && !inMall))) {
            requestPayData.setTrade_type("APP");
            logger.debug("Place wechat order APP" + order.toString());
            if (order.getType().equals(TransactionTypeEnum.MiniAppPay.getDesc())) {
                requestPayData.setSub_appid(order.getAppID());
                requestPayData.setSub_openid(openId);
                requestPayData.setTrade_type("JSAPI");
                logger.debug("Place wechat order JSAPI" + order.toString());
            } else if (inApp == InApp.YES) {
                requestPayData.setSub_appid(LATIPAYAPP_TXN_SUB_APPID);
            } else {
                requestPayData.setSub_appid(accountModule.getSubAppidByAccount(order.getAccountId()));
            }
        } else if (openId == null) {// no open id, fall back to QR code payment
            requestPayData.setTrade_type("NATIVE");
            logger.debug("Place wechat order NATIVE" + order.toString());
        } else if (!openId.isEmpty()) {
            requestPayData.setOpenid(openId);
            requestPayData.setTrade_type("JSAPI");
            logger.debug("Place wechat order JSAPI" + order.toString());
        } else {
            requestPayData.setTrade_type("NATIVE");
            logger.debug("Place wechat order NATIVE" + order.toString());
        }
        requestPayData.setVersion("1.0");

        // detail is set only when the order has non-blank goods detail, so it is otherwise left
        // unset.
        if (StringUtils.isNotBlank(order.getGoodsDetail())) {
            requestPayData.setDetail(order.getGoodsDetail());
        }

        // Truncates body again, which also covers the wallet-name paths above that were never cut.
        // A null body at this point throws NullPointerException.
        if (requestPayData.getBody().length() > 31) {
            requestPayData.setBody(requestPayData.getBody().substring(0, 31));
        }

        // Signing happens after every field is set, so generateSign sees the final values.
        requestPayData.setSign(requestPayData.generateSign(currencyType, order.getAccountId(), wallet.getCurrencyAdditional()));

        logger.info("getRequestPayData data : [{}]", requestPayData.toString());
        return requestPayData;
    }

    /**
     * Posts the request as XML and maps the reply to a response object. The method returns null
     * when requestPayData or gatewayUrl is null, or when anything inside the try throws; such
     * errors are only logged. The cast comes before the try, so an argument of another
     * IRequestPayData type throws ClassCastException to the caller.
     */
    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl,
                                             String primaryCurrency) {
        if (requestPayData != null && gatewayUrl != null) {
            WechatRequestData requestData = (WechatRequestData) requestPayData;
            logger.info("requestPayData : [{}], gatewayUrl:[{}]", requestData.toString(), gatewayUrl);

            try {
                // Turns the jOOR field map of the request into XML, with one element per field
                // whose value is non-null, named after the field. The detail value goes inside
                // CDATA and every other value is text-escaped. Elements follow the vavr HashMap's
                // iteration order, not declaration order. For example, appid wx1 gives the element
                // <appid>wx1</appid>.
                String payload = Option.of(requestData)
                        .flatMap(it -> Option.of(Reflect.on(it)))
                        .flatMap(it -> Option.of(it.fields()))
                        .map(HashMap::ofAll)
                        .map((fields) -> fields
                                .map((it) -> Option.of(it)
                                        .filter((field) -> field != null && field._1() != null && field._2() != null && field._2()
                                                .get() != null)
                                        .map((field) ->
                                                "<" + field._1() + ">" +
                                                        (field._1().equals("detail") ? "<![CDATA[" + escapeCdata(field._2()
                                                        .get()) + "]]>" : escapeXmlText(field._2()
                                                        .get()))
                                                        +
                                                        "</" + field._1() + ">"
                                        )
                                        .getOrElse(""))
                                .foldRight("", (prev, next) -> prev + next))
                        .map((it) -> "<xml>" + it + "</xml>")
                        .getOrElseThrow(() -> {
                            // This is reached only if a step yields null. The exception is caught
                            // below, and the method then returns null.
                            throw new NullPointerException("Passing Parameters Error!");
                        });
                logger.info("Wechat payload would be: " + payload);
                // The body is sent as UTF-8 XML, and the content-type header is set to match.
                MediaType jsonMediaType = MediaType.parse("application/xml; charset=utf-8");
                okhttp3.RequestBody body = okhttp3.RequestBody.create(jsonMediaType, payload);
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(gatewayUrl + "")
                        .post(body)
                        .addHeader("content-type", "application/xml")
                        .addHeader("cache-control", "no-cache")
                        .build();
                OkHttpClient client = new OkHttpClient();
                okhttp3.Response response = client.newCall(request).execute();
                ResponseBody responseBody = response.body();
                // The assert checks only when assertions are enabled. Otherwise a null body throws
                // NullPointerException at string(), which is caught below.
                assert responseBody != null;
                String resultXML = responseBody.string();
                logger.info("response : [{}]", resultXML);
                // The order, wallet and configuration are reloaded by out_trade_no to get the
                // private key. CurrencyType.valueOf throws IllegalArgumentException for an unknown
                // name and NullPointerException for a null one. Both are caught below.
                TransactionOrder order = transactionOrderMapper.selectOrderByOrderId(requestData.out_trade_no);
                OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountCode());
                PaymentCompanyInfo paymentCompanyInfo = Cache
                        .getCompanyInfo(PaymentType.WECHAT, CurrencyType.valueOf(primaryCurrency), wallet.getCurrencyAdditional());
                String privateKey = (String) paymentCompanyInfo.getAttributeMap().get("private_key");
                // The raw reply XML and the private key from the reloaded configuration are both
                // handed to the parser.
                WechatUnifiedOrderResponse wechatResponse = new WechatUnifiedOrderResponse(resultXML, privateKey);
                // A FAIL in either return_code or result_code gives only an error code with no
                // payment data. APP requests get the app response type, and every other trade type
                // gets the QR type.
                if (wechatResponse.getReturn_code().equals("FAIL") ||
                        wechatResponse.getResult_code().equals("FAIL")) {
                    logger.error("creat wechat unified order error. [{}]", wechatResponse.toString());
                    if (requestData.getTrade_type().equalsIgnoreCase("APP")) {
                        WechatAppCreateOrderResponse wechatAppCreateOrderResponse =
                                new WechatAppCreateOrderResponse();
                        wechatAppCreateOrderResponse.setCode(ResCode.CREATE_WECHAT_UNIFIED_ORDER_FAILED);
                        return wechatAppCreateOrderResponse;
                    } else {
                        WechatQrCodeCreateOrderResponse wechatQrCodeCreateOrderResponse =
                                new WechatQrCodeCreateOrderResponse();
                        wechatQrCodeCreateOrderResponse.setCode(ResCode.CREATE_WECHAT_UNIFIED_ORDER_FAILED);
                        return wechatQrCodeCreateOrderResponse;
                    }
                } else {
                    // On success, APP and JSAPI both get the client-side payment fields. appid is
                    // the sub_appid, or the appid of the request when no sub_appid was set, and
                    // partnerid is the sub_mch_id from the request. The package value is
                    // "prepay_id=" + the prepay id for JSAPI and "Sign=WXPay" for APP. A fresh
                    // nonce and an epoch-second timestamp are generated, and the signature is
                    // computed only after all of them are set.
                    if (requestData.getTrade_type().equalsIgnoreCase("APP") ||
                            requestData.getTrade_type().equalsIgnoreCase("JSAPI")) {
                        WechatAppCreateOrderResponse wechatAppCreateOrderResponse =
                                new WechatAppCreateOrderResponse();
                        wechatAppCreateOrderResponse.setAppid(Option.of(requestData.getSub_appid()).getOrElse(requestData.getAppid()));
                        wechatAppCreateOrderResponse.setPartnerid(requestData.getSub_mch_id());
                        wechatAppCreateOrderResponse.setPrepayid(wechatResponse.getPrepay_id());
                        wechatAppCreateOrderResponse.setNoncestr(Nounce.getNonce());
                        wechatAppCreateOrderResponse.setPackageValue(requestData.getTrade_type().equalsIgnoreCase("JSAPI") ?
                                "prepay_id=" + wechatResponse.getPrepay_id() : "Sign=WXPay");
                        wechatAppCreateOrderResponse.setTimestamp(String.valueOf(Instant.now().getEpochSecond()));
                        // The client signature gets a null currency type, plus the private key and
                        // the wallet's currency-additional value.
                        wechatAppCreateOrderResponse.setSign(wechatAppCreateOrderResponse
                                .generateSign(null, privateKey, wallet.getCurrencyAdditional()));
                        wechatAppCreateOrderResponse.setCode(ResCode.SUCCESS);
                        wechatAppCreateOrderResponse.setResponse(wechatResponse);
                        return wechatAppCreateOrderResponse;
                    } else {

                        // For NATIVE orders, code_url is returned both as a link and as a PNG data
                        // URI built from it.
                        WechatQrCodeCreateOrderResponse wechatQrCodeCreateOrderResponse =
                                new WechatQrCodeCreateOrderResponse();
                        wechatQrCodeCreateOrderResponse.setCode(ResCode.SUCCESS);
                        wechatQrCodeCreateOrderResponse.setTrade_type(wechatResponse.getTrade_type());
                        logger.info("qr = [{}]", wechatResponse.getCode_url());
                        QrCodeRequest qrCodeRequest = new QrCodeRequest();
                        qrCodeRequest.setContent(wechatResponse.getCode_url());
                        wechatQrCodeCreateOrderResponse.setQr_code("data:image/png;base64," +
                                QrCodeGenHelper.build(qrCodeRequest).asString());
                        wechatQrCodeCreateOrderResponse.setQr_code_url(wechatResponse.getCode_url());
                        wechatQrCodeCreateOrderResponse.setResponse(wechatResponse);
                        return wechatQrCodeCreateOrderResponse;
                    }
                }
            } catch (Exception e) {
                logger.error("http send post throw exception : ", e);
            }
        } else {
            logger.error("Parameters error. requestPayData : [{}], gatewayUrl:[{}]", requestPayData,
                    gatewayUrl);
        }
        return null;
    }

    /**
     * Delegates with a null returnUrl.
     */
    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl,
                                             String primaryCurrency) {
        return createOrder(requestPayData, gatewayUrl, null, primaryCurrency);
    }

    /**
     * Resolves the WeChat configuration for the currency. The wallet found by account code
     * supplies its currency-additional value to pick the variant.
     */
    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.WECHAT, currencyType, wallet.getCurrencyAdditional());
    }

    /**
     * Same lookup, narrowed further by gateway sub type.
     */
    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId,
                                             GatewaySubType gatewaySubType) {
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.WECHAT,
                currencyType, gatewaySubType, wallet.getCurrencyAdditional());
    }

    /**
     * Builds an order query from the same configuration sources used for ordering, signs it, posts
     * it to wechatQueryUrl and parses the reply as XML. Unlike ordering, it sends the full nonce
     * and always looks up sub_mch_id by account, even for in-app orders. A null currency only logs
     * and returns, and exceptions are printed to stderr rather than rethrown.
     */
    @Override
    public void queryPaymentOrder(TransactionOrderRedis order) {
        try {
            WechatPaymentQueryRequestData requestData = new WechatPaymentQueryRequestData();

            CurrencyType currencyType = CurrencyType.getEnum(order.getCurrency());
            if (currencyType == null) {
                logger.error("The transaction order is error, currency type is null! orderId : {}", order.getOrderId());
                return;
            }
            OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());
            PaymentCompanyInfo paymentCompanyInfo = Cache
                    .getCompanyInfo(PaymentType.WECHAT, currencyType, wallet.getCurrencyAdditional());

            requestData.setAppid(paymentCompanyInfo.getAttributeMap().get("appid").toString());
            requestData.setMch_id(paymentCompanyInfo.getAttributeMap().get("mch_id").toString());
            requestData.setSub_mch_id(accountModule.getSubMccIdByAccount(order.getAccountId()));

            requestData.setOut_trade_no(order.getOrderId());
            requestData.setNonce_str(order.getNonce());
            requestData.setSign(requestData.generateSign(currencyType, order.getAccountId(), wallet.getCurrencyAdditional()));

            String queryResponse = HttpService.xmlPost(wechatQueryUrl, requestData.getRequestData());

            new XMLDocument(queryResponse);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        System.out.println("hello!".substring(0, 128));
    }

    /**
     * Escapes &, < and > for element text. The & goes first, so the & in the entities added later
     * is not escaped twice. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXmlText(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Splits any ]]> so it cannot end the CDATA section early: the section closes after ]] and a
     * new one opens for >. For example, x]]>y becomes x]]]]><![CDATA[>y, which parses back to
     * x]]>y.
     */
    private static String escapeCdata(Object value) {
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }
}
