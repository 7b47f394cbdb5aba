/*
 * Covers paying a merchant's static QR code from a browser. A code row is inserted as the back
 * office would, then looked up by three different keys and paid through Alipay and POLi. The
 * Alipay payment is completed from the stub app page, whose notice marks the order successful and
 * credits the wallet. Once the code's payment limit is used up, lookups fail and a further payment
 * goes to the result page as already paid. The second test covers an over-limit amount for an
 * unverified merchant and an unknown code.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.merchant.service.ITransactionOrderModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A payer looks up a merchant's static QR code and pays it from the browser. */
public class StaticQrJobsTest extends CheckoutTestBase {

    @Autowired
    private ITransactionOrderModule orders;

    /** A static QR code of the shop's wallet for 12.50, to be paid once, as the back office makes it; its id. */
    private int staticCode(Shop shop, String uniCode, int paymentLimitation) {
        // short_code is S plus the unique code, and track_code joins the user id and the wallet.
        // The code can therefore be found by organisation and short code, or by account and user
        // code. insert returns the new id.
        return insert("INSERT INTO d_static_qr_codes (uni_code, organisation_id, short_code, account_code, user_code, track_code,"
                        + " payment_limitation, name, parameters, amount) VALUES (?, ?, ?, ?, ?, ?, ?, 'Counter 1', '{}', 12.50)",
                uniCode, shop.orgId, "S" + uniCode, shop.wallet, shop.login.userId, shop.login.userId + shop.wallet, paymentLimitation);
    }

    private String staticPay(Shop shop, int qrCodeId, String paymentMethod, String amount) {
        // Sent as the Alipay browser. The reply is not followed; its Location header tells where
        // the payer would be sent.
        return location(browse("/v3/staticpay?amount=" + amount + "&is_staticpay=1&payment_method=" + paymentMethod
                + "&return_url=http://shop.example/return&user_id=" + shop.login.userId + "&wallet_id=" + shop.wallet
                + "&qr_code_id=" + qrCodeId + "&reference=table7", ALIPAY_BROWSER));
    }

    @Test
    public void aPayerScansAStaticQrCodeAndPaysInTheBrowser() {
        Shop shop = shop(1, "1,2,10", "ALIPAY", "WECHAT", "POLIPAY");
        String uniCode = "qr" + unique();
        // payment_limitation 1 lets this code be paid only once.
        int id = staticCode(shop, uniCode, 1);
        Map<?, ?> code = get("/v3/static-code/" + uniCode, null);
        assertCode(0, code);
        assertEquals("NZD", code.get("currency"));
        assertEquals("Counter 1", code.get("qrName"));
        assertEquals(2, ((List<?>) code.get("rates")).size());
        assertEquals(id, ((Number) get("/v3/static-code/shop-" + shop.orgId + "/S" + uniCode, null).get("id")).intValue());
        assertEquals(id, ((Number) get("/v3/static-code?accountCode=" + shop.wallet + "&userCode=" + shop.login.userId, null).get("id")).intValue());

        String alipay = staticPay(shop, id, "alipay", "12.50");
        assertTrue(alipay, alipay.startsWith("http://127.0.0.1:" + stubsPort + "/alipay/qr/"));
        String app = rest.getForObject(alipay, String.class);
        // The app shows 12.75 for a 12.50 amount, which is 12.50 plus 2 percent and matches the
        // charge of 2.0 returned by the rate lookup below.
        assertTrue(app, app.contains(": 12.75 NZD"));
        Map<String, Object> fields = map("amount", "12.50", "is_staticpay", "1", "payment_method", "polipay",
                "return_url", "http://shop.example/return", "user_id", shop.login.userId, "wallet_id", shop.wallet, "qr_code_id", id);
        // POLi is started by a form POST rather than a GET, and is redirected to the POLi stub
        // with a token.
        String poli = location(rest.postForEntity("/v3/staticpay", form(fields), String.class));
        assertTrue(poli, poli.startsWith("http://127.0.0.1:" + stubsPort + "/poli/pay?token="));

        Map<?, ?> rate = (Map<?, ?>) get("/v2/staticqrpaydata/alipay/" + shop.login.userId + "/" + shop.wallet, null).get("data");
        assertEquals(4.65, ((Number) rate.get("rate")).doubleValue(), 0);
        assertEquals(2.0, ((Number) rate.get("charge")).doubleValue(), 0);

        // the payer pays in the Alipay app, whose notice completes the order
        String orderId = alipay.substring(alipay.lastIndexOf('/') + 1);
        // The order id is the last path segment of the Alipay redirect. Following the app's pay
        // link sends the notice, and the service's answer to that notice must be 200.
        assertEquals("200", browse(link(app, "pay"), null).getHeaders().getFirst("X-Notification-Status"));
        assertEquals(TransactionStatus.success, orders.getOrderByOrderID(orderId).getStatus());
        // The wallet receives 12.50, the code's amount, not the 12.75 the payer saw.
        assertAmount("12.50", balanceOf(shop.wallet));
        // With its single payment used, the code lookup now answers 221, and a new payment goes
        // straight to the result page marked paid.
        assertCode(221, get("/v3/static-code/" + uniCode, null));
        String paid = staticPay(shop, id, "alipay", "12.50");
        assertTrue(paid, paid.startsWith("http://127.0.0.1:" + serverPort + "/result?amount=12.5") && paid.endsWith("&status=paid"));
        // The organisation's counter shows one paid payment and is not over its limit.
        Map<?, ?> limitation = get("/v3/organisation/limitation/" + shop.orgId, null);
        assertEquals(1, ((Number) limitation.get("currentPaidCount")).intValue());
        assertEquals(false, limitation.get("exceed"));
    }

    @Test
    public void anUnverifiedMerchantTakesOnlyTheLimitedAmount() {
        Shop shop = shop(1, "1,2", "ALIPAY", "WECHAT");
        // payment_limitation is 0 here. An amount of 1000.01 is refused before any gateway, with
        // exceed_limitation in the result URL.
        int id = staticCode(shop, "qr" + unique(), 0);
        String refused = staticPay(shop, id, "alipay", "1000.01");
        assertTrue(refused, refused.startsWith("http://127.0.0.1:" + serverPort + "/result?status=unpaid&exceed_limitation=true&amount=1000.01"));
        // An unknown code answers 308.
        assertCode(308, get("/v3/static-code/none" + unique(), null));
    }
}
