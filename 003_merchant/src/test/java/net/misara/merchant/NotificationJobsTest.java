/*
 * Covers the app's notification inbox and iOS device registration, and the inner endpoint that
 * turns a payment notice into an inbox entry and a push. Notices go to the inner endpoint with an
 * account and password and no login, while the inbox is read, marked and cleared by the logged-in
 * app user. Pushes are checked through the APNs stub, queried by device token.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/** The app's notification inbox and device registration, and sending notifications. */
public class NotificationJobsTest extends JobTestBase {

    @Test
    public void anAppUserReadsMarksAndDeletesItsNotifications() {
        // A device must be registered before notices are stored or pushed; this one uses app
        // version 2.1.4.
        Login user = appUser();
        registerDevice(user, "2.1.4", "dev" + unique());
        assertCode(0, put("/notifyinner/notify", paymentNotice(user, "12.5"), null));
        assertCode(0, put("/notifyinner/notify", paymentNotice(user, "30"), null));
        // The unread count comes back in the code field of the answer, here 2 for the two notices.
        assertCode(2, get("/notification/fetchcount", user));

        List<?> inbox = inbox(user);
        assertEquals(2, inbox.size());
        // The inbox lists the newest notice first: the 30 sent second comes before the 12.5.
        Map<?, ?> newest = (Map<?, ?>) inbox.get(0);
        assertEquals("30", newest.get("money"));
        int id = (Integer) newest.get("id");
        // Type 2 with the notice's id marks only that notice read; index -1 below marks all of
        // them.
        assertCode(0, post("/notification/notify", map("type", 2, "index", id), user));
        assertEquals(1, ((Map<?, ?>) inbox(user).get(0)).get("read"));
        assertEquals(0, ((Map<?, ?>) inbox(user).get(1)).get("read"));

        assertCode(0, post("/notification/notify", map("type", 2, "index", -1), user));
        assertCode(0, get("/notification/fetchcount", user));
        assertEquals(1, ((Map<?, ?>) inbox(user).get(1)).get("read"));
        // DELETE carries the same body to remove one notice, leaving one in the inbox.
        assertCode(0, exchange(HttpMethod.DELETE, "/notification/notify", map("type", 2, "index", id), user).getBody());
        assertEquals(1, inbox(user).size());
        assertCode(0, put("/notifyinner/notify", paymentNotice(user, "1"), null));
        // Clearing empties the inbox of unread notices, including the one sent just before it.
        assertCode(0, get("/notification/clear", user));
        assertCode(0, get("/notification/fetchcount", user));
    }

    @Test
    public void aPaymentNoticeIsPushedToTheUsersIosDevice() {
        Login user = appUser();
        String device = "dev" + unique();
        registerDevice(user, "2.1.4", device);
        assertCode(0, put("/notifyinner/notify", paymentNotice(user, "12.5"), null));
        List<?> pushes = (List<?>) stub("/apns/pushes?token=" + device);
        assertEquals(1, pushes.size());
        Map<?, ?> alert = (Map<?, ?>) ((Map<?, ?>) pushes.get(0)).get("alert");
        assertEquals("received_payment_format", alert.get("loc-key"));
        // The push sends the amount with two decimals, so "12.5" ends the first loc-arg as "
        // 12.50".
        assertTrue(String.valueOf(alert.get("loc-args")), ((List<?>) alert.get("loc-args")).get(0).toString().endsWith(" 12.50"));
    }

    @Test
    public void noticesNeedTheInnerPasswordAndNewAppsGetNoPush() {
        Login user = appUser();
        Map<String, Object> notice = paymentNotice(user, "5");
        // With a wrong password the notice is refused and nothing reaches the inbox.
        notice.put("password", "wrong");
        assertCode(ResCode.FAIL, put("/notifyinner/notify", notice, null));
        assertEquals(0, inbox(user).size());

        String device = "dev" + unique();
        // A device on version 2.2.6 gets no push, and the inbox stays empty as well.
        registerDevice(user, "2.2.6", device);
        put("/notifyinner/notify", paymentNotice(user, "5"), null);
        assertEquals(0, ((List<?>) stub("/apns/pushes?token=" + device)).size());
        assertEquals(0, inbox(user).size());

        // The push-message endpoint answers 0 for a user id sent without any login.
        assertCode(0, post("/org/notify/pushmsg", map("user", user.userId), null));
    }

    private void registerDevice(Login user, String version, String token) {
        assertCode(0, post("/notification/registertoken", map("version", version, "platform", "ios", "deviceToken", token), user));
    }

    private Map<String, Object> paymentNotice(Login user, String money) {
        // Each notice gets its own tranID from unique(), so two notices of the same amount remain
        // separate.
        String content = "{\"walletCode\":\"" + walletOf(user) + "\",\"money\":\"" + money + "\",\"currency\":\"NZD\","
                + "\"tranID\":\"T" + unique() + "\",\"paymentType\":\"Alipay\",\"time\":\"2024-05-01 10:00:00\"}";
        return map("account", "inner", "password", "inner-password", "type", 2, "userCode", user.userId, "content", content);
    }

    /** The inbox is read with a GET that carries a JSON body, as the app sends it. */
    private List<?> inbox(Login user) {
        // A GET with a body needs an entity-enclosing request; the anonymous subclass reports the
        // method asked for, so the request goes out as a GET yet keeps the JSON body.
        RestTemplate getWithBody = new RestTemplate(new HttpComponentsClientHttpRequestFactory() {
            @Override
            protected HttpUriRequest createHttpUriRequest(HttpMethod method, URI uri) {
                HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
                    @Override
                    public String getMethod() {
                        return method.name();
                    }
                };
                request.setURI(uri);
                return request;
            }
        });
        HttpHeaders headers = headers(user);
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The full URL is given since this template is built fresh and has no server address of
        // its own.
        Map<?, ?> body = getWithBody.exchange(selfUrl + "/notification/notify", HttpMethod.GET,
                new HttpEntity<>(map("type", 2, "start", 0, "size", 10), headers), Map.class).getBody();
        assertCode(0, body);
        return (List<?>) body.get("content");
    }
}
