package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Jobs 20 and 21: refunds from the portal and the merchant API, refund look-up, cancels. */
public class RefundCancelJobsTest extends MoneyJobTestBase {

    /** A refund order of amount against order, as the payment service records it. */
    private TransactionOrder refundOf(TransactionOrder order, String amount, String merchantReference) {
        TransactionOrder refund = new TransactionOrder();
        refund.setOrderId("R" + unique());
        refund.setNonce(order.getOrderId());
        refund.setType("Refunds");
        refund.setPaymentMethod(order.getPaymentMethod());
        refund.setCurrency(order.getCurrency());
        refund.setAmount(new BigDecimal(amount));
        refund.setStatus(TransactionStatus.success);
        refund.setOrganisationId(order.getOrganisationId());
        refund.setUserId(order.getUserId());
        refund.setAccountCode(order.getAccountCode());
        refund.setCreateDate(order.getCreateDate());
        orders.insert(refund);
        jdbc.update("update d_transaction_order set merchant_reference = ? where order_id = ?", merchantReference, refund.getOrderId());
        return refund;
    }

    @Test
    public void aMerchantRefundsAPaymentFromThePortalAndLooksTheRefundUp() {
        Shop shop = shop();
        String paid = barcodePay(shop, "10.00");
        Map<?, ?> refunded = post("/finance/refunds", map("orderId", paid, "refundAmount", 4, "reference", "too sweet"), shop.login);
        assertCode(0, refunded);
        Map<?, ?> refund = (Map<?, ?>) refunded.get("order");
        assertEquals(paid, refund.get("nonce"));
        assertEquals("Refunds", refund.get("type"));
        assertEquals("too sweet", refund.get("customerOrderId"));
        assertCode(563, post("/finance/refunds", map("orderId", paid, "refundAmount", 6.01), shop.login));
        assertCode(550, post("/finance/refunds", map("orderId", paid, "refundAmount", 0), shop.login));

        TransactionOrder order = paidOrder(shop, "20.00", 0);
        TransactionOrder stored = refundOf(order, "5.00", null);
        Map<?, ?> found = get("/finance/refunds/" + stored.getOrderId(), shop.login);
        assertCode(0, found);
        assertEquals(order.getOrderId(), found.get("originalOrderId"));
        assertEquals("NZD", found.get("originalCurrency"));
        assertEquals(20.0, ((Number) found.get("originalAmount")).doubleValue(), 0);
        assertCode(558, get("/finance/refunds/R" + unique(), shop.login));
    }

    @Test
    public void aMerchantSystemRefundsThroughTheSignedApi() {
        Shop shop = shop();
        String paid = barcodePay(shop, "10.00");
        Map<?, ?> refunded = post("/refund", signed(map("user_id", shop.login.userId, "order_id", paid,
                "refund_amount", "3.00", "reference", "broken cup", "merchant_reference", "M1"), shop.key), null);
        assertCode(0, refunded);
        assertEquals(true, ((String) refunded.get("refund_order_id")).length() > 0);
        assertCode(0, post("/v2/refund", signed(map("user_id", shop.login.userId, "order_id", paid,
                "refund_amount", "7.00"), shop.key), null));
        assertCode(563, post("/refund", signed(map("user_id", shop.login.userId, "order_id", paid,
                "refund_amount", "0.01"), shop.key), null));
    }

    @Test
    public void theRefundApiChecksSignatureFieldsAndRepeats() {
        Shop shop = shop();
        TransactionOrder order = paidOrder(shop, "9.00", 0);
        refundOf(order, "1.00", "M2");
        Map<String, Object> request = signed(map("user_id", shop.login.userId, "order_id", order.getOrderId(),
                "refund_amount", "1.00", "merchant_reference", "M2"), shop.key);
        assertCode(562, post("/refund", request, null));

        request.put("refund_amount", "2.00");
        assertCode(206, post("/refund", request, null));
        request.remove("refund_amount");
        assertEquals(400, exchange(HttpMethod.POST, "/refund", request, null).getStatusCodeValue());
    }

    @Test
    public void aMerchantSystemCancelsAnUnfinishedPayment() {
        Shop shop = shop();
        TransactionOrder pending = paidOrder(shop, "8.00", 0);
        jdbc.update("update d_transaction_order set status = 'pending' where order_id = ?", pending.getOrderId());
        assertCode(0, post("/cancel", signed(map("user_id", shop.login.userId, "order_id", pending.getOrderId()), shop.key), null));
        assertCode(0, post("/cancel", signed(map("user_id", shop.login.userId,
                "merchant_reference", pending.getCustomerOrderId()), shop.key), null));
    }

    @Test
    public void aCancelIsRefusedForOthersOrdersBadSignaturesAndCompletedPayments() {
        Shop shop = shop();
        TransactionOrder paid = paidOrder(shop, "8.00", 0);
        TransactionOrder theirs = paidOrder(shop(), "8.00", 0);
        assertCode(201, post("/cancel", signed(map("user_id", shop.login.userId, "order_id", theirs.getOrderId()), shop.key), null));
        Map<String, Object> request = signed(map("user_id", shop.login.userId, "order_id", paid.getOrderId()), shop.key);
        request.put("signature", "00" + request.get("signature"));
        assertCode(206, post("/cancel", request, null));
        assertEquals(400, exchange(HttpMethod.POST, "/cancel", map("user_id", shop.login.userId), null).getStatusCodeValue());

        String barcode = barcodePay(shop, "6.00");
        TransactionOrder taken = paidOrder(shop, "6.00", 0);
        jdbc.update("update d_transaction_order set order_id = ? where order_id = ?", barcode, taken.getOrderId());
        assertCode(900, post("/cancel", signed(map("user_id", shop.login.userId, "order_id", barcode), shop.key), null));
    }
}
