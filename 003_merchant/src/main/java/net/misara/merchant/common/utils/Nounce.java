/*
 * Builds an identifier from the first six characters of a signature, the current local time as
 * yyyyMMddHHmmss, and the value of BasicUUID.getUUID(0, 30).
 */
package net.misara.merchant.common.utils;

import java.util.Calendar;

import net.misara.common.util.BasicUUID;

public class Nounce {

    private static int counter = 0;

    public static String getNounce(String signature) {

        StringBuffer order = new StringBuffer();

        String count = String.format("%06d", counter);

        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1; each date and time part is zero-padded to two
        // digits.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DATE);

        int h = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // A signature shorter than six characters makes substring throw
        // StringIndexOutOfBoundsException.
        order.append(signature.substring(0, 6))
        .append(y)
        .append(String.format("%02d", m))
        .append(String.format("%02d", d))
        .append(String.format("%02d", h))
        .append(String.format("%02d", minute))
        .append(String.format("%02d", second))
        .append(BasicUUID.getUUID(0, 30));
        return order.toString();
    }
}
