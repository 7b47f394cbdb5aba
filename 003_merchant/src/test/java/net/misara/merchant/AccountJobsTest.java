package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class AccountJobsTest extends JobTestBase {

    @Test
    public void anAppUserSignsUpWithAnSmsCodeAndLogsIn() {
        Login user = appUser();
        Map<?, ?> profile = get("/org/account/profile", user);
        assertCode(0, profile);
    }

    @Test
    public void aMerchantLogsInOnlyAfterActivatingByTheEmailLink() {
        Login merchant = merchant();
        Map<?, ?> info = get("/org/account/orginfo", merchant);
        assertCode(0, info);
        assertEquals(merchant.email, info.get("email"));
    }
}
