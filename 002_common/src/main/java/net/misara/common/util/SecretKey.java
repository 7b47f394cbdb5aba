/*
 * Generates random secret keys from SecureRandom.
 */
package net.misara.common.util;

import java.security.SecureRandom;
import java.util.Random;

public class SecretKey {

	/**
	 * Shared by both synchronized methods, which lock the class, so increments do not race. It
	 * wraps at 999999 back to 1.
	 */
	private static int counter = 0;
    private static final int MAX_RANDOM_LEN = 8;
    
	/**
	 * Produces 6 to 13 random characters from codes 40 to 90 (40 plus nextInt(51)), followed by
	 * the counter's decimal digits.
	 */
	public static synchronized String generateSecretKey() {
		counter ++;
		if(counter == 999999){
			counter = 1;
		}
        Random random = new SecureRandom();
        //前缀固定长度，后缀随机长度，保证尾数数字用作控制ID
        int num = 6 + random.nextInt(MAX_RANDOM_LEN);

        StringBuilder builder = new StringBuilder(num);
        for(int i=0;i<num;i++){
            builder.append((char)(40 + random.nextInt(51)));
        }
        builder.append(counter);
        return builder.toString();
	}

	/**
	 * 生成仅含字母和数字的秘钥
	 */
	public static synchronized String generateDefaultSecretKey() {
		counter ++;
		if(counter == 999999){
			counter = 1;
		}
		Random random = new SecureRandom();
		//前缀固定长度，后缀随机长度，保证尾数数字用作控制ID
		int num = 6 + random.nextInt(MAX_RANDOM_LEN);
		// The key holds letters and digits only and does not include the counter.
		return createRandomCharData(num).toString();
	}

	/**
	 * 生成随机字母和数字
	 * @param length 字符串长度
	 */
	public static String createRandomCharData(int length) {

		StringBuilder sb = new StringBuilder();
		Random rand = new SecureRandom();
		Random randdata = new SecureRandom();
		int data = 0;
		for(int i = 0; i < length; i++) {
			int index = rand.nextInt(3);
			//目的是随机选择生成数字，大小写字母
			switch(index) {
				case 0:
					data = randdata.nextInt(10);//仅仅会生成0~9
					sb.append(data);
					break;
				case 1:
					data = randdata.nextInt(26)+65;//保证只会产生65~90之间的整数
					sb.append((char)data);
					break;
				case 2:
					data = randdata.nextInt(26)+97;//保证只会产生97~122之间的整数
					sb.append((char)data);
					break;
			}
		}
		return sb.toString();
	}
}
