/*
 * Covers online orders: the signed merchant order API, hosted and gateway checkout pages for
 * WeChat Pay, Alipay and POLi, WeChat in-browser JSAPI payment, the combined QR, and mini-program
 * payments. Orders are created through transaction() from the base class, and the tests then look
 * at the stored order through the order module or the nonce cache. Payer browsers are imitated by
 * user agents, and the gateways by stubs whose redirects and pages are followed to the end. App
 * payment results are signed here with the project's Alipay private key, read from the configured
 * path.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.FileUtil;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.pay.impl.alipay.AlipaySign;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.service.ITransactionOrderModule;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;

/** Online orders through the merchant API, hosted checkout and in-app payments. */
public class OnlineCheckoutJobsTest extends CheckoutTestBase {

    @Autowired
    private ITransactionOrderModule orders;

    @Autowired
    private TransactionNosql orderCache;

    /** The private half of the project's Alipay key pair, whose public half checks app payment results. */
    @Value("${alipay.private.key.path}")
    private String alipayKeyPath;

    @Test
    public void aMerchantSystemCreatesAnOrderSignedWithItsApiKey() {
        Shop shop = shop(null, null, "WECHAT", "ALIPAY");
        Map<?, ?> created = transaction(shop, "wechat", "pay_currency", "CNY");
        assertCode(0, created);
        String nonce = (String) created.get("nonce");
        assertEquals("http://127.0.0.1:" + serverPort + "/pay/wechat/", created.get("host_url"));
        // The answer is signed by HMAC over the nonce followed by host_url, with the same API key
        // that signed the request.
        assertEquals(hmac(nonce + created.get("host_url"), shop.key), created.get("signature"));
        // 10.00 CNY at 4.65 CNY per NZD, kept in cents
        assertAmount("215", orderCache.getTransactionInfo(nonce).getAmount());
    }

    @Test
    public void theOrderApiRefusesBadSignaturesAmountsMethodsAndTrialOverflow() {
        Shop shop = shop(null, null, "WECHAT", "ALIPAY");
        Map<String, Object> forged = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "10.00",
                "payment_method", "wechat", "product_name", "Tea", "callback_url", "http://shop.example/notify", "ip", "203.0.113.9");
        signed(forged, "not-the-key");
        // A signature made with another key is answered with 206.
        assertCode(206, post("/v2/transaction", forged, null));
        // a signature of three dot-separated parts that is no login token of the caller is refused as well
        forged.put("signature", "any.three.parts");
        assertCode(206, post("/v2/transaction", forged, null));
        // A zero amount, an unsupported method and an amount over the trial limit each have their
        // own answer code: 207, 301 and 213.
        assertCode(207, transaction(shop, "wechat", "amount", "0"));
        assertCode(301, transaction(shop, "polipay"));
        // a trial merchant's first order is held to the limit too, with nothing taken yet
        assertCode(213, transaction(shop, "wechat", "amount", "5000"));
        // a trial merchant takes less than 1000 in all: 2.15 NZD taken, so 998 more is too much
        String nonce = (String) transaction(shop, "wechat").get("nonce");
        // The order is placed with the gateway first, and its status is then set to success
        // directly, so its amount counts toward the trial total.
        assertCode(0, get("/v2/gatewaydata/" + nonce, null));
        orders.updateOrder(orders.getOrderByNonce(nonce).getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
        assertCode(213, transaction(shop, "wechat", "amount", "998"));
        // 2.15 + 997 = 999.15 stays under 1000 and passes.
        assertCode(0, transaction(shop, "wechat", "amount", "997"));
        Shop nzd = shop(1, "1,2", "WECHAT", "ALIPAY");
        // For a shop made with the settings 1 and "1,2", the same unsupported method gets 303
        // rather than 301.
        assertCode(303, transaction(nzd, "polipay"));
    }

    @Test
    public void hostedCheckoutPlacesTheOrderWithTheGateway() {
        Shop shop = shop(1, "1,2,10", "WECHAT", "ALIPAY", "POLIPAY");
        String wechat = (String) transaction(shop, "wechat").get("nonce");
        Map<?, ?> app = get("/v2/apporder/" + wechat, null);
        assertCode(0, app);
        // The WeChat QR is read from the gateway data, and the order is still pending after it is
        // placed.
        Map<?, ?> qr = (Map<?, ?>) app.get("gatewaydata");
        assertTrue(String.valueOf(qr.get("qr_code_url")).startsWith("weixin://wxpay/bizpayurl?pr="));
        TransactionOrder order = orders.getOrderByNonce(wechat);
        assertEquals(TransactionStatus.pending, order.getStatus());
        // The pay amount 10.20 is the one the Alipay QR page and the POLi stub show below.
        assertAmount("10.20", order.getPayAmount());

        Map<?, ?> web = get("/v2/gatewaydata/" + transaction(shop, "alipay").get("nonce"), null);
        assertEquals("create_forex_trade", ((Map<?, ?>) web.get("gatewaydata")).get("service"));
        assertEquals("http://127.0.0.1:" + stubsPort + "/alipay/gateway", web.get("gateway_url"));

        Map<?, ?> hosted = get("/v2/merchanthosted/gatewaydata/" + transaction(shop, "alipay", "host_type", "1").get("nonce"), null);
        assertCode(0, hosted);
        String alipayQr = (String) ((Map<?, ?>) hosted.get("data")).get("qr_code_url");
        String qrPage = rest.getForObject(alipayQr, String.class);
        assertTrue(qrPage, qrPage.contains(": 10.20 NZD"));

        Map<?, ?> poli = post("/v3/gatewaydata", map("nonce", transaction(shop, "polipay").get("nonce")), null);
        assertCode(0, poli);
        // The POLi token is whatever follows "token=" in the gateway URL; the stub is then asked
        // for the transaction with basic auth.
        String token = ((String) poli.get("gateway_url")).replaceAll(".*token=", "");
        Map<?, ?> bank = rest.withBasicAuth("local", "local")
                .getForObject("http://127.0.0.1:" + stubsPort + "/poli/transaction?token=" + token, Map.class);
        assertAmount("10.20", new BigDecimal((String) bank.get("PaymentAmount")));

        // An unknown nonce gets 201, and an order that already succeeded gets 202 when its gateway
        // data is asked for again.
        assertCode(201, post("/v2/gatewaydata", map("nonce", "no-such-nonce"), null));
        orders.updateOrder(order.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
        assertCode(202, get("/v2/gatewaydata/" + wechat, null));
    }

    @Test
    public void aWechatBrowserIsAuthorisedAndPaysByJsapi() {
        Shop shop = shop(1, "2", "WECHAT");
        String nonce = (String) transaction(shop, "wechat").get("nonce");
        // The in-app page redirects to the WeChat OAuth stub with the app id; following it comes
        // back with a code, and sending that code stores the payer's open id in the nonce cache.
        ResponseEntity<String> toWechat = browse("/v2/gatewaydata_inapp/" + nonce, WECHAT_BROWSER);
        assertEquals("wx-local-06", param(location(toWechat), "appid"));
        String backToFrontend = location(browse(location(toWechat), WECHAT_BROWSER));
        String code = param(backToFrontend, "code");
        browse("/v2/gatewaydata_inapp?nonce=" + nonce + "&code=" + code, WECHAT_BROWSER);
        String openId = orderCache.getTransactionInfo(nonce).getOpenID();
        assertNotNull(openId);
        // With the open id known, the app order is a JSAPI prepay, and packageValue is built from
        // its prepay id.
        Map<?, ?> fields = (Map<?, ?>) getAs("/v2/apporder/" + nonce, WECHAT_BROWSER).get("gatewaydata");
        Map<?, ?> jsapi = (Map<?, ?>) fields.get("response");
        assertEquals("JSAPI", jsapi.get("trade_type"));
        assertEquals("wx-local-06", fields.get("appid"));
        assertEquals("prepay_id=" + jsapi.get("prepay_id"), fields.get("packageValue"));
        // the payer's WeChat app pays the prepaid order, and its notice completes it
        String app = rest.getForObject(java.net.URI.create(stubsUrl + "/wechat/pay/app?prepay_id=" + jsapi.get("prepay_id")), String.class);
        // The stub app's "pay" link sends the payment notice, and the stub reports the notice's
        // HTTP status in a header; the order then succeeds.
        assertEquals("200", browse(link(app, "pay"), null).getHeaders().getFirst("X-Notification-Status"));
        assertEquals(TransactionStatus.success, orders.getOrderByNonce(nonce).getStatus());

        // the v3 page sends the payer's app to the front end with the JSAPI pay signature
        String second = (String) transaction(shop, "wechat").get("nonce");
        // A second order repeats the OAuth round trip to get a fresh code for the v3 page.
        code = param(location(browse(location(browse("/v2/gatewaydata_inapp/" + second, WECHAT_BROWSER)), WECHAT_BROWSER)), "code");
        String front = location(browse("/v3/gatewaydata_inapp_wechat?nonce=" + second + "&code=" + code, WECHAT_BROWSER));
        // The pay signature is rebuilt from the front-end link: its fields in name order, the key
        // appended, the MD5 hex taken and upper-cased.
        String signed = "appId=wx-local-06&nonceStr=" + param(front, "nonceStr") + "&package=" + param(front, "package")
                + "&signType=MD5&timeStamp=" + param(front, "timeStamp") + "&key=b7a1ef609f99310875a7ea7fbe5fff64";
        assertEquals(DigestUtils.md5Hex(signed).toUpperCase(), param(front, "paySign"));
    }

    @Test
    public void theCombinedQrLetsThePayersAppChooseTheGateway() {
        Shop shop = shop(1, "1,2", "WECHAT", "ALIPAY");
        // Method "all" with is_spotpay gives one QR as a PNG data URI, and the gateway is picked
        // only when it is scanned.
        Map<?, ?> created = transaction(shop, "all", "is_spotpay", "1");
        assertCode(0, created);
        assertTrue(((String) created.get("qr_code")).startsWith("data:image/png;base64,"));
        // An Alipay browser is sent to the Alipay QR stub, and the order's payment method becomes
        // alipay.
        String alipay = location(browse("/v3/combineqr/gatewaydata/" + created.get("nonce"), ALIPAY_BROWSER));
        assertTrue(alipay, alipay.startsWith("http://127.0.0.1:" + stubsPort + "/alipay/qr/"));
        assertEquals("alipay", orders.getOrderByNonce((String) created.get("nonce")).getPaymentMethod());
        String wechat = location(browse("/v3/combineqr/gatewaydata/" + transaction(shop, "all", "is_spotpay", "1").get("nonce"), WECHAT_BROWSER));
        assertTrue(wechat, wechat.startsWith("http://127.0.0.1:" + stubsPort + "/wechat/oauth2/authorize?appid=wx-local-06"));
        // A WeChat browser is sent to OAuth with a redirect back to the v3 in-app page for this
        // nonce, URL-encoded.
        assertTrue(wechat, param(wechat, "redirect_uri").contains("%2Fv3%2Fgatewaydata_inapp_wechat%3Fnonce%3D"));
    }

    @Test
    public void aMiniProgramPaysByWechatAndAlipay() throws IOException {
        Shop shop = shop(1, "1,2", "WECHAT", "ALIPAY");
        // The mini program gives the payer's open id and its own app id, and these take the place
        // of a browser round trip.
        Map<String, Object> mini = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "open_id", "oMiniPayer1",
                "app_id", "wx-mini-app", "amount", "10.00", "product_name", "Tea", "merchant_reference", "mini" + unique());
        signed(mini, shop.key);
        Map<?, ?> paid = post("/v2/miniapppay", mini, null);
        assertCode(0, paid);
        Map<?, ?> payment = (Map<?, ?>) paid.get("payment");
        String prepay = (String) ((Map<?, ?>) paid.get("gatewaydata")).get("prepay_id");
        assertEquals("prepay_id=" + prepay, payment.get("packageStr"));
        // paySign is the MD5 of the mini app id, nonceStr, the package, the sign type and the
        // timestamp, with the key appended.
        assertEquals(DigestUtils.md5Hex("appId=wx-mini-app&nonceStr=" + payment.get("nonceStr") + "&package=prepay_id=" + prepay
                + "&signType=MD5&timeStamp=" + payment.get("timeStamp") + "&key=b7a1ef609f99310875a7ea7fbe5fff64"), payment.get("paySign"));
        // Changing the amount after signing gets 206, so the signature covers the amount.
        mini.put("amount", "11.00");
        assertCode(206, post("/v2/miniapppay", mini, null));

        Map<String, Object> alipay = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "10.00",
                "product_name", "Tea", "callback_url", "http://shop.example/notify", "ip", "203.0.113.9");
        signed(alipay, shop.key);
        Map<?, ?> order = post("/v2/minialipay", alipay, null);
        assertCode(0, order);
        // The order id comes from paydata and is used to build a signed app payment result.
        String orderId = (String) ((Map<?, ?>) order.get("paydata")).get("orderId");
        String result = appPayResult(orderId);
        assertCode(0, post("/alipay/app_pay_result", map("result", result), null));
        // a payment result whose signature does not match is refused
        assertEquals(400, exchange(org.springframework.http.HttpMethod.POST, "/alipay/app_pay_result",
                map("result", result.replace("success=true", "success=false")), null).getStatusCodeValue());
        assertEquals(400, exchange(org.springframework.http.HttpMethod.POST, "/alipay/app_pay_result",
                map("result", appPayResult("none")), null).getStatusCodeValue());
    }

    /** The payment result that Alipay gives the payer's app for the order, signed with Alipay's RSA key. */
    private String appPayResult(String orderId) throws IOException {
        // Only out_trade_no and success are signed; sign_type and sign are appended after them and
        // are not part of the signed fields.
        Map<String, String> result = new HashMap<>();
        result.put("out_trade_no", orderId);
        result.put("success", "true");
        return "out_trade_no=" + orderId + "&success=true&sign_type=RSA&sign="
                + AlipaySign.rsaSign(result, FileUtil.readFile(alipayKeyPath), "RSA");
    }
}
