package net.misara.merchant;

import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misara.merchant.init.StartupRunner;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Fixtures of the online checkout jobs: shops of individual merchants (verified for the trial by
 * sign-up) with their pricing plans, orders through the merchant API, and browsers. The seeded
 * gateway addresses are pointed at this run's stand-ins, and the seeded notify addresses at this run's service.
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
        // the seeded rows address the stand-ins and this service's notify paths on their default ports, and
        // each start seeds them anew; a run on other ports, or after such a run, points them at its own
        String pointed = "REGEXP_REPLACE(REGEXP_REPLACE(attribute, '127\\\\.0\\\\.0\\\\.1:[0-9]+/', ?), ?, ?)";
        Object[] addresses = {"127.0.0.1:" + stubsPort + "/", "127.0.0.1:" + stubsPort + "/notify/", "127.0.0.1:" + serverPort + "/notify/"};
        if (jdbc.queryForObject("SELECT COUNT(*) FROM s_paycompany_info WHERE attribute <> " + pointed, Integer.class, addresses) > 0) {
            jdbc.update("UPDATE s_paycompany_info SET attribute = " + pointed, addresses);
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

    /**
     * The hosted checkout of the order at a gateway whose page takes the form: the payer's browser
     * posts the gateway data to the gateway_url, then follows the page's link to pay (or cancel).
     * Gives the gateway's answer, which sends the payer back.
     */
    protected ResponseEntity<String> payAtGateway(String nonce, String choice) {
        Map<?, ?> checkout = get("/v2/gatewaydata/" + nonce, null);
        assertCode(0, checkout);
        Map<String, Object> fields = new LinkedHashMap<>();
        ((Map<?, ?>) checkout.get("gatewaydata")).forEach((name, value) -> {
            if (value != null) {
                fields.put((String) name, value);
            }
        });
        String page = rest.postForObject((String) checkout.get("gateway_url"), form(fields), String.class);
        return browse(link(page, choice), null);
    }

    /** The address of the link to pay or cancel (choice) on a stand-in's page that stands for a gateway's checkout or a payer's app. */
    protected String link(String page, String choice) {
        Matcher link = Pattern.compile("id=\"" + choice + "\" href=\"([^\"]+)\"").matcher(String.valueOf(page));
        assertTrue(page, link.find());
        return stubsUrl + link.group(1).replace("&amp;", "&");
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
