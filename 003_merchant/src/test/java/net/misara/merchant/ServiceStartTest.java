/*
 * Checks what start-up loads into memory and serves. One test inserts a pay company, reruns the
 * startup runner and reads the gateway id cache. The others read the version and online bank list
 * endpoints, which are filled from seed rows.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.misara.merchant.init.Cache;
import net.misara.merchant.init.StartupRunner;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts the whole service against MariaDB and Redis on this machine and asks it, over HTTP, for
 * what start-up loads from the seed rows.
 */
public class ServiceStartTest extends JobTestBase {

    @Autowired
    private StartupRunner startupRunner;

    @Test
    public void startLoadsAPayCompanyThatHasNoAdditionalCurrency() throws Exception {
        // attribute is an empty JSON object, which is the case under test. The row is deleted in
        // finally so that later starts do not load it.
        jdbc.update("insert into s_paycompany_info (id, name, code, sub_type, attribute, currency) values (990, 'Plain', 99, 'ONLINE', '{}', 1)");
        try {
            startupRunner.run();
            // The cache key joins the company code, the currency and the sub-type: 99, then NZD
            // for currency 1, then ONLINE gives 99NZDONLINE.
            assertEquals(Integer.valueOf(990), Cache.gateWayId.get("99NZDONLINE"));
        } finally {
            jdbc.update("delete from s_paycompany_info where id = 990");
        }
    }

    @Test
    public void answersTheAppVersionFromTheVersionTable() {
        Map<?, ?> body = rest.getForObject("/org/account/version_new", Map.class);
        assertEquals(0, body.get("code"));
        assertEquals("1.0.0", body.get("version"));
        assertEquals("http://127.0.0.1:8080/app/download/ios", body.get("iosAddress"));
    }

    @Test
    public void listsTheOnlineBanksLoadedAtStart() {
        Map<?, ?> body = rest.getForObject("/v2/banklist", Map.class);
        List<?> banks = (List<?>) body.get("banklist");
        // Three online banks are expected from the seed rows.
        assertEquals(3, banks.size());
        assertTrue(banks.toString().contains("bank_name=Local Online Bank A"));
    }
}
