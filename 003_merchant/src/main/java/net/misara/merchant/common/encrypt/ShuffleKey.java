/*
 * Hides a salt inside a string by rotating the string and inserting the salt at the seam, reverses
 * that rotation, and makes random salts of 1 to 10 characters from ASCII 33 to 127.
 */
package net.misara.merchant.common.encrypt;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class ShuffleKey {

    private static final int MAX_SALT_LEN = 10;
    public static final int SHUFFLE_POINT = 55;

    public static String addSalt(String input, String salt, int point) {
        // The cut point wraps by input length: for "abcdef", salt "XY" and point 55, k is 1,
        // giving "bcdefXYa"; an empty input throws ArithmeticException.
        int k = point % input.length();
        return input.substring(k) + salt + input.substring(0, k);
    }

    public static String delSalt(String input, String salt) {
        try{
            int len = input.length() - salt.length();
            // Looks first where addSalt with SHUFFLE_POINT put the salt, then falls back to its
            // first occurrence; an absent salt makes substring throw, so "" is returned.
            int tmp = len > 0 && input.startsWith(salt, len - SHUFFLE_POINT % len) ? len - SHUFFLE_POINT % len : input.indexOf(salt);
            String sencondPart = input.substring(0, tmp);
            String firstPart = input.substring(tmp + salt.length());
            return firstPart + sencondPart;
        }catch (Exception ex){
            return "";
        }
    }

    /**
     * 生成一个长度为1-10, 由ASCII 33-127 字符组成的随机串
     */
    public static String generateSalt(){

        Random random = new Random();
        int num = random.nextInt(MAX_SALT_LEN) + 1;

        StringBuilder builder = new StringBuilder(num);

        for(int i = 0; i < num; i++){
            builder.append((char)ThreadLocalRandom.current().nextInt(33, 128));
        }

        return builder.toString();
    }

}
