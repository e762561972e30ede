package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's C2DM push service (a device-registration service, not rebuilt): register
 * gives the device a registration id at once and keeps it in preferences.
 */
public class C2DMessaging {
	private static final String PREFS = "com.google.android.c2dm";
	private static final String KEY_REGISTRATION_ID = "dm_registration";

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * Stored at once, unlike C2DM, which answers later.
	 */
	public static void register(Context context, String senderId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, senderId + ":" + UUID.randomUUID()).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
