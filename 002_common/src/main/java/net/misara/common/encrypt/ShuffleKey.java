/*
 * Hides a salt inside a string by rotating the text around it, and undoes the rotation when the
 * salt is known and the rotation point was SHUFFLE_POINT.
 */
package net.misara.common.encrypt;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class ShuffleKey{

    private static final int MAX_SALT_LEN = 10;

    public static final int SHUFFLE_POINT = 55;

    /**
     *  通过一个  String 来加盐，得到一个uber String ， 
     *  这个String 包括两部分，原始的明文和其他盐。
     *
     * @param input  输入的明文
     * @param salt 要加的盐
     * @param point 将java终究的String拆分为两部分的分割点大小，随意写即可
     * 
     * @return 将输入的明文放到输出里面
     */
    public static String addSalt(String input, String salt, int point) {
    	// The rotation point is point mod length, so for "abcdef" with point 55, k is 1 and the
    	// result is "bcdef" + salt + "a". Empty input throws ArithmeticException.
    	int k = point % input.length();
        return input.substring(k) + salt + input.substring(0, k);
    }

    public static String delSalt(String input, String salt){
    	int len = input.length() - salt.length();
    	// Looks for the salt at the original length minus 55 mod that length, which is where
    	// addSalt with point 55 puts it. Otherwise it falls back to the first occurrence of the
    	// salt, and an absent salt makes substring throw.
    	int tmp = len > 0 && input.startsWith(salt, len - SHUFFLE_POINT % len) ? len - SHUFFLE_POINT % len : input.indexOf(salt);
        String sencondPart = input.substring(0,tmp);
        String firstPart = input.substring(tmp+salt.length());

        return firstPart + sencondPart;
    }

    public static String generateSalt(){
        Random random = new Random();
        // The salt is 1 to 10 characters, each with a code from 33 to 127.
        int num = 1 + random.nextInt(MAX_SALT_LEN);
        StringBuilder builder = new StringBuilder(num);
        for (int i = 0; i < num; ++i) {
            builder.append((char) ThreadLocalRandom.current().nextInt(33, 128));
        }

        return builder.toString();
    }
}
