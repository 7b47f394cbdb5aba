/*
 * Sends debug and error messages to a log4j logger named by the "log4j.name" key of the "security"
 * bundle, or drops them when no logger is set.
 */
package com.valbedor.secss;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class LogUtil {

	private static Logger GATELOG;
	static {
		try {
			ResourceBundle rb = ResourceBundle.getBundle("security");
			String logName = rb.getString("log4j.name");
			if (logName == null || "".equals(logName.trim())) {
				GATELOG = null;
			} else {
				GATELOG = Logger.getLogger(logName);
			}
		} catch (Exception e) {
			// A missing bundle or key throws here, so logging is switched off rather than failing
			// class loading.
			GATELOG = null;
		}
	}

	public static void writeLog(String cont) {
		if (GATELOG == null) {
			return;
		}
		GATELOG.debug(cont);
	}

	public static void writeErrorLog(String cont) {
		if (GATELOG == null) {
			return;
		}
		GATELOG.error(cont);
	}
	
	public static void writeErrorLog(String cont, Throwable ex) {
		if (GATELOG == null) {
			return;
		}
		GATELOG.error(cont, ex);
	}
}
