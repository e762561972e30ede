package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the OpenUDID library (not served by Maven Central): a random device id, made once
 * and kept in the app's preferences.
 */
public class OpenUDID {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static String gOpenUDID;

	public static synchronized void syncContext(Context context) {
		if (gOpenUDID == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			gOpenUDID = prefs.getString(PREF_KEY, null);
			if (gOpenUDID == null) {
				gOpenUDID = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(PREF_KEY, gOpenUDID).commit();
			}
		}
	}

	public static synchronized String getOpenUDIDInContext() {
		return gOpenUDID;
	}
}
