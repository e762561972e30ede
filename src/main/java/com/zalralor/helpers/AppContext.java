package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the application context and the activity in front, for code that has neither at hand.
 */
public class AppContext {
	private static Context context;
	private static Activity currentActivity;

	/**
	 * Must be called before get() is used. Until then get() returns null, and DataAccess.getData
	 * cannot build its cache file.
	 */
	public static void set(Context appContext) {
		context = appContext;
	}

	public static Context get() {
		return context;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}
}
