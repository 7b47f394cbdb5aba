/*
 * Drives the signed /barcode merchant API and the portal's barcodePay, then checks what the
 * merchant sees in /org/transactions and in its CSV download. The first test records one API
 * payment and one portal payment and expects both in the list and the file. The second spends a
 * pay code once, then checks the refusal codes for a reused code, an amount changed after signing,
 * a missing code, an unknown user and a portal request without a code.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** A merchant takes a payment by scanning the customer's payment code; the merchant's transaction list and detail show it. */
public class BarcodeJobsTest extends MoneyJobTestBase {

    @Test
    public void aMerchantTakesABarcodePaymentThroughTheApiAndThePortal() {
        Shop shop = shop();
        // The request is signed with the shop key over all its fields, and the merchant_reference
        // "table 4" is what later appears quoted in the CSV row.
        Map<?, ?> paid = post("/barcode", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet,
                "amount", "12.30", "pay_code", payCode(), "merchant_reference", "table 4"), shop.key), null);
        assertCode(0, paid);
        String portal = barcodePay(shop, "3.00");

        // the payment service records both payments, which the merchant lists and downloads
        Map<?, ?> page = (Map<?, ?>) get("/org/transactions", shop.login).get("page");
        assertEquals(2, page.get("totalNum"));
        String file = getText("/org/transactions/download", shop.login).getBody();
        // Two payments give three lines, so the download carries one line besides the two payment
        // rows.
        assertEquals(3, file.split("\n").length);
        assertTrue(file, file.contains(",#" + paid.get("order_id") + ",BarcodePay,wechat,\"table 4\",12.30,NZD,"));
        assertTrue(file, file.contains(",#" + portal + ",BarcodePay,wechat,"));
    }

    @Test
    public void aBarcodePaymentIsRefusedForBadRequestsAndSpentCodes() {
        Shop shop = shop();
        String code = payCode();
        Map<String, Object> request = signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet,
                "amount", "5.00", "pay_code", code), shop.key);
        assertCode(0, post("/barcode", request, null));
        Map<?, ?> again = post("/barcode", signed(map("user_id", shop.login.userId, "wallet_id", shop.wallet,
                "amount", "5.00", "pay_code", code), shop.key), null);
        assertCode(1, again);
        assertEquals("the payment code has been used", again.get("message"));

        // request still holds the signature made for 5.00, so the 50.00 amount no longer matches
        // it; the answer is 206, not the used-code 1 seen above.
        request.put("amount", "50.00");
        assertCode(206, post("/barcode", request, null));
        // Without pay_code the answer is 3, even though the signature no longer matches the
        // fields.
        request.remove("pay_code");
        assertCode(3, post("/barcode", request, null));
        // A user id that no shop has, signed with this shop's key, answers 110.
        assertCode(110, post("/barcode", signed(map("user_id", "U" + unique(), "wallet_id", shop.wallet,
                "amount", "5.00", "pay_code", payCode()), shop.key), null));
        assertCode(3, post("/org/barcode", map("wallet_id", shop.wallet, "amount", "5.00"), shop.login));
    }
}
