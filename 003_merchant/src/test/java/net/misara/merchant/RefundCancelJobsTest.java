/*
 * Integration tests of refunds and cancels. A payment is made first, by barcodePay or paidOrder,
 * and then refunded from the portal under the shop's login or through the /refund and /v2/refund
 * API, which takes fields signed under the shop's key. The refund look-up and the transaction
 * detail are used to check what a refund recorded. Cancels use the signed /cancel route, which
 * finds an order by order_id or merchant_reference; the orders are first set back to pending in
 * SQL.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.common.model.TransactionOrder;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Refunds from the portal and the merchant API, refund look-up, cancels. */
public class RefundCancelJobsTest extends MoneyJobTestBase {

    @Test
    public void aMerchantRefundsAPaymentFromThePortalAndLooksTheRefundUp() {
        Shop shop = shop();
        String paid = barcodePay(shop, "10.00");
        // The portal refund records the payment's order id as the refund's nonce and the reference
        // as its customerOrderId.
        Map<?, ?> refunded = post("/finance/refunds", map("orderId", paid, "refundAmount", 4, "reference", "too sweet"), shop.login);
        assertCode(0, refunded);
        Map<?, ?> refund = (Map<?, ?>) refunded.get("order");
        assertEquals(paid, refund.get("nonce"));
        assertEquals("Refunds", refund.get("type"));
        assertEquals("too sweet", refund.get("customerOrderId"));
        // After 4.00 of a 10.00 payment is refunded, 6.00 is left, so 6.01 is refused with 563; an
        // amount of 0 is refused with 550.
        assertCode(563, post("/finance/refunds", map("orderId", paid, "refundAmount", 6.01), shop.login));
        assertCode(550, post("/finance/refunds", map("orderId", paid, "refundAmount", 0), shop.login));

        Map<?, ?> found = get("/finance/refunds/" + refund.get("orderId"), shop.login);
        assertCode(0, found);
        assertEquals(paid, found.get("originalOrderId"));
        assertEquals("NZD", found.get("originalCurrency"));
        assertEquals(10.0, ((Number) found.get("originalAmount")).doubleValue(), 0);
        assertCode(558, get("/finance/refunds/R" + unique(), shop.login));
        Map<?, ?> detail = get("/org/transactions/" + paid, shop.login);
        Map<?, ?> order = (Map<?, ?>) detail.get("order");
        // The original order reports 6.0 as its refundAmount after the 4 was refunded, and
        // refundFlag 1.
        assertEquals(6.0, ((Number) order.get("refundAmount")).doubleValue(), 0);
        assertEquals(1, order.get("refundFlag"));
        assertTrue(detail.get("relatedOrders").toString().contains((String) refund.get("orderId")));
    }

    @Test
    public void aMerchantCannotLookUpTheRefundOfAnotherMerchant() {
        Shop shop = shop();
        String paid = barcodePay(shop, "10.00");
        Map<?, ?> refund = (Map<?, ?>) post("/finance/refunds", map("orderId", paid, "refundAmount", 4), shop.login).get("order");
        Map<?, ?> found = get("/finance/refunds/" + refund.get("orderId"), shop().login);
        // The refund exists, but another shop's login gets REFUND_NO_PERMISSION and no order in
        // the answer.
        assertCode(ResCode.REFUND_NO_PERMISSION, found);
        assertEquals(null, found.get("order"));
    }

    @Test
    public void aMerchantSystemRefundsThroughTheSignedApi() {
        Shop shop = shop();
        String paid = barcodePay(shop, "10.00");
        Map<?, ?> refunded = post("/refund", signed(map("user_id", shop.login.userId, "order_id", paid,
                "refund_amount", "3.00", "reference", "broken cup", "merchant_reference", "M1"), shop.key), null);
        assertCode(0, refunded);
        assertEquals(true, ((String) refunded.get("refund_order_id")).length() > 0);
        // 3.00 and then 7.00 use up the 10.00 payment, so a further 0.01 is refused with 563.
        assertCode(0, post("/v2/refund", signed(map("user_id", shop.login.userId, "order_id", paid,
                "refund_amount", "7.00"), shop.key), null));
        assertCode(563, post("/refund", signed(map("user_id", shop.login.userId, "order_id", paid,
                "refund_amount", "0.01"), shop.key), null));
    }

    @Test
    public void theRefundApiChecksSignatureFieldsAndRepeats() {
        Shop shop = shop();
        TransactionOrder order = paidOrder(shop, "9.00", 0);
        Map<String, Object> request = signed(map("user_id", shop.login.userId, "order_id", order.getOrderId(),
                "refund_amount", "1.00", "merchant_reference", "M2"), shop.key);
        assertCode(0, post("/refund", request, null));
        // Sending the identical signed request a second time is refused with 562 rather than
        // refunding again.
        assertCode(562, post("/refund", request, null));

        request.put("refund_amount", "2.00");
        // A field changed after signing no longer matches the signature, which gives 206.
        assertCode(206, post("/refund", request, null));
        request.remove("refund_amount");
        // Without refund_amount the request fails at the HTTP layer with 400, before any result
        // code is produced.
        assertEquals(400, exchange(HttpMethod.POST, "/refund", request, null).getStatusCodeValue());
    }

    @Test
    public void aMerchantSystemCancelsAnUnfinishedPayment() {
        Shop shop = shop();
        TransactionOrder byId = paidOrder(shop, "8.00", 0);
        TransactionOrder byReference = paidOrder(shop, "9.00", 0);
        // paidOrder leaves the orders paid; setting them back to pending is what makes them
        // cancellable here.
        jdbc.update("update d_transaction_order set status = 'pending' where order_id in (?, ?)", byId.getOrderId(), byReference.getOrderId());
        assertCode(0, post("/cancel", signed(map("user_id", shop.login.userId, "order_id", byId.getOrderId()), shop.key), null));
        assertCode(0, post("/cancel", signed(map("user_id", shop.login.userId,
                "merchant_reference", byReference.getCustomerOrderId()), shop.key), null));
        assertEquals("canceled", ((Map<?, ?>) get("/org/transactions/" + byId.getOrderId(), shop.login).get("order")).get("status"));
        assertEquals("canceled", ((Map<?, ?>) get("/org/transactions/" + byReference.getOrderId(), shop.login).get("order")).get("status"));
    }

    @Test
    public void aCancelIsRefusedForOthersOrdersBadSignaturesAndCompletedPayments() {
        Shop shop = shop();
        TransactionOrder paid = paidOrder(shop, "8.00", 0);
        TransactionOrder theirs = paidOrder(shop(), "8.00", 0);
        // An order of another shop is treated as unknown to this merchant, which gives 201.
        assertCode(201, post("/cancel", signed(map("user_id", shop.login.userId, "order_id", theirs.getOrderId()), shop.key), null));
        Map<String, Object> request = signed(map("user_id", shop.login.userId, "order_id", paid.getOrderId()), shop.key);
        // Prefixing "00" to a valid signature changes it, which gives 206.
        request.put("signature", "00" + request.get("signature"));
        assertCode(206, post("/cancel", request, null));
        assertEquals(400, exchange(HttpMethod.POST, "/cancel", map("user_id", shop.login.userId), null).getStatusCodeValue());
        // The order is still paid, so the cancel is refused with 900.
        assertCode(900, post("/cancel", signed(map("user_id", shop.login.userId, "order_id", paid.getOrderId()), shop.key), null));
    }
}
