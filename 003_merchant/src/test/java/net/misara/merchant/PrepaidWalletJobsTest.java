/*
 * Integration tests of the portal's prepaid-wallet listing: the wallets of the caller's businesses
 * with their total credit, and their movements filtered by wallet, type, day range and page.
 * prepaidWallet adds a business on the shop's wallet and a prepaid wallet under it by SQL, and
 * movement adds detail rows through the mapper, so each test sets up its own rows before calling
 * the listing routes.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.misara.merchant.model.PrepaidWalletDetail;
import net.misara.merchant.repository.PrepaidWalletMapper;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** The balances and movements of the prepaid wallets of the caller's businesses. */
public class PrepaidWalletJobsTest extends MoneyJobTestBase {

    @Autowired
    private PrepaidWalletMapper prepaidWallets;

    /** A prepaid wallet of a new business on the shop's wallet; its code. */
    private String prepaidWallet(Shop shop, String credit) {
        // The business ties the prepaid wallet to the shop's wallet, and that link is what lets
        // the shop's login see it.
        int businessId = insert("insert into d_businesses (wallet_id, business_name) values (?, ?)", shop.wallet, "Cafe " + unique());
        String code = "PW" + unique();
        // Credit and prepaid amount start equal, and agreement_url is stored as JSON array text,
        // which the listing returns as a list.
        jdbc.update("insert into d_prepaid_wallet (code, business_id, cost_rate, credit_amount, prepaid_amount, valid_from,"
                + " agreement_url, approve_date, create_date, modify_date) values (?, ?, 0.85, ?, ?, '2020-01-01',"
                + " '[\"https://example.com/a.pdf\",\"https://example.com/b.pdf\"]', UTC_TIMESTAMP(), UTC_TIMESTAMP(), UTC_TIMESTAMP())",
                code, businessId, credit, credit);
        return code;
    }

    private void movement(String walletCode, String type, String amount, String createDate) {
        PrepaidWalletDetail detail = new PrepaidWalletDetail();
        detail.setPrepaidWalletCode(walletCode);
        detail.setType(type);
        detail.setTransactionId("T" + unique());
        detail.setTransactionAmount(new BigDecimal(amount));
        detail.setCreateDate(createDate);
        // The create date is written as given, so the tests control which day each movement falls
        // on.
        prepaidWallets.insertPrepaidWalletDetail(detail);
    }

    @Test
    public void aMerchantSeesItsPrepaidWalletsAndTheirMovements() {
        Shop shop = shop();
        String first = prepaidWallet(shop, "100.005");
        prepaidWallet(shop, "2");
        movement(first, "StaticPay", "12.00", "2024-03-01 10:00:00");

        Map<?, ?> wallets = get("/org/prepaid-wallets", shop.login);
        assertCode(0, wallets);
        // The total shows two decimals: credits of 100.005 and 2 are reported as "102.01".
        assertEquals("102.01", wallets.get("totalCreditAmount"));
        Map<?, ?> wallet = (Map<?, ?>) ((List<?>) wallets.get("list")).get(0);
        assertEquals(Arrays.asList("https://example.com/a.pdf", "https://example.com/b.pdf"), wallet.get("agreementUrl"));

        Map<?, ?> details = get("/org/prepaid-wallets/details", shop.login);
        assertCode(0, details);
        assertEquals(1, details.get("total"));
        Map<?, ?> row = (Map<?, ?>) ((List<?>) details.get("list")).get(0);
        assertEquals(first, row.get("prepaidWalletCode"));
        // The stored time 2024-03-01 10:00:00 comes back as epoch milliseconds read as UTC,
        // 1709287200000.
        assertEquals(1709287200000L, ((Number) row.get("createDate")).longValue());
    }

    @Test
    public void detailsKeepToTheCallersWalletsTypesAndDays() {
        Shop shop = shop();
        String mine = prepaidWallet(shop, "50");
        movement(mine, "StaticPay", "1", "2024-03-01 10:00:00");
        movement(mine, "StaticPay", "2", "2024-03-02 23:30:00");
        movement(mine, "Refunds", "3", "2024-03-02 12:00:00");
        movement(mine, "Commission", "4", "2024-03-02 12:00:00");
        Shop other = shop();
        String theirs = prepaidWallet(other, "50");
        movement(theirs, "StaticPay", "5", "2024-03-02 12:00:00");

        // Four movements are on the shop's wallet, but the plain listing counts 3: both StaticPay
        // rows and the Refunds row, not the Commission row; the other shop's row is not counted.
        assertEquals(3, get("/org/prepaid-wallets/details", shop.login).get("total"));
        assertEquals(1, get("/org/prepaid-wallets/details?type=Refunds", shop.login).get("total"));
        // One day from 2024-03-02 to 2024-03-02 still takes in the 23:30 movement, which gives a
        // total of 2; page 2 of size 1 then holds one row while total stays 2.
        Map<?, ?> days = get("/org/prepaid-wallets/details?startDate=2024-03-02&endDate=2024-03-02&pageSize=1&pageNumber=2", shop.login);
        assertEquals(2, days.get("total"));
        assertEquals(1, ((List<?>) days.get("list")).size());
        // Asking for another shop's prepaid wallet by code is refused with HTTP 400.
        assertEquals(400, exchange(HttpMethod.GET, "/org/prepaid-wallets/details?prepaidWalletCode=" + theirs, null, shop.login)
                .getStatusCodeValue());
        // The login from merchant() also gets 400 from the listing.
        assertEquals(400, exchange(HttpMethod.GET, "/org/prepaid-wallets/details", null, merchant()).getStatusCodeValue());
    }
}
