/*
 * Posts JSON payment events to /notify/flo2cash and checks how the order and the wallet react.
 * event() builds an event whose content reference is the order id and whose amount is the order
 * amount. signature() computes a Base64 HMAC-SHA256 of the exact body with the key stored for code
 * 5 in s_paycompany_info, and post() sends the body with that value in the signature header when
 * one is given. A signed successful event pays the order, and a missing or mismatched signature
 * answers error and leaves the order pending.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;

import org.apache.commons.codec.digest.HmacUtils;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** Flo2Cash notifications, signed in the header x-flo2cash-notsig. */
public class Flo2CashNotifyJobTest extends PaymentNotifyTestBase {

    private String event(TransactionOrder order, String status) {
        // Fresh E and P ids on each call make two events for one order differ; the status word
        // fills the event type, e.g. payment.successful, as well as the content status and
        // response message.
        return "{\"id\":\"E" + unique() + "\",\"type\":\"payment." + status + "\",\"merchant\":{\"id\":20000},"
                + "\"data\":{\"type\":\"payment\",\"content\":{\"number\":\"P" + unique() + "\",\"type\":\"purchase\","
                + "\"status\":\"" + status + "\",\"reference\":\"" + order.getOrderId() + "\",\"amount\":" + order.getAmount()
                + ",\"currency\":\"NZD\",\"response\":{\"code\":0,\"message\":\"" + status + "\"}}}}";
    }

    /** Base64 HMAC-SHA256 of the body with the key of the seeded Flo2Cash account. */
    private String signature(String body) {
        // The key is signed over the exact string that is posted, so any change to the body, such
        // as 20.00 becoming 2000.00, breaks the match.
        String key = jdbc.queryForObject("select account_password from s_paycompany_info where code = 5", String.class);
        return Base64.getEncoder().encodeToString(HmacUtils.hmacSha256(key, body));
    }

    private String post(String body, String signature) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null signature sends no header at all, which is the unsigned case.
        if (signature != null) {
            headers.set("x-flo2cash-notsig", signature);
        }
        // The answer is the plain body, success or error.
        return rest.postForObject("/notify/flo2cash", new HttpEntity<>(body, headers), String.class);
    }

    @Test
    public void flo2cashNotificationCompletesThePayment() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "flo2cash", "100.00");
        String body = event(order, "successful");

        assertEquals("success", post(body, signature(body)));

        assertPaid(shop, order);
    }

    @Test
    public void flo2cashNotificationRules() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "flo2cash", "20.00");

        // no signature, or one of another body: refused, nothing changes
        String body = event(order, "successful");
        assertEquals("error", post(body, null));
        // The signature is taken over a body with 2000.00 while the 20.00 body is posted, so the
        // two don't match.
        assertEquals("error", post(body, signature(body.replace("20.00", "2000.00"))));
        assertEquals(TransactionStatus.pending, reload(order).getStatus());

        // a declined payment fails the order and tells the merchant
        String declined = event(order, "declined");
        assertEquals("success", post(declined, signature(declined)));
        assertEquals(TransactionStatus.fail, reload(order).getStatus());
        assertCallback(shop, order, false);
        assertAmount("0", balanceOf(shop.wallet));
    }
}
