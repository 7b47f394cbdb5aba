/*
 * Checks UTCTime: reading UTC text as epoch milliseconds, New Zealand and Sydney conversions
 * across daylight saving, date arithmetic on "yyyy-MM-dd HH:mm:ss" text, and nonce timeouts.
 */
package net.misara.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UTCTimeTest {

    @Test
    public void readsTextAsUtc() {
        assertEquals(Long.valueOf(1542866535000L), UTCTime.getUTCMillis("2018-11-22 06:02:15", UTCTime.pattern));
        // Unparseable text yields null instead of throwing.
        assertNull(UTCTime.getUTCMillis("not a time", UTCTime.pattern));
    }

    @Test
    public void convertsNewZealandDaysToUtcAcrossDaylightSaving() {
        // The day starts at NZ midnight, which is UTC+13 in January and UTC+12 in July, so it
        // falls on the previous UTC day at 11:00 or 12:00.
        assertEquals("2019-01-09 11:00:00", UTCTime.getUTCTimeFromNZDay("2019-01-10"));
        assertEquals("2019-07-09 12:00:00", UTCTime.getUTCTimeFromNZDay("2019-07-10"));
        assertEquals("2019-07-10 11:59:59", UTCTime.getUTCEndOfDayFromNZDay("2019-07-10"));
        // In July Sydney is UTC+10, so 18:00 becomes 08:00.
        assertEquals("2019-07-10 08:00:00", UTCTime.convertSydneyTimeToUTC("2019-07-10 18:00:00"));
    }

    @Test
    public void shiftsUtcTextByDaysMonthsAndSeconds() {
        assertEquals("2019-03-03 10:00:00", UTCTime.oneWeekAgo("2019-03-10 10:00:00"));
        // One month back from March 31 clamps to February 28, since 2019 is not a leap year.
        assertEquals("2019-02-28 10:00:00", UTCTime.oneMonthAgo("2019-03-31 10:00:00"));
        // Two seconds back crosses the month and day boundary.
        assertEquals("2019-02-28 23:59:59", UTCTime.secondsAgo("2019-03-01 00:00:01", 2));
        assertNull(UTCTime.daysAgo("2019-03-10 10:00:00", null));
    }

    @Test
    public void aNonceOlderThanTheTimeoutHasTimedOut() {
        // A timestamp from getUTCTimeOut(3) counts as timed out against a limit of 2, while the
        // current time does not.
        assertTrue(UTCTime.checkNonceTimeOut(UTCTime.getUTCTimeOut(3), 2));
        assertFalse(UTCTime.checkNonceTimeOut(UTCTime.getUTCTime(), 2));
    }
}
