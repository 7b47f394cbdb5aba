/*
 * Posts direct-debit results as forms to /notify/bnz and checks their effect on the wallet, the
 * transaction order and the d_dd_payment_order row. Each test builds its own order first:
 * transfer() inserts a successful Transfer order with a created direct-debit row, and
 * verificationDebit() inserts a pending DDVerify order of 0.45 with no such row. result() then
 * posts a status for that order's id and amount. A paid transfer credits the wallet, pending and
 * fail credit nothing, a failed verification debit sets the bank account's verify_status to 3, and
 * a valid_account result publishes an event to a registered callback.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.model.DDRequest;
import net.misara.merchant.repository.DDPaymentOrderMapper;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Results of BNZ direct debits, as the CFG direct-debit service reports them. */
public class BnzNotifyJobTest extends PaymentNotifyTestBase {

    /**
     * Used by transfer() to insert the direct-debit row whose status ddStatus() later reads.
     */
    @Autowired
    private DDPaymentOrderMapper ddPaymentOrderMapper;

    /** A transfer to the shop's wallet paid by direct debit from the payer's bank account, as the app starts it. */
    private TransactionOrder transfer(Shop shop, String amount) {
        String now = UTCTime.getUTCTime();
        // amount, payAmount and leftAmount all hold the same figure, and the order is inserted
        // with status success and payment method dd.
        TransactionOrder order = TransactionOrder.builder().orderId("D" + unique()).nonce("").type("Transfer").inApp(1)
                .paymentMethod("dd").currency("NZD").payCurrency("NZD").amount(new BigDecimal(amount)).payAmount(new BigDecimal(amount))
                .leftAmount(new BigDecimal(amount)).organisationId(shop.orgId).userId("payer" + unique()).accountCode(shop.wallet)
                .bankAccount("02-0108-0417211-03").payerName("Pat Payer").status(TransactionStatus.success).createDate(now).modifyDate(now).build();
        // The insert must report exactly one row, so a failed insert stops the test here rather
        // than surfacing later in the notify.
        assertEquals(1, transactionOrderMapper.insert(order));
        DDRequest dd = new DDRequest();
        dd.setGateway("DD");
        dd.setCustomerOrderId(order.getOrderId());
        dd.setPayAmount(order.getAmount());
        dd.setCurrency("NZD");
        dd.setBankAccountName("Pat Payer");
        // The debit row carries the account number without dashes; the valid_account test expects
        // this undashed form in its published event.
        dd.setBankAccountNumber("020108041721103");
        dd.setTransactionType("Transfer");
        // insertCreated stores the row before any result arrives; ddStatus() reads its status
        // afterwards, e.g. PENDING after a pending result.
        ddPaymentOrderMapper.insertCreated(dd);
        return order;
    }

    /**
     * Echoes the order's id and its plain amount (75.00 stays "75.00" through toPlainString) with
     * a fresh systemOrderId, and returns the raw response body, e.g. "finished dd".
     */
    private String result(TransactionOrder order, String status) {
        // A LinkedHashMap keeps the form fields in the order they are put.
        Map<String, String> r = new LinkedHashMap<>();
        r.put("customerOrderId", order.getOrderId());
        r.put("systemOrderId", "S" + unique());
        r.put("gateway", "DD");
        r.put("payAmount", order.getAmount().toPlainString());
        r.put("currency", "NZD");
        r.put("status", status);
        return postForm("/notify/bnz", r);
    }

    /**
     * queryForObject throws unless exactly one row matches, so this works only for orders made by
     * transfer(), which inserts that row.
     */
    private String ddStatus(TransactionOrder order) {
        return jdbc.queryForObject("select status from d_dd_payment_order where customer_order_id = ?", String.class, order.getOrderId());
    }

    @Test
    public void paidDirectDebitCreditsThePayee() {
        Shop shop = shop();
        TransactionOrder order = transfer(shop, "75.00");

        assertEquals("finished dd", result(order, "paid"));

        assertAmount("75.00", balanceOf(shop.wallet));
        // The wallet detail row for this transaction shows an available balance of 75.00, the
        // single credit to an empty wallet.
        assertAmount("75.00", jdbc.queryForObject(
                "select available_balance from d_wallet_detail where transaction_id = ?", BigDecimal.class, order.getOrderId()));
        // A paid transfer also moves the order's verify status to completed.
        assertEquals(VerifyStatus.completed, reload(order).getVerifyStatus());
        assertEquals("SUCCESS", ddStatus(order));
    }

    @Test
    public void directDebitResultRules() {
        Shop shop = shop();

        // pending and dishonoured debits credit nothing
        TransactionOrder pending = transfer(shop, "10.00");
        result(pending, "pending");
        assertEquals("PENDING", ddStatus(pending));
        TransactionOrder failed = transfer(shop, "20.00");
        result(failed, "fail");
        assertEquals("FAIL", ddStatus(failed));
        // Neither the 10.00 pending debit nor the 20.00 failed one reaches the wallet, which stays
        // at 0.
        assertAmount("0", balanceOf(shop.wallet));

        // a result for an order not paid by direct debit is ignored
        TransactionOrder card = order(shop, "alipay", "30.00");
        result(card, "paid");
        assertEquals(TransactionStatus.pending, reload(card).getStatus());
        assertAmount("0", balanceOf(shop.wallet));
    }

    @Test
    public void aDishonouredVerificationDebitMarksTheBankAccountFailed() {
        Shop shop = shop();
        TransactionOrder order = verificationDebit(shop);
        // The account belongs to the same organisation, has the same dashed number as the debit
        // and starts at verify_status 1; its generated id is kept for the check below.
        int account = insert("insert into d_bank_account (org_id, account_number, is_del, verify_status) values (?, '02-0108-0417211-03', 0, 1)",
                shop.orgId);

        result(order, "fail");

        // The fail result moves that account's verify_status from 1 to 3.
        assertEquals(Integer.valueOf(3), jdbc.queryForObject(
                "select verify_status from d_bank_account where bank_account_id = ?", Integer.class, account));
    }

    @Test
    public void aValidAccountResultPublishesTheBankAccountVerification() throws Exception {
        Shop shop = shop();
        TransactionOrder order = verificationDebit(shop);
        // the verifier that takes the bank-account verification events (MisaraEventType USER_BIND_BANK_ACCOUNT_SUCCESS)
        List<Map<?, ?>> published = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which the registered callback URL reads back
        // through getAddress().getPort().
        HttpServer verifier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        verifier.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The \A delimiter makes next() return the whole body; its data field is itself a
                // JSON string, so it is parsed a second time into the map that is kept.
                Map<?, ?> event = new Gson().fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Map.class);
                published.add(new Gson().fromJson((String) event.get("data"), Map.class));
            }
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        verifier.start();
        try {
            // Registers the local server as the callback for event type 10 under a fixed name; the
            // finally block deletes the same registration and stops the server even if an
            // assertion fails.
            stubPost("/event/add", map("eventType", 10, "name", "bnz-test-verifier",
                    "callBackUrl", "http://127.0.0.1:" + verifier.getAddress().getPort() + "/"));

            assertEquals("finished dd", result(order, "valid_account"));

            // The published events are searched by orderID, and when none matches, the failure
            // names the order.
            Map<?, ?> verification = published.stream().filter(e -> order.getOrderId().equals(e.get("orderID"))).findFirst()
                    .orElseThrow(() -> new AssertionError("no verification event for " + order.getOrderId()));
            assertEquals("020108041721103", verification.get("accountNumber"));
            // A paid transfer ends completed, but a valid_account result leaves the verification
            // order's verify status pending.
            assertEquals(VerifyStatus.pending, reload(order).getVerifyStatus());
        } finally {
            stubPost("/event/delete", map("eventType", 10, "name", "bnz-test-verifier"));
            verifier.stop(0);
        }
    }

    /** A pending verification debit of 0.45 NZD from the shop's bank account, as the direct-debit sign-up makes. */
    private TransactionOrder verificationDebit(Shop shop) {
        String now = UTCTime.getUTCTime();
        // Unlike transfer(), this order is pending, carries payOrgId and the shop's own user,
        // leaves leftAmount unset, and gets no direct-debit row.
        TransactionOrder order = TransactionOrder.builder().orderId("D" + unique()).nonce("").type("DDVerify").inApp(1)
                .paymentMethod("dd").currency("NZD").payCurrency("NZD").amount(new BigDecimal("0.45")).payAmount(new BigDecimal("0.45"))
                .organisationId(shop.orgId).payOrgId(shop.orgId).userId(shop.login.userId).accountCode(shop.wallet)
                .bankAccount("02-0108-0417211-03").payerName("Pat Payer").status(TransactionStatus.pending).createDate(now).modifyDate(now).build();
        assertEquals(1, transactionOrderMapper.insert(order));
        return order;
    }
}
