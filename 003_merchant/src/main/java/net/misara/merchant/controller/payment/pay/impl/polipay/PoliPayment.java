/*
 * Builds a PoliPay payment request from a cached order and posts it to the configured PoliPay
 * endpoint. getRequestPayData turns the order into a RequestPoliPayBody: it rejects CNY and
 * unrecognised currencies, rescales the amount, and builds success, failure and cancellation URLs
 * that send the order id, currency, amount and status back to the merchant front page or to the
 * order's own return URL. createOrder casts that body back, sends it through inititialOrder with
 * HTTP Basic credentials, and returns the parsed ResponsePoliPayBody. When the call fails, it
 * returns an empty response marked unsuccessful instead. getCompanyInfo looks up the wallet by
 * account id and reads POLIPAY company info from Cache.
 */
package net.misara.merchant.controller.payment.pay.impl.polipay;

import com.aliyun.oss.common.utils.BinaryUtil;
import com.google.gson.Gson;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IPoliPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.StaticQrCode;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.StaticQrCodeMapper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * PoliPay payment implementation.
 */
@Service
public class PoliPayment implements IPoliPayment, IPayment {

    /**
     * Merchant code that forms the user half of the Basic credential built in inititialOrder.
     */
    @Value("${poli.merchant.code}")
    public String Poli_Merchant_Code;

    /**
     * Auth code joined to the merchant code as "code:auth" before Base64 encoding.
     */
    @Value("${poli.merchant.auth}")
    public String Poli_Merchant_Auth;

    @Value("${poli.merchant.code}")
    public String Poli_Merchant_Code_New;

    @Value("${poli.merchant.auth}")
    public String Poli_Merchant_Auth_New;

    /**
     * Endpoint that inititialOrder posts every order request to.
     */
    @Value("${poli.merchant.url}")
    public String Poli_Merchant_URL;

    /**
     * Copied into the NotificationURL of every request body.
     */
    @Value("${poli.merchant.notify}")
    public String Poli_Merchant_NOTIFY;

    /**
     * Default base for the three result URLs when the order gives no usable return URL.
     */
    @Value("${poli.merchant.front}")
    public String Poli_Merchant_FRONT;

    @Autowired
    private OrgWalletMapper walletMapper;

    /**
     * Resolves an order's nonce to a static QR code record, whose uni code is echoed in the
     * failure and cancellation URLs.
     */
    @Autowired
    private StaticQrCodeMapper staticQrCodeMapper;

    private final Logger logger = LoggerFactory.getLogger(getClass());



    /**
     * Serialises the body with Gson, posts it with a Basic Authorization header and parses the
     * reply. It returns null when execute throws IOException or the body cannot be read or parsed,
     * and createOrder replaces that null with an unsuccessful response.
     */
    private ResponsePoliPayBody inititialOrder(RequestPoliPayBody requestPoliPayBody) {

        // Basic auth credentials: "<merchant code>:<auth code>"
        String postPolicy = Poli_Merchant_Code + ":" + Poli_Merchant_Auth;

        byte[] binaryData = new byte[0];

        try {
            // UTF-8 is always supported by the JVM, so the empty initial array only satisfies
            // definite assignment.
            binaryData = postPolicy.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // For example, code "M1" and auth "A1" give "M1:A1", which is sent as "Basic TTE6QTE=".
        String auth = BinaryUtil.toBase64String(binaryData);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Gson gson = new Gson();

        String jsonString = gson.toJson(requestPoliPayBody);
        RequestBody body = RequestBody.create(JSON, jsonString);

        Request request = new Request.Builder()
                .url(Poli_Merchant_URL)
                .post(body)
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .addHeader("Authorization", "Basic " + auth)
                .build();

        Response response = null;

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            logger.error("polipay initial order request failed", e);
            return null;
        }

        try {
            String responsebody = response.body().string();
            // Gson matches JSON keys to the capitalised field names exactly, so keys such as
            // "Success" and "NavigateURL" fill the same-named fields.
            ResponsePoliPayBody responsePoliPayBody = gson.fromJson(responsebody, ResponsePoliPayBody.class);
            return responsePoliPayBody;
        } catch (Exception e) {
            logger.error("polipay initial order response could not be read", e);
        }

        return null;


    }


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
     * Builds the body without sending it. It returns null for CNY orders and for currency codes
     * that CurrencyType.getEnum does not recognise. Otherwise it returns a body whose three result
     * URLs share one query prefix.
     */
    @Override
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData request)  throws UnsupportedEncodingException {

        // The comparison ignores case, so "cny" is rejected as well.
        if (order.getCurrency().equalsIgnoreCase(CurrencyType.CNY.getDescEng())) {
            logger.info("polipay can't sup CNY!!! : [{}], request parameters : [{}]", order.toString(), request.toString());
            return null;
        }

        logger.info("request parameters transactionOrderRedis : [{}], request parameters : [{}]", order.toString(), request.toString());

        BigDecimal decimal = order.getAmount();

        RequestPoliPayBody requestPoliPayBody = new RequestPoliPayBody();

        // Divides the stored amount by 100 at scale 5 with half-up rounding, so 12345 becomes
        // 123.45000. That scaled string is also what appears after amount= in the result URLs.
        requestPoliPayBody.setAmount(decimal.divide(new BigDecimal(100),5, BigDecimal.ROUND_HALF_UP));

        requestPoliPayBody.setCurrencyCode(order.getCurrency());
        requestPoliPayBody.setMerchantReferenceFormat("1");
        requestPoliPayBody.setMerchantReference(order.getOrderId());
        requestPoliPayBody.setMerchantData(order.getOrderId());
        // Use the order's return URL for non-app or MoneyMore mall orders, otherwise the default front page
        String poliMerchantFront = Poli_Merchant_FRONT;
        // The order's return URL is used only when it is non-blank and the order either has inApp
        // 0 or comes from the MoneyMore mall.
        if ((order.getInApp().equals(0) || order.isFromMoneyMoreMall())  && StringUtils.isNotBlank(order.getReturnUrl())) {
            poliMerchantFront = StringUtils.strip(order.getReturnUrl(), "?") + "?";
        }
        requestPoliPayBody.setMerchantHomepageURL(poliMerchantFront);
        // Yields "" when the nonce is null, no static QR code matches it, or its uni code is null.
        // Otherwise it yields "&qr_code=" followed by the uni code.
        final String qrCode = Option.of(order.getNonce())
                .map(staticQrCodeMapper::getOneByNonce)
                .flatMap(Option::of)
                .map(StaticQrCode::getUniCode)
                .flatMap(Option::of)
                .map(it -> "&qr_code=" + it)
                .getOrElse("");
        // The success URL carries status=paid and leaves out qr_code. in_money_more is true only
        // when inApp equals 1 and false when inApp is null. The wallet name is URL-encoded as
        // UTF-8, so spaces become "+".
        requestPoliPayBody.setSuccessURL(poliMerchantFront + "order_id=" + requestPoliPayBody.getMerchantData()
                + "&currency=" + requestPoliPayBody.getCurrencyCode()
                + "&amount=" + requestPoliPayBody.getAmount()
                + "&in_money_more=" + Option.of(order.getInApp()).map(it -> it.equals(1)).getOrElse(false)
                + "&status=paid&payment_method=PoliPay&account_name=" + URLEncoder.encode(order.getWalletName(), StandardCharsets.UTF_8.toString()));

        // The failure and cancellation URLs are built identically: both carry status=unpaid plus
        // any qr_code parameter.
        requestPoliPayBody.setFailureURL(poliMerchantFront + "order_id=" + requestPoliPayBody.getMerchantData()
                + "&currency=" + requestPoliPayBody.getCurrencyCode()
                + "&amount=" + requestPoliPayBody.getAmount()
                + "&in_money_more=" + Option.of(order.getInApp()).map(it -> it.equals(1)).getOrElse(false)
                + qrCode
                + "&status=unpaid&payment_method=PoliPay&account_name=" + URLEncoder.encode(order.getWalletName(), StandardCharsets.UTF_8.toString()));

        requestPoliPayBody.setCancellationURL(poliMerchantFront + "order_id=" + requestPoliPayBody.getMerchantData()
                + "&currency=" + requestPoliPayBody.getCurrencyCode()
                + "&amount=" + requestPoliPayBody.getAmount()
                + "&in_money_more=" + Option.of(order.getInApp()).map(it -> it.equals(1)).getOrElse(false)
                + qrCode
                + "&status=unpaid&payment_method=PoliPay&account_name=" + URLEncoder.encode(order.getWalletName(), StandardCharsets.UTF_8.toString()));
        requestPoliPayBody.setNotificationURL(Poli_Merchant_NOTIFY);

        // The currency is resolved only after the body is built, so an unknown code discards the
        // finished body and returns null.
        final CurrencyType currencyType = CurrencyType.getEnum(order.getCurrency());

        if (currencyType == null) {
            return null;
        }


        logger.info("getRequestPayData data : [{}]", requestPoliPayBody.toString());
        return requestPoliPayBody;

    }



    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String primaryCurrency) {
        return createOrder(requestPayData, gatewayUrl, null, primaryCurrency);
    }


    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl, String primaryCurrency) {
        // The cast requires a body produced by this class's getRequestPayData. Any other
        // IRequestPayData type throws ClassCastException here.
        RequestPoliPayBody requestPayPoliData = (RequestPoliPayBody) requestPayData;
        requestPayPoliData.setAmount(requestPayPoliData.getAmount());

        ResponsePoliPayBody responsePoliPayBody = inititialOrder(requestPayPoliData);

        // Substituting a body with Success false means callers always receive a non-null response
        // and can check getSuccess instead.
        if (responsePoliPayBody == null) {
            logger.error("polipay initial order returned no response for [{}]", requestPayPoliData.toString());
            responsePoliPayBody = new ResponsePoliPayBody();
            responsePoliPayBody.setSuccess(false);
        }

        if (Boolean.TRUE.equals(responsePoliPayBody.getSuccess())) {

        }
        logger.info(responsePoliPayBody.toString());

        return responsePoliPayBody;
    }



    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {
        // The account id is used as the wallet code. The wallet's currencyAdditional then selects
        // the POLIPAY company info for the given currency.
        final OrgWallet wallet = walletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.POLIPAY, currencyType, wallet.getCurrencyAdditional());
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId, GatewaySubType gatewaySubType) {
        final OrgWallet wallet = walletMapper.getOrgWalletByCode(accountId);
        // Same lookup as above, with the gateway subtype added as a further key into Cache.
        return Cache.getCompanyInfo(PaymentType.POLIPAY, currencyType, gatewaySubType, wallet.getCurrencyAdditional());
    }

    public static void main(String[] args) {
        System.out.println(StringUtils.isNotBlank(" "));
    }

}
