package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.stubs.StubServer;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Base of the job tests: the whole service on server.port (8080) against MariaDB and Redis on this
 * machine, with the stand-ins of stubs/ started in the same JVM on stubs.port (18090). Jobs are
 * called over HTTP as their users call them.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class JobTestBase {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    static {
        try {
            StubServer.start(Integer.parseInt(System.getProperty("stubs.port", "18090")));
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-ins", e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected INoSqlServiceModule noSqlServiceModule;

    /** A logged-in user: the headers the filter checks, and the ids behind them. */
    public static class Login {
        public String userId;
        public String jwt;
        public String email;
        public String phone;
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

    protected ResponseEntity<Map> exchange(HttpMethod method, String path, Object body, Login login) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (login != null) {
            headers.set("X-USER-ID", login.userId);
            headers.set("Authorization", login.jwt);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
    }

    protected static void assertCode(int code, Map<?, ?> body) {
        assertEquals(String.valueOf(body), code, ((Number) body.get("code")).intValue());
    }

    /** Signs up an app user by phone (SMS code from the SMS stand-in's outbox) and logs in. */
    protected Login appUser() {
        Login login = new Login();
        login.phone = "021" + unique();
        assertCode(0, post("/org/account/phonecode", map("phoneNum", login.phone), null));
        String code = noSqlServiceModule.getPhoneCode(login.phone);
        assertCode(0, post("/org/account/register", map("phoneNum", login.phone, "phoneCode", code,
                "password", "secret123", "currency", "1", "individual", true, "app", true, "userName", "App User"), null));
        Map<?, ?> body = post("/org/account/login", map("phone", login.phone, "password", "secret123", "app", true), null);
        assertCode(0, body);
        login.userId = (String) body.get("userId");
        login.jwt = (String) body.get("jwt");
        return login;
    }

    /** Signs up a merchant organisation by e-mail, activates it by its e-mail link's nonce and logs in. */
    protected Login merchant() {
        Login login = new Login();
        login.email = "shop" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", map("email", login.email, "password", "secret123",
                "currency", "1", "individual", false, "companyName", "Shop " + login.email, "userName", "Shop Owner"), null));
        String nonce = noSqlServiceModule.getActivateNonceValue(login.email);
        assertCode(0, get("/org/account/activate/" + nonce, null));
        Map<?, ?> body = post("/org/account/login", map("email", login.email, "password", "secret123"), null);
        assertCode(0, body);
        login.userId = (String) body.get("userId");
        login.jwt = (String) body.get("jwt");
        return login;
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
