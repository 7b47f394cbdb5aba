/*
 * Exercises the /org/daigou endpoints of a logged-in shop: order() creates an order with a CNY
 * amount and one parcel, modify() sends PUT edits, and orders() reads the list with an optional
 * filter. The tests follow an order from created through edits to cancellation and check that
 * another organisation cannot read or change it. Others send an order once as an invoice in the
 * shop's CNY wallet and mark it paid either by hand or through a wallet payment and the invoice
 * notify. The last test posts courier events to stubsUrl and reads them back through /v2/express.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.misara.merchant.service.ITransactionOrderModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Purchasing-agent (daigou) orders, their invoices, and parcel tracking. */
public class DaigouJobsTest extends InvoiceJobTestBase {

    /**
     * Called directly in the paid-invoice test to settle the invoice's order in process rather
     * than over HTTP.
     */
    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    private String order(Shop shop, String amount) {
        // Each order gets a fresh FY-prefixed parcel number with an empty picture list; the
        // generated order_id is returned once code 0 is asserted.
        Map<?, ?> created = post("/org/daigou", map("cny_amount", amount, "reference", "Milk powder", "payer", "Li",
                "express", Collections.singletonList(map("number", "FY" + unique(), "pictures", Collections.emptyList()))), shop.login);
        assertCode(0, created);
        return (String) created.get("order_id");
    }

    private Map<?, ?> modify(Shop shop, Object... fields) {
        // The PUT answer's status shows the order's state after the edit, e.g. canceled or paid.
        return exchange(HttpMethod.PUT, "/org/daigou", map(fields), shop.login).getBody();
    }

    private List<?> orders(Shop shop, String filter) {
        // A null filter leaves the parameter out; when nothing matches, the list key is absent, so
        // the result is null, as after a cancellation.
        return (List<?>) get("/org/daigous?limit=10" + (filter == null ? "" : "&filter=" + filter), shop.login).get("list");
    }

    @Test
    public void daigouOrdersAreCreatedEditedListedAndCancelled() {
        Shop shop = individualShop();
        String id = order(shop, "88.50");
        Map<?, ?> order = get("/org/daigou/" + id, shop.login);
        assertCode(0, order);
        assertEquals("created", order.get("status"));
        assertEquals(1, ((List<?>) order.get("express")).size());

        modify(shop, "order_id", id, "cny_amount", "90.00", "reference", "Milk powder x2", "payer", "Wang");
        order = get("/org/daigou/" + id, shop.login);
        // The amount comes back as a string with six decimals, so 90.00 reads as 90.000000.
        assertEquals("90.000000", order.get("cny_amount"));
        assertEquals("Milk powder x2", order.get("reference"));
        // The order is still unpaid after the edit, so the unpaid filter lists it first.
        assertEquals(id, ((Map<?, ?>) orders(shop, "unpaid").get(0)).get("order_id"));
        assertEquals("Wang", ((Map<?, ?>) orders(shop, null).get(0)).get("payer"));

        // delete=true answers canceled; afterwards the unfiltered list is null and a further edit
        // answers code 1.
        assertEquals("canceled", modify(shop, "order_id", id, "delete", true).get("status"));
        assertNull(orders(shop, null));
        assertCode(1, modify(shop, "order_id", id, "cny_amount", "1.00"));
    }

    @Test
    public void ordersNeedAnAmountOrParcelsAndStayWithTheirOrganisation() {
        Shop shop = individualShop();
        // A body with only a reference, and neither an amount nor parcels, is refused with HTTP
        // 400 rather than a JSON code.
        ResponseEntity<Map> empty = exchange(HttpMethod.POST, "/org/daigou", map("reference", "nothing"), shop.login);
        assertEquals(400, empty.getStatusCodeValue());
        String id = order(shop, "10.00");
        Shop other = individualShop();
        // Another organisation gets code 400 both reading and cancelling, and the order stays
        // created for its owner.
        assertCode(400, get("/org/daigou/" + id, other.login));
        assertCode(400, modify(other, "order_id", id, "delete", true));
        // An unknown id answers 201 for the owner.
        assertCode(201, get("/org/daigou/no" + unique(), shop.login));
        assertEquals("created", get("/org/daigou/" + id, shop.login).get("status"));
        // an edit that sends delete=false still marks the order paid by hand
        assertEquals("paid", modify(shop, "order_id", id, "delete", false, "manual_paid", true).get("status"));
    }

    @Test
    public void aDaigouOrderIsSentOnceAsAnInvoiceInItsCnyWallet() {
        Shop shop = individualShop();
        String id = order(shop, "88.50");
        Map<?, ?> sent = post("/org/daigou/send", map("order_id", id), shop.login);
        assertCode(0, sent);
        assertEquals("pending", sent.get("status"));
        String invoice = (String) sent.get("invoice_id");
        // The invoice URL ends with /invoice/ and the invoice id, which the public GET below reads
        // without a login.
        assertTrue(sent.get("invoice_url").toString().endsWith("/invoice/" + invoice));
        Map<?, ?> shown = get("/invoice/" + invoice, null);
        // 88.50 comes back as the number 88.5, and the invoice sits in the shop's own wallet.
        assertEquals(88.5, ((Number) shown.get("amount")).doubleValue(), 0);
        assertEquals(shop.wallet, shown.get("walletCode"));
        // A second send returns the same invoice id instead of making another invoice.
        assertEquals(invoice, post("/org/daigou/send", map("order_id", id), shop.login).get("invoice_id"));

        // marked paid by hand, the order's invoice can no longer be paid
        assertEquals("paid", modify(shop, "order_id", id, "manual_paid", true).get("status"));
        assertEquals(1, orders(shop, "manual_paid").size());
        // The inner invoice read now answers 758, the same code a cancelled invoice gives in the
        // invoice API tests.
        assertCode(758, get("/v2/invoice/inner/" + invoice, null));
    }

    @Test
    public void sendingNeedsAnAmountAndACnyWallet() {
        Shop shop = individualShop();
        Map<?, ?> parcelsOnly = post("/org/daigou", map("express", Collections.singletonList(map("number", "FY" + unique()))), shop.login);
        // An order with parcels but no cny_amount cannot be sent: code 204.
        assertCode(204, post("/org/daigou/send", map("order_id", parcelsOnly.get("order_id")), shop.login));
        Shop nzdShop = shop();
        String id = (String) post("/org/daigou", map("cny_amount", "5.00"), nzdShop.login).get("order_id");
        // The order of nzdShop answers 424 when its owner sends it, and 400 when the other shop
        // tries to send it.
        assertCode(424, post("/org/daigou/send", map("order_id", id), nzdShop.login));
        assertCode(400, post("/org/daigou/send", map("order_id", id), shop.login));
    }

    @Test
    public void aPaidDaigouInvoiceMarksItsOrderPaid() {
        Shop shop = individualShop();
        String id = order(shop, "6.00");
        String invoice = (String) post("/org/daigou/send", map("order_id", id), shop.login).get("invoice_id");
        // A payer made by payer("10") pays the 6.00 invoice from its wallet; the returned
        // transactionId is the order id that the update below changes.
        String txn = (String) payFromWallet(payer("10"), invoice, PAYMENT_PASSWORD).get("transactionId");
        // a gateway's payment leaves an exchange rate and the merchant's fee on the order; the daigou
        // keeps the fee when the payment settles the invoice and when it is notified
        jdbc.update("UPDATE d_transaction_order SET rate = 4.8, merchant_fee = 0.12 WHERE order_id = ?", txn);
        String fee = "SELECT fee FROM d_daigou WHERE id = ?";
        // Loads the order by its invoice id and settles it in process; the d_daigou fee then reads
        // 0.12, the merchant_fee just written.
        transactionOrderModule.updateInvoice(transactionOrderModule.getOrderByInvoiceId(invoice), false);
        assertAmount("0.12", jdbc.queryForObject(fee, BigDecimal.class, id));

        // The notify signature is an HMAC with the shop key over invoice id, payment method,
        // status, currency and amount joined in that order.
        postForm("/v2/invoice/notify", map("order_id", txn, "status", "paid", "currency", "CNY", "amount", "6.00", "payment_method", "misara",
                "signature", hmac(invoice + "misara" + "paid" + "CNY" + "6.00", shop.key)));
        Map<?, ?> order = get("/org/daigou/" + id, shop.login);
        assertEquals("paid", order.get("status"));
        assertEquals("misara", order.get("payment_method"));
        assertTrue(order.get("paid_time_str").toString().length() > 0);
        // The fee is still 0.12 after the notify.
        assertAmount("0.12", jdbc.queryForObject(fee, BigDecimal.class, id));
    }

    @Test
    public void aParcelIsTrackedAtTheCourier() {
        String parcel = "FY" + unique();
        // Two FLY events for the same parcel number are posted to stubsUrl's /express/parcels.
        rest.postForObject(stubsUrl + "/express/parcels", map("no", parcel, "type", "FLY", "time", "2026-01-01 10:00:00", "context", "Picked up in Auckland"), String.class);
        rest.postForObject(stubsUrl + "/express/parcels", map("no", parcel, "type", "FLY", "time", "2026-01-03 09:00:00", "context", "Arrived in Shanghai"), String.class);

        Map<?, ?> tracked = get("/v2/express?order=" + parcel + "&express=1", null);
        // With express=1 both events come back in the order they were posted, so index 1 is the
        // later one; without express the call still answers 0.
        assertCode(0, tracked);
        List<?> events = (List<?>) ((Map<?, ?>) tracked.get("express")).get("data");
        assertEquals(2, events.size());
        assertEquals("Arrived in Shanghai", ((Map<?, ?>) events.get(1)).get("context"));
        assertCode(0, get("/v2/express?order=" + parcel, null));

        Map<?, ?> unknown = get("/v2/express?order=no" + unique(), null);
        // An unknown number answers code 1 with a message starting "no FLY parcel", and express=9
        // leaves the express key out.
        assertCode(1, unknown);
        assertTrue(unknown.get("message").toString().startsWith("no FLY parcel"));
        assertNull(get("/v2/express?order=" + parcel + "&express=9", null).get("express"));
    }
}
