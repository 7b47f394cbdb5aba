package net.misara.merchant;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.misara.common.margin.PricingPlanObj;
import net.misara.common.margin.PricingPlanObjRepo;
import net.misara.merchant.init.StartupRunner;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Fixtures of the online checkout jobs: shops of individual merchants (verified for the trial by
 * sign-up) with their API key and wallet, pricing plans, merchant API signing, and a browser that
 * does not follow redirects. The seeded gateway addresses are pointed at this run's stand-ins.
 */
public abstract class CheckoutTestBase extends JobTestBase {

    protected static final String WECHAT_BROWSER = "Mozilla/5.0 (iPhone) AppleWebKit Mobile MicroMessenger/8.0";
    protected static final String ALIPAY_BROWSER = "Mozilla/5.0 (iPhone) AppleWebKit mobile AlipayClient/10.2";

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private PricingPlanObjRepo pricingPlans;

    @Autowired
    private StartupRunner startupRunner;

    @Value("${server.port}")
    protected int serverPort;

    @Value("${stubs.port}")
    protected int stubsPort;

    private final RestTemplate browser = new RestTemplate(new SimpleClientHttpRequestFactory() {
        @Override
        protected void prepareConnection(HttpURLConnection connection, String method) throws IOException {
            super.prepareConnection(connection, method);
            connection.setInstanceFollowRedirects(false);
        }
    });

    /** A merchant's shop: its login, API key, wallet and organisation. */
    protected static class Shop {
        Login login;
        String key;
        String wallet;
        int org;
    }

    @Before
    public void pointGatewaysAtStubs() throws Exception {
        browser.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
        // the seeded rows address the stand-ins on their default port; each start seeds them anew
        if (stubsPort != 18090 && jdbc.queryForObject("SELECT COUNT(*) FROM s_paycompany_info"
                + " WHERE attribute LIKE '%127.0.0.1:18090/%'", Integer.class) > 0) {
            jdbc.update("UPDATE s_paycompany_info SET attribute = REPLACE(attribute, '127.0.0.1:18090/', ?)",
                    "127.0.0.1:" + stubsPort + "/");
            startupRunner.run();
        }
    }

    /**
     * An individual merchant's shop, signed up by e-mail (which passes the trial review), with a
     * 2% pricing plan for each of its wallet's payment methods. With a currency id the wallet is
     * set to that currency and those payment methods (gateway ids), as the back office does;
     * otherwise it keeps its CNY wallet with WeChat, Alipay and Misara.
     */
    protected Shop shop(Integer currency, String paymentMethods, String... pricedMethods) {
        Shop shop = new Shop();
        shop.login = new Login();
        shop.login.email = "checkout" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", map("email", shop.login.email, "password", "secret123",
                "currency", "1", "individual", true, "companyName", "Shop " + shop.login.email, "userName", "Shop Owner"), null));
        Map<?, ?> body = post("/org/account/login", map("email", shop.login.email, "password", "secret123"), null);
        assertCode(0, body);
        shop.login.userId = (String) body.get("userId");
        shop.login.jwt = (String) body.get("jwt");
        Map<?, ?> store = (Map<?, ?>) get("/org/online_stores", shop.login).get("onlineStore");
        shop.key = (String) store.get("key");
        shop.wallet = (String) ((Map<?, ?>) ((List<?>) store.get("wallets")).get(0)).get("walletId");
        assertNotNull(shop.key);
        shop.org = jdbc.queryForObject("SELECT organisation_id FROM d_wallet WHERE code = ?", Integer.class, shop.wallet);
        if (currency != null) {
            jdbc.update("UPDATE d_wallet SET currency = ?, payment_method = ? WHERE code = ?", currency, paymentMethods, shop.wallet);
        }
        String customerCcy = currency == null ? "CNY" : "NZD";
        for (String method : pricedMethods) {
            pricingPlans.save(PricingPlanObj.builder().merchantId(shop.org).accountCode(shop.wallet)
                    .paymentMethod(method).merchantCcy("NZD").customerCcy(customerCcy).payType("online").inApp(0)
                    .margin(new BigDecimal("0.02")).profitSharing(BigDecimal.ZERO).isMerchantPaysMargin(false)
                    .isActive(true).build());
        }
        return shop;
    }

    /** POST /v2/transaction as a merchant's system calls it, signed with the shop's key. */
    protected Map<?, ?> transaction(Shop shop, String paymentMethod, Object... more) {
        Map<String, Object> request = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", "10.00",
                "payment_method", paymentMethod, "merchant_reference", "ref" + unique(), "product_name", "Tea",
                "return_url", "http://shop.example/return", "callback_url", "http://shop.example/notify",
                "ip", "203.0.113.9", "version", "2.0");
        request.putAll(map(more));
        request.put("signature", sign(request, shop.key));
        return post("/v2/transaction", request, null);
    }

    /**
     * The merchant API signature: HMAC-SHA256, under the key, of the sorted non-empty parameters
     * but signature as name=value pairs joined with '&', followed by the key; lower-case hex.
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

    /** A GET as a browser with this user agent sends it, without following redirects. */
    protected ResponseEntity<String> browse(String url, String userAgent) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", userAgent);
        URI uri = URI.create(url.startsWith("/") ? "http://127.0.0.1:" + serverPort + url : url);
        return browser.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    /** A GET of a JSON answer as a browser with this user agent sends it. */
    protected Map<?, ?> getAs(String path, String userAgent) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", userAgent);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    protected static String location(ResponseEntity<?> response) {
        URI location = response.getHeaders().getLocation();
        return location == null ? null : location.toString();
    }

    /** The value of a query parameter in a URL, undecoded. */
    protected static String param(String url, String name) {
        for (String pair : url.substring(url.indexOf('?') + 1).split("[&#]")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
