/*
 * Integration tests of the read-only merchant queries: order status through the signed v2 API, the
 * unsigned queryOrder and v3 endpoints and the logged-in portal; exchange rates, margins and
 * wallet details; and the bank and PayEase company lists. placedOrder is the one shared step: it
 * creates a POLi order of 10.00 NZD, lets the gateway-data call place it, and hands back the order
 * id. Each test builds its own shops with unique references, so the tests do not depend on each
 * other's rows.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.util.UTCTime;
import net.misara.merchant.service.ITransactionOrderModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Order status, rates and fees, and the payment reference lists. */
public class PaymentQueryJobsTest extends CheckoutTestBase {

    /**
     * The order module is used directly to turn a nonce into an order id and to mark an order paid
     * without going through a gateway.
     */
    @Autowired
    private ITransactionOrderModule orders;

    /** A POLi order of 10.00 NZD placed with the gateway; its order id. */
    private String placedOrder(Shop shop, String reference) {
        // The transaction call answers with a nonce, not an order id; the order only becomes
        // reachable by nonce after the gateway-data request below succeeds.
        String nonce = (String) transaction(shop, "polipay", "merchant_reference", reference).get("nonce");
        assertCode(0, get("/v2/gatewaydata/" + nonce, null));
        return orders.getOrderByNonce(nonce).getOrderId();
    }

    @Test
    public void aMerchantQueriesTheStatusOfItsOrder() {
        Shop shop = shop(1, "10", "POLIPAY");
        String reference = "ref" + unique();
        String orderId = placedOrder(shop, reference);
        String user = shop.login.userId;
        // The v2 query is signed with the HMAC of the merchant reference followed by the user id,
        // under the shop's API key.
        Map<?, ?> merchant = get("/v2/transaction/" + reference + "?user_id=" + user + "&signature=" + hmac(reference + user, shop.key), null);
        assertCode(0, merchant);
        assertEquals(orderId, merchant.get("order_id"));
        assertEquals("pending", merchant.get("status"));
        // The answer carries its own signature over reference, method, status, currency and
        // amount, for example "ref…polipay" + "pending" + "NZD" + "10.00"; the same value is
        // expected from queryOrder.
        String answerSign = hmac(reference + "polipay" + "pending" + "NZD" + "10.00", shop.key);
        assertEquals(answerSign, merchant.get("signature"));
        Map<?, ?> checked = post("/v2/queryOrder", map("orderId", orderId), null);
        assertEquals("pending", checked.get("status"));
        assertEquals(answerSign, checked.get("signature"));
        Map<?, ?> v3 = post("/v3/queryorder", map("orderId", orderId), null);
        // The v3 query reports the merchant's reference as orderId, not the service's order id.
        assertEquals(reference, v3.get("orderId"));
        assertEquals("pending", v3.get("status"));
        assertEquals("pending", get("/org/app/query?order_id=" + orderId, shop.login).get("status"));

        // Marking the order success directly lets the paid path be checked without a gateway
        // notice; the API then reports it as "paid".
        orders.updateOrder(orderId, TransactionStatus.success, UTCTime.getUTCTime());
        // With is_block added, the signature is built by sign over all the query fields rather
        // than by hmac over the reference and user id.
        String signed = sign(map("merchant_reference", reference, "user_id", user, "is_block", "1"), shop.key);
        assertEquals("paid", get("/v2/transaction/" + reference + "?user_id=" + user + "&is_block=1&signature=" + signed, null).get("status"));
        assertEquals("paid", get("/org/app/query?order_id=" + orderId + "&is_block=1", shop.login).get("status"));
    }

    @Test
    public void orderQueriesRefuseForgedSignaturesAndUnknownOrders() {
        Shop shop = shop(1, "10", "POLIPAY");
        String reference = "ref" + unique();
        placedOrder(shop, reference);
        String user = shop.login.userId;
        // A signature made under another key is refused with 206, and the order's existence is not
        // revealed.
        assertCode(206, get("/v2/transaction/" + reference + "?user_id=" + user + "&signature=" + hmac(reference + user, "wrong"), null));
        // An unknown reference gives 201 on every query route, signed or logged in.
        assertCode(201, get("/v2/transaction/none?user_id=" + user + "&signature=" + hmac("none" + user, shop.key), null));
        assertCode(201, post("/v2/queryOrder", map("orderId", "none"), null));
        assertCode(201, post("/v3/queryorder", map("orderId", "none"), null));
        assertCode(201, get("/org/app/query?order_id=none", shop.login));
    }

    @Test
    public void ratesAndFeesComeFromTheFxRatesAndTheWalletsPricingPlan() {
        Map<?, ?> rates = get("/v2/rate", null);
        // The rates come back as text with five decimals, such as "4.65000".
        assertEquals("4.65000", rates.get("nzd"));
        assertEquals("4.90000", rates.get("aud"));
        Shop shop = shop(1, "1,2", "WECHAT", "ALIPAY");
        String user = shop.login.userId;
        Map<String, Object> query = map("user_id", user, "wallet_id", shop.wallet);
        Map<?, ?> all = get("/v2/all_rate?user_id=" + user + "&wallet_id=" + shop.wallet + "&signature=" + sign(query, shop.key), null);
        assertCode(0, all);
        // all_rate gives rates as numbers and the margin as a fraction (0.02), while /v2/margin,
        // rateinfo and barcode_margin_rate below give the same margin as a percent (2.0).
        assertEquals(4.65, ((Number) all.get("alipay")).doubleValue(), 0);
        assertEquals(4.65, ((Number) all.get("wechat_off")).doubleValue(), 0);
        assertEquals(0.02, ((Number) all.get("margin_alipay")).doubleValue(), 0);
        Map<?, ?> detail = get("/v2/detail/" + shop.wallet + "?user_id=" + user + "&signature=" + hmac(shop.wallet + user, shop.key), null);
        assertEquals("NZD", detail.get("currency"));
        // The wallet's payment methods are joined by a comma in no fixed order, so either order is
        // accepted.
        assertTrue(String.valueOf(detail.get("paymentMethod")).matches("(Wechat,Alipay|Alipay,Wechat)"));
        Shop none = shop(1, "");
        detail = get("/v2/detail/" + none.wallet + "?user_id=" + none.login.userId + "&signature=" + hmac(none.wallet + none.login.userId, none.key), null);
        assertCode(0, detail);
        // A wallet without payment methods still answers with code 0 and an empty paymentMethod.
        assertEquals("", detail.get("paymentMethod"));
        Map<?, ?> margin = get("/v2/margin?target=" + shop.wallet, shop.login);
        assertEquals(2.0, ((Number) margin.get("wechat")).doubleValue(), 0);
        Map<?, ?> info = (Map<?, ?>) get("/v2/rateinfo/alipay/online/" + shop.wallet, null).get("data");
        assertEquals(4.65, ((Number) info.get("rate")).doubleValue(), 0);
        assertEquals(2.0, ((Number) info.get("charge")).doubleValue(), 0);
        Map<?, ?> barcode = (Map<?, ?>) ((List<?>) get("/org/barcode_margin_rate/" + shop.wallet, shop.login).get("result")).get(0);
        assertEquals("ALIPAY", barcode.get("gateway"));
        assertEquals(2.0, ((Number) barcode.get("margin")).doubleValue(), 0);

        Shop poli = shop(1, "10", "POLIPAY");
        String orderId = placedOrder(poli, "ref" + unique());
        // Priced by order id, the rate info names the order's wallet and that wallet's charge.
        Map<?, ?> order = (Map<?, ?>) get("/v2/rateinfo/order/polipay/" + orderId, null).get("data");
        assertEquals(poli.wallet, order.get("accountCode"));
        assertEquals(2.0, ((Number) order.get("charge")).doubleValue(), 0);
    }

    // the Epay wallet W00000001 and its plans are seed data (data.sql)
    @Test
    public void theEpayWalletIsPricedFromItsPlanAndTheFxRate() {
        Map<?, ?> alipay = (Map<?, ?>) get("/v2/rateinfo/epay/alipay", null).get("data");
        assertEquals("W00000001", alipay.get("accountCode"));
        assertEquals("NZD", alipay.get("currency"));
        assertEquals(4.65, ((Number) alipay.get("rate")).doubleValue(), 0);
        assertEquals(1.5, ((Number) alipay.get("charge")).doubleValue(), 0);
        Map<?, ?> wechat = (Map<?, ?>) get("/v2/rateinfo/epay/wechat", null).get("data");
        assertEquals(2.0, ((Number) wechat.get("charge")).doubleValue(), 0);
        Map<?, ?> margin = get("/v2/margin?target=epay", appUser());
        assertEquals(1.5, ((Number) margin.get("alipay")).doubleValue(), 0);
    }

    @Test
    public void rateQueriesCheckTheMerchantsSignatureAndLogin() {
        Shop shop = shop(1, "1,2", "WECHAT", "ALIPAY");
        String user = shop.login.userId;
        assertCode(206, get("/v2/all_rate?user_id=" + user + "&wallet_id=" + shop.wallet + "&signature=forged", null));
        assertCode(206, get("/v2/detail/" + shop.wallet + "?user_id=" + user + "&signature=forged", null));
        // Without a login the margin route answers HTTP 401 rather than a result code.
        assertEquals(401, exchange(HttpMethod.GET, "/v2/margin?target=" + shop.wallet, null, null).getStatusCodeValue());
        // An unknown wallet code gives 651.
        assertCode(651, get("/v2/rateinfo/alipay/online/W999999999", null));
    }

    @Test
    public void payersAndMerchantsListTheOnlineBanksAndPayEaseCompanies() {
        List<?> banks = (List<?>) get("/v2/banklist", null).get("banklist");
        assertEquals("Local Online Bank A", ((Map<?, ?>) banks.get(0)).get("bank_name"));
        Shop shop = shop(null, null);
        Map<?, ?> companies = (Map<?, ?>) get("/org/paycompany/payease", shop.login).get("payEaseCompanies");
        // The PayEase companies come grouped by a key; the first entry under "5" is checked.
        Map<?, ?> cny = (Map<?, ?>) ((List<?>) companies.get("5")).get(0);
        assertEquals("10001", cny.get("accountNo"));
        assertEquals(401, exchange(HttpMethod.GET, "/org/paycompany/payease", null, null).getStatusCodeValue());
    }
}
