/*
 * Calls the /v2/invoice API the way a merchant system does, with every request signed by a shop's
 * key, and checks the answer codes and the stored invoice. signedGet() appends the query
 * parameters and a signature over them, while POST, PUT and DELETE bodies are signed with
 * signed(). The tests create, modify, read, cancel and list an invoice, and probe tampered,
 * duplicate, malformed and foreign requests. They also refund a wallet-paid invoice once and check
 * which refund requests are refused.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriComponentsBuilder;

/** The invoice API that merchants' systems call, signed with their API key. */
public class InvoiceApiJobsTest extends InvoiceJobTestBase {

    private Map<?, ?> signedGet(String path, Shop shop, Object... params) {
        Map<String, Object> query = map(params);
        UriComponentsBuilder uri = UriComponentsBuilder.fromPath(path);
        query.forEach(uri::queryParam);
        // The signature is computed over the parameters before it is added, so it is not part of
        // what it signs.
        uri.queryParam("signature", sign(query, shop.key));
        return rest.getForObject(uri.build().toUriString(), Map.class);
    }

    @Test
    public void aMerchantSystemCreatesModifiesReadsListsAndCancelsAnInvoice() {
        Shop shop = shop();
        String order = "order-" + unique();
        Map<?, ?> created = post("/v2/invoice", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet,
                "amount", "9.90", "customer_order_id", order, "qrcode", true), shop.key), null);
        assertCode(0, created);
        String id = (String) created.get("invoice_id");
        assertTrue(created.get("invoice_url").toString().endsWith("/invoice/" + id));
        assertTrue(created.get("qrcode_pic").toString().startsWith("data:image/png;base64,"));

        assertCode(0, exchange(HttpMethod.PUT, "/v2/invoice", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet,
                "invoice_id", id, "amount", "11.00", "customer_reference", "REF-2"), shop.key), null).getBody());
        Map<?, ?> read = signedGet("/v2/invoice", shop, "user_id", shop.login.userId, "customer_order_id", order);
        assertCode(0, read);
        assertEquals(id, read.get("invoice_id"));
        assertEquals(11.0, ((Number) read.get("amount")).doubleValue(), 0);
        assertEquals("REF-2", read.get("customer_reference"));
        assertEquals("sent", read.get("status"));

        assertCode(0, exchange(HttpMethod.DELETE, "/v2/invoice", signed(map("user_id", shop.login.userId, "invoice_id", id), shop.key), null).getBody());
        String today = LocalDate.now(ZoneOffset.UTC) + " 00:00:00";
        // The list request is signed over only user_id and start_time, which is today at midnight
        // UTC, so it covers the invoice made in this test.
        List<?> listed = rest.getForObject(UriComponentsBuilder.fromPath("/v2/invoices").queryParam("user_id", shop.login.userId)
                .queryParam("start_time", today).queryParam("signature", sign(map("user_id", shop.login.userId, "start_time", today), shop.key))
                .build().toUriString(), List.class);
        // Only the one invoice, though cancelled, is listed for this shop.
        assertEquals(1, listed.size());
        assertEquals(order, ((Map<?, ?>) listed.get(0)).get("customer_order_id"));
        // listing keeps the invoice cancelled
        assertCode(758, get("/v2/invoice/inner/" + id, null));
    }

    @Test
    public void requestsMustBeSignedByTheMerchantAndKeepItsRules() {
        Shop shop = shop();
        Map<String, Object> create = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "5.00", "customer_order_id", "o" + unique());
        Map<String, Object> forged = signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "1.00"), shop.key);
        // The body was signed with amount 1.00, so the 5000.00 put in afterwards is not covered by
        // the signature and the request answers 206.
        forged.put("amount", "5000.00");
        assertCode(206, post("/v2/invoice", forged, null));
        // Signing with a key that is not the shop's also answers 206.
        assertCode(206, post("/v2/invoice", signed(create, "not-the-key"), null));
        String id = (String) post("/v2/invoice", signed(create, shop.key), null).get("invoice_id");
        // signed() put a signature into create, so it is removed before signing again; sending the
        // same customer_order_id a second time answers 219.
        create.remove("signature");
        assertCode(219, post("/v2/invoice", signed(create, shop.key), null));
        // An amount with three decimals, 1.005, answers 3.
        assertCode(3, post("/v2/invoice", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "1.005"), shop.key), null));

        // Signing with a different shop's key while naming this shop's user answers 206.
        assertCode(206, signedGet("/v2/invoice", shop(), "user_id", shop.login.userId, "invoice_id", id));
        Shop other = shop();
        // Another merchant, correctly signed for itself, cannot modify this invoice: code 111.
        assertCode(111, exchange(HttpMethod.PUT, "/v2/invoice", signed(map("user_id", other.login.userId, "wallet_id", other.wallet,
                "invoice_id", id, "amount", "1.00"), other.key), null).getBody());
        String token = "SELECT token FROM d_invoice WHERE order_id = ?";
        String before = jdbc.queryForObject(token, String.class, id);
        // Reading another merchant's invoice answers 553, and the invoice's token is the same
        // before and after the refused read.
        assertCode(553, signedGet("/v2/invoice", other, "user_id", other.login.userId, "invoice_id", id));
        assertEquals(before, jdbc.queryForObject(token, String.class, id));

        // For neo-invoice, the shop's own key answers 0, another shop's key 206, and a missing
        // wallet_id 207.
        assertCode(0, post("/v2/neo-invoice", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "3.00"), shop.key), null));
        assertCode(206, post("/v2/neo-invoice", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "3.00"), other.key), null));
        assertCode(207, post("/v2/neo-invoice", signed(map("user_id", shop.login.userId, "amount", "3.00"), shop.key), null));
    }

    @Test
    public void aMerchantRefundsAPaidInvoice() {
        Shop shop = individualShop();
        String order = "o" + unique();
        // apiInvoice() creates the 5.00 invoice through the API with the extra customer_order_id,
        // and the payer made by payer("50") pays it from its wallet.
        String invoice = apiInvoice(shop, "5.00", "customer_order_id", order);
        Login payer = payer("50");
        Map<?, ?> paid = payFromWallet(payer, invoice, PAYMENT_PASSWORD);
        assertCode(0, paid);
        Map<?, ?> read = signedGet("/v2/invoice", shop, "user_id", shop.login.userId, "customer_order_id", order);
        assertEquals("misara", read.get("paid_method"));
        // The return_query carries status=paid between other parameters.
        assertTrue(read.get("return_query").toString().contains("&status=paid&"));

        Map<String, Object> request = signed(map("user_id", shop.login.userId, "invoice_id", invoice, "reference", "r1"), shop.key);
        assertCode(0, post("/v2/invoice/refund", request, null));
        // refunded in full: nothing is left to refund
        assertEquals(2, ((Map<?, ?>) get("/org/transactions/" + paid.get("transactionId"), shop.login).get("order")).get("refundFlag"));
        // Sending the same signed request a second time answers 563.
        assertCode(563, post("/v2/invoice/refund", request, null));
    }

    @Test
    public void onlyTheMerchantsOwnPaidInvoicesAreRefunded() {
        Shop shop = individualShop();
        String unpaid = apiInvoice(shop, "5.00");
        // Codes in the order checked: wrong key 206, no invoice_id 550, unknown invoice 551, an
        // unpaid invoice 553, and another merchant naming this invoice also 553.
        assertCode(206, post("/v2/invoice/refund", signed(map("user_id", shop.login.userId, "invoice_id", unpaid), "not-the-key"), null));
        assertCode(550, post("/v2/invoice/refund", signed(map("user_id", shop.login.userId), shop.key), null));
        assertCode(551, post("/v2/invoice/refund", signed(map("user_id", shop.login.userId, "invoice_id", "no" + unique()), shop.key), null));
        assertCode(553, post("/v2/invoice/refund", signed(map("user_id", shop.login.userId, "invoice_id", unpaid), shop.key), null));
        Shop other = shop();
        assertCode(553, post("/v2/invoice/refund", signed(map("user_id", other.login.userId, "invoice_id", unpaid), other.key), null));
    }
}
