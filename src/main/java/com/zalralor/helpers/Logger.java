/*
 * Thin wrappers around android.util.Log, one per level, each passing the tag unchanged and the
 * message through String.valueOf.
 */
package com.zalralor.helpers;

import android.util.Log;

/**
 * App logging; a null message is logged as "null".
 */
public class Logger {

	public static void logd(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logi(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logw(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void loge(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logv(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
