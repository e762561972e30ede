/*
 * Boolean flags stored in the app's default shared preferences, with false as the default unless
 * another is given.
 */
package com.zalralor.helpers;

import android.content.SharedPreferences;

/**
 * The app's flags, kept in its default shared preferences.
 */
public class PreferenceManager {
	/**
	 * Looked up when the object is built, so AppContext must already hold a context.
	 */
	private final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(AppContext.get());

	public boolean getBooleanPreference(String key) {
		return getBooleanPreference(key, false);
	}

	public boolean getBooleanPreference(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setBooleanPreference(String key, boolean value) {
		// commit writes synchronously before returning.
		prefs.edit().putBoolean(key, value).commit();
	}
}
