/*
 * Checks bank-account verification and the resending of direct debits against the stubs server,
 * whose /cfg/dd?customerOrderId= query lists the debit requests it received. Verification posts to
 * /org/bnz/account_verify with the inner account and password and gets an amount between 0.1 and 1
 * and an order id. It expects exactly one matching debit to be sent and the row to be PENDING.
 * Resending inserts a created row through the mapper, calls /trigger-dd, and expects the debit to
 * be sent once and marked PENDING.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.merchant.model.DDRequest;
import net.misara.merchant.repository.DDPaymentOrderMapper;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/** BNZ bank-account verification by a micro direct debit and resending direct debits. */
public class DirectDebitJobsTest extends JobTestBase {

    /**
     * Writes the created row that the /trigger-dd call is expected to send.
     */
    @Autowired
    private DDPaymentOrderMapper ddPaymentOrderMapper;

    @Test
    public void aBankAccountIsVerifiedByAMicroDirectDebitAtCfg() {
        String account = "0201" + unique();
        Map<?, ?> verify = post("/org/bnz/account_verify", map("account", "inner", "password", "inner-password",
                "userId", appUser().userId, "accountNumber", account, "holderName", "App User"), null);
        assertCode(0, verify);
        // The micro debit is strictly between 0.1 and 1, and the same figure must reach the debit
        // request within 0.001.
        double money = ((Number) verify.get("money")).doubleValue();
        assertTrue(String.valueOf(money), money > 0.1 && money < 1);
        String order = (String) verify.get("orderID");

        // Exactly one request reached the debit endpoint for this order, carrying the account
        // number as given.
        List<?> sent = (List<?>) stub("/cfg/dd?customerOrderId=" + order);
        assertEquals(1, sent.size());
        Map<?, ?> request = (Map<?, ?>) sent.get(0);
        assertEquals(account, request.get("bankAccountNumber"));
        assertEquals(money, ((Number) request.get("payAmount")).doubleValue(), 0.001);
        assertEquals("PENDING", jdbc.queryForObject(
                "SELECT status FROM d_dd_payment_order WHERE customer_order_id = ?", String.class, order));
    }

    @Test
    public void verifyingNeedsTheInnerPasswordAndADebitableAccount() {
        Map<String, Object> request = map("account", "inner", "password", "wrong", "userId", appUser().userId,
                "accountNumber", "0201" + unique(), "holderName", "App User");
        assertCode(ResCode.FAIL, post("/org/bnz/account_verify", request, null));
        request.put("password", "inner-password");
        // With the right password but an empty account number, the call still fails with
        // ResCode.FAIL.
        request.put("accountNumber", "");
        assertCode(ResCode.FAIL, post("/org/bnz/account_verify", request, null));
    }

    @Test
    public void directDebitsThatWereNotDeliveredAreSentAgain() {
        String order = "DD" + unique();
        ddPaymentOrderMapper.insertCreated(DDRequest.builder().gateway("DD").customerOrderId(order)
                .payAmount(new BigDecimal("12.34")).currency("NZD").callbackUrl("http://127.0.0.1/notify/bnz")
                .bankAccountName("App User").bankAccountNumber("0201" + unique()).transactionType("Transfer").build());
        // /trigger-dd is a plain GET with no login and must answer 200 OK.
        assertEquals(HttpStatus.OK, rest.getForEntity("/trigger-dd", String.class).getStatusCode());
        assertEquals(1, ((List<?>) stub("/cfg/dd?customerOrderId=" + order)).size());
        // After the resend the row reads PENDING, the same status a fresh verification leaves.
        assertEquals("PENDING", jdbc.queryForObject(
                "SELECT status FROM d_dd_payment_order WHERE customer_order_id = ?", String.class, order));
    }
}
