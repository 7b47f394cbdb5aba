/*
 * Exercises WeChat Pay result notifications. Notices are built from an order, signed with the
 * private_key from attributes(2), wrapped as XML and posted to the service. One test pays by
 * scanning the code in the stub app and then asks the stub's order query. The others post notices
 * directly and check the CNY amount and rate recorded, a wrongly signed notice, a body that is not
 * XML and a failed payment.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.service.ITransactionOrderModule;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** WeChat Pay notifications. */
public class WechatNotifyJobTest extends PaymentNotifyTestBase {

    /** A WeChat Pay result notification of the order: NZD in fen, paid in CNY at 4.8. */
    private Map<String, String> notice(TransactionOrder order, String resultCode) {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("appid", "wxlocal");
        n.put("mch_id", "LOCAL0006");
        n.put("nonce_str", "n" + unique());
        n.put("return_code", "SUCCESS");
        n.put("result_code", resultCode);
        n.put("out_trade_no", order.getOrderId());
        n.put("transaction_id", "42" + unique());
        n.put("fee_type", "NZD");
        // total_fee is NZD in minor units: 100.00 becomes 10000.
        n.put("total_fee", order.getAmount().movePointRight(2).toBigInteger().toString());
        n.put("cash_fee_type", "CNY");
        // cash_fee is the amount times 480, so 100.00 NZD gives 48000 fen, which is 480.00 CNY.
        // With this rate_value, the first test expects a stored rate of 4.8.
        n.put("cash_fee", order.getAmount().multiply(new BigDecimal("480")).toBigInteger().toString());
        n.put("rate_value", "480000000");
        n.put("trade_type", "NATIVE");
        n.put("time_end", "20240101100000");
        return n;
    }

    /** WeChat's signature: the sorted non-empty fields as k=v joined by '&', then &key=, MD5 in upper case. */
    private String xml(Map<String, String> n, String key) {
        // The signed text is every field in key order. The sign element is appended afterwards and
        // is not part of the text. Every field here has a value, so none is skipped.
        String text = new TreeMap<>(n).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        StringBuilder xml = new StringBuilder("<xml>");
        // Fields are written in insertion order, and each value is wrapped in CDATA.
        n.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        xml.append("<sign><![CDATA[").append(DigestUtils.md5Hex(text + "&key=" + key).toUpperCase()).append("]]></sign>");
        return xml.append("</xml>").toString();
    }

    private String post(String xml) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        return rest.postForObject("/notify/wechat", new HttpEntity<>(xml, headers), String.class);
    }

    private String key() {
        // Reads the private_key attribute from attributes(2). A notice signed with any other key
        // is refused, as the rules test shows.
        return (String) attributes(2).get("private_key");
    }

    @Test
    public void wechatNotificationCompletesThePayment() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "wechat", "100.00");

        // A SUCCESS notice must be answered with SUCCESS and no FAIL, after which the order is
        // paid.
        String reply = post(xml(notice(order, "SUCCESS"), key()));

        assertTrue(reply, reply.contains("SUCCESS") && !reply.contains("FAIL"));
        assertPaid(shop, order);
        Map<String, Object> paid = jdbc.queryForMap("select pay_amountCNY, rate from d_transaction_order where order_id = ?", order.getOrderId());
        // 480.00 CNY is 100.00 NZD at 4.8.
        assertAmount("480.00", paid.get("pay_amountCNY"));
        assertAmount("4.8", paid.get("rate"));
    }

    @Autowired
    private ITransactionOrderModule orders;

    @Test
    public void aPayerPaysTheCodeInTheWechatApp() throws Exception {
        Shop shop = shop(1, "2");
        pricingPlan(shop, "WECHAT", "online", 0, "NZD", MARGIN.toPlainString(), true);
        String nonce = (String) transaction(shop, "wechat", "callback_url", stubsUrl + "/merchant/notify/org" + shop.orgId).get("nonce");
        // The app order for the nonce carries the code URL that the payer scans.
        Map<?, ?> qr = (Map<?, ?>) get("/v2/apporder/" + nonce, null).get("gatewaydata");
        String codeUrl = (String) qr.get("qr_code_url");

        // the payer scans the code in the app, which shows the order to pay
        String page = rest.getForObject(URI.create(stubsUrl + "/wechat/pay/app?code_url=" + URLEncoder.encode(codeUrl, "UTF-8")), String.class);
        // 10.00 NZD shows in the app as 1000 fen.
        assertTrue(page, page.contains(": 1000 fen NZD"));
        ResponseEntity<String> paid = browse(link(page, "pay"), null);
        // Paying in the app makes the stub send the notice, and the header carries the service's
        // answer.
        assertEquals("200", paid.getHeaders().getFirst("X-Notification-Status"));
        TransactionOrder order = orders.getOrderByNonce(nonce);
        assertPaid(shop, order);
        // paid in CNY at WeChat's rate of 4.65
        Map<String, Object> recorded = jdbc.queryForMap("select pay_amountCNY, rate from d_transaction_order where order_id = ?", order.getOrderId());
        // 10.00 NZD at 4.65 is 46.50 CNY, and that amount is recorded with the rate.
        assertAmount("46.50", recorded.get("pay_amountCNY"));
        assertAmount("4.65", recorded.get("rate"));
        // Paying the same code a second time is refused with HTTP 409.
        assertEquals(409, browse(link(page, "pay"), null).getStatusCodeValue());

        // the order query answers it paid
        Map<String, String> query = new LinkedHashMap<>();
        // The query is signed the same way with the same key. The stub answers SUCCESS with
        // cash_fee 4650, which is 46.50 CNY in fen.
        query.put("appid", "wx-local-06");
        query.put("mch_id", "LOCAL0006");
        query.put("out_trade_no", order.getOrderId());
        query.put("nonce_str", "n" + unique());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        String answer = rest.postForObject(stubsUrl + "/wechat/pay/orderquery", new HttpEntity<>(xml(query, key()), headers), String.class);
        assertTrue(answer, answer.contains("<trade_state><![CDATA[SUCCESS]]></trade_state>") && answer.contains("<cash_fee><![CDATA[4650]]></cash_fee>"));
    }

    @Test
    public void wechatNotificationRules() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "wechat", "20.00");

        // signed with another key: refused, nothing changes
        assertTrue(post(xml(notice(order, "SUCCESS"), "not-the-key")).contains("getCheckSignFailedData"));
        // The wrongly signed notice leaves the order pending.
        assertEquals(TransactionStatus.pending, reload(order).getStatus());
        // a body that is no notification at all
        assertTrue(post("payment done").contains("FAIL"));

        // a failed payment fails the order and tells the merchant
        assertTrue(post(xml(notice(order, "FAIL"), key())).contains("SUCCESS"));
        // A FAIL result is still acknowledged with SUCCESS. It then fails the order, reports
        // failure to the merchant and leaves the wallet at 0.
        assertEquals(TransactionStatus.fail, reload(order).getStatus());
        assertCallback(shop, order, false);
        assertAmount("0", balanceOf(shop.wallet));
    }
}
