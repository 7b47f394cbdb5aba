package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** Job 48: WeChat Pay notifications. */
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
        n.put("total_fee", order.getAmount().movePointRight(2).toBigInteger().toString());
        n.put("cash_fee_type", "CNY");
        n.put("cash_fee", order.getAmount().multiply(new BigDecimal("480")).toBigInteger().toString());
        n.put("rate_value", "480000000");
        n.put("trade_type", "NATIVE");
        n.put("time_end", "20240101100000");
        return n;
    }

    /** WeChat's signature: the sorted non-empty fields as k=v joined by '&', then &key=, MD5 in upper case. */
    private String xml(Map<String, String> n, String key) {
        String text = new TreeMap<>(n).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        StringBuilder xml = new StringBuilder("<xml>");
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
        return (String) attributes(2).get("private_key");
    }

    @Test
    public void wechatNotificationCompletesThePayment() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "wechat", "100.00");

        String reply = post(xml(notice(order, "SUCCESS"), key()));

        assertTrue(reply, reply.contains("SUCCESS") && !reply.contains("FAIL"));
        assertPaid(shop, order);
        Map<String, Object> paid = jdbc.queryForMap("select pay_amountCNY, rate from d_transaction_order where order_id = ?", order.getOrderId());
        assertAmount("480.00", paid.get("pay_amountCNY"));
        assertAmount("4.8", paid.get("rate"));
    }

    @Test
    public void wechatNotificationRules() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "wechat", "20.00");

        // signed with another key: refused, nothing changes
        assertTrue(post(xml(notice(order, "SUCCESS"), "not-the-key")).contains("getCheckSignFailedData"));
        assertEquals(TransactionStatus.pending, reload(order).getStatus());
        // a body that is no notification at all
        assertTrue(post("payment done").contains("FAIL"));

        // a failed payment fails the order and tells the merchant
        assertTrue(post(xml(notice(order, "FAIL"), key())).contains("SUCCESS"));
        assertEquals(TransactionStatus.fail, reload(order).getStatus());
        assertCallback(shop, order, false);
        assertAmount("0", balanceOf(shop.wallet));
    }
}
