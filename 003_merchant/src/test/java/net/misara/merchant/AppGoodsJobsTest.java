/*
 * Exercises the virtual-goods flow end to end: the catalogue and pre-coupon details, buying into a
 * created order, paying that order from the wallet, and the delivered codes a user can read back.
 * Tests seed goods and coupon rows through the helpers at the end, then call the HTTP routes and
 * check both responses and database rows. Delivery and refunds after payment happen
 * asynchronously, so the tests poll the order or transaction rows with await and awaitStatus
 * instead of checking at once. Where a test needs a delivered order without the voucher service,
 * it sets the status and credentials through VirtualGoodsOrderMapper directly. All state is shared
 * through the database that jdbc reads.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** The virtual-goods catalogue, buying goods, paying a goods order and the bought codes. */
public class AppGoodsJobsTest extends JobTestBase {

    /**
     * Writes an order's status, external id and credentials directly, as a delivery would.
     */
    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Test
    public void theAppListsDigitalCodesByCompanyAndPreCouponsWithTheirStore() {
        String company = "Telco" + unique();
        int code = digitalCode("W" + unique(), company, "9.50", -1);
        Map<?, ?> goods = get("/org/app/goods", null);
        assertCode(0, goods);
        List<?> ofCompany = (List<?>) ((Map<?, ?>) goods.get("products")).get(company);
        assertEquals(code, ((Number) ((Map<?, ?>) ofCompany.get(0)).get("id")).intValue());

        Login shop = merchant();
        // The business row on the shop's wallet supplies the store shown on the pre-coupon page.
        // Its open and close times appear there joined with a dash.
        jdbc.update("insert into d_businesses (wallet_id, business_name, open_time, close_time) values (?, ?, '09:00', '17:00')",
                walletOf(shop), "Cafe " + company);
        int preCoupon = preCoupon(walletOf(shop), 1);
        Map<?, ?> list = get("/org/app/goods/pre_coupon", null);
        assertTrue(String.valueOf(list), ((List<?>) list.get("list")).stream()
                .anyMatch(it -> ((Number) ((Map<?, ?>) it).get("id")).intValue() == preCoupon));
        Map<?, ?> one = get("/org/app/goods/pre_coupon/" + preCoupon, null);
        assertCode(0, one);
        assertEquals("Cafe " + company, ((Map<?, ?>) one.get("store")).get("title"));
        assertEquals("09:00-17:00", ((Map<?, ?>) one.get("store")).get("time"));
        // A pre-coupon on a wallet with no business row is answered with the store-not-exist code.
        assertCode(ResCode.APP_PRECOUPON_STORE_NOT_EXIST, get("/org/app/goods/pre_coupon/" + preCoupon("W" + unique(), 1), null));
    }

    @Test
    public void aUserBuysGoodsAsACreatedOrder() {
        Login user = appUser();
        int code = digitalCode("W" + unique(), "Telco", "10", -1);
        Map<?, ?> bought = post("/org/app/goods/buy", map("id", code, "quantity", 2), user);
        assertCode(0, bought);
        Map<String, Object> order = jdbc.queryForMap("select * from d_virtual_goods_order where id = ?", bought.get("order"));
        assertEquals(user.userId, order.get("user_id"));
        assertEquals(VirtualGoodsOrderStatus.CREATED.getCode(), order.get("status"));
        assertEquals(2, order.get("quantity"));
        assertCode(0, exchange(HttpMethod.DELETE, "/org/app/goods/cancel/" + bought.get("order"), null, user).getBody());
    }

    @Test
    public void buyingRespectsTheInventoryTheMultiCardRuleAndUnknownGoods() {
        Login user = appUser();
        int code = digitalCode("W" + unique(), "Telco", "10", 3);
        assertCode(0, post("/org/app/goods/buy", map("id", code, "quantity", 2), user));
        assertCode(ResCode.APP_MALL_OVER_LIMIT, post("/org/app/goods/buy", map("id", code, "quantity", 2), user));
        assertCode(0, post("/org/app/goods/buy", map("id", code), user));
        // A pre-coupon with repeat count 2 is a multi card: buying 2 of it is rejected with HTTP
        // 400, while buying 1 is accepted.
        int multiCard = preCoupon("W" + unique(), 2);
        assertEquals(HttpStatus.BAD_REQUEST,
                exchange(HttpMethod.POST, "/org/app/goods/buy", map("id", multiCard, "quantity", 2), user).getStatusCode());
        assertCode(0, post("/org/app/goods/buy", map("id", multiCard, "quantity", 1), user));
        // No goods row has id -1.
        assertCode(ResCode.APP_MALL_GOODS_NOT_EXIST, post("/org/app/goods/buy", map("id", -1), user));
    }

    @Test
    public void aDigitalCodePaidFromTheWalletIsDeliveredWithItsPin() throws InterruptedException {
        Login payer = payer("30");
        Login shop = payeeMerchant("0");
        int code = digitalCode(walletOf(shop), "Telco", "9.50", -1);
        String order = (String) post("/org/app/goods/buy", map("id", code, "quantity", 2), payer).get("order");
        Map<?, ?> paid = post("/org/transfer/goods/towallet", goodsPay(order, "MISARA"), payer);
        assertCode(0, paid);
        assertAmount("11", balanceOf(walletOf(payer)));
        assertAmount("19", balanceOf(walletOf(shop)));
        assertEquals(order, jdbc.queryForObject("select customer_order_id from d_transaction_order where order_id = ?",
                String.class, paid.get("transactionId")));

        // the payment's callback gets the code from epay
        awaitStatus(order, VirtualGoodsOrderStatus.SUCCESS);
        Map<?, ?> pin = get("/org/app/goods/digital_code/query/" + order, payer);
        assertCode(0, pin);
        // The delivered pin must be exactly 16 digits.
        assertTrue(String.valueOf(pin), String.valueOf(((Map<?, ?>) pin.get("pinCredentials")).get("pin")).matches("\\d{16}"));
        Map<?, ?> page = (Map<?, ?>) get("/org/app/goods/query", payer).get("page");
        // The paid and delivered order is listed first on the user's goods page.
        assertEquals(order, ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("id"));
    }

    @Test
    public void aDigitalCodeThatEpayRefusesFailsAndIsRefunded() throws InterruptedException {
        Login payer = payer("30");
        Login shop = payeeMerchant("0");
        int code = digitalCode(walletOf(shop), "Telco", "9.50", -1, "P999");
        String order = (String) post("/org/app/goods/buy", map("id", code), payer).get("order");
        String txn = (String) post("/org/transfer/goods/towallet", goodsPay(order, "MISARA"), payer).get("transactionId");

        awaitStatus(order, VirtualGoodsOrderStatus.FAILED);
        await(() -> jdbc.queryForObject("select count(*) from d_transaction_order where nonce = ? and type = 'Refunds'"
                + " and amount = -9.5 and status = 'success'", Integer.class, txn) == 1);
        assertAmount("0", jdbc.queryForObject("select left_amount from d_transaction_order where order_id = ?", BigDecimal.class, txn));
    }

    @Test
    public void aDigitalCodeWhoseValueHasNoWholeCentsIsRefunded() throws InterruptedException {
        Login payer = payer("30");
        Login shop = payeeMerchant("0");
        int code = digitalCode(walletOf(shop), "Telco", "9.50", -1);
        // epay takes the value in whole cents, so a value of 10.005 cannot be sent
        jdbc.update("update d_virtual_goods set value = 10.005 where id = ?", code);
        // The same refund as for a refused code is expected here, found by the payment id and the
        // amount -9.5.
        String order = (String) post("/org/app/goods/buy", map("id", code), payer).get("order");
        String txn = (String) post("/org/transfer/goods/towallet", goodsPay(order, "MISARA"), payer).get("transactionId");

        await(() -> jdbc.queryForObject("select count(*) from d_transaction_order where nonce = ? and type = 'Refunds'"
                + " and amount = -9.5 and status = 'success'", Integer.class, txn) == 1);
        assertAmount("0", jdbc.queryForObject("select left_amount from d_transaction_order where order_id = ?", BigDecimal.class, txn));
    }

    @Test
    public void aGoodsOrderOfTheUnifiedOrderServiceSucceedsWithItsPayment() throws InterruptedException {
        Login payer = payer("30");
        Login shop = payeeMerchant("0");
        String order = (String) post("/org/app/goods/buy", map("id", preCoupon(walletOf(shop), 1)), payer).get("order");
        Map<String, Object> pay = goodsPay(order, "MISARA");
        pay.put("isUnified", true);
        String txn = (String) post("/org/transfer/goods/towallet", pay, payer).get("transactionId");

        awaitStatus(order, VirtualGoodsOrderStatus.SUCCESS);
        assertEquals(txn, jdbc.queryForObject("select txn_id from d_virtual_goods_order where id = ?", String.class, order));
    }

    @Test
    public void goodsPaymentNeedsTheBuyersOwnOrderAKnownMethodAndThePaymentPassword() {
        Login payer = payer("30");
        Login shop = payeeMerchant("0");
        int code = digitalCode(walletOf(shop), "Telco", "5", -1);
        String order = (String) post("/org/app/goods/buy", map("id", code), payer).get("order");
        // A second payer cannot pay this buyer's order and gets the order-not-exist code, so an
        // order is found only for the user who bought it.
        assertCode(ResCode.APP_MALL_ORDER_NOT_EXIST, post("/org/transfer/goods/towallet", goodsPay(order, "MISARA"), payer("30")));
        // CASH is not a known gateway here.
        assertCode(ResCode.GATEWAY_NOT_EXIST, post("/org/transfer/goods/towallet", goodsPay(order, "CASH"), payer));
        Map<String, Object> wrongPassword = goodsPay(order, "MISARA");
        wrongPassword.put("paymentPassword", "000000");
        assertCode(ResCode.FAIL_PASSWORD_INCORRECT, post("/org/transfer/goods/towallet", wrongPassword, payer));
        // Each refused attempt leaves the payer's 30 untouched.
        assertAmount("30", balanceOf(walletOf(payer)));
    }

    @Test
    public void aMallOrderWhoseShippingFeeTakesItOverTheWalletLimitIsRefused() {
        Login payer = payer("30");
        String wallet = walletOf(payeeMerchant("0"));
        jdbc.update("update d_wallet set amount_limitation = 20 where code = ?", wallet);
        int item = insert("insert into d_virtual_goods (wallet_id, category, price, cost, product_name, value, currency,"
                + " inventory_amount) values (?, 6, 19, 19, 'Teapot', 19, 'NZD', -1)", wallet);
        String order = "VG" + unique();
        // The order is inserted directly as category 6 with status 0 and a one-item JSON list,
        // since the test needs a shipping fee on it.
        jdbc.update("insert into d_virtual_goods_order (id, user_id, category, status, create_date, items, shipping_fee)"
                + " values (?, ?, 6, 0, now(), ?, 5)", order, payer.userId, "[{\"itemId\":" + item + ",\"quantity\":1}]");
        assertCode(ResCode.WALLET_OVER_AMOUNT_LIMIT,
                post("/org/app/goods/create_order", map("order_id", order, "payment_method", "alipay", "source", "ios"), payer));
    }

    @Test
    public void aUserSeesOnlyOwnDeliveredCodesAndPreCoupons() {
        Login user = appUser();
        String wallet = "W" + unique();
        String codeOrder = (String) post("/org/app/goods/buy", map("id", digitalCode(wallet, "Telco", "10", -1)), user).get("order");
        String couponOrder = (String) post("/org/app/goods/buy", map("id", preCoupon(wallet, 1)), user).get("order");
        assertEquals(0, ((Number) ((Map<?, ?>) get("/org/app/goods/query", user).get("page")).get("totalNum")).intValue());
        // the voucher service delivers the code and the pre-coupon
        virtualGoodsOrderMapper.update(codeOrder, "EP1", VirtualGoodsOrderStatus.SUCCESS.getCode(),
                "{\"pin\":\"1234-5678\",\"serial\":\"S1\",\"validTo\":\"2030-01-01\"}");
        virtualGoodsOrderMapper.update(couponOrder, null, VirtualGoodsOrderStatus.SUCCESS.getCode(), null);

        Map<?, ?> page = (Map<?, ?>) get("/org/app/goods/query", user).get("page");
        assertEquals(1, ((Number) page.get("totalNum")).intValue());
        assertEquals(codeOrder, ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("id"));
        Map<?, ?> pin = get("/org/app/goods/digital_code/query/" + codeOrder, user);
        assertCode(0, pin);
        assertEquals("1234-5678", ((Map<?, ?>) pin.get("pinCredentials")).get("pin"));
        Map<?, ?> coupons = (Map<?, ?>) get("/org/app/goods/pre_coupon/query", user).get("page");
        assertEquals(1, ((Number) coupons.get("totalNum")).intValue());
        // a used pre-coupon stays in the list and the total
        virtualGoodsOrderMapper.update(couponOrder, null, VirtualGoodsOrderStatus.USED.getCode(), null);
        coupons = (Map<?, ?>) get("/org/app/goods/pre_coupon/query", user).get("page");
        assertEquals(1, ((Number) coupons.get("totalNum")).intValue());
        assertEquals(true, ((Map<?, ?>) ((List<?>) coupons.get("result")).get(0)).get("used"));

        // Another user asking for the same order gets no pinCredentials.
        Map<?, ?> others = get("/org/app/goods/digital_code/query/" + codeOrder, appUser());
        assertNull(others.get("pinCredentials"));
    }

    private Map<String, Object> goodsPay(String order, String method) {
        // Each call draws a fresh nonce, so repeated payments in one test are never refused as
        // repeats.
        return map("orderId", order, "paymentMethod", method, "paymentPassword", PAYMENT_PASSWORD,
                "func", "Online", "nonce", "g" + unique());
    }

    private void awaitStatus(String order, VirtualGoodsOrderStatus status) throws InterruptedException {
        // Polls until the order row's status code equals the wanted status, comparing the two
        // codes with equals.
        await(() -> status.getCode().equals(jdbc.queryForObject("select status from d_virtual_goods_order where id = ?",
                Integer.class, order)));
    }

    private int digitalCode(String wallet, String company, String price, int inventory) {
        // P10 is the default product id sent to epay when a test does not pick one.
        return digitalCode(wallet, company, price, inventory, "P10");
    }

    private int digitalCode(String wallet, String company, String price, int inventory, String product) {
        // Category 1 is a digital code. Price and cost are the same amount, and the value is 10
        // NZD.
        return insert("insert into d_virtual_goods (wallet_id, category, company, price, cost, product_id, product_name,"
                + " value, currency, inventory_amount) values (?, 1, ?, ?, ?, ?, 'Top-up 10', 10, 'NZD', ?)",
                wallet, company, new BigDecimal(price), new BigDecimal(price), product, inventory);
    }

    /** A pre-coupon of the store at wallet, sold as goods; repeatCount above 1 makes a multi card. */
    private int preCoupon(String wallet, int repeatCount) {
        // The coupon row gives a discount of 2 and names wallet as its accepted merchant. A
        // category 2 goods row then points at it through detail_id, priced 5 with cost 4 and value
        // 7.
        String id = "PC" + unique();
        jdbc.update("insert into d_pre_coupon (id, title, name, accepted_merchants, valid_from, valid_to, type, discount,"
                + " repeat_count, status, fee_rate, fixed_fee) values (?, 'Two off', 'two-off', ?, '2020-01-01 00:00:00', '2099-01-01 00:00:00',"
                + " 1, 2, ?, 1, 0, 0)",
                id, wallet, repeatCount);
        return insert("insert into d_virtual_goods (wallet_id, detail_id, category, price, cost, product_name, value, currency,"
                + " inventory_amount) values (?, ?, 2, 5, 4, 'Two off', 7, 'NZD', -1)", wallet, id);
    }
}
