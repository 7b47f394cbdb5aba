package net.misara.merchant;

import java.util.Map;

import net.misara.merchant.init.StartupRunner;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Fixtures of the online checkout jobs: shops of individual merchants (verified for the trial by
 * sign-up) with their pricing plans, orders through the merchant API, and browsers. The seeded
 * gateway addresses are pointed at this run's stand-ins.
 */
public abstract class CheckoutTestBase extends JobTestBase {

    protected static final String WECHAT_BROWSER = "Mozilla/5.0 (iPhone) AppleWebKit Mobile MicroMessenger/8.0";
    protected static final String ALIPAY_BROWSER = "Mozilla/5.0 (iPhone) AppleWebKit mobile AlipayClient/10.2";

    @Autowired
    private StartupRunner startupRunner;

    @Value("${server.port}")
    protected int serverPort;

    @Value("${stubs.port}")
    protected int stubsPort;

    @Before
    public void pointGatewaysAtStubs() throws Exception {
        // the seeded rows address the stand-ins on their default port; each start seeds them anew
        if (stubsPort != 18090 && jdbc.queryForObject("SELECT COUNT(*) FROM s_paycompany_info"
                + " WHERE attribute LIKE '%127.0.0.1:18090/%'", Integer.class) > 0) {
            jdbc.update("UPDATE s_paycompany_info SET attribute = REPLACE(attribute, '127.0.0.1:18090/', ?)",
                    "127.0.0.1:" + stubsPort + "/");
            startupRunner.run();
        }
    }

    /**
     * An individual merchant's shop (see individualMerchant()), with a 2% pricing plan for each of
     * its wallet's payment methods. With a currency id the wallet is set to that currency and those
     * payment methods (gateway ids), as the back office does; otherwise it keeps its CNY wallet
     * with WeChat, Alipay and Misara.
     */
    protected Shop shop(Integer currency, String paymentMethods, String... pricedMethods) {
        Shop shop = shop(individualMerchant());
        if (currency != null) {
            jdbc.update("UPDATE d_wallet SET currency = ?, payment_method = ? WHERE code = ?", currency, paymentMethods, shop.wallet);
        }
        for (String method : pricedMethods) {
            pricingPlan(shop, method, "online", 0, currency == null ? "CNY" : "NZD", "0.02", false);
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
        return post("/v2/transaction", signed(request, shop.key), null);
    }

    /** A GET of a JSON answer as a browser with this user agent sends it. */
    protected Map<?, ?> getAs(String path, String userAgent) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", userAgent);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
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
