/*
 * Builds zero-padded, digits-only timestamps from the JVM's default time zone. Each method drops
 * more leading fields: getYMDHMS gives year, month, day, hour, minute and second, and getS gives
 * only the second. Every call reads a fresh Calendar.getInstance, so separate calls can fall in
 * different seconds.
 */
package net.misara.common.util;

import java.util.Calendar;

public class CalendarUtils {

    public static String getYMDHMS(){
        StringBuilder res = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so adding 1 gives 1 to 12, and January is written as
        // "01".
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR_OF_DAY is the 24-hour field, range 0-23.
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The year is appended unpadded and every later field as two digits, so month 3, day 5 at
        // 9:07:03 adds "0305090703" after the year; a four-digit year gives 14 characters.
        res.append(y)
           .append(String.format("%02d", m))
           .append(String.format("%02d", d))
           .append(String.format("%02d", h))
           .append(String.format("%02d", minute))
           .append(String.format("%02d", second));

        return res.toString();
    }

    /**
     * The same layout without the year, 10 characters, so values repeat every year and do not sort
     * correctly across a change of year.
     */
    public static String getMDHMS(){
        StringBuilder res = new StringBuilder();
        Calendar cal = Calendar.getInstance();

        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        res.append(String.format("%02d", m))
                .append(String.format("%02d", d))
                .append(String.format("%02d", h))
                .append(String.format("%02d", minute))
                .append(String.format("%02d", second));

        return res.toString();
    }

    /**
     * Eight characters, from day of month down to second.
     */
    public static String getDHMS(){
        StringBuilder res = new StringBuilder();
        Calendar cal = Calendar.getInstance();

        int d = cal.get(Calendar.DAY_OF_MONTH);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        res.append(String.format("%02d", d))
                .append(String.format("%02d", h))
                .append(String.format("%02d", minute))
                .append(String.format("%02d", second));

        return res.toString();
    }

    /**
     * Six characters; 9:07:03 gives "090703".
     */
    public static String getHMS(){
        StringBuilder res = new StringBuilder();
        Calendar cal = Calendar.getInstance();

        int h = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        res.append(String.format("%02d", h))
                .append(String.format("%02d", minute))
                .append(String.format("%02d", second));

        return res.toString();
    }

    public static String getMS(){
        StringBuilder res = new StringBuilder();
        Calendar cal = Calendar.getInstance();

        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        res.append(String.format("%02d", minute))
                .append(String.format("%02d", second));

        return res.toString();
    }

    /**
     * Always two characters, from "00" upward.
     */
    public static String getS(){
        StringBuilder res = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        int second = cal.get(Calendar.SECOND);
        res.append(String.format("%02d", second));

        return res.toString();
    }

}
