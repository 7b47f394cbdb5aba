/*
 * Exercises the organisation side of the merchant service end to end: onboarding forms, uploads to
 * the object-storage stub, staff users, e-mail preferences, wallets, bank accounts and the
 * merchant API signing key. Tests call endpoints through the base's get, post and exchange helpers
 * with a Login, and check result codes. They check side effects through the stubs server, captured
 * mails or direct JDBC queries. The private helpers build request bodies and find rows in list
 * responses. invite and fullyVerified reach states that need a mail link or a back-office step.
 * Each test creates fresh merchants and unique names, so no test depends on another.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.RealNameType;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.merchant.common.domain.TaskTypeCode;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.repository.OrganisationMapper;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** Onboarding, uploads, staff users, e-mail settings, wallets, bank accounts, API key. */
public class OrganisationJobsTest extends JobTestBase {

    /**
     * Used only by fullyVerified, to write the onboarding row without going through an endpoint.
     */
    @Autowired
    private OrganisationMapper organisationMapper;


    @Test
    public void aMerchantAppliesForATrialThenForTheFullVersionAndRealName() {
        Login m = merchant();
        // Two store pictures pass, while a single one is refused with code 3 in the next test.
        assertCode(0, post("/onboard/trial", trial(2), m));
        Map<?, ?> onboard = get("/onboard", m);
        assertEquals(OrgOnBoard.OnBoardStatus.TRIL.getCode(), onboard.get("step"));
        assertEquals("Shop Brand", onboard.get("brand_name"));
        assertCode(0, post("/onboard/fullapp", map("bank_account_id", "1", "id_pics", Arrays.asList(pic())), m));
        assertEquals(OrgOnBoard.OnBoardStatus.FULL.getCode(), get("/onboard", m).get("step"));
        // Once the full application is in, a new trial application is refused with code 1.
        assertCode(1, post("/onboard/trial", trial(2), m));
        assertCode(0, post("/org/account/realname", map("passport", "passport.png"), m));
        // The real-name request sets the organisation's is_real_name column to the pending id.
        assertEquals(RealNameType.PENDING.getId(), (int) jdbc.queryForObject(
                "select is_real_name from d_organisation where id = ?", Integer.class, organisationOf(m)));
    }

    @Test
    public void theOnboardingFormsRefuseMissingDocuments() {
        Login m = merchant();
        assertCode(3, post("/onboard/trial", trial(1), m));
        // An empty id_pics list is refused with the same code 3 as too few store pictures.
        assertCode(3, post("/onboard/fullapp", map("bank_account_id", "1", "id_pics", Arrays.asList()), m));
        // Sent without a login and with no business-number field. The reply's message is checked
        // verbatim.
        Map<?, ?> full = post("/fullversion", map("scene", Arrays.asList("online"), "website", "https://shop.example.com",
                "settle_emails", Arrays.asList("pay@example.com"), "settle_pics", Arrays.asList(pic())), null);
        assertCode(3, full);
        assertEquals("nz bn", full.get("message"));
    }


    @Test
    public void aDocumentIsUploadedToTheObjectStorage() {
        String name = "licence" + unique() + ".png";
        // The part is named file, and the helper gives the resource a filename so the converter
        // sends it as a file part.
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file(name, "PNG licence"));
        assertCode(0, rest.postForEntity("/uploadfile", form, Map.class).getBody());
        // The stubs server serves stored objects back under /oss/ plus the name, so matching
        // content proves the upload reached storage.
        assertEquals("PNG licence", rest.getForObject(stubsUrl + "/oss/" + name, String.class));
    }

    @Test
    public void anUploadKeyLetsABrowserUploadUnderItsDirectoryOnly() {
        // The key response carries the dir prefix, access id, policy and signature that
        // browserUpload sends back.
        Map<?, ?> key = get("/org/bankaccounts/osskey", merchant());
        String name = key.get("dir") + "slip" + unique() + ".png";
        assertEquals(204, browserUpload(key, name).getStatusCodeValue());
        assertEquals("slip", rest.getForObject(stubsUrl + "/oss/" + name, String.class));
        // The same signed key gets 204 for a name under its dir and 403 for a name outside it.
        assertEquals(403, browserUpload(key, "elsewhere/slip.png").getStatusCodeValue());
    }


    @Test
    public void anAdminInvitesAStaffUserWhoSetsAPasswordAndIsManaged() {
        Login admin = merchant();
        String wallet = walletOf(admin);
        Login staff = invite(admin, PermissionLevel.DEVELOPER, wallet);
        // The admin changes name, role and wallets. The staff user's own changename then sets the
        // name that the list finally shows.
        assertCode(0, exchange(HttpMethod.PUT, "/org/users/" + staff.userId, map("userName", "Accounts",
                "roleId", PermissionLevel.ACCOUNTANT.ordinal(), "wallets", Arrays.asList(wallet)), admin).getBody());
        assertCode(0, post("/org/users/changename", map("userName", "Ann Accounts"), staff));
        Map<?, ?> user = userIn(admin, staff.userId);
        assertEquals("Ann Accounts", user.get("userName"));
        assertEquals(PermissionLevel.ACCOUNTANT.ordinal(), user.get("roleId"));
        assertEquals(Arrays.asList(wallet), user.get("wallets"));
        Map<String, Object> invited = newUser(PermissionLevel.SALES, wallet);
        assertCode(0, post("/org/users", invited, admin));
        assertCode(0, post("/org/users/resendmail", map("email", invited.get("email")), admin));
        // Two mails reach the new address: the invite sent on creation and the resent one.
        assertEquals(2, mails((String) invited.get("email")).size());
    }

    @Test
    public void rolesAndOrganisationsBoundWhoManagesWhichUser() {
        Login admin = merchant();
        String wallet = walletOf(admin);
        Login staff = invite(admin, PermissionLevel.DEVELOPER, wallet);
        // A developer-level staff user gets code 4 for listing, adding and resending.
        assertCode(4, get("/org/users", staff));
        assertCode(4, post("/org/users", newUser(PermissionLevel.SALES, wallet), staff));
        assertCode(4, post("/org/users/resendmail", map("email", staff.email), staff));
        // Even an admin gets code 4 when creating another ADMIN-level user.
        assertCode(4, post("/org/users", newUser(PermissionLevel.ADMIN, wallet), admin));
        // Reusing an existing staff e-mail gives code 5.
        assertCode(5, post("/org/users", map("userName", "Again", "email", staff.email, "roleId", 3,
                "wallets", Arrays.asList(wallet)), admin));
        Login other = merchant();
        // Assigning a wallet that belongs to another organisation gives code 451.
        assertCode(451, post("/org/users", newUser(PermissionLevel.SALES, walletOf(other)), admin));
        // The other organisation's admin can neither edit nor delete this staff user.
        assertCode(4, exchange(HttpMethod.PUT, "/org/users/" + staff.userId, map("userName", "Taken",
                "roleId", 3, "wallets", Arrays.asList(walletOf(other))), other).getBody());
        assertCode(4, exchange(HttpMethod.DELETE, "/org/users/" + staff.userId, null, other).getBody());

        assertCode(0, exchange(HttpMethod.PUT, "/org/users/disabled/" + staff.userId, map("disabled", true), admin).getBody());
        // After disabling, the staff user's existing session gets HTTP 401, so the change reaches
        // logins already made.
        assertEquals(401, exchange(HttpMethod.GET, "/org/account/profile", null, staff).getStatusCodeValue());
        assertCode(0, exchange(HttpMethod.DELETE, "/org/users/" + staff.userId, null, admin).getBody());
        // userIn returns null once the user no longer appears in the list.
        assertEquals(null, userIn(admin, staff.userId));
    }


    @Test
    public void aUserChoosesWhichEmailsReachHim() {
        Login m = merchant();
        assertCode(0, post("/org/user/notifications", map("notifications", map("invoice", true, "account", false)), m));
        Map<?, ?> notifications = (Map<?, ?>) get("/org/user/notifications", m).get("notifications");
        assertEquals(true, notifications.get("invoice"));
        assertEquals(false, notifications.get("account"));
        int mails = mails(m.email).size();
        // Adding a bank account is the mail trigger here. With account mails turned off, the count
        // stays the same.
        assertCode(0, post("/org/bankaccounts", bankAccount("ANZ", "01-0102-" + unique(), 0), m));
        assertEquals(mails, mails(m.email).size());
    }


    @Test
    public void aVerifiedMerchantCreatesRenamesChangesAndDisablesAWallet() {
        Login m = merchant();
        // Wallet creation needs the FULL_PASS onboarding state, which is written directly.
        fullyVerified(m);
        String name = "Store " + unique();
        assertCode(0, post("/org/wallets", map("accountName", name, "currency", "1", "alipay", true,
                "websiteUrl", "https://shop.example.com"), m));
        // The new wallet's code is found by name in the wallet list.
        String code = (String) walletNamed(m, name).get("accountCode");
        assertCode(0, exchange(HttpMethod.PUT, "/org/wallets/name/" + code, map("accountName", name + "B"), m).getBody());
        // A full PUT replaces the payment methods. alipay is left out, so it reads false
        // afterwards, and wechat reads true.
        assertCode(0, exchange(HttpMethod.PUT, "/org/wallets/" + code, map("accountName", name + "C", "currency", "1",
                "wechat", true, "websiteUrl", "https://c.example.com"), m).getBody());
        // A PUT with only the disabled flag changes the status and leaves the other fields alone,
        // so the later lookup still finds the name ending in C.
        assertCode(0, exchange(HttpMethod.PUT, "/org/wallets/" + code, map("disabled", true), m).getBody());
        Map<?, ?> wallet = walletNamed(m, name + "C");
        assertEquals(true, wallet.get("wechat"));
        assertEquals(false, wallet.get("alipay"));
        assertEquals(WalletStatusEnum.DISABLED.getCode(), wallet.get("disabled"));
    }

    @Test
    public void walletsNeedAVerifiedMerchantUniqueNamesAndSettledOrders() {
        Login m = merchant();
        Map<String, Object> store = map("accountName", "Store", "currency", "1", "jdpay", true);
        // Before verification, creation fails with code 209.
        assertCode(209, post("/org/wallets", store, m));
        fullyVerified(m);
        assertCode(0, post("/org/wallets", store, m));
        // Creating a wallet with an existing name, or renaming one to it, gives code 426.
        assertCode(426, post("/org/wallets", store, m));
        String code = walletOf(m);
        assertCode(426, exchange(HttpMethod.PUT, "/org/wallets/name/" + code, map("accountName", "Store"), m).getBody());
        // merchant() here is a different merchant, who gets code 4 when renaming someone else's
        // wallet.
        assertCode(4, exchange(HttpMethod.PUT, "/org/wallets/name/" + code, map("accountName", "Mine"), merchant()).getBody());

        // A pending order on the wallet makes the disable request leave it in PENDING status
        // rather than DISABLED. Enabling goes straight back to ENABLED.
        jdbc.update("insert into d_transaction_order(order_id, account_id, payment_method, status) values (?, ?, 'alipay', 'pending')",
                "T" + unique(), code);
        assertCode(0, exchange(HttpMethod.PUT, "/org/wallets/" + code, map("disabled", true), m).getBody());
        assertEquals(WalletStatusEnum.PENDING.getCode(), jdbc.queryForObject("select disabled from d_wallet where code = ?", Integer.class, code));
        assertCode(0, exchange(HttpMethod.PUT, "/org/wallets/" + code, map("disabled", false), m).getBody());
        assertEquals(WalletStatusEnum.ENABLED.getCode(), jdbc.queryForObject("select disabled from d_wallet where code = ?", Integer.class, code));
    }


    @Test
    public void aMerchantAddsChangesAndDeletesABankAccountForReview() {
        Login m = merchant();
        String number = "01-0102-" + unique();
        Map<?, ?> added = post("/org/bankaccounts", bankAccount("ANZ", number, 1), m);
        assertCode(0, added);
        Object id = ((Map<?, ?>) ((List<?>) added.get("bankAccountList")).get(0)).get("bankAccountId");
        // The stored task_type_id is the enum's ordinal plus one. The row is found by the account
        // number inside the task description.
        assertEquals(TaskTypeCode.NEW_BANK_ACCOUNT.ordinal() + 1, (int) jdbc.queryForObject(
                "select task_type_id from d_task where description like ?", Integer.class, "%" + number + "%"));
        assertCode(0, exchange(HttpMethod.PUT, "/org/bankaccounts/" + id, bankAccount("ASB", number, 1), m).getBody());
        assertEquals("ASB", bankAccounts(m).get(0).get("registerBank"));
        assertCode(0, exchange(HttpMethod.DELETE, "/org/bankaccounts/" + id, null, m).getBody());
        assertTrue(bankAccounts(m).isEmpty());
    }

    @Test
    public void bankAccountsAreUniqueHaveOneDefaultAndStayInTheirOrganisation() {
        Login m = merchant();
        String first = "01-0102-" + unique();
        assertCode(0, post("/org/bankaccounts", bankAccount("ANZ", first, 1), m));
        assertCode(0, post("/org/bankaccounts", bankAccount("ASB", "02-0102-" + unique(), 1), m));
        List<Map<?, ?>> accounts = bankAccounts(m);
        // Both accounts were sent as default, but only one ends with defaultEnable equal to 1.
        assertEquals(1, accounts.stream().filter(a -> Integer.valueOf(1).equals(a.get("defaultEnable"))).count());
        // The same account number again, even with a different bank, gives code 484.
        assertCode(484, post("/org/bankaccounts", bankAccount("BNZ", first, 0), m));
        Login other = merchant();
        Object id = accounts.get(0).get("bankAccountId");
        // Another organisation gets 482 on update and 483 on delete, and both accounts remain.
        assertCode(482, exchange(HttpMethod.PUT, "/org/bankaccounts/" + id, bankAccount("BNZ", first, 0), other).getBody());
        assertCode(483, exchange(HttpMethod.DELETE, "/org/bankaccounts/" + id, null, other).getBody());
        assertEquals(2, bankAccounts(m).size());
    }


    @Test
    public void theKeyFromTheOnlineStoresSignsMerchantApiRequests() {
        Login m = merchant();
        Map<?, ?> store = (Map<?, ?>) get("/org/online_stores", m).get("onlineStore");
        assertEquals(m.userId, store.get("userId"));
        assertEquals(walletOf(m), ((Map<?, ?>) ((List<?>) store.get("wallets")).get(0)).get("walletId"));
        String reference = "ref" + unique();
        // The signature is the base's HMAC over the reference followed by the user id, keyed with
        // the store's key.
        String signature = hmac(reference + m.userId, (String) store.get("key"));
        String query = "/v2/transaction/" + reference + "?user_id=" + m.userId + "&signature=";
        assertCode(201, get(query + signature, null));
        // The first character is swapped between 0 and 1, so the signature differs by exactly one
        // character whatever it started with. A correct signature gives 201 and the altered one
        // 206.
        assertCode(206, get(query + (signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1), null));
    }

    // helpers

    private Map<String, Object> trial(int pictures) {
        // nCopies repeats the same picture map, so the picture count alone decides the validation
        // result.
        return map("business_name", "Shop Ltd", "brand_name", "Shop Brand",
                "store", map("address", "1 Queen St", "city", "Auckland", "country", "NZ"),
                "contact", map("email", "owner@example.com", "first_name", "Ann", "last_name", "Lee",
                        "phone_country", "64", "phone_no", "211234567", "title", "Owner"),
                "store_pics", java.util.Collections.nCopies(pictures, pic()));
    }

    private static Map<String, Object> pic() {
        return map("name", "front.png", "url", "https://files.example.com/front.png");
    }

    private static Map<String, Object> bankAccount(String bank, String number, int isDefault) {
        // isDefault 1 asks for the account to become the default.
        return map("currency", 1, "registerBank", bank, "accountName", "Shop Ltd", "accountNumber", number, "isDefault", isDefault);
    }

    private Map<String, Object> newUser(PermissionLevel role, String wallet) {
        return map("userName", "Staff", "email", "staff" + unique() + "@example.com", "roleId", role.ordinal(),
                "wallets", Arrays.asList(wallet));
    }

    /** Adds a staff user, who sets a password through the invite e-mail's link and logs in. */
    private Login invite(Login admin, PermissionLevel role, String wallet) {
        Map<String, Object> user = newUser(role, wallet);
        assertCode(0, post("/org/users", user, admin));
        Login staff = new Login();
        staff.email = (String) user.get("email");
        // The nonce is taken from the link variable of the last invite mail. update_password is
        // then called without a login.
        String nonce = nonceOf(lastMailVar(staff.email, "invite-new-user", "verify-email"));
        assertCode(0, post("/org/account/update_password", map("nonce", nonce, "password", "Staff12345"), null));
        return loggedIn(staff, "email", staff.email, "password", "Staff12345");
    }

    private Map<?, ?> userIn(Login admin, String userId) {
        // A linear scan of the admin's user list that returns null when the id is absent, which
        // the delete test relies on.
        for (Object user : (List<?>) get("/org/users", admin).get("userList")) {
            if (userId.equals(((Map<?, ?>) user).get("userId"))) {
                return (Map<?, ?>) user;
            }
        }
        return null;
    }

    /** The back office's approval of the full application, which no endpoint of this service gives. */
    private void fullyVerified(Login login) {
        // Writes an onboarding row at FULL_PASS for the login's organisation through the mapper.
        OrgOnBoard onBoard = new OrgOnBoard();
        onBoard.setOrgID(organisationOf(login));
        onBoard.setStep(OrgOnBoard.OnBoardStatus.FULL_PASS.getCode());
        organisationMapper.insertOnBoardData(onBoard);
    }

    private List<?> wallets(Login login) {
        return (List<?>) get("/org/wallets", login).get("walletList");
    }

    private Map<?, ?> walletNamed(Login login, String name) {
        for (Object wallet : wallets(login)) {
            if (name.equals(((Map<?, ?>) wallet).get("accountName"))) {
                return (Map<?, ?>) wallet;
            }
        }
        // Throwing AssertionError fails the test at the lookup instead of with a null dereference
        // later.
        throw new AssertionError("no wallet " + name);
    }

    @SuppressWarnings("unchecked")
    private List<Map<?, ?>> bankAccounts(Login login) {
        return (List<Map<?, ?>>) get("/org/bankaccounts", login).get("bankAccountList");
    }

    private static ByteArrayResource file(String name, String content) {
        // ByteArrayResource has no filename of its own, so this override supplies one for the
        // multipart part.
        return new ByteArrayResource(content.getBytes()) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private ResponseEntity<String> browserUpload(Map<?, ?> key, String name) {
        // Field names follow the browser form-upload protocol. The key field carries the target
        // object name, and the file part is added last.
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("key", name);
        form.add("OSSAccessKeyId", key.get("accessid"));
        form.add("policy", key.get("policy"));
        form.add("Signature", key.get("signature"));
        form.add("file", file("slip.png", "slip"));
        return rest.postForEntity(stubsUrl + "/oss", form, String.class);
    }
}
