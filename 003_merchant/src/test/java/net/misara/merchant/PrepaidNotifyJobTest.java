package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import net.misara.common.model.TransactionOrder;

import org.junit.Test;

/**
 * A completed payment made with a prepaid coupon draws on the business's prepaid wallet.
 * The service publishes PREPAID_ORDER to the event service, which calls back /notify/prepaid.
 */
public class PrepaidNotifyJobTest extends PaymentNotifyTestBase {

    /** A prepaid wallet of 1000.00 credit, 850.00 prepaid at cost rate 0.85, and a coupon of it (100.00 less 10.00) used for the order. */
    private String prepaidCoupon(TransactionOrder order) {
        String code = "PW" + unique();
        jdbc.update("insert into d_prepaid_wallet (code, cost_rate, valid_from, credit_amount, prepaid_amount, create_date)"
                + " values (?, 0.85, utc_timestamp() - interval 1 day, 1000, 850, utc_timestamp())", code);
        jdbc.update("insert into d_app_coupon_takes (user_id, coupon_id, status, taken_on, used_on, transaction_id, price, discount,"
                + " prepaid_wallet_code, created_on) values (?, 1, 1, utc_timestamp(), utc_timestamp(), ?, 100, 10, ?, utc_timestamp())",
                "payer" + unique(), order.getOrderId(), code);
        return code;
    }

    private Map<String, Object> prepaidWallet(String code) {
        return jdbc.queryForMap("select credit_amount, prepaid_amount from d_prepaid_wallet where code = ?", code);
    }

    @Test
    public void paymentWithPrepaidCouponDrawsOnThePrepaidWallet() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "alipay", "90.00");
        String code = prepaidCoupon(order);

        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_FINISHED")));

        // the coupon's face value 100.00 comes off the credit, its cost 85.00 off the prepaid amount
        assertAmount("900", prepaidWallet(code).get("credit_amount"));
        assertAmount("765", prepaidWallet(code).get("prepaid_amount"));
        Map<String, Object> detail = jdbc.queryForMap("select * from d_prepaid_wallet_detail where transaction_id = ?", order.getOrderId());
        assertEquals(code, detail.get("prepaid_wallet_code"));
        assertAmount("100", detail.get("original_amount"));
        assertAmount("0.9", detail.get("price_rate"));
        assertAmount("5", detail.get("net"));
        assertEquals(code, jdbc.queryForObject("select prepaid_wallet_code from d_transaction_order where order_id = ?", String.class,
                order.getOrderId()));

        // the event delivered again draws nothing more
        assertEquals("done", rest.postForObject("/notify/prepaid", map("eventType", 1002, "data",
                new com.google.gson.Gson().toJson(reload(order))), String.class));
        assertAmount("900", prepaidWallet(code).get("credit_amount"));
        assertAmount("765", prepaidWallet(code).get("prepaid_amount"));
    }
}
