/*
 * Tests paying invoices made through the merchant API. It covers an Alipay payment started from
 * the web, the API or the app, a payment from an app user's wallet balance, a POLi payment with
 * currency exchange, and the signed result sent on to the merchant's notify URL. Most tests start
 * from individualShop(), whose 2% Alipay plan lets its invoices be paid online; payers come from
 * payer(), which sets PAYMENT_PASSWORD and a balance. The tests expect the invoice status to be 0
 * before any payment starts, including after a cancel, 1 once a gateway payment starts, and 3 once
 * it is paid.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Paying an invoice online or from the e-wallet, and telling the merchant. */
public class InvoicePaymentJobsTest extends InvoiceJobTestBase {

    /**
     * Reads the status from the public invoice page, which needs no login.
     */
    private int status(String invoice) {
        return ((Number) get("/invoice/" + invoice, null).get("status")).intValue();
    }

    @Test
    public void aPayerStartsAGatewayPaymentOfAnInvoice() {
        Shop shop = individualShop();
        String invoice = apiInvoice(shop, "9.90");
        // The rate info answers 201 before the invoice is paid.
        assertCode(201, get("/v2/rateinfo/invoice/alipay/" + invoice, null));

        // A web payment starts without a login; its answer is signed as the HMAC of the nonce
        // followed by host_url, under the shop's key, and the invoice moves to status 1.
        Map<?, ?> web = post("/v2/transaction/invoice/" + invoice + "/alipay", null, null);
        assertCode(0, web);
        String hostUrl = (String) web.get("host_url");
        assertTrue(hostUrl.endsWith("/pay/"));
        assertEquals(hmac(web.get("nonce") + hostUrl, shop.key), web.get("signature"));
        assertEquals(1, status(invoice));
        // Starting again through the API gives a new nonce, so the two starts are signed over
        // different messages.
        Map<?, ?> api = post("/v2/invoice/pay", map("invoice_id", invoice, "payment_method", "alipay"), null);
        assertCode(0, api);
        assertTrue(!web.get("nonce").equals(api.get("nonce")));

        // once paid, the invoice shows the gateway's rate and the merchant's charge
        assertCode(0, payFromWallet(payer("20"), invoice, PAYMENT_PASSWORD));
        // Both values must match exactly, with zero tolerance.
        Map<?, ?> rate = (Map<?, ?>) get("/v2/rateinfo/invoice/alipay/" + invoice, null).get("data");
        assertEquals(4.65, ((Number) rate.get("rate")).doubleValue(), 0);
        assertEquals(2.0, ((Number) rate.get("charge")).doubleValue(), 0);
    }

    @Test
    public void onlyOpenInvoicesCanBePaidOnline() throws InterruptedException {
        Shop shop = individualShop();
        // Cash is refused as an online method with code 207, and an unknown invoice id with 210.
        assertCode(207, post("/v2/transaction/invoice/" + apiInvoice(shop, "1.00") + "/cash", null, null));
        assertCode(210, post("/v2/invoice/pay", map("invoice_id", "no" + unique(), "payment_method", "alipay"), null));

        String cancelled = apiInvoice(shop, "2.00");
        // The cancel goes through the signed merchant API DELETE. After it, the API, the app and
        // the web routes all answer 758 and the status stays 0.
        assertCode(0, exchange(org.springframework.http.HttpMethod.DELETE, "/v2/invoice",
                signed(map("user_id", shop.login.userId, "invoice_id", cancelled), shop.key), null).getBody());
        assertCode(758, post("/v2/invoice/pay", map("invoice_id", cancelled, "payment_method", "alipay"), null));
        Login app = payer("20");
        assertCode(758, post("/org/app/invoice/create_order", map("invoice_id", cancelled, "payment_method", "alipay", "source", "ios"), app));
        assertCode(758, post("/v2/transaction/invoice/" + cancelled + "/alipay", null, null));
        assertEquals(0, status(cancelled));

        String paid = apiInvoice(shop, "3.00");
        assertCode(0, payFromWallet(app, paid, PAYMENT_PASSWORD));
        // A paid invoice answers 755 from both the web and the app.
        assertCode(755, post("/v2/transaction/invoice/" + paid + "/alipay", null, null));
        assertCode(755, post("/org/app/invoice/create_order", map("invoice_id", paid, "payment_method", "alipay", "source", "ios"), app));

        // an app order for an open invoice makes it pending and answers the order signed for the payer's Alipay app
        String open = apiInvoice(shop, "4.00");
        // The app order's gatewaydata must be RSA-signed, and starting it moves the invoice to
        // status 1.
        Map<?, ?> appOrder = post("/org/app/invoice/create_order", map("invoice_id", open, "payment_method", "alipay", "source", "ios"), app);
        assertCode(0, appOrder);
        Map<?, ?> signedOrder = (Map<?, ?>) appOrder.get("gatewaydata");
        assertEquals("RSA", signedOrder.get("sign_type"));
        assertNotNull(signedOrder.get("sign"));
        assertEquals(1, status(open));

        // period_time goes in as an extra API field; the 2.1 s sleep is expected to outlast a
        // period_time of 1, so paying then answers 759.
        String shortLived = apiInvoice(shop, "5.00", "period_time", 1);
        Thread.sleep(2100);
        assertCode(759, post("/v2/invoice/pay", map("invoice_id", shortLived, "payment_method", "alipay"), null));
    }

    @Test
    public void anAppUserPaysAnInvoiceFromTheWallet() {
        Shop shop = individualShop();
        String invoice = apiInvoice(shop, "5.00");
        Login payer = payer("100");
        String payerWallet = walletOf(payer);

        // From a balance of 100, paying 5.00 leaves 95; the fresh merchant wallet goes from 0 to
        // 5, so the merchant gets the full amount; the id starts with L and the status becomes 3.
        Map<?, ?> paid = payFromWallet(payer, invoice, PAYMENT_PASSWORD);
        assertCode(0, paid);
        assertTrue(paid.get("transactionId").toString().startsWith("L"));
        assertAmount("95", balanceOf(payerWallet));
        assertAmount("5", balanceOf(shop.wallet));
        assertEquals(3, status(invoice));
        // the result the payer's page takes back to the merchant is signed over the reference it sends, here none
        assertEquals("merchant_reference=&payment_method=misara&status=paid&currency=NZD&amount=5.00&signature="
                + hmac("misara" + "paid" + "NZD" + "5.00", shop.key), get("/v2/invoice/inner/" + invoice, null).get("return_query"));
        // a paid invoice is not charged again
        assertCode(755, payFromWallet(payer, invoice, PAYMENT_PASSWORD));
        // The refused second payment leaves the balance at 95.
        assertAmount("95", balanceOf(payerWallet));
    }

    @Test
    public void theWalletPaymentNeedsThePasswordTheMoneyAndThePermission() {
        Shop shop = individualShop();
        String invoice = apiInvoice(shop, "50.00");
        Login payer = payer("10");
        // The checks run in this order: without invoice_id the code is 204, an unknown id gives
        // 752, and a wrong password gives 101 even though the balance of 10 is also short. Only
        // the right password reaches the funds check, where 10 < 50 gives 2008.
        assertCode(204, post("/org/invoice/wallet/towallet", map("paymentMethod", "misara", "password", PAYMENT_PASSWORD), payer));
        assertCode(752, payFromWallet(payer, "no" + unique(), PAYMENT_PASSWORD));
        assertCode(101, payFromWallet(payer, invoice, "654321"));
        assertCode(2008, payFromWallet(payer, invoice, PAYMENT_PASSWORD));
        // exchanging currency (by POLi) needs the transfer permission, which sign-up does not give
        assertCode(1101, post("/org/invoice/wallet/towallet", map("invoice_id", invoice, "paymentMethod", "poli", "func", "ccfx"), payer));
        // None of the refused attempts moved the invoice off status 0.
        assertEquals(0, status(invoice));
    }

    @Test
    public void anInvoicePaidByPoliCreditsTheMerchant() {
        Shop payee = shop();
        // The payee's wallet gets payment methods "10" and a zero-margin POLIPAY online plan.
        setPaymentMethods(payee.wallet, "10");
        pricingPlan(payee, "POLIPAY", "online", 0, "NZD", "0", false);
        String invoice = apiInvoice(payee, "7.50");
        Shop payer = shop();

        // The payer here is a company shop's login, not an app user; the answer gives a url to
        // open.
        Map<?, ?> started = post("/org/invoice/wallet/towallet", map("invoice_id", invoice, "paymentMethod", "polipay", "func", "ccfx"), payer.login);
        assertCode(0, started);
        // Opening the url without following redirects answers 302.
        assertEquals(302, browse((String) started.get("url"), null).getStatusCodeValue());

        // The 7.50 is held in the payee's unavailable_amount, and the payer's stays 0.
        String unavailable = "select unavailable_amount from d_wallet where code = ?";
        assertAmount("7.50", jdbc.queryForObject(unavailable, java.math.BigDecimal.class, payee.wallet));
        assertAmount("0", jdbc.queryForObject(unavailable, java.math.BigDecimal.class, payer.wallet));
    }

    @Test
    public void thePaidInvoiceIsReportedSignedToTheMerchantsNotifyUrl() throws InterruptedException {
        Shop shop = individualShop();
        // A unique site name keys both the notify URL and the stub query, so only this test's
        // notices are counted.
        String site = "shop" + unique();
        String invoice = apiInvoice(shop, "4.00", "customer_order_id", "o-" + site, "customer_reference", "REF-" + site,
                "notify_url", stubsUrl + "/merchant/notify/" + site);
        String txn = (String) payFromWallet(payer("10"), invoice, PAYMENT_PASSWORD).get("transactionId");

        // the callback worker takes the payment result from the queue and the service relays it,
        // marking the order notified once the merchant has answered
        await(() -> Integer.valueOf(1).equals(jdbc.queryForObject(
                "SELECT notification_flag FROM d_transaction_order WHERE order_id = ?", Integer.class, txn)));
        // The notice maps the invoice id to order_id and the customer fields to merchant fields.
        // It is signed over the reference, method, status, currency and amount under the shop key,
        // as return_query is above with an empty reference.
        List<?> notified = stub("/merchant/notified?shop=" + site);
        assertEquals(1, notified.size());
        Map<?, ?> note = (Map<?, ?>) notified.get(0);
        assertEquals(invoice, note.get("order_id"));
        assertEquals("o-" + site, note.get("merchant_order_id"));
        assertEquals("REF-" + site, note.get("merchant_reference"));
        assertEquals(hmac("REF-" + site + "misara" + "paid" + "NZD" + "4.00", shop.key), note.get("signature"));

        // a payment result whose signature does not match is not relayed
        postForm("/v2/invoice/notify", map("order_id", txn, "status", "failed", "currency", "NZD", "amount", "4.00",
                "payment_method", "misara", "signature", hmac(invoice + "misara" + "failed" + "NZD" + "4.00", "not-the-key")));
        // A result signed with another key leaves the count at one notice.
        assertEquals(1, ((List<?>) stub("/merchant/notified?shop=" + site)).size());
    }
}
