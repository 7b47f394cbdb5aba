/*
 * Covers a merchant's virtual goods: its pre-coupons and the vouchers sold of them, its ticket
 * orders, redeeming a virtual-goods order by its transaction, and the gift-card calls of a POS.
 * Each test writes its own rows straight into the database through jdbc, with ids made unique by
 * unique(), then calls the portal or merchant API and checks the answer and the rows left behind.
 * Most tests also repeat a call as a second, fresh merchant to show it only reaches its own data.
 * The gift-card tests share the cards field, which giftCardShop() fills and giftCard() signs
 * requests for.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;

import org.junit.Test;

/**
 * A merchant's pre-coupons and vouchers, its ticket orders, redeeming a
 * virtual-goods order and the gift-card API of its POS.
 */
public class MerchantGoodsJobsTest extends JobTestBase {

    @Test
    public void aMerchantListsItsPreCouponsAndTheVouchersSoldOfItsGoods() {
        Login shop = merchant();
        String wallet = walletOf(shop);
        // A category 2 good owned by the shop's wallet; its generated id links the pre-coupon and
        // the vouchers below.
        int good = insert("INSERT INTO d_virtual_goods(wallet_id, category, product_name, value, price, currency) "
                + "VALUES (?, 2, 'Coffee pre-coupon', 10, 8, 'NZD')", wallet);
        // The pre-coupon points at the good through item_id and lists the shop's wallet as its
        // accepted merchant, which is how it lands in this shop's list.
        jdbc.update("INSERT INTO d_pre_coupon(id, item_id, name, title, accepted_merchants, status) "
                + "VALUES (?, ?, 'Coffee', 'Coffee 20% off', ?, 1)", "PC" + unique(), good, wallet);
        // Three vouchers, one per state: valid to 2030 and unredeemed counts as unused, one with a
        // redemption date as used, and one valid only to 2020 as expired.
        voucher(good, "2030-01-01", null);
        voucher(good, "2030-01-01", "2024-02-01");
        voucher(good, "2020-01-01", null);

        Map<?, ?> page = (Map<?, ?>) get("/org/pre_coupon/list", shop).get("page");
        assertEquals(1, page.get("totalNum"));
        Map<?, ?> preCoupon = (Map<?, ?>) ((List<?>) page.get("result")).get(0);
        // takenNum counts all three vouchers of the good whatever their state, while redeemedNum
        // counts only the one with a redemption date.
        assertEquals(3, preCoupon.get("takenNum"));
        assertEquals(1, preCoupon.get("redeemedNum"));

        Map<?, ?> vouchers = (Map<?, ?>) get("/org/vouchers", shop).get("vouchers");
        assertEquals(3, vouchers.get("totalNum"));
        // Tallies the statuses 0, 1 and 2 so the check below needs exactly one voucher of each, in
        // whatever order the page lists them.
        int unused = 0, used = 0, expired = 0;
        for (Object v : (List<?>) vouchers.get("result")) {
            int status = (Integer) ((Map<?, ?>) v).get("status");
            unused += status == 0 ? 1 : 0;
            used += status == 1 ? 1 : 0;
            expired += status == 2 ? 1 : 0;
        }
        assertEquals("unused, used, expired", "1,1,1", unused + "," + used + "," + expired);
        // The status filter takes a word, and only the 2020 voucher passes it.
        assertEquals(1, ((Map<?, ?>) get("/org/vouchers?status=expired", shop).get("vouchers")).get("totalNum"));

        // A second merchant has no wallet tied to the pre-coupon or the good, so both lists come
        // back empty.
        Login other = merchant();
        assertEquals(0, ((Map<?, ?>) get("/org/pre_coupon/list", other).get("page")).get("totalNum"));
        assertEquals(0, ((Map<?, ?>) get("/org/vouchers", other).get("vouchers")).get("totalNum"));
    }

    @Test
    public void aTicketAgentViewsAndConfirmsATicketOrder() {
        Login shop = merchant();
        // The ticket order is created at status 1; the 80 passed in is the amount still left to
        // refund on its transaction.
        String order = ticketOrder(shop, 80);
        Map<?, ?> page = (Map<?, ?>) get("/org/tickets", shop).get("page");
        assertEquals(1, page.get("totalNum"));
        assertEquals(order, ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("id"));

        Map<?, ?> details = (Map<?, ?>) get("/org/tickets/" + order, shop).get("data");
        assertEquals("han@example.com", ((Map<?, ?>) details.get("contact")).get("email"));
        // Opening the details moves the order from status 1 to 4, while a refused view by another
        // merchant leaves it at 1.
        assertEquals(4, status(order));

        // Status 5 confirms the order; notes and a list of files, each with a name and a URL, go
        // along with it.
        Map<String, Object> confirm = map("status", 5, "notes", "See you there",
                "files", java.util.Collections.singletonList(map("name", "ticket.pdf", "url", "http://files/ticket.pdf")));
        assertCode(0, put("/org/tickets/" + order, confirm, shop));
        assertEquals(5, status(order));
        // Confirming queues exactly one message, "shipping", in the outbox stub for this order.
        assertEquals(java.util.Collections.singletonList("shipping"), stub("/parasite/outbox?orderId=" + order));
    }

    @Test
    public void aMerchantCannotViewTheTicketOrderOfAnotherMerchant() {
        String order = ticketOrder(merchant(), 80);
        Map<?, ?> details = get("/org/tickets/" + order, merchant());
        assertCode(ResCode.APP_MALL_ORDER_NOT_EXIST, details);
        assertEquals(null, details.get("data"));
        // Still 1, so a refused view does not touch the order's status.
        assertEquals(1, status(order));
    }

    @Test
    public void aMerchantCannotConfirmTheTicketOrderOfAnotherMerchant() {
        String order = ticketOrder(merchant(), 80);
        assertCode(ResCode.APP_MALL_ORDER_NOT_EXIST, put("/org/tickets/" + order, map("status", 5, "notes", "See you there"), merchant()));
        assertEquals(1, status(order));
        // Nothing is sent when the confirmation is refused.
        assertEquals(0, ((List<?>) stub("/parasite/outbox?orderId=" + order)).size());
    }

    @Test
    public void aTicketOrderIsFailedOnlyWithAReasonAndMoneyLeftToRefund() {
        Login shop = merchant();
        // No money is left to refund on this order's transaction.
        String order = ticketOrder(shop, 0);
        assertEquals(0, ((Map<?, ?>) get("/org/tickets", merchant()).get("page")).get("totalNum"));
        // An order id that was never inserted is answered as not existing before any status rule
        // applies.
        assertCode(ResCode.APP_MALL_ORDER_NOT_EXIST, put("/org/tickets/VG" + unique(), map("status", 6), shop));
        // Status 6 without notes fails, and so does status 6 with a reason while nothing is left
        // to refund, so the order stays at 1.
        assertCode(ResCode.FAIL, put("/org/tickets/" + order, map("status", 6), shop));
        assertCode(ResCode.FAIL, put("/org/tickets/" + order, map("status", 6, "notes", "Sold out"), shop));
        assertEquals(1, status(order));
        assertEquals(0, ((List<?>) stub("/parasite/outbox?orderId=" + order)).size());
    }

    @Test
    public void aVirtualGoodsOrderIsMarkedRedeemedByItsTransaction() {
        Login shop = merchant();
        String txn = "TX" + unique();
        // Only the virtual-goods order row is written here, tied to the transaction id.
        jdbc.update("INSERT INTO d_virtual_goods_order(id, category, status, create_date, txn_id) "
                + "VALUES (?, 2, 1, UTC_TIMESTAMP(), ?)", "VG" + unique(), txn);
        assertCode(0, get("/org/transactions/redeem/" + txn, shop));
        // A successful redeem moves the order from status 1 to 3.
        assertEquals(Integer.valueOf(3), jdbc.queryForObject(
                "SELECT status FROM d_virtual_goods_order WHERE txn_id = ?", Integer.class, txn));
        assertCode(ResCode.FAIL, get("/org/transactions/redeem/TX" + unique(), shop));
    }

    @Test
    public void aMerchantCannotRedeemTheVirtualGoodsOrderOfAnotherMerchant() {
        Login shop = merchant();
        String txn = "TX" + unique();
        // A transaction owned by the shop's organisation and wallet lets the redeem check which
        // merchant owns the order.
        jdbc.update("INSERT INTO d_transaction_order(order_id, organisation_id, account_id, amount, pay_amount, status, type, "
                + "payment_method, currency, create_date) VALUES (?, ?, ?, 8, 8, 'success', 'Online', 'misara', 'NZD', UTC_TIMESTAMP())",
                txn, organisationOf(shop), walletOf(shop));
        jdbc.update("INSERT INTO d_virtual_goods_order(id, category, status, create_date, txn_id) "
                + "VALUES (?, 2, 1, UTC_TIMESTAMP(), ?)", "VG" + unique(), txn);
        // Another merchant is refused and the order stays at 1, while the owner can still redeem
        // it afterwards.
        assertCode(ResCode.ORDER_REFUSE, get("/org/transactions/redeem/" + txn, merchant()));
        assertEquals(Integer.valueOf(1), jdbc.queryForObject(
                "SELECT status FROM d_virtual_goods_order WHERE txn_id = ?", Integer.class, txn));
        assertCode(0, get("/org/transactions/redeem/" + txn, shop));
    }

    @Test
    public void aPosFreezesRedeemsAndDrawsBackGiftCards() {
        Shop shop = giftCardShop();
        // Freezing a card under a merchant reference answers with the card's face value, 50 from
        // the good created in giftCardShop().
        Map<?, ?> frozen = giftCard("freeze", shop, "gift_card_code", cards[0], "merchant_reference", "R1");
        assertCode(0, frozen);
        assertEquals(50.0, ((Number) frozen.get("face_value")).doubleValue(), 0);
        assertCode(0, giftCard("freeze", shop, "gift_card_code", cards[1], "merchant_reference", "R1"));

        // Redeem takes a comma-separated list of the frozen codes, in any order; two 50 cards give
        // 100 and a count of 2.
        Map<?, ?> redeemed = giftCard("redeem", shop, "confirm_codes", cards[1] + "," + cards[0], "merchant_reference", "R1");
        assertCode(0, redeemed);
        assertEquals(100.0, ((Number) redeemed.get("total_amount")).doubleValue(), 0);
        assertEquals(2, redeemed.get("count"));
        // A redeemed card cannot be frozen again under a new reference.
        assertCode(ResCode.APP_GIFT_CARD_NOT_EXIST,
                giftCard("freeze", shop, "gift_card_code", cards[0], "merchant_reference", "R2"));

        // Drawing back reference R1 undoes both cards, so the first card can be frozen again under
        // R2.
        Map<?, ?> drawnBack = giftCard("drawback", shop, "merchant_reference", "R1");
        assertCode(0, drawnBack);
        assertEquals(2, drawnBack.get("count"));
        assertCode(0, giftCard("freeze", shop, "gift_card_code", cards[0], "merchant_reference", "R2"));
    }

    @Test
    public void giftCardCallsAreSignedAndRedeemOnlyTheFrozenCards() {
        Shop shop = giftCardShop();
        String key = shop.key;
        // Signing with a changed key gives a signature error; the key is set back before the next
        // call.
        shop.key = key + "x";
        assertCode(ResCode.SIGNATURE_ERROR, giftCard("freeze", shop, "gift_card_code", cards[0], "merchant_reference", "R1"));
        shop.key = key;
        // Redeeming a card that was never frozen is refused.
        assertCode(ResCode.APP_GIFT_CARD_NOT_FROZEN, giftCard("redeem", shop, "confirm_codes", cards[0], "merchant_reference", "R1"));
        assertCode(0, giftCard("freeze", shop, "gift_card_code", cards[0], "merchant_reference", "R1"));
        // The confirm codes must match the cards frozen under the reference: one extra, unfrozen
        // card fails the whole redeem.
        assertCode(ResCode.APP_GIFT_CARD_NOT_COINCIDE,
                giftCard("redeem", shop, "confirm_codes", cards[0] + "," + cards[1], "merchant_reference", "R1"));
        assertCode(0, giftCard("redeem", shop, "confirm_codes", cards[0], "merchant_reference", "R1"));
        // Once R1 has been redeemed, freezing another card under R1 is refused, while a new
        // reference R2 works.
        assertCode(ResCode.APP_REDEEM_CODE_ALREADY_EXIST,
                giftCard("freeze", shop, "gift_card_code", cards[1], "merchant_reference", "R1"));
        assertCode(0, giftCard("freeze", shop, "gift_card_code", cards[1], "merchant_reference", "R2"));
        // An unfreeze under R3, where the card was never frozen, is answered as no such card.
        assertCode(ResCode.APP_GIFT_CARD_NOT_EXIST,
                giftCard("freeze", shop, "gift_card_code", cards[1], "merchant_reference", "R3", "freeze_type", "unfreeze"));
    }

    /**
     * A null redemption date leaves the voucher unredeemed, and valid_to decides whether it counts
     * as unused or expired. Each voucher gets its own barcode and order id.
     */
    private void voucher(int good, String validTo, String redeemed) {
        jdbc.update("INSERT INTO d_virtual_good_vouchers(virtual_good_id, barcode, valid_to, redemption_date, "
                + "virtual_good_order_id, purchase_date) VALUES (?, ?, ?, ?, ?, UTC_TIMESTAMP())",
                good, "B" + unique(), validTo, redeemed, "VG" + unique());
    }

    /**
     * Writes a successful 80 NZD transaction owned by the shop, then a category 3 order at status
     * 1 for two of item 7001 tied to it, and returns the order id.
     */
    private String ticketOrder(Login shop, int leftToRefund) {
        String txn = "TX" + unique();
        jdbc.update("INSERT INTO d_transaction_order(order_id, organisation_id, account_id, amount, pay_amount, left_amount, "
                + "status, type, payment_method, currency, pay_currency, create_date) "
                + "VALUES (?, ?, ?, 80, 80, ?, 'success', 'Online', 'misara', 'NZD', 'NZD', UTC_TIMESTAMP())",
                txn, organisationOf(shop), walletOf(shop), leftToRefund);
        String order = "VG" + unique();
        // The details endpoint serves the contact from this JSON snapshot of the order.
        String snapshot = "{\"businessName\":\"Sky Tower\",\"date\":\"2030-01-10\","
                + "\"contact\":{\"name\":\"Han Meimei\",\"email\":\"han@example.com\"},"
                + "\"ticketSessions\":[{\"businessId\":1,\"title\":\"Morning\","
                + "\"tickets\":[{\"id\":\"TK1\",\"virtualGoodId\":7001,\"title\":\"Adult\",\"price\":40}]}]}";
        jdbc.update("INSERT INTO d_virtual_goods_order(id, item_id, user_id, category, status, create_date, quantity, items, "
                + "snapshot, txn_id) VALUES (?, 7001, 'U1', 3, 1, UTC_TIMESTAMP(), 2, '[{\"itemId\":7001,\"quantity\":2}]', ?, ?)",
                order, snapshot, txn);
        return order;
    }

    private int status(String order) {
        // Reads the order's status back from the database, not from the API.
        return jdbc.queryForObject("SELECT status FROM d_virtual_goods_order WHERE id = ?", Integer.class, order);
    }

    /** The gift cards of the shop made by giftCardShop(). */
    private String[] cards;

    /** A merchant with two 50 NZD gift cards of its own in stock. */
    private Shop giftCardShop() {
        // A category 5 good of value 50 that also serves as its own inventory, through the row
        // mapping the good's id to itself.
        Shop shop = shop();
        int good = insert("INSERT INTO d_virtual_goods(wallet_id, category, product_name, value, price, currency) "
                + "VALUES (?, 5, 'Gift card 50', 50, 50, 'NZD')", shop.wallet);
        jdbc.update("INSERT INTO d_virtual_good_voucher_inventories(virtual_good_id, inventory_id) VALUES (?, ?)", good, good);
        // Two fresh barcodes per call, so cards always holds the cards of the most recent shop.
        cards = new String[] {"GC" + unique(), "GC" + unique()};
        for (String card : cards) {
            jdbc.update("INSERT INTO d_virtual_good_vouchers(inventory_id, virtual_good_id, barcode, purchase_date) "
                    + "VALUES (?, ?, ?, UTC_TIMESTAMP())", good, good, card);
        }
        return shop;
    }

    /** Signs the parameters as a POS does, with the merchant API signature. */
    private Map<?, ?> giftCard(String call, Shop shop, Object... parameters) {
        // The parameters come as name/value pairs; user_id and wallet_id are added before signing,
        // so the signature covers them too.
        Map<String, Object> body = map(parameters);
        body.put("user_id", shop.login.userId);
        body.put("wallet_id", shop.wallet);
        // No login is sent: the call is authorised only by the signature made with the shop's key.
        Map<?, ?> answer = post("/v2/gift-card/" + call, signed(body, shop.key), null);
        // Every answer, refused or not, must carry a code; the whole answer is the failure
        // message.
        assertTrue(String.valueOf(answer), answer.containsKey("code"));
        return answer;
    }
}
