package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * POLi notifications. POLi nudges /notify/poli with a token when the payer finishes at the
 * bank; the service then asks POLi (GetTransaction) how the transaction ended.
 */
public class PoliNotifyJobTest extends PaymentNotifyTestBase {

    @Value("${poli.merchant.code}")
    private String merchantCode;

    @Value("${poli.merchant.auth}")
    private String merchantAuth;

    /** Starts the POLi transaction of the order as the checkout does, and gives its token. */
    private String initiate(TransactionOrder order) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((merchantCode + ":" + merchantAuth).getBytes()));
        Map<?, ?> reply = rest.postForObject(stubsUrl + "/poli/initiate", new HttpEntity<>(map("Amount", order.getAmount(),
                "CurrencyCode", "NZD", "MerchantReference", order.getCustomerOrderId(), "MerchantData", order.getOrderId(),
                "SuccessURL", "http://shop.example/return", "FailureURL", "http://shop.example/return",
                "CancellationURL", "http://shop.example/return", "NotificationURL", selfUrl + "/notify/poli"), headers), Map.class);
        assertEquals(true, reply.get("Success"));
        return ((String) reply.get("NavigateURL")).replaceAll(".*token=", "");
    }

    /** The payer finishes at the bank; POLi then nudges the service. Gives the status of that nudge. */
    private String pay(String token, String status) {
        ResponseEntity<String> paid = browse(stubsUrl + "/poli/pay?token=" + token + "&status=" + status, null);
        assertEquals(302, paid.getStatusCodeValue());
        return paid.getHeaders().getFirst("X-Notification-Status");
    }

    private void nudge(String token) {
        postForm("/notify/poli", map("Token", token));
    }

    @Test
    public void poliNotificationCompletesThePayment() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "polipay", "100.00");

        assertEquals("200", pay(initiate(order), "Completed"));

        assertPaid(shop, order);
        assertEquals("Completed", jdbc.queryForObject("select transaction_status_code from d_polipay_order_info where merchant_data = ?",
                String.class, order.getOrderId()));
    }

    @Test
    public void poliNotificationRules() {
        Shop shop = shop();

        // a transaction cancelled at the bank cancels the order
        TransactionOrder cancelled = order(shop, "polipay", "20.00");
        assertEquals("200", pay(initiate(cancelled), "Cancelled"));
        assertEquals(TransactionStatus.canceled, reload(cancelled).getStatus());

        // a token POLi does not know changes nothing
        nudge("unknown" + unique());

        // a repeated nudge credits a paid order once
        TransactionOrder paid = order(shop, "polipay", "10.00");
        String token = initiate(paid);
        pay(token, "Completed");
        nudge(token);
        assertEquals(TransactionStatus.success, reload(paid).getStatus());
        assertAmount("9.80", balanceOf(shop.wallet));
    }
}
