/*
 * Drives the merchant service over HTTP through the JobTestBase helpers after seeding rows
 * straight into the database with insert and jdbc. Each test makes its own data under unique()
 * names, so the tests do not see each other's rows in shared tables. It covers the business
 * directory and its single-business route, weather served from a stubbed OpenWeather call and then
 * from cache, red packets claimed into the winner's wallet, and merchant redemption of a won prize
 * found by PIN. For redemption, the activate call must come before the redeem call. The private
 * helpers at the end insert a raffle, a prize and a prize item and return the generated ids.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import net.misara.common.domain.ResCode;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** Businesses directory, local weather, red packets and merchant prize redemption. */
public class AppDirectoryAndRaffleJobsTest extends JobTestBase {

    @Test
    public void theAppBrowsesBusinessesWithImagesAndOpeningHours() {
        // The unique suffix makes the businessName filter match only this row, which is why
        // exactly one business is expected back.
        String name = "NoodleBar" + unique();
        // featured is set to 1 so the row passes the featuredOnly=true filter below.
        int id = insert("insert into d_businesses (wallet_id, business_name, featured, sort_number) values ('W1', ?, 1, 1)", name);
        jdbc.update("insert into d_business_images (business_id, url, title) values (?, 'http://img/front.png', 'front')", id);
        jdbc.update("insert into d_business_opening_hours (business_id, day, open_time, close_time, status) values (?, 1, '10:00', '22:00', 1)", id);

        Map<?, ?> list = get("/org/app/businesses?featuredOnly=true&businessName=" + name, appUser());
        assertCode(0, list);
        List<?> businesses = (List<?>) list.get("businessList");
        assertEquals(1, businesses.size());
        assertEquals("front", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) businesses.get(0)).get("images")).get(0)).get("title"));
        // The /ewallet route is called with no login at all, while the /org/app route above needs
        // an app user.
        Map<?, ?> one = get("/ewallet/businesses/" + id, null);
        assertEquals("10:00", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) one.get("business")).get("openingHours")).get(0)).get("openTime"));
        // No inserted row has id -1, so the lookup must answer with the not-exist code rather than
        // an empty business.
        assertCode(ResCode.APP_BUSINESS_GET_ONE_NOT_EXIST, get("/ewallet/businesses/-1", null));
    }

    @Test
    public void theAppShowsTheCitysWeatherAndKeepsItForTwentyMinutes() {
        // The city id is built from the clock so each run is likely to ask for a city the cache
        // has not yet stored.
        int city = 7000000 + (int) (System.nanoTime() % 1000000);
        stubPost("/openweather/cities", map("id", city, "name", "Town" + city, "country", "NZ", "temp", 16.5, "humidity", 70));
        Map<?, ?> first = get("/org/app/weather/" + city, appUser());
        assertCode(0, first);
        assertEquals(16.5, ((Number) ((Map<?, ?>) ((Map<?, ?>) first.get("weather")).get("main")).get("temp")).doubleValue(), 0.001);

        // The stub now reports 3.0, but the read below still gets 16.5 and the same lastUpdate,
        // which shows the second read came from cache and not from a new call.
        stubPost("/openweather/cities", map("id", city, "name", "Town" + city, "country", "NZ", "temp", 3.0, "humidity", 70));
        Map<?, ?> cached = get("/ewallet/weather/" + city, null);
        assertCode(0, cached);
        assertEquals(16.5, ((Number) ((Map<?, ?>) ((Map<?, ?>) cached.get("weather")).get("main")).get("temp")).doubleValue(), 0.001);
        assertEquals(first.get("lastUpdate"), cached.get("lastUpdate"));

        // This city id differs from the stubbed one and yields the weather failure code.
        assertCode(ResCode.APP_OPEN_WEATHER_GET_FAILURE, get("/ewallet/weather/6999999", null));
        // A city that is not a number is not routed at all and answers with HTTP 404 rather than a
        // result code.
        assertEquals(HttpStatus.NOT_FOUND, exchange(HttpMethod.GET, "/ewallet/weather/auckland", null, null).getStatusCode());
    }

    @Test
    public void aUserClaimsAnIssuedRedPacketIntoTheWalletOnce() {
        Login user = appUser();
        int raffle = raffle();
        int item = prizeItem(prize(raffle, 1, "5.00"), user.userId);
        Map<?, ?> claimed = post("/org/app/raffle/red_packet/process", map("raffleId", raffle, "prizeItemId", item), user);
        assertEquals("succeeded", claimed.get("data"));
        assertAmount("5", balanceOf(walletOf(user)));
        assertEquals("failed", post("/org/app/raffle/red_packet/process", map("raffleId", raffle, "prizeItemId", item), user).get("data"));
        assertAmount("5", balanceOf(walletOf(user)));
    }

    @Test
    public void redPacketsGoOnlyToTheirOwnerAndOnlyForRedPacketPrizes() {
        Login owner = appUser();
        int raffle = raffle();
        int item = prizeItem(prize(raffle, 1, "5.00"), owner.userId);
        Login other = appUser();
        assertEquals("failed", post("/org/app/raffle/red_packet/process", map("raffleId", raffle, "prizeItemId", item), other).get("data"));
        int voucher = prizeItem(prize(raffle, 2, "5.00"), owner.userId);
        assertEquals("failed", post("/org/app/raffle/red_packet/process", map("raffleId", raffle, "prizeItemId", voucher), owner).get("data"));
        assertCode(ResCode.APP_AUTH_PARAMETERS_MISSING, post("/org/app/raffle/red_packet/process", map("raffleId", raffle), owner));
        assertAmount("0", balanceOf(walletOf(other)));
        assertAmount("0", balanceOf(walletOf(owner)));
    }

    @Test
    public void aMerchantFindsAWonPrizeByPinThenActivatesAndRedeemsIt() {
        Login shop = merchant();
        int prize = prize(raffle(), 2, "4.00");
        jdbc.update("insert into d_app_prize_redemption_wallets (wallet_id, prize_id) values (?, ?)", walletOf(shop), prize);
        String pin = "PIN" + unique();
        int item = prizeItem(prize, appUser().userId, pin);

        Map<?, ?> found = get("/org/raffle/prizes?status=issued&pin=" + pin, shop);
        assertCode(0, found);
        assertEquals(item, ((Number) ((Map<?, ?>) ((List<?>) found.get("prizes")).get(0)).get("id")).intValue());
        assertCode(0, put("/org/raffle/prize/" + item + "/activate", null, shop));
        assertCode(0, put("/org/raffle/prize/" + item + "/redeem", null, shop));
        assertEquals(1, ((List<?>) get("/org/raffle/prizes?status=redeemed&pin=" + pin, shop).get("prizes")).size());
    }

    @Test
    public void prizeRedemptionKeepsItsOrderAndStaysWithTheRedemptionWallets() {
        Login shop = merchant();
        int prize = prize(raffle(), 2, "4.00");
        jdbc.update("insert into d_app_prize_redemption_wallets (wallet_id, prize_id) values (?, ?)", walletOf(shop), prize);
        int item = prizeItem(prize, appUser().userId, "PIN" + unique());
        Login otherShop = merchant();
        assertCode(ResCode.FAIL_NO_PERMISSION, put("/org/raffle/prize/" + item + "/activate", null, otherShop));
        assertCode(ResCode.APP_RAFFLE_PRIZE_ITEM_NOT_ACTIVATED_ALREADY, put("/org/raffle/prize/" + item + "/redeem", null, shop));
        assertCode(0, put("/org/raffle/prize/" + item + "/activate", null, shop));
        assertCode(ResCode.APP_RAFFLE_PRIZE_ITEM_ACTIVATED_ALREADY, put("/org/raffle/prize/" + item + "/activate", null, shop));
        assertCode(0, put("/org/raffle/prize/" + item + "/redeem", null, shop));
        assertCode(ResCode.APP_RAFFLE_PRIZE_ITEM_REDEEMED_ALREADY, put("/org/raffle/prize/" + item + "/redeem", null, shop));
        assertEquals(0, ((List<?>) get("/org/raffle/prizes", otherShop).get("prizes")).size());
    }

    private int raffle() {
        // The raffle is enabled and its window is wide enough to include the test run. min_amount
        // is 1.
        return insert("insert into d_app_raffles (min_amount, start_date, end_date, enabled, title) values (1, '2020-01-01', '2099-01-01', 1, ?)",
                "Raffle " + unique());
    }

    private int prize(int raffle, int type, String value) {
        // type selects the prize kind: the tests use 1 for a red packet and 2 for a prize the
        // red-packet route refuses. The value is parsed from a string into BigDecimal so the exact
        // decimal is stored.
        return insert("insert into d_app_prizes (type, raffle_id, start_date, end_date, enabled, title, value) values (?, ?, '2020-01-01', '2099-01-01', 1, ?, ?)",
                type, raffle, "Prize " + unique(), new java.math.BigDecimal(value));
    }

    private int prizeItem(int prize, String userId) {
        // Gives each item its own fresh PIN when the caller does not need to know it.
        return prizeItem(prize, userId, "PIN" + unique());
    }

    /** A prize item won by userId in a paid transaction. */
    private int prizeItem(int prize, String userId, String pin) {
        // Each item gets its own transaction id, and both dates are stamped at the current UTC
        // time.
        return insert("insert into d_app_prize_items (user_id, issue_date, transaction_id, prize_id, enabled, create_date, pin)"
                + " values (?, utc_timestamp(), ?, ?, 1, utc_timestamp(), ?)", userId, "L" + unique(), prize, pin);
    }
}
