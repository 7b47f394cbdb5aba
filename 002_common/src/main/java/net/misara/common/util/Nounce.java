/*
 * Builds identifiers from the current time and random data.
 */
package net.misara.common.util;

import java.util.Calendar;
import java.util.UUID;

public class Nounce {

	private static int counter = 0;

	/**
	 * The signature needs at least six characters. The result is those six, then the local time as
	 * yyyyMMddHHmmss, then BasicUUID.getUUID(0, 30).
	 */
	public static String getNounce(String signature) {
		StringBuffer order = new StringBuffer();
		String cnt = String.format("%06d",counter);

		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DATE);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		order.append(signature.substring(0, 6)).append(y);
		order.append(String.format("%02d",m));
		order.append(String.format("%02d",d));
		order.append(String.format("%02d",h));
		order.append(String.format("%02d",minute));
		order.append(String.format("%02d",second));
		order.append(BasicUUID.getUUID(0, 30));
		return order.toString();
	}

	public static String getNonce(){
		// A random UUID has 32 hex digits once its four hyphens are removed, so the substring
		// keeps all of them.
		return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 32);
	}

}
