/*
 * Drives the remittance flow end to end over HTTP: a quote in NZD or CNY creates an order, the
 * order is paid from the app user's wallet or through POLi, and the /cfg stub endpoints are then
 * read and driven to move the order through its statuses. The tests expect order status 0 before
 * payment, 1 once the payout is placed, 2 after a successful settle and 3 after a Failed notice.
 * Payees are saved straight through the mapper. The house wallet and user come from configuration,
 * so payments landing there can be checked.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.common.model.RemittanceReceiverDO;
import net.misara.merchant.repository.RemittanceReceiverMapper;
import net.misara.merchant.service.INoSqlModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/** Remittance to China through the CFG FX partner. */
public class RemittanceJobsTest extends JobTestBase {

    @Autowired
    private RemittanceReceiverMapper remittanceReceiverMapper;

    /**
     * Used to clear the cached fee key, so that the next quote reads the fee from d_configuration
     * afresh.
     */
    @Autowired
    private INoSqlModule noSqlModule;

    /**
     * Wallet that receives the NZD of the remittances paid in these tests. Its balance is compared
     * before and after a wallet payment, and the POLi transaction order is expected to be booked
     * to it.
     */
    @Value("${remittance.receiver.wallet}")
    private String houseWallet;

    @Value("${remittance.receiver.id}")
    private String houseUser;

    @Test
    public void anAppUserRemitsNzdToAChineseBankAccountAndCfgPaysItOut() throws Exception {
        Login user = payer("500");
        // 100 NZD at 4.5 CNY each is 450 CNY, and taking the 50 CNY fee leaves the 400.00 checked
        // in toAmount.
        Map<?, ?> quote = post("/org/app/remittance", map("currency", "NZD", "amount", "100"), user);
        assertCode(0, quote);
        // the stand-in's rate is 4.5 CNY a NZD; the fee is 50 CNY
        assertEquals("400.00", quote.get("toAmount"));
        // The quote creates the order that every later step refers to; the order stays at status 0
        // until it is paid.
        String orderId = (String) quote.get("orderId");

        // The same map is sent twice: once to pay, and once at the end to show that a settled
        // order cannot be paid again.
        Map<String, Object> transfer = map("orderId", orderId, "receiverId", receiver(user), "paymentMethod", "misara",
                "paymentPassword", PAYMENT_PASSWORD, "nonce", unique());
        // Read before paying, so the house wallet can be checked to rise by exactly the 100 NZD
        // sent, not by the CNY amount.
        BigDecimal house = balanceOf(houseWallet);
        assertCode(0, post("/org/transfer/remittance/towallet", transfer, user));
        assertEquals(400.0, ((Number) ((Map<?, ?>) ((List<?>) get("/org/wallets", user).get("walletList")).get(0))
                .get("amount")).doubleValue(), 0.001);
        assertAmount(house.add(new BigDecimal(100)).toPlainString(), balanceOf(houseWallet));
        // The payout is placed asynchronously, so the test polls until the order query reports
        // status 1.
        await(() -> Integer.valueOf(1).equals(query(user, orderId).get("status")));
        // Reads back the order the service placed with the partner stub: the beneficiary card is
        // the payee's account number, and sellAmount is the CNY left after the fee.
        Map<?, ?> cfgOrder = (Map<?, ?>) stub("/cfg/order?orderId=" + orderId);
        assertEquals("6222000011112222", ((Map<?, ?>) cfgOrder.get("beneficiary")).get("cardNo"));
        assertEquals(400.0, Double.parseDouble((String) cfgOrder.get("sellAmount")), 0.001);

        // Settling the partner order is expected to report callbackStatus 200, after which the
        // order must be at status 2 with paymentStatus success.
        assertEquals(200.0, ((Number) stubPost("/cfg/order/settle", map("orderId", orderId, "status", "Success"))
                .get("callbackStatus")).doubleValue(), 0);
        Map<?, ?> result = query(user, orderId);
        assertEquals(2, result.get("status"));
        assertEquals("success", result.get("paymentStatus"));
        // The newest remittance is expected first in a page of five, carrying the payee's name.
        Map<?, ?> first = (Map<?, ?>) ((List<?>) get("/org/app/remittance/list?pageSize=5", user).get("list")).get(0);
        assertEquals(orderId, first.get("id"));
        assertEquals("Li Lei", first.get("receiverName"));
        // Replaying the identical transfer, nonce included, is refused with
        // ORDER_IS_ALREADY_SUCCESS rather than paid twice.
        assertCode(ResCode.ORDER_IS_ALREADY_SUCCESS, post("/org/transfer/remittance/towallet", transfer, user));
    }

    @Test
    public void anAppUserPaysARemittanceThroughPoliToTheHouse() throws Exception {
        Login user = appUser();
        // 60 NZD is 270 CNY before the 50 CNY fee, so the quote clears the fee and succeeds.
        String orderId = (String) post("/org/app/remittance", map("currency", "NZD", "amount", "60"), user).get("orderId");
        // With polipay no payment password is sent. The reply carries a transactionId and a bank
        // URL instead of completing the payment.
        Map<?, ?> poli = post("/org/transfer/remittance/towallet", map("orderId", orderId, "receiverId", receiver(user),
                "paymentMethod", "polipay"), user);
        assertCode(0, poli);
        // The POLi transaction order is booked to the house wallet and house user for the NZD
        // amount, not to the payer.
        Map<String, Object> order = jdbc.queryForMap("SELECT account_id, user_id, amount FROM d_transaction_order WHERE order_id = ?",
                poli.get("transactionId"));
        assertEquals(houseWallet, order.get("account_id"));
        assertEquals(houseUser, order.get("user_id"));
        assertEquals(60.0, ((Number) order.get("amount")).doubleValue(), 0.001);

        // Redirects are not followed, so the 302 from the bank page itself can be checked. Only
        // after that request does the order reach status 1.
        HttpURLConnection bank = (HttpURLConnection) new URL((String) poli.get("url")).openConnection();
        bank.setInstanceFollowRedirects(false);
        assertEquals(302, bank.getResponseCode());
        await(() -> Integer.valueOf(1).equals(query(user, orderId).get("status")));
        // 60 NZD at 4.5 less the 50 CNY fee
        assertEquals(220.0, Double.parseDouble((String) ((Map<?, ?>) stub("/cfg/order?orderId=" + orderId)).get("sellAmount")), 0.001);
    }

    @Test
    public void aCnyQuoteAddsTheFeeBeforeConverting() {
        // A CNY quote works backwards: 1000 CNY plus the 50 CNY fee is 1050, and 1050 / 4.5 =
        // 233.33 NZD in fromAmount.
        Map<?, ?> quote = post("/org/app/remittance", map("currency", "CNY", "amount", "1000"), appUser());
        assertCode(0, quote);
        assertEquals("233.33", quote.get("fromAmount"));
        assertEquals("1000.00", quote.get("toAmount"));
    }

    @Test
    public void aCnyQuoteTakesTheFeeThatIsConfigured() {
        // the fee is read from d_configuration and kept in Redis for ten minutes
        noSqlModule.delKey("REMITTANCE_CNY_FEE");
        // The cached fee is dropped first so that the next quote reads the row inserted here. The
        // id gets a unique suffix so reruns do not collide.
        jdbc.update("INSERT INTO d_configuration(id, skey, svalue) VALUES (?, ?, ?)", "F" + unique(), "REMITTANCE_CNY_FEE", "95");
        try {
            // 1000 + 95 = 1095 CNY, and 1095 / 4.5 = 243.33 NZD.
            Map<?, ?> quote = post("/org/app/remittance", map("currency", "CNY", "amount", "1000"), appUser());
            assertCode(0, quote);
            // 1000 CNY and the 95 CNY fee at 4.5 CNY a NZD
            assertEquals("243.33", quote.get("fromAmount"));
        } finally {
            // Both the row and the cached value are removed, so later quotes fall back to the 50
            // CNY fee.
            jdbc.update("DELETE FROM d_configuration WHERE skey = ?", "REMITTANCE_CNY_FEE");
            noSqlModule.delKey("REMITTANCE_CNY_FEE");
        }
    }

    @Test
    public void aQuoteThatTheFeeSwallowsIsRefused() {
        // 10 NZD at 4.5 is 45 CNY, less than the 50 CNY fee
        assertCode(ResCode.FAIL_CHECK_DATA, post("/org/app/remittance", map("currency", "NZD", "amount", "10"), appUser()));
    }

    @Test
    public void aTransferIsRefusedForAWrongPasswordAnUnknownReceiverOrTooLittleMoney() {
        // The three calls below change one thing at a time, so each is refused for its own reason.
        // The last one has the right password and a real payee, which leaves only the balance to
        // fail.
        Login user = payer("50");
        String orderId = (String) post("/org/app/remittance", map("currency", "NZD", "amount", "100"), user).get("orderId");
        int receiver = receiver(user);
        // 135790 differs from PAYMENT_PASSWORD, so the password check refuses it before the
        // receiver or the balance is checked.
        assertCode(ResCode.FAIL_PASSWORD_INCORRECT, post("/org/transfer/remittance/towallet", map("orderId", orderId,
                "receiverId", receiver, "paymentMethod", "misara", "paymentPassword", "135790"), user));
        // Receiver id 0 is not a saved payee.
        assertCode(ResCode.APP_PAYMENT_RECEIVER_NOT_EXIST, post("/org/transfer/remittance/towallet", map("orderId",
                orderId, "receiverId", 0, "paymentMethod", "misara", "paymentPassword", PAYMENT_PASSWORD), user));
        assertCode(ResCode.APP_PAYMENT_PAYER_WALLET_INSUFFICIENT_BALANCE, post("/org/transfer/remittance/towallet",
                map("orderId", orderId, "receiverId", receiver, "paymentMethod", "misara", "paymentPassword", PAYMENT_PASSWORD), user));
        // None of the refusals touches the order, which stays at status 0.
        assertEquals(0, query(user, orderId).get("status"));
    }

    @Test
    public void kycIsNeededUntilContactNamesAndDocumentsAreOnFile() {
        Login user = appUser();
        // needKyc stays true with only a d_customers row. It turns false once a verification row
        // with names, passport and address proof also exists.
        assertEquals(true, get("/org/app/remittance/need_kyc", user).get("needKyc"));
        jdbc.update("INSERT INTO d_customers(user_id, email, mobile) VALUES (?, ?, ?)", user.userId, "k@example.com", user.phone);
        assertEquals(true, get("/org/app/remittance/need_kyc", user).get("needKyc"));
        addVerification(user);
        assertEquals(false, get("/org/app/remittance/need_kyc", user).get("needKyc"));
    }

    @Test
    public void cfgReportsAFailedPayoutAndTakesKycUpdates() {
        Login user = appUser();
        String orderId = (String) post("/org/app/remittance", map("currency", "NZD", "amount", "20"), user).get("orderId");
        // A Failed notice moves the order to status 3 even though the order was never paid.
        rest.postForObject("/cfg/fx/notify", map("orderId", orderId, "status", "Failed"), String.class);
        assertEquals(3, query(user, orderId).get("status"));

        addVerification(user);
        // The event data is a JSON string naming the user. With the verification on file, the
        // service answers done and passes the passport number to the stub.
        String event = "{\"userId\":\"" + user.userId + "\"}";
        assertEquals("done", rest.postForObject("/cfg/update-kyc", map("eventType", 1, "data", event), String.class));
        Map<?, ?> kyc = (Map<?, ?>) stub("/cfg/kyc/" + user.userId);
        assertEquals("P7654321", ((Map<?, ?>) kyc.get("passport")).get("passportNumber"));
        // A payload without a userId is answered with fail.
        assertEquals("fail", rest.postForObject("/cfg/update-kyc", map("eventType", 1, "data", "{}"), String.class));
    }

    /**
     * The status of one remittance as the app sees it; used for the 0, 1, 2 and 3 checks.
     */
    private Map<?, ?> query(Login user, String orderId) {
        return get("/org/app/remittance/query/" + orderId, user);
    }

    /**
     * Writes the verification row that makes needKyc false and supplies the passport number pushed
     * in KYC updates.
     */
    private void addVerification(Login user) {
        jdbc.update("INSERT INTO d_customer_verifications(user_id, first_name, last_name, passport_number, passport_url, "
                + "proof_of_address_url) VALUES (?, 'Lei', 'Li', 'P7654321', 'http://docs/p.jpg', 'http://docs/a.jpg')", user.userId);
    }

    /** A saved payee at a branch of a Chinese bank; no endpoint saves payees. */
    private int receiver(Login user) {
        // The bank address and branch rows have fixed ids. INSERT IGNORE lets every call and every
        // rerun share them without duplicate-key errors.
        jdbc.update("INSERT IGNORE INTO s_fx_bank_address(id, head_bank_code, province, city, city_code) "
                + "VALUES (9001, 901, 'Zhejiang', 'Hangzhou', 5710)");
        jdbc.update("INSERT IGNORE INTO s_fx_bank_item(id, head_code, city_code, bank_name, code) "
                + "VALUES (9001, 901, 5710, 'Hangzhou Branch', '901571')");
        // The account number is the card number the payout is expected to carry, and bankId points
        // at the branch inserted above. The returned id is whatever save leaves on the object.
        RemittanceReceiverDO receiver = new RemittanceReceiverDO();
        receiver.setUserId(user.userId);
        receiver.setName("Li Lei");
        receiver.setAccountName("Li Lei");
        receiver.setAccountNumber("6222000011112222");
        receiver.setBankId(9001);
        remittanceReceiverMapper.save(receiver);
        return receiver.getId();
    }
}
