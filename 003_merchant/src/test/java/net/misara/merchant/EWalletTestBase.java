package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import net.misara.common.domain.ResCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Fixtures of the e-wallet app jobs: wallets of the logged-in users, the set-up an operator does
 * outside this service (payment methods and pricing plan of a merchant wallet, a balance), and
 * calls to the stand-ins.
 */
public abstract class EWalletTestBase extends JobTestBase {

    protected static final String PAYMENT_PASSWORD = "246810";

    @Autowired
    protected JdbcTemplate jdbc;

    @Value("${stubs.url}")
    protected String stubsUrl;

    protected final RestTemplate stub = new RestTemplate();

    protected String walletOf(Login login) {
        return jdbc.queryForObject("select account_code from d_useraccount where user_code = ?", String.class, login.userId);
    }

    protected BigDecimal balanceOf(String walletId) {
        return jdbc.queryForObject("select amount from d_wallet where code = ?", BigDecimal.class, walletId);
    }

    protected void setBalance(String walletId, String amount) {
        jdbc.update("update d_wallet set amount = ? where code = ?", new BigDecimal(amount), walletId);
    }

    protected void setPaymentMethods(String walletId, String methods) {
        jdbc.update("update d_wallet set payment_method = ? where code = ?", methods, walletId);
    }

    /** An app user with a payment password and the given balance on its wallet. */
    protected Login payer(String balance) {
        Login user = appUser();
        Map<String, Object> body = map("newPassword", PAYMENT_PASSWORD);
        assertCode(0, exchange(HttpMethod.PUT, "/org/account/paymentpassword", body, user).getBody());
        setBalance(walletOf(user), balance);
        return user;
    }

    /**
     * A merchant whose wallet takes wallet-balance payments: the operator enables the method and
     * gives the wallet a pricing plan with the given margin, paid by the merchant.
     */
    protected Login payeeMerchant(String margin) {
        Login merchant = merchant();
        String wallet = walletOf(merchant);
        setPaymentMethods(wallet, "2,1,7");
        Integer orgId = jdbc.queryForObject("select organisation_id from d_wallet where code = ?", Integer.class, wallet);
        jdbc.update("insert into d_pricing_plan (merchant_id, payment_method, in_app, merchant_ccy, customer_ccy, margin,"
                        + " profit_sharing, is_merchant_pays_margin, is_active, pay_type, account_code)"
                        + " values (?, 'MISARA', 1, 'NZD', 'NZD', ?, 0, 1, 1, 'Online', ?)",
                orgId, new BigDecimal(margin), wallet);
        return merchant;
    }

    /** The payer finishing at the POLi stand-in's bank page; answers the redirect status. */
    protected static int payAtPoli(String navigateUrl) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(navigateUrl).openConnection();
            conn.setInstanceFollowRedirects(false);
            int status = conn.getResponseCode();
            conn.disconnect();
            return status;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void assertCode(ResCode code, Map<?, ?> body) {
        assertEquals(String.valueOf(body), code.getCode().intValue(), ((Number) body.get("code")).intValue());
    }

    protected static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }
}
