/*
 * Formats, parses and shifts date-time strings, mostly in the shared pattern yyyy-MM-dd HH:mm:ss
 * and mostly in UTC, with helpers for fixed zones such as Asia/Shanghai, Pacific/Auckland and
 * Australia/Sydney. Current-time helpers use java.time, while parsing and conversion build a new
 * SimpleDateFormat per call and switch its time zone between parse and format, which is how one
 * instant is re-rendered in another zone. Many failures are swallowed and turned into null or an
 * empty string, sometimes after logging, so callers must check the result.
 */
package net.misara.common.util;

import io.vavr.control.Option;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UTCTime {

    /**
     * Fields run from year down to second with zero padding, so two strings in this layout sort
     * the same way as the times they stand for, which checkNonceTimeOut relies on.
     */
    public static final String pattern = "yyyy-MM-dd HH:mm:ss";

    private static final Logger logger = LoggerFactory.getLogger(UTCTime.class);

    /**
     * A null offset falls back to UTC through Option, so null yields the current UTC time.
     */
    public static String getTimeByZone(ZoneOffset offset) {
        ZonedDateTime now = ZonedDateTime.now(Option.of(offset).getOrElse(ZoneOffset.UTC));
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String getUTCTime() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * An invalid pat makes DateTimeFormatter.ofPattern throw IllegalArgumentException.
     */
    public static String getUTCTime(String pat) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.format(DateTimeFormatter.ofPattern(pat));
    }

    /**
     * Same as getUTCTime but adds milliseconds after a colon, giving text such as 2018-11-22
     * 06:02:15:123.
     */
    public static String getUTCTimeMil() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SSS"));
    }

    /**
     * another time format
     *
     * @param zoneId
     *            e.g. Australia/Sydney
     * @param pattern
     *            e.g. yyyy-MM-dd HH:mm
     */
    public static String getUTCTime(String zoneId, String pattern) {
        // The time is the current wall clock in zoneId, not UTC; an unknown id makes ZoneId.of
        // throw.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(zoneId));
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Gives the UTC time timeout hours before now, so timeout 2 at 10:00:00 gives 08:00:00; a
     * negative value moves forward.
     */
    public static String getUTCTimeOut(int timeout) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.minusHours(timeout).format(DateTimeFormatter.ofPattern(pattern));
    }

    public static Long getUTCMillis() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.toInstant().toEpochMilli();
    }

    /**
     * Reads stringTime with the given pattern as a UTC time and returns epoch milliseconds; on any
     * error it logs the stack trace twice, once as text and once through the logger, and returns
     * null.
     */
    public static Long getUTCMillis(String stringTime, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            return sdf.parse(stringTime).getTime();
        } catch (Exception ex) {
            StringWriter errorsWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(errorsWriter));
            logger.error(errorsWriter.toString());
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * True when nonceTime is earlier than now minus timeout hours, found by plain string
     * comparison, so nonceTime must be UTC text in the shared pattern; with timeout 1 at
     * 2018-11-22 06:00:00, 04:59:59 counts as timed out and 05:00:00 does not. A null nonceTime
     * throws.
     */
    public static boolean checkNonceTimeOut(String nonceTime, int timeout) {
        String timeOutStr = getUTCTimeOut(timeout);
        int res = nonceTime.compareTo(timeOutStr);
        if (res < 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the current wall clock in timeZone and reattaches it to the JVM default zone, so the
     * Date prints as that zone's local time when formatted in the default zone while its epoch
     * value is shifted by the gap between the zones. A null zone gives the current Date; an
     * unknown id throws from ZoneId.of.
     */
    public static Date getDateNowByTimeZone(String timeZone) {
        return Option
                .of(timeZone)
                .map(ZoneId::of)
                .map(ZonedDateTime::now)
                .map(it -> it.withZoneSameLocal(ZoneId.systemDefault()))
                .map(ChronoZonedDateTime::toInstant)
                .map(Date::from)
                .getOrElse(new Date());
    }

    /**
     * Parses in the JVM default time zone, not UTC, and returns null on a ParseException.
     */
    public static Date string2Date(String timeOfString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.parse(timeOfString);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads the text as UTC and returns whole epoch seconds as a string, so 1970-01-02 00:00:00
     * gives 86400.
     */
    public static String string2UnixTimestamp(String timeOfString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date date = sdf.parse(timeOfString);
            return String.valueOf(date.getTime() / 1000);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formats in the JVM default time zone; a null date throws.
     */
    public static String date2String(Date timeOfDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(timeOfDate);
    }

    /**
     * The zone does not change the epoch value, so this returns the same number as getUTCMillis at
     * the same moment.
     */
    public static Long getCTTMillis() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
        return now.toInstant().toEpochMilli();
    }

    public static String getCTTTime() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Adds one day and takes away one second in the default calendar, so a midnight input gives
     * 23:59:59 of that day; a time that is not midnight is shifted by the same amount, not moved
     * to the day's end.
     */
    public static Date getEndOfOneDay(Date oneDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(oneDay);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.SECOND,-1);
        return cal.getTime();
    }

    /**
     * Reads day as midnight in Auckland, steps to 23:59:59 of that Auckland day and prints the
     * result in UTC in the shared pattern; any error leaves null. For 2020-01-15 under UTC+13 this
     * gives 2020-01-15 10:59:59.
     */
    public static String getUTCEndOfDayFromNZDay(String day) {
        String endOfOneDay = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Pacific/Auckland")));
            Date date = sdf.parse(day);

            // The calendar is set to Auckland so adding a day follows Auckland's calendar,
            // including its daylight-saving changes, not the default zone's.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of("Pacific/Auckland")));
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.SECOND, -1);

            // Changing pattern and zone on the same formatter after parsing re-renders the parsed
            // instant as UTC text.
            sdf.applyPattern(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            endOfOneDay = sdf.format(cal.getTime());
        } catch (Exception e) {

        }
        return endOfOneDay;
    }

    /**
     * Returns the UTC time at which the given Auckland day starts, so 2020-01-15 gives 2020-01-14
     * 11:00:00 while UTC+13 applies; errors give null.
     */
    public static String getUTCTimeFromNZDay(String day) {
        String utcTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Pacific/Auckland")));
            Date srcDate = sdf.parse(day);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            sdf.applyPattern(pattern);
            utcTime = sdf.format(srcDate);
        } catch (Exception e) {

        }
        return utcTime;
    }

    public static String getCurrentTime(String zone, String pattern) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(zone));
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Reads time in the shared pattern as Sydney local time and writes the same instant as UTC; a
     * parse error gives null.
     */
    public static String convertSydneyTimeToUTC(String time) {
        String utc = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Australia/Sydney")));
            Date date = sdf.parse(time);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            sdf.applyPattern(pattern);
            utc = sdf.format(date);
        } catch (Exception e) {

        }
        return utc;
    }

    /**
     * General form of the zone conversions above: parse with srcPattern in srcZoneId, then format
     * with dstPattern in dstZoneId. Unlike them, a failure is logged and yields an empty string
     * rather than null.
     */
    public static String convertTime(String srcTime, String srcZoneId, String dstZoneId, String srcPattern, String dstPattern) {
        String dstTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(srcPattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of(srcZoneId)));
            Date srcDate = sdf.parse(srcTime);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of(dstZoneId)));
            sdf.applyPattern(dstPattern);
            dstTime = sdf.format(srcDate);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return dstTime;
    }


    /**
     * Builds the UTC time timeout minutes ago as text and parses it back with string2Date, so the
     * Date holds that UTC wall clock read in the JVM default zone, with sub-second precision
     * dropped.
     */
    public static Date getUTCTimeOutByMinutes(long timeout) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return string2Date(now.minusMinutes(timeout).format(DateTimeFormatter.ofPattern(pattern)));
    }


    /**
     * Same as the minutes version but counts timeout in seconds.
     */
    public static Date getUTCTimeOutBySeconds(long timeout) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return string2Date(now.minusSeconds(timeout).format(DateTimeFormatter.ofPattern(pattern)));
    }

    /**
     * Parses a UTC string, subtracts the seconds and formats again with the same UTC formatter;
     * errors are logged and give null.
     */
    public static String secondsAgo(String utcDateString, int seconds) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date date = sdf.parse(utcDateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.SECOND, -1 * seconds);
            return sdf.format(cal.getTime());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Subtracts whole calendar days; errors are logged and give null, and a null days fails on
     * unboxing inside the try and is handled the same way.
     */
    public static String daysAgo(String time, Integer days) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date date = sdf.parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, -1 * days);
            return sdf.format(cal.getTime());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    public static String oneDayAgo(String time) {
        return daysAgo(time, 1);
    }

    public static String oneWeekAgo(String time) {
        return daysAgo(time, 7);
    }

    /**
     * Calendar clamps a day past the end of the shorter month, so with a UTC default zone
     * 2020-03-31 12:00:00 gives 2020-02-29 12:00:00.
     */
    public static String oneMonthAgo(String time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date date = sdf.parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.MONTH, -1);
            return sdf.format(cal.getTime());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Blank input gives null; blank patterns fall back to the shared pattern and a blank zone to
     * Pacific/Auckland. The UTC text is parsed and re-rendered in timeZone, so 2020-01-15 00:00:00
     * becomes 2020-01-15 13:00:00 under Auckland daylight time. TimeZone.getTimeZone does not
     * throw on an unknown id but falls back to GMT.
     */
    public static String utcStringToStringWithTimeZone(String utcDateString, String utcDatePattern, String timeZone, String timeZoneDatePattern) {
        if (StringUtils.isBlank(utcDateString)) {
            return null;
        }
        if (StringUtils.isBlank(utcDatePattern)) {
            utcDatePattern = pattern;
        }
        if (StringUtils.isBlank(timeZone)) {
            timeZone = "Pacific/Auckland";
        }
        if (StringUtils.isBlank(timeZoneDatePattern)) {
            timeZoneDatePattern = pattern;
        }

        try {
            SimpleDateFormat utcPattern = new SimpleDateFormat(utcDatePattern);
            utcPattern.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date utcDate = utcPattern.parse(utcDateString);

            SimpleDateFormat timeZonePattern = new SimpleDateFormat(timeZoneDatePattern);
            timeZonePattern.setTimeZone(TimeZone.getTimeZone(timeZone));
            return timeZonePattern.format(utcDate);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Blank input or a parse failure gives null; otherwise the instant of the UTC string in the
     * shared layout, held at offset UTC.
     */
    public static ZonedDateTime utcStringToZonedDateTime(String utcDateStr) {
        try {
            if (StringUtils.isBlank(utcDateStr)) {
                return null;
            }
            // The text is read as UTC and then shown at UTC, so the wall clock is kept.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(utcDateStr);
            return ZonedDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Expects ISO-8601 instant text such as 2018-11-22T06:02:15Z, not the shared layout; blank or
     * unparsable input gives null.
     */
    public static ZonedDateTime utcStringToZonedDateTimeUsingInstant(String utcDateStr) {
        try {
            if (StringUtils.isBlank(utcDateStr)) {
                return null;
            }
            return ZonedDateTime.ofInstant(Instant.parse(utcDateStr), ZoneOffset.UTC);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Formats the date's own wall clock in the shared pattern without converting its zone; a null
     * date throws.
     */
    public static String zonedDateTimeToDateString(ZonedDateTime date){
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Prints one UTC time as milliseconds and as seconds, next to the current epoch seconds for
     * comparison.
     */
    public static void main(String[] args) {
        System.out.println(getUTCMillis("2018-11-22 06:02:15", "yyyy-MM-dd HH:mm:ss"));
        System.out.println(string2UnixTimestamp("2018-11-22 06:02:15"));
        System.out.println(System.currentTimeMillis() / 1000);
    }

}
