/*
 * Thin wrapper over android.util.Log that drops messages below a fixed threshold. For calls with a
 * throwable, it appends the stack trace to the message before printing.
 */
package com.cyberen.sdk.core.internal.util;

import com.cyberen.sdk.core.internal.SDKConfig;

/**
 * SDK logging: messages below SDKConfig.LOG_LEVEL (an android.util.Log priority) are dropped.
 */
public class Log {

	private static void log(int priority, String tag, String msg, Throwable t) {
		// Android priorities rise from VERBOSE to ERROR. For example, a LOG_LEVEL of INFO drops
		// d() and v() but keeps i() and e().
		if (priority >= SDKConfig.LOG_LEVEL) {
			android.util.Log.println(priority, tag, t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
		}
	}

	public static void d(String tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(android.util.Log.ERROR, tag, msg, t);
	}

	public static void i(String tag, String msg) {
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void v(String tag, String msg) {
		log(android.util.Log.VERBOSE, tag, msg, null);
	}
}
