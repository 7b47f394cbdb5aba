/*
 * Tests wallet withdrawals to a bank account through the logged-in portal endpoints and through
 * the signed merchant withdraw API, checking balances and the stored orders after each call. Each
 * test builds its own shop with shop(), sets its wallet balance and adds bank accounts with
 * bankAccount(), whose status is then set straight in the database. Portal tests read back the
 * withdrawal list, the transaction page and the withdraw settings. API tests use settlingShop(),
 * which also puts the shop's organisation on the settle white list, and a paid order whose
 * proceeds are withdrawn.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;

import org.junit.Test;

/** Withdrawing wallet money to a bank account from the portal and the merchant API. */
public class WithdrawJobsTest extends MoneyJobTestBase {

    /** A default NZD bank account of the shop, added from the portal and then approved or not. */
    private int bankAccount(Shop shop, boolean approved) {
        // The account is added as the default NZD account with a unique number, so repeated calls
        // in one test do not clash.
        Map<?, ?> added = post("/org/bankaccounts", map("currency", 1, "registerBank", "ANZ", "accountName", "Shop",
                "payee", "Shop", "accountNumber", "01-0001-" + unique(), "country", 1, "isDefault", 1), shop.login);
        assertCode(0, added);
        // The id is read from the first entry of the bankAccountList that the add request returns.
        int id = ((Number) ((Map<?, ?>) ((List<?>) added.get("bankAccountList")).get(0)).get("bankAccountId")).intValue();
        // Approval is set directly in d_bank_account: status 1 when approved, 0 otherwise.
        jdbc.update("update d_bank_account set status = ? where bank_account_id = ?", approved ? 1 : 0, id);
        return id;
    }

    @Test
    public void aMerchantWithdrawsWalletMoneyToItsBankAccount() {
        Shop shop = shop();
        setBalance(shop.wallet, "100");
        int bank = bankAccount(shop, true);
        Map<?, ?> added = post("/finance/withdrawalsmoney", map("accountCode", shop.wallet, "amount", 30,
                "bankAccountId", bank, "reference", "weekly"), shop.login);
        assertCode(0, added);
        // Withdrawing 30 from a balance of 100 leaves 70 at once.
        assertAmount("70", balanceOf(shop.wallet));

        Map<?, ?> withdrawal = (Map<?, ?>) ((List<?>) get("/finance/withdrawalsmoney", shop.login).get("withdrawMoneyOrders")).get(0);
        assertEquals(added.get("withdrawMoneyOrderId"), withdrawal.get("orderId"));
        assertEquals("weekly", withdrawal.get("reference"));
        // The newest transaction shown for the shop is this withdrawal, typed Withdrawals, with
        // its amount negative.
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) ((Map<?, ?>) get("/org/transactions", shop.login).get("page")).get("result")).get(0);
        assertEquals("Withdrawals", listed.get("type"));
        assertEquals(-30.0, ((Number) listed.get("amount")).doubleValue(), 0);
    }

    @Test
    public void aWithdrawalNeedsMoneyAnApprovedAccountAndSaneFields() {
        Shop shop = shop();
        setBalance(shop.wallet, "20");
        int approved = bankAccount(shop, true);
        // 20.01 asks one cent more than the balance of 20 and is refused with 503.
        assertCode(503, post("/finance/withdrawalsmoney", map("accountCode", shop.wallet, "amount", 20.01, "bankAccountId", approved), shop.login));
        // A reference of 20 characters is refused with 500.
        assertCode(500, post("/finance/withdrawalsmoney", map("accountCode", shop.wallet, "amount", 5, "bankAccountId", approved,
                "reference", "a reference too long"), shop.login));
        int pending = bankAccount(shop, false);
        // The same request against an account whose status is 0 is refused with 509.
        assertCode(509, post("/finance/withdrawalsmoney", map("accountCode", shop.wallet, "amount", 5, "bankAccountId", pending), shop.login));
        assertCode(500, get("/finance/withdrawalsmoney?userCode=U0", shop.login));
        // None of the refused requests took any money from the balance of 20.
        assertAmount("20", balanceOf(shop.wallet));
    }

    @Test
    public void aMerchantCannotWithdrawFromTheWalletOfAnotherMerchant() {
        Shop shop = shop();
        int bank = bankAccount(shop, true);
        Shop other = shop();
        setBalance(other.wallet, "100");
        // The wallet belongs to another shop, so the request is refused even with this shop's own
        // approved account.
        assertCode(ResCode.WITHDRAW_MONEY_NO_PERMISSION, post("/finance/withdrawalsmoney",
                map("accountCode", other.wallet, "amount", 30, "bankAccountId", bank), shop.login));
        assertAmount("100", balanceOf(other.wallet));
    }

    @Test
    public void aMerchantSeesItsWithdrawSettings() {
        Shop shop = shop();
        int bank = bankAccount(shop, true);
        // Inserts an enabled automatic withdrawal at 17:00 Auckland time for the shop's
        // organisation, and binds the wallet to the account as its default settlement account; the
        // settings endpoint must report both.
        jdbc.update("insert into d_auto_service_config (org_id, currency, trigger_time, trigger_time_zone, enabled)"
                + " values (?, 1, '17:00', 'Pacific/Auckland', 1)", shop.orgId);
        jdbc.update("insert into d_wallet_bank_accounts (wallet_id, bank_account_id, default_settlement_account) values (?, ?, 1)",
                shop.wallet, bank);
        Map<?, ?> settings = get("/org/withdraw_setting", shop.login);
        assertCode(0, settings);
        assertEquals("17:00", ((Map<?, ?>) ((List<?>) settings.get("withdrawConfigs")).get(0)).get("triggerTime"));
        assertEquals(bank, ((Map<?, ?>) ((List<?>) settings.get("walletBankBinds")).get(0)).get("bankAccountId"));
        // Generated settle order ids start with S.
        assertTrue(getText("/finance/generate-settle-order-id", shop.login).getBody().startsWith("S"));
    }

    /** A shop on the settle white list, with an approved default bank account and money in its wallet. */
    private Shop settlingShop() {
        Shop shop = shop();
        // Without this row the withdraw API refuses the shop, as the unlisted shop at the end of
        // the last test shows.
        jdbc.update("insert into d_settle_white_org (org_id) values (?)", shop.orgId);
        bankAccount(shop, true);
        setBalance(shop.wallet, "100");
        return shop;
    }

    @Test
    public void aMerchantSystemWithdrawsTheProceedsOfAPayment() {
        Shop shop = settlingShop();
        TransactionOrder order = paidOrder(shop, "25.00", 0);
        // The request is signed with the shop's own key and sent without a login.
        assertCode(0, post("/withdraw", signed(map("id", order.getOrderId(), "currency", 1, "amount", "25.00",
                "reference", "payout"), shop.key), null));
        assertAmount("75", balanceOf(shop.wallet));
        // A second withdrawal of the same order is refused with 531.
        assertCode(531, post("/withdraw", signed(map("id", order.getOrderId(), "currency", 1, "amount", "25.00"), shop.key), null));
    }

    @Test
    public void theWithdrawApiChecksTheListTheOrderTheSignatureAndTheFee() {
        Shop shop = settlingShop();
        TransactionOrder order = paidOrder(shop, "10.00", 0);
        // Asking 10.01 of an order paid 10.00 is refused with 530.
        assertCode(530, post("/withdraw", signed(map("id", order.getOrderId(), "currency", 1, "amount", "10.01"), shop.key), null));
        Map<String, Object> forged = signed(map("id", order.getOrderId(), "currency", 1, "amount", "10.00"), "another key");
        // The same fields signed with a key other than the shop's are refused with 206.
        assertCode(206, post("/withdraw", forged, null));

        // A successful TransactionFee order of -0.40 is linked to the paid order through its
        // nonce.
        TransactionOrder fee = new TransactionOrder();
        fee.setOrderId("F" + unique());
        fee.setNonce(order.getOrderId());
        fee.setType("TransactionFee");
        fee.setAmount(new BigDecimal("-0.40"));
        fee.setStatus(TransactionStatus.success);
        fee.setOrganisationId(shop.orgId);
        orders.insert(fee);
        assertCode(0, post("/withdraw", signed(map("id", order.getOrderId(), "currency", 1, "amount", "10.00"), shop.key), null));
        // 100 less the 10.00 order plus the 0.40 fee gives 90.40, so the fee is netted from what
        // leaves the wallet.
        assertAmount("90.40", balanceOf(shop.wallet));

        Shop unlisted = shop();
        TransactionOrder elsewhere = paidOrder(unlisted, "10.00", 0);
        // A shop missing from the settle white list is refused with 4.
        assertCode(4, post("/withdraw", signed(map("id", elsewhere.getOrderId(), "currency", 1, "amount", "10.00"), unlisted.key), null));
    }
}
