/*
 * Drives the account endpoints over HTTP with JobTestBase's helpers and checks the result code
 * each call returns. Codes sent by SMS are read back from the texts recorded for a phone, and
 * activation and invite links from the recorded mails. Password-reset links come from a small
 * local HTTP server that each test registers with the event service before it runs. Rows that no
 * endpoint here creates, such as staff users, blacklist entries and contacts, are written straight
 * through the mapper beans.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.merchant.common.encrypt.Bcrypt;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.BlackListMapper;
import net.misara.merchant.repository.ContactMapper;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.service.IOrganisationModule;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;

/** App version, SMS code, sign-up, activation, login, passwords, profile, organisation info. */
public class AccountJobsTest extends JobTestBase {

    /** Reset links published to the event service, by address, as the mailer subscribed to it receives them. */
    private static final Map<String, String> RESET_LINKS = new ConcurrentHashMap<>();
    private static String mailbox;

    /**
     * Every reset link must start with this value followed by "/".
     */
    @Value("${resetpwd.frontend.url}")
    private String resetFrontend;

    @Autowired
    private OrgUserMapper orgUserMapper;

    @Autowired
    private BlackListMapper blackListMapper;

    @Autowired
    private ContactMapper contactMapper;

    @Autowired
    private IOrganisationModule organisationModule;

    @Test
    public void anAppUserSignsUpWithAnSmsCodeAndLogsIn() {
        Login user = appUser();
        Map<?, ?> profile = get("/org/account/profile", user);
        assertCode(0, profile);
        // The phone user's profile shows it as an individual whose e-mail is empty.
        assertEquals(true, profile.get("individual"));
        assertEquals("", profile.get("email"));
    }

    @Test
    public void aMerchantLogsInOnlyAfterActivatingByTheEmailLink() {
        Login merchant = merchant();
        Map<?, ?> info = get("/org/account/orginfo", merchant);
        assertCode(0, info);
        assertEquals(merchant.email, info.get("email"));
    }

    @Test
    public void theAppVersionsComeFromTheirOwnColumns() {
        // Each version endpoint returns its own set of addresses, and the expected strings must
        // match what the server holds for each endpoint.
        Map<?, ?> daigou = get("/org/account/version_n", null);
        assertEquals("http://127.0.0.1:8080/app/download/n", daigou.get("address"));
        assertEquals("http://127.0.0.1:8080/app/download/n-ios", daigou.get("iosAddress"));
        assertEquals("http://127.0.0.1:8080/app/download/n-google", daigou.get("googleAddress"));
        assertEquals("http://127.0.0.1:8080/app/download/google", get("/org/account/version_new", null).get("googleAddress"));
        // For the plain version endpoint, iosAddress holds a version string rather than a URL.
        assertEquals("1.0.0", get("/org/account/version", null).get("iosAddress"));
    }

    @Test
    public void theSmsCodeSentToAPhoneIsTheOneSignUpAccepts() {
        // The prefix plus unique() gives an unused number, so sign-up below is not refused as a
        // taken phone.
        String phone = "022" + unique();
        // A blank phone is refused with 1 before any code is made.
        assertCode(1, post("/org/account/phonecode", map("phoneNum", " "), null));
        assertCode(0, post("/org/account/phonecode", map("phoneNum", phone), null));
        String code = smsCode(phone);
        // The code read back must be six digits, as generateCode makes it.
        assertTrue(code, code.matches("\\d{6}"));
        // Picks a wrong code that is certain to differ from the real one: if the real code is
        // "000000", "000001" is used instead.
        String wrong = code.equals("000000") ? "000001" : "000000";
        // The wrong code gets 20, and afterwards the right code is still accepted, so a failed try
        // does not use up the code.
        assertCode(20, post("/org/account/register", appSignUp(phone, wrong), null));
        assertCode(0, post("/org/account/register", appSignUp(phone, code), null));
        assertCode(0, login(map("phone", phone, "password", "secret123", "app", true)));
    }

    @Test
    public void signUpRefusesATakenPhoneOrEmailAndBadInput() {
        Login user = appUser();
        assertCode(0, post("/org/account/phonecode", map("phoneNum", user.phone), null));
        // A fresh code for a phone that is already registered still has its sign-up refused, with
        // 112.
        assertCode(112, post("/org/account/register", appSignUp(user.phone, smsCode(user.phone)), null));

        String email = "shop" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", merchantSignUp(email, "secret123", false), null));
        // The same e-mail registered twice gets 112, an address with no dot after the @ gets 102,
        // a password "abc" on a fresh e-mail also gets 112, and a body with neither e-mail nor
        // phone gets 3.
        assertCode(112, post("/org/account/register", merchantSignUp(email, "secret123", false), null));
        assertCode(102, post("/org/account/register", merchantSignUp("shop" + unique() + "@example", "secret123", false), null));
        assertCode(112, post("/org/account/register", merchantSignUp("shop" + unique() + "@example.com", "abc", false), null));
        assertCode(3, post("/org/account/register", map("password", "secret123", "currency", "1"), null));
    }

    @Test
    public void anInvitationCodeCreditsTheNewUserAndTheReferrerByTier() {
        Login referrer = appUser();
        // The invitation code a new user gives is the referrer's organisation id.
        int orgId = organisationOf(referrer);
        assertEquals(10, ((Number) get("/org/account/profile", referrer).get("point")).intValue());
        // The referrer starts at 10 points. The first sign-up with the code raises that to 20
        // (+10) and the second to 35 (+15), so later referrals earn more.
        for (int expected : new int[] {20, 35}) {
            String phone = "023" + unique();
            assertCode(0, post("/org/account/phonecode", map("phoneNum", phone), null));
            Map<String, Object> signUp = appSignUp(phone, smsCode(phone));
            signUp.put("invitationCode", orgId);
            assertCode(0, post("/org/account/register", signUp, null));
            assertEquals(expected, ((Number) get("/org/account/profile", referrer).get("point")).intValue());
        }
    }

    @Test
    public void anInactiveMerchantIsSentANewLinkAndOnlyTheLatestLinkActivates() {
        String email = "shop" + unique() + "@example.com";
        assertCode(0, post("/org/account/register", merchantSignUp(email, "secret123", false), null));
        String first = lastMailVar(email, "verify-email", "verify-email");
        // Logging in before activation fails with 108 and mails a new link, which is read on the
        // next line.
        assertCode(108, login(map("email", email, "password", "secret123")));
        String second = lastMailVar(email, "verify-email", "verify-email");
        // Each mail carries a different link.
        assertFalse(first.equals(second));
        assertCode(0, post("/org/account/reactivte/" + email, null, null));
        String third = lastMailVar(email, "verify-email", "verify-email");
        // Only the latest link activates; the two older links get 107.
        assertCode(107, get("/org/account/activate/" + nonceOf(first), null));
        assertCode(107, get("/org/account/activate/" + nonceOf(second), null));
        assertCode(0, get("/org/account/activate/" + nonceOf(third), null));
        // Activation sends a welcome mail.
        assertEquals("welcome-email", lastMail(email).get("template_name"));
        assertCode(0, login(map("email", email, "password", "secret123")));
        // A link that has already been used fails with 107. Reactivating an active account gets 1,
        // and a path that is not an e-mail gets 3.
        assertCode(107, get("/org/account/activate/" + nonceOf(third), null));
        assertCode(1, post("/org/account/reactivte/" + email, null, null));
        assertCode(3, post("/org/account/reactivte/not-an-email", null, null));
    }

    @Test
    public void fiveWrongPasswordsLockAnAccountAndBlacklistedUsersAreRefused() {
        Login merchant = merchant();
        // Phone logins with the app flag follow the same lock rules as e-mail logins.
        assertLocksAfterFiveWrongPasswords(map("email", merchant.email, "password", "secret123"));
        Login user = appUser();
        assertLocksAfterFiveWrongPasswords(map("phone", user.phone, "password", "secret123", "app", true));
        // An unknown e-mail gets 110, and a body without a password gets 3.
        assertCode(110, login(map("email", "nobody" + unique() + "@example.com", "password", "secret123")));
        assertCode(3, login(map("email", merchant.email)));

        Login listed = appUser();
        // A blacklist row written straight for the user makes login fail with 103 even though the
        // password is right.
        blackListMapper.insert(listed.userId, "2020-01-01 00:00:00");
        assertCode(103, login(map("phone", listed.phone, "password", "secret123", "app", true)));
    }

    @Test
    public void aTokenOnlyServesItsOwnUserUntilTheNextLogin() {
        Login first = appUser();
        Login other = appUser();
        // The forged login pairs another user's id with the first user's token, and the server
        // refuses it with 401.
        Login forged = new Login();
        forged.userId = other.userId;
        forged.jwt = first.jwt;
        assertEquals(401, exchange(HttpMethod.GET, "/org/account/profile", null, forged).getStatusCodeValue());
        // A request with no token at all is also refused with 401.
        assertEquals(401, exchange(HttpMethod.GET, "/org/account/profile", null, null).getStatusCodeValue());

        Map<?, ?> again = login(map("phone", first.phone, "password", "secret123", "app", true));
        assertCode(0, again);
        // Logging in again makes the earlier token fail with 401; only the newest token is
        // accepted.
        assertEquals(401, exchange(HttpMethod.GET, "/org/account/profile", null, first).getStatusCodeValue());
        first.jwt = (String) again.get("jwt");
        assertCode(0, get("/org/account/profile", first));
    }

    @Test
    public void aForgottenPasswordIsResetByTheEmailedLinkWhichAlsoUnlocks() {
        Login merchant = merchant();
        // Five wrong passwords in a row, with no right login between them, lock the account, so
        // the right password then gets 104.
        for (int i = 0; i < 5; i++) {
            login(map("email", merchant.email, "password", "wrong-pass"));
        }
        assertCode(104, login(map("email", merchant.email, "password", "secret123")));

        // An unknown e-mail gets 102.
        assertCode(102, post("/org/account/reset_password", map("email", "nobody" + unique() + "@example.com"), null));
        assertCode(0, post("/org/account/reset_password", map("email", merchant.email), null));
        // The link came to the local server through the event service and was stored under its
        // EmailTo address.
        String link = RESET_LINKS.get(merchant.email);
        // The link must start with the frontend URL and "/" and must not end with "/", so nonceOf
        // has a value to take.
        assertTrue(link, link.startsWith(resetFrontend + "/") && !link.endsWith("/"));
        String nonce = nonceOf(link);
        // ask=true only checks the nonce, so the same nonce can still be used below.
        assertCode(0, post("/org/account/update_password", map("ask", true, "nonce", nonce), null));
        // The password "abc" is refused with 101, and the nonce stays valid for the next try.
        assertCode(101, post("/org/account/update_password", map("nonce", nonce, "password", "abc"), null));
        assertCode(0, post("/org/account/update_password", map("nonce", nonce, "password", "Renewed123"), null));
        // A successful change sends an update-password mail.
        assertEquals("update-password", lastMail(merchant.email).get("template_name"));
        // Once used, the nonce is refused with 107, both for asking and for setting.
        assertCode(107, post("/org/account/update_password", map("ask", true, "nonce", nonce), null));
        assertCode(107, post("/org/account/update_password", map("nonce", nonce, "password", "Renewed456"), null));

        // The old password now fails with 101 rather than 104, which shows the reset also cleared
        // the lock.
        assertCode(101, login(map("email", merchant.email, "password", "secret123")));
        assertCode(0, login(map("email", merchant.email, "password", "Renewed123")));
    }

    @Test
    public void anInvitedUserLogsInOnlyAfterSettingAPasswordByTheInviteLink() {
        Login merchant = merchant();
        String email = "staff" + unique() + "@example.com";
        // An invited user has no password it can use, so any login gets 101 until it sets one
        // through the invite link.
        organisationModule.addOrgUser(organisationOf(merchant), "Invited", email, PermissionLevel.MANAGER.ordinal());
        assertCode(101, login(map("email", email, "password", "secret123")));
        String nonce = nonceOf(lastMailVar(email, "invite-new-user", "verify-email"));
        assertCode(0, post("/org/account/update_password", map("nonce", nonce, "password", "Invited123"), null));
        // Setting the password through the invite link also sends a welcome mail.
        assertEquals("welcome-email", lastMail(email).get("template_name"));
        assertCode(0, login(map("email", email, "password", "Invited123")));
    }

    @Test
    public void aPasswordIsChangedWithTheOldOneAfterLoginOrWithAnSmsCode() {
        Login merchant = merchant();
        // A wrong old password gets 101. A new password "changed123", which differs from the
        // accepted "Changed123" only in the case of its first letter, is refused with 3.
        assertCode(101, post("/org/account/resetpass", map("old_pass", "wrong-pass", "new_pass", "Changed123"), merchant));
        assertCode(3, post("/org/account/resetpass", map("old_pass", "secret123", "new_pass", "changed123"), merchant));
        assertCode(0, post("/org/account/resetpass", map("old_pass", "secret123", "new_pass", "Changed123"), merchant));
        Map<?, ?> again = login(map("email", merchant.email, "password", "Changed123"));
        assertCode(0, again);
        // A login makes earlier tokens fail, so the token from the new login has to replace the
        // old one.
        merchant.jwt = (String) again.get("jwt");
        // resetpassword sets a new password without the old one while the user is logged in; "abc"
        // is refused with 3.
        assertCode(3, post("/org/account/resetpassword", map("password", "abc"), merchant));
        assertCode(0, post("/org/account/resetpassword", map("password", "Again12345"), merchant));
        assertCode(0, login(map("email", merchant.email, "password", "Again12345")));

        Login user = appUser();
        assertCode(0, post("/org/account/phonecode", map("phoneNum", user.phone), null));
        String code = smsCode(user.phone);
        // A wrong code, picked the same way as in the sign-up test, gets 21.
        assertCode(21, post("/org/account/resetpassbyphone",
                map("phoneNum", user.phone, "phoneCode", code.equals("000000") ? "000001" : "000000", "newPassword", "ByPhone123"), null));
        // The right code used with an unregistered phone gets 400.
        assertCode(400, post("/org/account/resetpassbyphone", map("phoneNum", "029" + unique(), "phoneCode", code, "newPassword", "ByPhone123"), null));
        assertCode(0, post("/org/account/resetpassbyphone", map("phoneNum", user.phone, "phoneCode", code, "newPassword", "ByPhone123"), null));
        assertCode(0, login(map("phone", user.phone, "password", "ByPhone123", "app", true)));
    }

    @Test
    public void aPaymentPasswordIsSetOnceAndChangedOnlyWithTheOldOne() {
        Login user = appUser();
        // Verifying before any payment password has been set gets 1.
        assertCode(1, post("/org/account/paymentpassword_verify", map("password", "123456"), user));
        // Setting the payment password for the first time needs no old password.
        assertCode(0, put("/org/account/paymentpassword", map("newPassword", "123456"), user));
        assertEquals(true, get("/org/account/profile", user).get("paymentPassword"));
        assertCode(0, post("/org/account/paymentpassword_verify", map("password", "123456"), user));
        assertCode(23, post("/org/account/paymentpassword_verify", map("password", "654321"), user));
        // Once a payment password is set, changing it without the old one gets 23, the same code a
        // wrong password gets.
        assertCode(23, put("/org/account/paymentpassword", map("newPassword", "111111"), user));
        assertCode(0, put("/org/account/paymentpassword", map("newPassword", "111111", "oldPassword", "123456"), user));
        // After the change, the old payment password no longer verifies and the new one does.
        assertCode(23, post("/org/account/paymentpassword_verify", map("password", "123456"), user));
        assertCode(0, post("/org/account/paymentpassword_verify", map("password", "111111"), user));
    }

    @Test
    public void theProfilePermissionsAndContactsAreTheUsersOwn() {
        Login merchant = merchant();
        Map<?, ?> profile = get("/org/account/profile", merchant);
        assertCode(0, profile);
        assertEquals(merchant.userId, profile.get("userId"));
        assertEquals(merchant.email, profile.get("email"));
        assertEquals(false, profile.get("individual"));
        assertEquals(false, profile.get("changePassword"));
        // The secretKey must be at least six letters or digits.
        assertTrue(String.valueOf(profile), ((String) profile.get("secretKey")).matches("[A-Za-z0-9]{6,}"));
        assertEquals(true, ((Map<?, ?>) profile.get("permissions")).get("ORG_OPERATE"));
        // The gateways are compared through the string form of the list of maps.
        assertTrue(String.valueOf(profile), profile.get("paymentGateways").toString().contains("id=1, gateway=alipay"));

        Map<?, ?> own = (Map<?, ?>) get("/org/account/permissions", merchant).get("data");
        assertEquals(true, own.get("ORG_OPERATE"));
        Login sales = staff(merchant, PermissionLevel.SALES);
        // A SALES staff member of the same organisation does not get ORG_OPERATE.
        assertEquals(false, ((Map<?, ?>) get("/org/account/permissions", sales).get("data")).get("ORG_OPERATE"));
        List<?> roles = (List<?>) get("/org/permissions", merchant).get("roles");
        assertEquals(5, roles.size());
        assertEquals(401, exchange(HttpMethod.GET, "/org/permissions", null, null).getStatusCodeValue());

        // The contact row is written straight for the merchant user, and its data is a JSON
        // string.
        contactMapper.saveContact(merchant.userId, "W-contact-" + unique(),
                new Gson().toJson(map("name", "Corner Shop", "wallet_id", "W-contact")));
        List<?> contacts = (List<?>) get("/org/account/contacts", merchant).get("contactInfoList");
        assertEquals(1, contacts.size());
        assertEquals("Corner Shop", ((Map<?, ?>) contacts.get(0)).get("name"));
        // The SALES staff member of the same organisation sees none of the merchant's contacts.
        assertEquals(0, ((List<?>) get("/org/account/contacts", sales).get("contactInfoList")).size());
    }

    @Test
    public void onlyTheAdminEditsTheOrganisationInfoAndLogo() {
        Login merchant = merchant();
        String contact = "contact" + unique() + "@example.com";
        Map<String, Object> info = map("email", contact, "name", "Jo Bloggs", "phone", "0211234567",
                "city", "Auckland", "country", "NZ", "zipcode", "1010", "street", "1 Queen St", "suburb", "CBD");
        // A malformed e-mail gets 3 and nothing is saved.
        assertCode(3, post("/org/account/orginfo", map("email", "bad", "name", "Jo"), merchant));
        assertCode(0, post("/org/account/orginfo", info, merchant));
        // The change notification goes to the merchant's own address, not to the new contact
        // address.
        assertEquals("account-change-notification", lastMail(merchant.email).get("template_name"));
        Map<?, ?> shown = get("/org/account/orginfo", merchant);
        assertEquals(contact, shown.get("email"));
        // The posted name "Jo Bloggs" does not show up as the organisation name.
        assertEquals("Shop " + merchant.email, shown.get("name"));
        assertEquals("Auckland", shown.get("city"));
        assertEquals("1010", shown.get("zipcode"));
        // A logo set with PUT appears in the profile.
        assertCode(0, put("/org/account/orginfo", map("logo", "https://img.example.com/logo.png"), merchant));
        assertEquals("https://img.example.com/logo.png", get("/org/account/profile", merchant).get("logo"));

        Login manager = staff(merchant, PermissionLevel.MANAGER);
        assertCode(0, get("/org/account/orginfo", manager));
        // A manager can read the info, but a logo PUT gets 4 and an info POST gets 1, and the
        // contact e-mail stays as the admin set it.
        assertCode(4, put("/org/account/orginfo", map("logo", "https://img.example.com/other.png"), manager));
        assertCode(1, post("/org/account/orginfo", map("email", "other@example.com", "name", "Other"), manager));
        assertEquals(contact, get("/org/account/orginfo", merchant).get("email"));
        assertCode(ResCode.PERMISSION_USER_LIMITED, get("/org/account/orginfo", staff(merchant, PermissionLevel.SALES)));
    }

    /**
     * Checks the counting by a trace. Two wrong passwords get 101 each, and then a right login
     * succeeds and resets the count. If it did not reset, the third wrong password after it would
     * be the fifth in all and would not get 101. From the reset, wrong passwords 1 to 3 get 101,
     * the fourth gets 109 and the fifth gets 105. After that even the right password gets 104.
     */
    private void assertLocksAfterFiveWrongPasswords(Map<String, Object> rightLogin) {
        Map<String, Object> wrong = new LinkedHashMap<>(rightLogin);
        wrong.put("password", "wrong-pass");
        assertCode(101, login(wrong));
        assertCode(101, login(wrong));
        assertCode(0, login(rightLogin));
        for (int i = 1; i <= 3; i++) {
            assertCode(101, login(wrong));
        }
        assertCode(109, login(wrong));
        assertCode(105, login(wrong));
        assertCode(104, login(rightLogin));
    }

    private Map<?, ?> login(Map<String, Object> body) {
        // With a null token the login request goes out without any token.
        return post("/org/account/login", body, null);
    }

    /** A staff user of the merchant's organisation with the given role, logged in by e-mail. */
    private Login staff(Login admin, PermissionLevel role) {
        OrgUser user = new OrgUser();
        user.setCode("S" + unique());
        user.setOrganisationId(organisationOf(admin));
        user.setEmail("staff" + unique() + "@example.com");
        // The row holds the Bcrypt hash, and the plain "secret123" is what gets sent at login
        // below.
        user.setPassword(Bcrypt.hashPassword("secret123"));
        user.setName("Staff");
        // The role is stored as the enum ordinal, the same form addOrgUser receives in the invite
        // test.
        user.setRoleId(role.ordinal());
        // The user is already activated, so login does not get the 108 an inactive account gets.
        user.setActivate(true);
        user.setLoginCount(0);
        orgUserMapper.insert(user);
        Login login = new Login();
        login.email = user.getEmail();
        return loggedIn(login, "email", user.getEmail(), "password", "secret123");
    }

    /** The code in the last text the SMS stand-in took for the phone. */
    private String smsCode(String phone) {
        // Reads the texts recorded for the phone and takes the last one, the most recent code.
        List<?> texts = stub("/sms/messages?phone=" + phone);
        String text = (String) texts.get(texts.size() - 1);
        // Strips every non-digit, so "Your verification code is 042517" gives "042517". This works
        // because the message holds no other digits.
        return text.replaceAll("\\D", "");
    }

    @Before
    public void subscribeToResetLinks() throws IOException {
        // Locking lets only one server start, even when test instances run at the same time.
        synchronized (RESET_LINKS) {
            if (mailbox == null) {
                // Port 0 lets the system pick a free port, which is read back when mailbox is set.
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", exchange -> {
                    try (InputStream in = exchange.getRequestBody()) {
                        // The \A delimiter reads the whole body at once. The event's "data" field
                        // is itself JSON text, so it is parsed a second time.
                        Map<?, ?> event = new Gson().fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Map.class);
                        Map<?, ?> data = new Gson().fromJson((String) event.get("data"), Map.class);
                        // Links are keyed by EmailTo, so a later reset mail to the same address
                        // replaces the earlier link.
                        RESET_LINKS.put((String) data.get("EmailTo"), (String) data.get("ResetLink"));
                    }
                    byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
                    // The server replies 200 with a "{}" body, and the length is given before the
                    // body is written.
                    exchange.sendResponseHeaders(200, ok.length);
                    exchange.getResponseBody().write(ok);
                    exchange.close();
                });
                server.start();
                // The URL ends in "/", which matches the "/" context the server listens on.
                mailbox = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            }
        }
        // the password-reset e-mail event (MisaraEventType MERCHANT_EMAIL_MERCHANT_USER_PASSWORD_RESET)
        stubPost("/event/add", map("eventType", 10011, "name", "account-test-mailer", "callBackUrl", mailbox));
    }
}
