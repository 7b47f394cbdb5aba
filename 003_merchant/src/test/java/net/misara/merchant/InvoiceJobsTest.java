/*
 * Tests the merchant portal's invoice jobs over HTTP. Drafts are saved, edited, duplicated and
 * deleted. A draft is then sent as an invoice, which mails the payer and can be resent, shared,
 * listed, copied back to a draft and deleted. The public page shows the payer the invoice and its
 * gateways. Each test makes fresh shops through shop(), so a new shop's draft list starts empty
 * and index 0 is its only draft; a second shop checks that one organisation's login gets error
 * codes, never the first shop's data.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/** A merchant's invoices in the portal, and the payer's view of one. */
public class InvoiceJobsTest extends InvoiceJobTestBase {

    /**
     * The one attachment list put into every body that invoice() builds; the tests expect a portal
     * send without attachments to be refused with code 3.
     */
    private static final Object ATTACHMENTS = Collections.singletonList(map("name", "quote.pdf", "url", "http://files.example/quote.pdf"));

    /**
     * Callers add "id" to edit or send an existing draft, or remove "attachments" to test the
     * check; unique() keeps each reference distinct between runs.
     */
    private Map<String, Object> invoice(Shop shop, String payerEmail, Object amount) {
        return map("walletCode", shop.wallet, "amount", amount, "customerName", "Bob", "contactEmail", payerEmail,
                "description", "Garden work", "reference", "R-" + unique(), "attachments", ATTACHMENTS);
    }

    /**
     * Lists the drafts as the shop's own login sees them and unwraps page.result.
     */
    private List<?> drafts(Shop shop) {
        return (List<?>) ((Map<?, ?>) get("/org/invoice/drafts", shop.login).get("page")).get("result");
    }

    @Test
    public void draftsAreSavedEditedDuplicatedAndDeleted() {
        Shop shop = shop();
        assertCode(0, post("/org/invoice/drafts", invoice(shop, "bob@example.com", 12.5), shop.login));
        // The new draft's id is taken from the listing; the shop is fresh, so its only draft is at
        // index 0.
        String id = (String) ((Map<?, ?>) drafts(shop).get(0)).get("id");

        Map<String, Object> edit = invoice(shop, "bob@example.com", 20);
        edit.put("id", id);
        // The PUT carries the draft id in the body, not the path; reading it back must show the
        // amount changed from 12.5 to 20.
        assertCode(0, exchange(HttpMethod.PUT, "/org/invoice/drafts", edit, shop.login).getBody());
        Map<?, ?> draft = (Map<?, ?>) get("/org/invoice/drafts/" + id, shop.login).get("draft");
        assertEquals(20.0, ((Number) draft.get("amount")).doubleValue(), 0);

        // Duplicating before deleting leaves exactly one draft, the copy, while the deleted
        // original now answers 751.
        String copy = (String) post("/org/invoice/drafts/dup/" + id, null, shop.login).get("id");
        assertCode(0, exchange(HttpMethod.DELETE, "/org/invoice/drafts/" + id, null, shop.login).getBody());
        assertCode(751, get("/org/invoice/drafts/" + id, shop.login));
        assertEquals(1, drafts(shop).size());
        assertEquals(copy, ((Map<?, ?>) drafts(shop).get(0)).get("id"));
    }

    @Test
    public void draftsStayWithinTheirOrganisationAndTheUsersWallets() {
        Shop shop = shop();
        Shop other = shop();
        assertCode(0, post("/org/invoice/drafts", invoice(shop, "bob@example.com", 5), shop.login));
        String id = (String) ((Map<?, ?>) drafts(shop).get(0)).get("id");

        // Every call from the other organisation on this draft answers 751, the same code a
        // deleted draft gives, and nothing shows in its own list.
        assertCode(751, get("/org/invoice/drafts/" + id, other.login));
        assertCode(751, post("/org/invoice/drafts/dup/" + id, null, other.login));
        assertCode(751, exchange(HttpMethod.DELETE, "/org/invoice/drafts/" + id, null, other.login).getBody());
        assertTrue(drafts(other).isEmpty());
        // nor is it sent, and so deleted, from another organisation
        Map<String, Object> takeOver = invoice(other, "bob@example.com", 5);
        takeOver.put("id", id);
        // Sending with another organisation's draft id is refused with code 4, and the draft stays
        // first in its owner's list.
        assertCode(4, post("/org/invoice/send", takeOver, other.login));
        assertEquals(id, ((Map<?, ?>) drafts(shop).get(0)).get("id"));
        // a draft goes only to a wallet of the user's own
        assertCode(452, post("/org/invoice/drafts", invoice(shop, "bob@example.com", 5), other.login));
    }

    @Test
    public void anInvoiceSentFromADraftIsMailedToThePayerAndCanBeResentAndShared() {
        Shop shop = shop();
        String payer = "payer" + unique() + "@example.com";
        // The send body repeats the draft's fields plus its id; the sent invoice keeps that id,
        // and the draft leaves the list.
        assertCode(0, post("/org/invoice/drafts", invoice(shop, payer, 12.5), shop.login));
        Map<String, Object> send = invoice(shop, payer, 12.5);
        send.put("id", ((Map<?, ?>) drafts(shop).get(0)).get("id"));
        Map<?, ?> sent = post("/org/invoice/send", send, shop.login);
        assertCode(0, sent);
        String id = (String) sent.get("id");
        assertEquals(send.get("id"), id);
        assertTrue(drafts(shop).isEmpty());

        // A payer address made with unique() keeps this run's mail apart in the SMTP stub's
        // outbox, so exactly one mail is expected; the amount 12.5 shows as $12.50 NZD, and the
        // body holds the sharedLink from the send answer.
        List<?> mails = stub("/smtp/outbox?to=" + payer);
        assertEquals(1, mails.size());
        Map<?, ?> mail = (Map<?, ?>) mails.get(0);
        assertEquals("Here's your invoice", mail.get("subject"));
        assertTrue(mail.get("body").toString().contains("an invoice for $12.50 NZD"));
        assertTrue(mail.get("body").toString().contains(sent.get("sharedLink").toString()));

        // A resend adds a second mail to the same address, and the share endpoint gives the link
        // that the send answered.
        assertCode(0, post("/org/invoice/resend/" + id, null, shop.login));
        assertEquals(2, ((List<?>) stub("/smtp/outbox?to=" + payer)).size());
        assertEquals(sent.get("sharedLink"), get("/org/invoice/share/" + id, shop.login).get("sharedLink"));
    }

    @Test
    public void sendingChecksAmountAttachmentsAndWhoMayChangeTheAddress() {
        Shop shop = shop();
        assertCode(3, post("/org/invoice/send", invoice(shop, "a@example.com", 0), shop.login));
        Map<String, Object> noAttachment = invoice(shop, "a@example.com", 9);
        noAttachment.remove("attachments");
        assertCode(3, post("/org/invoice/send", noAttachment, shop.login));
        String portalInvoice = (String) post("/org/invoice/send", invoice(shop, "a@example.com", 9), shop.login).get("id");
        // A portal-made invoice cannot be resent to another address; this is refused with code
        // 757.
        assertCode(757, post("/org/invoice/resendbyemail", map("id", portalInvoice, "email", "c@example.com"), shop.login));

        // an invoice made in the app needs no attachment, and may be sent again to another address
        noAttachment.put("app", 1);
        // The body still lacks attachments; with app set to 1 the send succeeds.
        String appInvoice = (String) post("/org/invoice/send", noAttachment, shop.login).get("id");
        String other = "other" + unique() + "@example.com";
        assertCode(0, post("/org/invoice/resendbyemail", map("id", appInvoice, "email", other), shop.login));
        assertEquals(1, ((List<?>) stub("/smtp/outbox?to=" + other)).size());
        // Another shop's login cannot resend the app invoice: code 4.
        assertCode(4, post("/org/invoice/resend/" + appInvoice, null, shop().login));
    }

    @Test
    public void sentInvoicesAreListedDuplicatedToDraftsAndDeleted() {
        Shop shop = shop();
        String first = (String) post("/org/invoice/send", invoice(shop, "a@example.com", 7), shop.login).get("id");
        String second = (String) post("/org/invoice/send", invoice(shop, "b@example.com", 31), shop.login).get("id");
        // The search for "31" with statuses 0 is expected to find only the second invoice, whose
        // amount is 31; totalNum counts the matches.
        Map<?, ?> page = (Map<?, ?>) get("/org/invoice?fuzzyString=31&statuses=0", shop.login).get("page");
        assertEquals(1, ((Number) page.get("totalNum")).intValue());
        assertEquals(second, ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("orderId"));

        // Duplicating a sent invoice makes a draft that carries its amount, 7.
        String draft = (String) post("/org/invoice/dup/" + first, null, shop.login).get("id");
        assertEquals(7.0, ((Number) ((Map<?, ?>) get("/org/invoice/drafts/" + draft, shop.login).get("draft")).get("amount")).doubleValue(), 0);

        // The order matters: another shop's delete gets 4 and leaves the invoice, the owner's
        // first delete gets 0, and a repeat gets 752. The unfiltered list then counts only the
        // second invoice.
        assertCode(4, exchange(HttpMethod.DELETE, "/org/invoice/" + first, null, shop().login).getBody());
        assertCode(0, exchange(HttpMethod.DELETE, "/org/invoice/" + first, null, shop.login).getBody());
        assertCode(752, exchange(HttpMethod.DELETE, "/org/invoice/" + first, null, shop.login).getBody());
        page = (Map<?, ?>) get("/org/invoice", shop.login).get("page");
        assertEquals(1, ((Number) page.get("totalNum")).intValue());
    }

    @Test
    public void thePayerSeesTheInvoiceAndHowItCanBePaid() {
        Shop shop = shop();
        String id = (String) post("/org/invoice/send", invoice(shop, "a@example.com", 15), shop.login).get("id");
        // Fetched with no login. The page shows customerName as payer, the sign-up userName as
        // payee and the companyName built by merchantSignUp as organisation.
        Map<?, ?> shown = get("/invoice/" + id, null);
        assertCode(0, shown);
        assertEquals(15.0, ((Number) shown.get("amount")).doubleValue(), 0);
        assertEquals("Bob", shown.get("payer"));
        assertEquals("Shop Owner", shown.get("payee"));
        assertEquals("Shop " + shop.login.email, shown.get("organisation"));
        assertEquals(true, shown.get("alipay"));
        assertEquals(false, shown.get("flo2cash"));
        assertEquals(1, ((List<?>) shown.get("attachments")).size());
        // An unknown id answers 752, as a deleted invoice did above.
        assertCode(752, get("/invoice/no" + unique(), null));
    }
}
