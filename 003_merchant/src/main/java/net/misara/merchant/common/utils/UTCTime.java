/*
 * Formats and parses timestamps as yyyy-MM-dd HH:mm:ss strings, mostly in UTC, and checks nonce
 * expiry by comparing such strings. The day conversions parse text in the JVM default zone, so
 * their UTC results shift with that zone.
 */
package net.misara.merchant.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UTCTime {

    /**
     * Fixed width with the most significant part first, so comparing two such strings
     * lexicographically matches comparing the times.
     */
    private static final String pattern = "yyyy-MM-dd HH:mm:ss";

    public static String getUTCTime(){
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String getUTCTimeOut(int timeout){
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // timeout is in hours; the result is the cutoff that many hours before now.
        return now.minusHours(timeout).format(DateTimeFormatter.ofPattern(pattern));
    }

    public static Long getUTCMillis(){
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return now.toInstant().toEpochMilli();
    }

    /***
     * 验证时间是否已经超时
     *
     * @param nonceTime
     * @param timeout
     * @return
     */
    public static boolean checkNonceTimeOut(String nonceTime, int timeout){
        String timeOutStr = UTCTime.getUTCTimeOut(timeout);

        // A nonce stamped before the cutoff sorts lower and counts as timed out; nonceTime must be
        // UTC text in the same pattern.
        int res = nonceTime.compareTo(timeOutStr);
        if(res < 0){
            return true;
        }
        return false;
    }


    public static Date string2Date(String timeOfString) throws ParseException {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the text is read in
        // the default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.parse(timeOfString);
    }

    public static String date2String(Date timeOfDate){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(timeOfDate);
    }
    public static String getCTTTime(){
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static Date getEndOfOneDay(Date oneDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(oneDay);
        cal.add(Calendar.DATE, 1);
        // Adding a day then subtracting a second turns midnight into 23:59:59 of the same day; any
        // other time becomes that time plus 24 hours less a second.
        cal.add(Calendar.SECOND, -1);
        return cal.getTime();
    }


    public static String getEndOfOneDayUTC(String day) {
        String endOfOneDay = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(day);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.SECOND, -1);
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            // With a UTC+8 default zone, local 23:59:59 prints as 15:59:59 UTC; a parse error
            // leaves the result null.
            endOfOneDay = sdf.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return endOfOneDay;
    }


    /***
     * 根据 时区日期  获取 UTC 日期
     * @param day
     * @return
     */
    public static String getUTCTimeFromDay(String day) {
        String utcTime = null;

        try{
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd");
            Date srcDate = sdf.parse(day);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            // Prints local midnight in UTC: with a UTC+8 default zone this is 16:00:00 of the
            // previous day; null on failure.
            utcTime = sdf.format(srcDate);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return utcTime;
    }

}
