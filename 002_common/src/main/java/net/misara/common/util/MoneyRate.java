/*
 * Converts between doubles and fixed-point ints: money in hundredths and rates in
 * hundred-thousandths. Also rounds half up to a chosen scale.
 */
package net.misara.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MoneyRate {

    public static int getIntFromMoney(double money){
        // Rounds to the nearest hundredth, for example 12.345 becomes 1235.
        Double res = (double) Math.round(money * 100);
        return res.intValue();
    }

    public static int getIntFromRate(double money){
        Double res = (double) Math.round(money * 100000);
        return res.intValue();
    }

    public static double getMoneyFromInt(int money){
        return money / 100.0;
    }

    public static double getRateFromInt(int money){
        return money / 100000.0;
    }

    public static Double roundHalfUpDecimal(BigDecimal bg, int decimalLen ){
        return bg.setScale(decimalLen, RoundingMode.HALF_UP ).doubleValue();
    }

    public static Double roundHalfUpDouble(double d, int decimalLen ){
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds to 2.68.
        BigDecimal bg = BigDecimal.valueOf(d).setScale(decimalLen, RoundingMode.HALF_UP );
        return bg.doubleValue();
    }
}
