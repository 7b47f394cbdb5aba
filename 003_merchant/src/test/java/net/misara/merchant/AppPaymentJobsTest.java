/*
 * Covers how a paying user reaches a payee and pays it. That means checking a QR or transfer
 * target, finding a friend's wallet by a phone hash, and paying a merchant's static QR from the
 * balance. It also covers topping up through POLi and the cashier and result screens built around
 * a payment. Every test creates fresh users and merchants through JobTestBase and, where needed,
 * sets balances, payment methods or wallet flags in the database before calling the routes.
 * Results are checked by their result codes and by the wallet balances read back afterwards.
 * staticPay at the end builds the request that several tests send to the static-pay route.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;

import org.springframework.util.DigestUtils;
import org.junit.Test;
import org.springframework.http.HttpStatus;

/** Identify a payee, pay a static QR from the wallet, top up by POLi, cashier and result screens. */
public class AppPaymentJobsTest extends JobTestBase {

    @Test
    public void aPayerIdentifiesAMerchantByItsQrAndAFriendByPhone() {
        Login payer = appUser();
        Login shop = payeeMerchant("0.02");
        // A merchant's wallet is reported as not belonging to an individual.
        Map<?, ?> scan = post("/org/app/scan/verify", map("payeeWalletId", walletOf(shop)), payer);
        assertCode(0, scan);
        assertEquals(false, scan.get("payeeIsIndividual"));

        Map<?, ?> verify = post("/org/transfer/wallet/towallet/verify", map("payeeWalletId", walletOf(shop), "func", "Scan"), payer);
        assertCode(0, verify);
        assertTrue(String.valueOf(verify), ((List<?>) verify.get("paymentMethods")).contains("MISARA"));

        Login friend = appUser();
        // The customer row carries the hex MD5 of the friend's phone, which is the key the
        // mobile_md5 lookup uses to return the friend's wallet.
        String md5 = DigestUtils.md5DigestAsHex(friend.phone.getBytes());
        jdbc.update("insert into d_customers (user_id, mobile, mobile_md5) values (?, ?, ?)", friend.userId, friend.phone, md5);
        Map<?, ?> byPhone = post("/org/transfer/wallet/mobile_md5", map("mobile_md5", md5), payer);
        assertCode(0, byPhone);
        assertEquals(walletOf(friend), byPhone.get("walletId"));
    }

    @Test
    public void payeeChecksRefuseOwnWalletsDisabledWalletsMissingMethodsAndUnpermittedTransfers() {
        Login payer = appUser();
        Login shop = merchant();
        // Paying one's own wallet is refused with the org-difference code.
        assertCode(ResCode.APP_PAYMENT_PAYER_PAYEE_WALLET_ORG_DIFF,
                post("/org/transfer/wallet/towallet/verify", map("payeeWalletId", walletOf(payer), "func", "Scan"), payer));
        // the merchant wallet does not take wallet-balance payments yet
        assertCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT,
                post("/org/transfer/wallet/towallet/verify", map("payeeWalletId", walletOf(shop), "func", "Scan"), payer));
        // a newly signed-up user may scan but not transfer
        assertCode(ResCode.PERMISSION_TRANSFER_LIMITED,
                post("/org/transfer/wallet/towallet/verify", map("payeeWalletId", walletOf(shop), "func", "Transfer"), payer));
        // Once the shop's wallet is disabled, the scan check answers WALLET_NOT_ENABLED.
        jdbc.update("update d_wallet set disabled = 1 where code = ?", walletOf(shop));
        assertCode(ResCode.WALLET_NOT_ENABLED, post("/org/app/scan/verify", map("payeeWalletId", walletOf(shop)), payer));
        // The hash of "000" matches no customer row, so the lookup fails with the plain FAIL code.
        assertCode(ResCode.FAIL, post("/org/transfer/wallet/mobile_md5", map("mobile_md5", DigestUtils.md5DigestAsHex("000".getBytes())), payer));
    }

    @Test
    public void aPayerPaysAMerchantsStaticQrFromTheWalletBalance() {
        // A payment of 12.50 leaves the payer with 100 - 12.50 = 87.50.
        Login payer = payer("100");
        Login shop = payeeMerchant("0.02");
        Map<?, ?> paid = post("/org/app/static/pay", staticPay(shop, "12.50", "n" + unique()), payer);
        assertCode(0, paid);
        assertNotNull(paid.get("transactionId"));
        assertAmount("87.50", balanceOf(walletOf(payer)));
        // the merchant pays the 2% margin
        assertAmount("12.25", balanceOf(walletOf(shop)));
    }

    @Test
    public void staticPayRefusesAWrongPasswordAnOverdrawnWalletARepeatedNonceAndAnUnverifiedMerchantsLimit() {
        Login payer = payer("20");
        Login shop = payeeMerchant("0");
        Map<String, Object> wrongPassword = staticPay(shop, "5", "n" + unique());
        wrongPassword.put("paymentPassword", "111111");
        assertCode(ResCode.FAIL_PASSWORD_INCORRECT, post("/org/app/static/pay", wrongPassword, payer));
        assertCode(ResCode.APP_PAYMENT_PAYER_WALLET_INSUFFICIENT_BALANCE,
                post("/org/app/static/pay", staticPay(shop, "20.01", "n" + unique()), payer));
        String nonce = "n" + unique();
        // The first use of this nonce succeeds, and resending it is refused as a repeated order.
        assertCode(0, post("/org/app/static/pay", staticPay(shop, "5", nonce), payer));
        assertCode(ResCode.APP_PAYMENT_TRANSACTION_ORDER_REPEATED, post("/org/app/static/pay", staticPay(shop, "5", nonce), payer));
        // a merchant that is not active takes at most 1000 in all
        setBalance(walletOf(payer), "2000");
        // The shop has already taken 5 from the earlier payment, so a further 996 would bring it
        // to 1001. The payer's balance stays at 2000, so the refused payment debits nothing.
        assertCode(ResCode.UNVERIFIED_MERCHANT_EXCEED_LIMIT_TRANSACTION,
                post("/org/app/static/pay", staticPay(shop, "996", "n" + unique()), payer));
        assertAmount("2000", balanceOf(walletOf(payer)));
    }

    @Test
    public void aUserTopsUpTheWalletThroughPoli() {
        Login user = appUser();
        String wallet = walletOf(user);
        // These payment methods on the wallet are what allow a POLi top-up, as the following test
        // shows by failing without them.
        setPaymentMethods(wallet, "2,1,7,10");
        Map<?, ?> topUp = post("/org/app/top_up", map("paymentMethod", "POLIPAY", "amount", "20.00"), user);
        assertCode(0, topUp);
        // the payer finishes at the bank; POLi then notifies the service, which asks POLi for the result
        assertEquals(HttpStatus.FOUND, browse((String) topUp.get("url"), null).getStatusCode());
        assertAmount("20", balanceOf(wallet));
    }

    @Test
    public void topUpNeedsPoliOnTheWalletAndAPositiveAmountAndACancelledPaymentCreditsNothing() {
        Login user = appUser();
        String wallet = walletOf(user);
        // Before any payment methods are set, the POLi top-up is refused.
        assertCode(ResCode.UNKNOW, post("/org/app/top_up", map("paymentMethod", "POLIPAY", "amount", "20.00"), user));
        setPaymentMethods(wallet, "2,1,7,10");
        // An amount of 0 is refused even with the methods set.
        assertCode(ResCode.UNKNOW, post("/org/app/top_up", map("paymentMethod", "POLIPAY", "amount", "0"), user));
        Map<?, ?> topUp = post("/org/app/top_up", map("paymentMethod", "POLIPAY", "amount", "15.00"), user);
        assertCode(0, topUp);
        // Opening the url with status=Cancelled marks the top-up order canceled and credits
        // nothing.
        browse(topUp.get("url") + "&status=Cancelled", null);
        assertAmount("0", balanceOf(wallet));
        assertEquals("canceled", jdbc.queryForObject(
                "select status from d_transaction_order where account_id = ? and type = 'TopUp'", String.class, wallet));
    }

    @Test
    public void theCashierOffersGatewaysAndCouponsAndTheResultScreenShowsThePayment() {
        Login payer = payer("50");
        Login shop = payeeMerchant("0");
        String shopWallet = walletOf(shop);
        // The stubbed coupon service offers a 2-off coupon for the shop's wallet. The cashier
        // lists it, but the total it reports stays at the full 8.
        stubPost("/coupons/wallet/" + shopWallet, map("title", "2 off", "type", 1, "discountAmount", 2));
        Map<?, ?> cashier = post("/org/app/payment/cashier", map("type", "static", "walletId", shopWallet, "amount", 8, "version", 2), payer);
        assertCode(0, cashier);
        Map<?, ?> data = (Map<?, ?>) cashier.get("data");
        assertAmount("8", new BigDecimal(data.get("totalAmount").toString()));
        assertEquals("2 off", ((Map<?, ?>) ((List<?>) data.get("coupons")).get(0)).get("title"));
        assertTrue(String.valueOf(data), ((List<?>) data.get("gateways")).stream().anyMatch(g -> "misara".equals(((Map<?, ?>) g).get("name"))));

        Map<?, ?> paid = post("/org/app/static/pay", staticPay(shop, "8", "n" + unique()), payer);
        // The result screen is read without a login and reports the paid total of 8 for the
        // transaction.
        Map<?, ?> success = post("/org/app/payment/success", map("type", "static", "transactionId", paid.get("transactionId")), null);
        assertCode(0, success);
        assertAmount("8", new BigDecimal(((Map<?, ?>) success.get("data")).get("totalAmount").toString()));

        int business = insert("insert into d_businesses (wallet_id, business_name, featured, sort_number) values (?, ?, 0, 1)",
                shopWallet, "Shop " + shopWallet);
        // Gateways are looked up by a business row on the shop's wallet.
        Map<?, ?> gateways = get("/org/app/payment/gateways?businessId=" + business, null);
        assertCode(0, gateways);
        assertTrue(String.valueOf(gateways), ((List<?>) gateways.get("result")).size() > 0);
    }

    @Test
    public void theCashierPricesEachClawCraneSessionOnItsOwn() {
        Login payer = appUser();
        String wallet = walletOf(payeeMerchant("0"));
        // Two claw-crane sessions on one order, priced 10 and 5. The cashier totals 15 and lists
        // each session's amount on its own, in the snapshot's order.
        int morning = insert("insert into d_virtual_goods (wallet_id, category, product_name, price, value, currency) values (?, 7, 'Morning', 10, 3, 'NZD')", wallet);
        int evening = insert("insert into d_virtual_goods (wallet_id, category, product_name, price, value, currency) values (?, 7, 'Evening', 5, 1, 'NZD')", wallet);
        String snapshot = "{\"ticketSessions\":[{\"title\":\"Morning\",\"tickets\":[{\"virtualGoodId\":" + morning + ",\"price\":10,\"value\":3,\"currency\":\"NZD\"}]},"
                + "{\"title\":\"Evening\",\"tickets\":[{\"virtualGoodId\":" + evening + ",\"price\":5,\"value\":1,\"currency\":\"NZD\"}]}]}";
        String order = "vg" + unique();
        jdbc.update("insert into d_virtual_goods_order (id, user_id, category, status, create_date, items, snapshot) values (?, ?, 7, 0, UTC_TIMESTAMP(), ?, ?)",
                order, payer.userId, "[{\"itemId\":" + morning + ",\"quantity\":1},{\"itemId\":" + evening + ",\"quantity\":1}]", snapshot);
        Map<?, ?> cashier = post("/org/app/payment/cashier", map("type", "virtual_good", "orderId", order, "businessName", "Claw"), payer);
        assertCode(0, cashier);
        Map<?, ?> data = (Map<?, ?>) cashier.get("data");
        assertAmount("15", new BigDecimal(data.get("totalAmount").toString()));
        List<?> products = (List<?>) data.get("products");
        assertAmount("10", new BigDecimal(((Map<?, ?>) products.get(0)).get("amount").toString()));
        assertAmount("5", new BigDecimal(((Map<?, ?>) products.get(1)).get("amount").toString()));
    }

    @Test
    public void theScreensRefuseUnknownTypesUnpaidOrdersAndMissingBusinesses() {
        Login payer = appUser();
        assertCode(ResCode.APP_AUTH_PARAMETERS_MISSING, post("/org/app/payment/cashier", map("type", "other"), payer));
        // A static request without an amount is treated as missing parameters.
        assertCode(ResCode.APP_AUTH_PARAMETERS_MISSING, post("/org/app/payment/cashier", map("type", "static", "walletId", walletOf(payer)), payer));
        Login user = appUser();
        setPaymentMethods(walletOf(user), "2,1,7,10");
        // The POLi top-up is created but never completed, so its transaction row stays unpaid. It
        // is the only row for this wallet, so the query below finds it.
        post("/org/app/top_up", map("paymentMethod", "POLIPAY", "amount", "3"), user);
        String pending = jdbc.queryForObject("select order_id from d_transaction_order where account_id = ?", String.class, walletOf(user));
        // The result screen refuses a transaction that was never paid.
        assertCode(ResCode.APP_MALL_ORDER_NOT_PAID, post("/org/app/payment/success", map("type", "static", "transactionId", pending), null));
        // Without a businessId the gateways route answers with the missing-parameters code.
        assertCode(ResCode.APP_AUTH_PARAMETERS_MISSING, get("/org/app/payment/gateways", null));
    }

    private Map<String, Object> staticPay(Login shop, String amount, String nonce) {
        // Pays in MISARA with the shared payment password. The caller supplies the nonce so a test
        // can reuse one on purpose.
        return map("paymentMethod", "MISARA", "payeeWalletId", walletOf(shop), "amount", amount,
                "paymentPassword", PAYMENT_PASSWORD, "nonce", nonce, "reference", "table 4");
    }
}
