/*
 * Drives the service over HTTP through the shared test base to check two things: the export of
 * social-login users linked to each wallet, guarded by a key in the path, and the deprecation
 * result code returned by retired endpoints.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import net.misara.common.domain.ResCode;

import org.junit.Test;

/** Exporting WeChat users per wallet and the deprecated and test endpoints. */
public class OpsAndDeprecatedJobsTest extends JobTestBase {

    @Test
    public void theWechatUsersOfEachWalletAreExportedWithTheAccessKey() {
        Login shop = merchant();
        String wallet = walletOf(shop);
        String openid = "o" + unique();
        // The wallet's openid column holds a comma-separated list. A non-matching id is put first,
        // so the export must find the user in the second position.
        jdbc.update("UPDATE d_wallet SET openid = ? WHERE code = ?", "oNone" + unique() + "," + openid, wallet);
        jdbc.update("INSERT INTO d_wechat_users_old(openid, nickname, sex, country, province, city) "
                + "VALUES (?, 'Tom', 1, 'NZ', 'AKL', 'Auckland')", openid);

        Map<?, ?> export = get("/org/wechat_user/" + WECHAT_USER_EXPORT_KEY, null);
        assertCode(0, export);
        // The expected line joins the wallet code, a separator, then nickname, country, province,
        // city and sex code, in that order.
        assertTrue((String) export.get("message"), ((String) export.get("message"))
                .contains(wallet + " ====== Tom NZ AKL Auckland 1 ******* "));
        // Any key other than the configured one gets this refusal message instead of the export.
        assertEquals("what is your key??????", get("/org/wechat_user/other", null).get("message"));
    }

    @Test
    public void deprecatedEndpointsAskForTheLatestApp() {
        Login user = appUser();
        int deprecated = ResCode.APP_API_DEPRECATED.getCode();
        assertCode(deprecated, get("/coupons", null));
        assertCode(deprecated, get("/coupons/1", null));
        assertCode(deprecated, get("/org/coupons/categories", null));
        assertCode(deprecated, get("/org/coupons", user));
        assertCode(deprecated, get("/org/coupons/take", user));
        assertCode(deprecated, get("/org/coupons/W1/10.5", null));
        assertCode(deprecated, post("/org/app/create_order", map(), user));
        assertCode(deprecated, post("/org/transfer/wallet/towallet", map(), user));
        // The test notify endpoint answers with a bare string, so it is read raw rather than as a
        // JSON map.
        assertEquals("return", rest.getForObject("/notify/misara_notify_test", String.class));
    }
}
