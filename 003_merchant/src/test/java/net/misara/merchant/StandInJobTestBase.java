package net.misara.merchant;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Job tests that look at what the stand-ins of stubs/ were sent, and that insert the rows no
 * endpoint creates (goods, vouchers, activities, ...) with plain SQL.
 */
public abstract class StandInJobTestBase extends JobTestBase {

    @Autowired
    protected JdbcTemplate jdbc;

    @Value("${stubs.url}")
    protected String stubsUrl;

    /** GETs a stand-in's JSON answer. */
    protected Object stub(String path) {
        return rest.getForObject(stubsUrl + path, Object.class);
    }

    protected Map<?, ?> stubPost(String path, Object body) {
        return rest.postForObject(stubsUrl + path, body, Map.class);
    }

    protected Map<?, ?> put(String path, Object body, Login login) {
        return exchange(HttpMethod.PUT, path, body, login).getBody();
    }

    protected int organisationOf(Login login) {
        return ((Number) get("/org/account/profile", login).get("organisationId")).intValue();
    }

    protected String walletOf(Login login) {
        List<?> wallets = (List<?>) get("/org/wallets", login).get("walletList");
        return (String) ((Map<?, ?>) wallets.get(0)).get("accountCode");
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
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }
}
