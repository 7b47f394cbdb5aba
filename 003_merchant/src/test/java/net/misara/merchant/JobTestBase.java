package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.misara.common.domain.ResCode;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.stubs.StubServer;

import org.apache.commons.codec.digest.HmacUtils;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the job tests: the whole service on server.port (8080) against MariaDB and Redis on this
 * machine, with the stand-ins of stubs/ started in the same JVM on stubs.port (18090). Jobs are
 * called over HTTP as their users call them. The fixtures here are the ones several groups of jobs
 * share: logins, merchants' shops, wallets, the set-up an operator does outside this service, the
 * merchant API signature, and what the stand-ins were sent. Rows that no endpoint creates are
 * inserted with plain SQL.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "wechat.user.export.key=" + JobTestBase.WECHAT_USER_EXPORT_KEY)
public abstract class JobTestBase {

    /** The key that the tests set for the WeChat user export. */
    protected static final String WECHAT_USER_EXPORT_KEY = "export-key-of-the-tests";

    /** The payment password of the payers made by payer(). */
    protected static final String PAYMENT_PASSWORD = "246810";

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /** A browser that does not follow redirects and takes every status as an answer. */
    private static final RestTemplate BROWSER = new RestTemplate(new SimpleClientHttpRequestFactory() {
        @Override
        protected void prepareConnection(HttpURLConnection connection, String method) throws IOException {
            super.prepareConnection(connection, method);
            connection.setInstanceFollowRedirects(false);
        }
    });

    static {
        try {
            StubServer.start(Integer.parseInt(System.getProperty("stubs.port", "18090")));
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-ins", e);
        }
        BROWSER.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected INoSqlServiceModule noSqlServiceModule;

    @Autowired
    protected JdbcTemplate jdbc;

    @Value("${stubs.url}")
    protected String stubsUrl;

    @Value("${self.url}")
    protected String selfUrl;

    /** A logged-in user: the headers the filter checks, and the ids behind them. */
    public static class Login {
        public String userId;
        public String jwt;
        public String email;
        public String phone;
    }

    /** A merchant's shop: its login, organisation, first wallet and merchant API key. */
    public static class Shop {
        public Login login;
        public int orgId;
        public String wallet;
        public String key;
    }

    /** A value that no other test run has used, e.g. for e-mail addresses and phone numbers. */
    protected static String unique() {
        return Long.toString(System.currentTimeMillis() % 100000000L) + SEQUENCE.incrementAndGet();
    }

    protected Map<?, ?> post(String path, Object body, Login login) {
        return exchange(HttpMethod.POST, path, body, login).getBody();
    }

    protected Map<?, ?> get(String path, Login login) {
        return exchange(HttpMethod.GET, path, null, login).getBody();
    }

    protected Map<?, ?> put(String path, Object body, Login login) {
        return exchange(HttpMethod.PUT, path, body, login).getBody();
    }

    protected ResponseEntity<Map> exchange(HttpMethod method, String path, Object body, Login login) {
        HttpHeaders headers = headers(login);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
    }

    /** The headers the filter checks for a logged-in user; none without a login. */
    protected static HttpHeaders headers(Login login) {
        HttpHeaders headers = new HttpHeaders();
        if (login != null) {
            headers.set("X-USER-ID", login.userId);
            headers.set("Authorization", login.jwt);
        }
        return headers;
    }

    protected static void assertCode(int code, Map<?, ?> body) {
        assertEquals(String.valueOf(body), code, ((Number) body.get("code")).intValue());
    }

    /** The code sent must also resolve to the expected constant, as a caller reads it. */
    protected static void assertCode(ResCode code, Map<?, ?> body) {
        assertEquals(String.valueOf(body), code, ResCode.getEnum(((Number) body.get("code")).intValue()));
    }

    /** Compares an amount (a BigDecimal) with the expected one, whatever their scales. */
    protected static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " but was " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** Signs up an app user by phone (SMS code from the SMS stand-in's outbox) and logs in. */
    protected Login appUser() {
        Login login = new Login();
        login.phone = "021" + unique();
        assertCode(0, post("/org/account/phonecode", map("phoneNum", login.phone), null));
        String code = noSqlServiceModule.getPhoneCode(login.phone);
        assertCode(0, post("/org/account/register", appSignUp(login.phone, code), null));
        return loggedIn(login, "phone", login.phone, "password", "secret123", "app", true);
    }

    /** Signs up a merchant organisation by e-mail, activates it by its e-mail link's nonce and logs in. */
    protected Login merchant() {
        Login login = new Login();
        login.email = "shop" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", merchantSignUp(login.email, "secret123", false), null));
        String nonce = noSqlServiceModule.getActivateNonceValue(login.email);
        assertCode(0, get("/org/account/activate/" + nonce, null));
        return loggedIn(login, "email", login.email, "password", "secret123");
    }

    /** Signs up an individual merchant by e-mail, which passes its trial review, with a CNY wallet, and logs in. */
    protected Login individualMerchant() {
        Login login = new Login();
        login.email = "person" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", merchantSignUp(login.email, "secret123", true), null));
        return loggedIn(login, "email", login.email, "password", "secret123");
    }

    /** Logs in with the credentials and gives the login the user id and token of the answer. */
    protected Login loggedIn(Login login, Object... credentials) {
        Map<?, ?> body = post("/org/account/login", map(credentials), null);
        assertCode(0, body);
        login.userId = (String) body.get("userId");
        login.jwt = (String) body.get("jwt");
        return login;
    }

    protected static Map<String, Object> appSignUp(String phone, String code) {
        return map("phoneNum", phone, "phoneCode", code, "password", "secret123", "currency", "1",
                "individual", true, "app", true, "userName", "App User");
    }

    protected static Map<String, Object> merchantSignUp(String email, String password, boolean individual) {
        return map("email", email, "password", password, "currency", "1", "individual", individual,
                "companyName", "Shop " + email, "userName", "Shop Owner");
    }

    /** A company merchant's shop (see merchant()). */
    protected Shop shop() {
        return shop(merchant());
    }

    protected Shop shop(Login login) {
        Shop shop = new Shop();
        shop.login = login;
        shop.orgId = organisationOf(login);
        shop.wallet = walletOf(login);
        shop.key = (String) get("/org/account/profile", login).get("secretKey");
        return shop;
    }

    protected int organisationOf(Login login) {
        return ((Number) get("/org/account/profile", login).get("organisationId")).intValue();
    }

    /** The code of the user's first wallet. */
    protected String walletOf(Login login) {
        List<?> wallets = (List<?>) get("/org/wallets", login).get("walletList");
        return (String) ((Map<?, ?>) wallets.get(0)).get("accountCode");
    }

    protected BigDecimal balanceOf(String wallet) {
        return jdbc.queryForObject("select amount from d_wallet where code = ?", BigDecimal.class, wallet);
    }

    protected void setBalance(String wallet, String amount) {
        jdbc.update("update d_wallet set amount = ? where code = ?", new BigDecimal(amount), wallet);
    }

    /** Sets the wallet's payment methods (gateway ids), as the back office does. */
    protected void setPaymentMethods(String wallet, String methods) {
        jdbc.update("update d_wallet set payment_method = ? where code = ?", methods, wallet);
    }

    /** A pricing plan of the shop's wallet for the gateway, from NZD, as the operators set one up. */
    protected void pricingPlan(Shop shop, String paymentMethod, String payType, int inApp, String customerCcy,
            String margin, boolean merchantPaysMargin) {
        jdbc.update("insert into d_pricing_plan (merchant_id, account_code, payment_method, pay_type, in_app, merchant_ccy,"
                        + " customer_ccy, margin, profit_sharing, is_merchant_pays_margin, is_active) values (?, ?, ?, ?, ?, 'NZD', ?, ?, 0, ?, 1)",
                shop.orgId, shop.wallet, paymentMethod, payType, inApp, customerCcy, new BigDecimal(margin), merchantPaysMargin);
    }

    /** An app user with the payment password PAYMENT_PASSWORD and this much money in its wallet. */
    protected Login payer(String balance) {
        Login payer = appUser();
        assertCode(0, put("/org/account/paymentpassword", map("newPassword", PAYMENT_PASSWORD), payer));
        setBalance(walletOf(payer), balance);
        return payer;
    }

    /**
     * A merchant whose wallet takes wallet-balance payments: the operator enables the method and
     * gives the wallet a pricing plan with the given margin, paid by the merchant.
     */
    protected Login payeeMerchant(String margin) {
        Shop shop = shop();
        setPaymentMethods(shop.wallet, "2,1,7");
        pricingPlan(shop, "MISARA", "Online", 1, "NZD", margin, true);
        return shop.login;
    }

    /** The request with its merchant API signature added. */
    protected static Map<String, Object> signed(Map<String, Object> request, String key) {
        request.put("signature", sign(request, key));
        return request;
    }

    /**
     * The merchant API signature: HMAC-SHA256, under the key, of the sorted non-empty parameters
     * but signature as name=value pairs joined with '&', followed by the key; lower-case hex.
     */
    protected static String sign(Map<String, ?> params, String key) {
        StringBuilder message = new StringBuilder();
        new TreeMap<>(params).forEach((name, value) -> {
            if (!"signature".equals(name) && value != null && !value.toString().isEmpty()) {
                message.append(message.length() > 0 ? "&" : "").append(name).append('=').append(value);
            }
        });
        return hmac(message + key, key);
    }

    /** HMAC-SHA256 of the message under the key, in lower-case hex. */
    protected static String hmac(String message, String key) {
        return HmacUtils.hmacSha256Hex(key, message);
    }

    /** A stand-in's JSON answer to a GET, e.g. what it was sent. */
    @SuppressWarnings("unchecked")
    protected <T> T stub(String pathAndQuery) {
        return (T) rest.getForObject(stubsUrl + pathAndQuery, Object.class);
    }

    protected Map<?, ?> stubPost(String path, Object body) {
        return rest.postForObject(stubsUrl + path, body, Map.class);
    }

    /** The e-mails the mail service's stand-in took for the address, oldest first. */
    protected List<Map<?, ?>> mails(String email) {
        return stub("/mandrill/outbox?email=" + email);
    }

    protected Map<?, ?> lastMail(String email) {
        List<Map<?, ?>> mails = mails(email);
        return mails.get(mails.size() - 1);
    }

    /** A merge variable of the last e-mail to the address, which must be of the template. */
    protected String lastMailVar(String email, String template, String var) {
        Map<?, ?> mail = lastMail(email);
        assertEquals(template, mail.get("template_name"));
        for (Object v : (List<?>) mail.get("merge_vars")) {
            if (var.equals(((Map<?, ?>) v).get("name"))) {
                return (String) ((Map<?, ?>) v).get("content");
            }
        }
        throw new AssertionError(var + " not in " + mail);
    }

    protected static String nonceOf(String link) {
        return link.substring(link.lastIndexOf('/') + 1);
    }

    /** A GET as a browser with this user agent (null: none) sends it, without following redirects. */
    protected ResponseEntity<String> browse(String url, String userAgent) {
        HttpHeaders headers = new HttpHeaders();
        if (userAgent != null) {
            headers.set("User-Agent", userAgent);
        }
        URI uri = URI.create(url.startsWith("/") ? selfUrl + url : url);
        return BROWSER.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    protected static String location(ResponseEntity<?> response) {
        return response.getHeaders().getFirst(HttpHeaders.LOCATION);
    }

    /** The fields as an HTML form posts them. */
    protected static HttpEntity<MultiValueMap<String, String>> form(Map<String, ?> fields) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        fields.forEach((name, value) -> form.add(name, String.valueOf(value)));
        return new HttpEntity<>(form, headers);
    }

    protected String postForm(String path, Map<String, ?> fields) {
        return rest.postForObject(path, form(fields), String.class);
    }

    /** Runs an INSERT and answers the generated key. */
    protected int insert(String sql, Object... args) {
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            return statement;
        }, keys);
        return keys.getKey().intValue();
    }

    /** Polls until the condition holds, for work the service finishes after answering. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
