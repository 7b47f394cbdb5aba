/*
 * Tests betting invitation points on World Cup matches through the app endpoints. match() inserts
 * a fresh activity with a future and a past match and three odds rows for each, and appUser()
 * supplies a user who starts with 10 points. A bet is checked against the match list, the user's
 * profile points and the bet list, which matchOf() searches for the activity and sub id.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.misara.common.domain.ResCode;

import org.junit.Test;

/** World Cup betting with invitation points; a new user has the 10 points of signing up. */
public class WorldCupJobsTest extends JobTestBase {

    @Test
    public void anAppUserBetsPointsOnAComingMatch() {
        int activity = match();
        Login user = appUser();
        // The coming match is listed with status 0 and the odds of rate type 2 as draw_odds.
        Map<?, ?> listed = matchOf(get("/worldcup/matchs", user), "matche_list", activity, 1);
        assertEquals(0, listed.get("status"));
        assertEquals(2.5, ((Number) listed.get("draw_odds")).doubleValue(), 0.001);

        // Betting 4 of the 10 starting points on bet type 2 leaves 6 and records the odds 2.5.
        assertCode(0, post("/worldcup/bet", map("activity_id", activity, "sub_activity_id", 1, "bet_type", 2, "point", 4), user));
        assertEquals(6.0, ((Number) get("/org/account/profile", user).get("point")).doubleValue(), 0.001);
        Map<?, ?> bet = matchOf(get("/worldcup/bets", user), "bet_list", activity, 1);
        assertEquals(4, bet.get("bet_point"));
        assertEquals(2.5, ((Number) bet.get("bet_odds")).doubleValue(), 0.001);
    }

    @Test
    public void aBetNeedsEnoughPointsAMatchNotStartedAndOddsForTheResult() {
        int activity = match();
        Login user = appUser();
        // 11 points is one more than the user's 10.
        assertCode(ResCode.WITHDRAW_MONEY_WALLET_INSUFFICIENT,
                post("/worldcup/bet", map("activity_id", activity, "sub_activity_id", 1, "bet_type", 1, "point", 11), user));
        // Sub 2 started in 2020, so it is past.
        assertCode(ResCode.ACTIVITY_TIME_OVER,
                post("/worldcup/bet", map("activity_id", activity, "sub_activity_id", 2, "bet_type", 1, "point", 1), user));
        // Sub 3 gets no odds rows, so a bet on it finds no rate.
        jdbc.update("INSERT INTO d_activities(activity_id, sub_id, enabled, start_date, result_type) "
                + "VALUES (?, 3, 0, '2099-06-19 12:00:00', 0)", activity);
        assertCode(ResCode.ACTIVITY_NO_RATE,
                post("/worldcup/bet", map("activity_id", activity, "sub_activity_id", 3, "bet_type", 1, "point", 1), user));
        // No sub 4 was inserted for the activity.
        assertCode(ResCode.ACTIVITY_NOT_EXIST,
                post("/worldcup/bet", map("activity_id", activity, "sub_activity_id", 4, "bet_type", 1, "point", 1), user));
        assertCode(ResCode.FAIL_CHECK_DATA,
                post("/worldcup/bet", map("activity_id", activity, "sub_activity_id", 1, "bet_type", 1, "point", -1), user));
        // All the refused bets left the 10 points untouched.
        assertEquals(10.0, ((Number) get("/org/account/profile", user).get("point")).doubleValue(), 0.001);
    }

    /** An activity with a coming match (sub 1) and a played one (sub 2), with odds for win, draw and lose. */
    private int match() {
        // A random id from 100000 up makes a clash with activities left by other tests unlikely.
        int activity = ThreadLocalRandom.current().nextInt(100000, Integer.MAX_VALUE);
        jdbc.update("INSERT INTO d_activities(activity_id, sub_id, enabled, start_date, sub_name, result_type, host_name, "
                + "visitor_name) VALUES (?, 1, 1, '2099-06-18 12:00:00', 'Final', 0, 'NZ', 'CN'), "
                + "(?, 2, 1, '2020-06-18 12:00:00', 'Group', 1, 'AU', 'US')", activity, activity);
        for (int sub = 1; sub <= 2; sub++) {
            // Both subs get odds 1.5, 2.5 and 3.0 for rate types 1, 2 and 3.
            jdbc.update("INSERT INTO d_world_cup_odds(activity_id, activity_sub_id, rate_type, odds) "
                    + "VALUES (?, ?, 1, 1.5), (?, ?, 2, 2.5), (?, ?, 3, 3.0)", activity, sub, activity, sub, activity, sub);
        }
        return activity;
    }

    private static Map<?, ?> matchOf(Map<?, ?> body, String listName, int activity, int sub) {
        for (Object item : (List<?>) body.get(listName)) {
            Map<?, ?> match = (Map<?, ?>) item;
            // equals compares against boxed Integers, so the ids match only where the body holds
            // them as Integer.
            if (match.get("activity_id").equals(activity) && match.get("sub_id").equals(sub)) {
                return match;
            }
        }
        // The failure message carries the whole body, to show what was listed instead.
        throw new AssertionError(activity + "/" + sub + " not in " + body);
    }
}
