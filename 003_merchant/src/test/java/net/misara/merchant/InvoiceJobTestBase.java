package net.misara.merchant;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.misara.common.margin.PricingPlanObj;
import net.misara.common.margin.PricingPlanObjRepo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Fixtures of the invoice, daigou and express jobs: merchants with their API key and wallet,
 * merchant API signing, app payers with money in their wallet, and what the stand-ins received.
 */
public abstract class InvoiceJobTestBase extends JobTestBase {

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private PricingPlanObjRepo pricingPlans;

    @Value("${stubs.url}")
    protected String stubsUrl;

    /** A merchant: its login, merchant API key, first wallet and organisation. */
    protected static class Shop {
        Login login;
        String key;
        String wallet;
        int org;
    }

    /** A company merchant (activated by its e-mail link) with its NZD wallet. */
    protected Shop companyShop() {
        return shop(merchant());
    }

    /**
     * An individual merchant, signed up by e-mail: sign-up passes its trial review and gives it a
     * CNY wallet. Its invoices can be paid online, so it gets a 2% plan for Alipay invoices.
     */
    protected Shop individualShop() {
        Login login = new Login();
        login.email = "person" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", map("email", login.email, "password", "secret123",
                "currency", "1", "individual", true, "companyName", "Shop " + login.email, "userName", "Shop Owner"), null));
        Map<?, ?> body = post("/org/account/login", map("email", login.email, "password", "secret123"), null);
        assertCode(0, body);
        login.userId = (String) body.get("userId");
        login.jwt = (String) body.get("jwt");
        Shop shop = shop(login);
        pricingPlans.save(PricingPlanObj.builder().merchantId(shop.org).accountCode(shop.wallet).paymentMethod("ALIPAY")
                .merchantCcy("NZD").customerCcy("CNY").payType("offline").inApp(0).margin(new BigDecimal("0.02"))
                .profitSharing(BigDecimal.ZERO).isMerchantPaysMargin(false).isActive(true).build());
        return shop;
    }

    private Shop shop(Login login) {
        Shop shop = new Shop();
        shop.login = login;
        Map<?, ?> profile = get("/org/account/profile", login);
        shop.key = (String) profile.get("secretKey");
        shop.org = ((Number) profile.get("organisationId")).intValue();
        shop.wallet = (String) ((Map<?, ?>) ((List<?>) get("/org/wallets", login).get("walletList")).get(0)).get("accountCode");
        return shop;
    }

    /** An app user with a payment password (123456) and this much money in its wallet. */
    protected Login payer(String balance) {
        Login payer = appUser();
        assertCode(0, exchange(org.springframework.http.HttpMethod.PUT, "/org/account/paymentpassword",
                map("newPassword", "123456"), payer).getBody());
        jdbc.update("UPDATE d_wallet w JOIN d_users u ON u.organisation_id = w.organisation_id SET w.amount = ? WHERE u.code = ?",
                new BigDecimal(balance), payer.userId);
        return payer;
    }

    /** An invoice made through the merchant API; more holds extra request fields. */
    protected String apiInvoice(Shop shop, String amount, Object... more) {
        Map<String, Object> request = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", amount);
        request.putAll(map(more));
        Map<?, ?> body = post("/v2/invoice", signed(request, shop.key), null);
        assertCode(0, body);
        return (String) body.get("invoice_id");
    }

    protected BigDecimal balance(String wallet) {
        return jdbc.queryForObject("SELECT amount FROM d_wallet WHERE code = ?", BigDecimal.class, wallet);
    }

    /** The request with its merchant API signature added. */
    protected static Map<String, Object> signed(Map<String, Object> request, String key) {
        request.put("signature", sign(request, key));
        return request;
    }

    /**
     * HMAC-SHA256, under the key, of the sorted non-empty parameters but signature as name=value
     * pairs joined with '&', followed by the key; lower-case hex.
     */
    protected static String sign(Map<String, ?> params, String key) {
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, ?> param : new TreeMap<>(params).entrySet()) {
            if (!"signature".equals(param.getKey()) && param.getValue() != null && !param.getValue().toString().isEmpty()) {
                message.append(message.length() > 0 ? "&" : "").append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return hmac(message + key, key);
    }

    protected static String hmac(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a stand-in keeps, read over its HTTP server. */
    protected List<?> stub(String pathAndQuery) {
        return rest.getForObject(stubsUrl + pathAndQuery, List.class);
    }
}
