/*
 * Exercises the UnionPay notifications posted to the service. Notices are built from an order,
 * signed with the gateway's private key from a PKCS12 file, and sent as k=v text. One test pays at
 * the gateway stub and follows the browser return. The other covers a tampered notice, the browser
 * return for the unpaid and failed cases, a failed payment and the QuickPass endpoint.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.service.ITransactionOrderModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** UnionPay notifications (async, browser return, QuickPass). */
public class UnionpayNotifyJobsTest extends PaymentNotifyTestBase {

    @Autowired
    private ITransactionOrderModule orders;

    /** The gateway's signing key, of the project's key files; the service checks with its certificate. */
    private PrivateKey gatewayKey() throws Exception {
        // The keystore path is relative, so it resolves against the directory the tests run from.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("gateway-keys/unionpay-gateway.p12"))) {
            keyStore.load(in, "local-gateway".toCharArray());
        }
        return (PrivateKey) keyStore.getKey("gateway", "local-gateway".toCharArray());
    }

    /**
     * LinkedHashMap keeps the fields in the order they are put, so the posted body follows that
     * order; signing sorts the fields separately.
     */
    private Map<String, String> notice(TransactionOrder order, String status) {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("Version", "20140728");
        n.put("MerId", "LOCAL0011");
        n.put("MerOrderNo", order.getOrderId());
        n.put("TranDate", "20240101");
        n.put("TranTime", "100000");
        // The amount is sent in minor units: 20.00 becomes 2000, and toBigInteger drops any digits
        // past the second decimal.
        n.put("OrderAmt", order.getAmount().movePointRight(2).toBigInteger().toString());
        n.put("TranType", "0001");
        n.put("BusiType", "0001");
        n.put("CurryNo", "NZD");
        n.put("OrderStatus", status);
        // A fresh AcqSeqId each time, so repeated notices differ.
        n.put("AcqSeqId", "A" + unique());
        n.put("CompleteDate", "20240101");
        n.put("CompleteTime", "100001");
        return n;
    }

    /** Signs the fields as the gateway does: SHA256withRSA over the sorted k=v pairs, Base64, in Signature. */
    private Map<String, String> signed(Map<String, String> fields, PrivateKey key) throws Exception {
        // TreeMap sorts the keys for the signed text only. Signature is added afterwards, so it is
        // never part of what is signed. The caller's map is changed and then returned.
        String text = new TreeMap<>(fields).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        fields.put("Signature", Base64.getEncoder().encodeToString(rsaSign("SHA256withRSA", key, text)));
        return fields;
    }

    /** POSTs the notification as the gateway does, as k=v pairs in a text/plain body. */
    private String post(Map<String, String> fields) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        // The body follows the map's own order, with Signature last.
        String body = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return rest.postForObject("/notify/unionpay", new HttpEntity<>(body, headers), String.class);
    }

    @Test
    public void aPayerPaysAtUnionpayAndTheNoticeCompletesThePayment() {
        Shop shop = shop(1, "6");
        pricingPlan(shop, "UNIONPAY", "online", 0, "NZD", MARGIN.toPlainString(), true);
        // The merchant callback points at the stub, so assertPaid can check that the merchant was
        // told.
        String nonce = (String) transaction(shop, "unionpay", "callback_url", stubsUrl + "/merchant/notify/org" + shop.orgId).get("nonce");

        // payAtGateway completes the payment at the stub, which sends the notice.
        // X-Notification-Status carries the service's answer to it.
        ResponseEntity<String> back = payAtGateway(nonce, "pay");
        assertEquals("200", back.getHeaders().getFirst("X-Notification-Status"));
        TransactionOrder order = orders.getOrderByNonce(nonce);
        assertPaid(shop, order);
        // The browser return leads to the shop's return URL with status paid and amount 10.00.
        assertTrue(location(browse(location(back), null)).startsWith("http://shop.example/return?merchant_reference="
                + order.getCustomerOrderId() + "&payment_method=unionpay&status=paid&currency=NZD&amount=10.00"));
    }

    @Test
    public void unionpayNotificationRules() throws Exception {
        Shop shop = shop();
        TransactionOrder order = order(shop, "unionpay", "20.00");

        // a changed field breaks the signature: refused, nothing changes; the payer's return says failed
        Map<String, String> forged = signed(notice(order, "0000"), gatewayKey());
        // Changing OrderAmt after signing breaks the signature. The service answers error and the
        // order stays pending.
        forged.put("OrderAmt", "1");
        assertEquals("error", post(forged));
        assertEquals(TransactionStatus.pending, reload(order).getStatus());
        // On the browser return, the same forged fields give status=failed, while a correctly
        // signed 0001 notice gives status=unpaid.
        assertTrue(redirect("/notify/sync/unionpay", forged).contains("&status=failed&"));
        assertTrue(redirect("/notify/sync/unionpay", signed(notice(order, "0001"), gatewayKey())).contains("&status=unpaid&"));

        // a failed payment fails the order and tells the merchant
        assertEquals("success", post(signed(notice(order, "0003"), gatewayKey())));
        // A signed 0003 notice is acknowledged with success and fails the order. The merchant
        // callback reports failure, and nothing reaches the wallet.
        assertEquals(TransactionStatus.fail, reload(order).getStatus());
        assertCallback(shop, order, false);
        assertAmount("0", balanceOf(shop.wallet));

        // QuickPass notifications are only acknowledged
        assertEquals(HttpStatus.OK, rest.exchange("/notify/quickpass", HttpMethod.POST, HttpEntity.EMPTY, String.class).getStatusCode());
    }
}
