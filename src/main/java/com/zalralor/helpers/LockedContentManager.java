/*
 * Records, per content id, whether the user has seen it, as a boolean in the private
 * "viewed_content" preferences. A single shared instance is created on first use, and each call
 * reads the preferences through the app context.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which content (such as the home modal) the user has already seen.
 */
public class LockedContentManager {
	private static LockedContentManager instance;

	public static synchronized LockedContentManager getInstance() {
		if (instance == null) {
			instance = new LockedContentManager();
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return AppContext.get().getSharedPreferences("viewed_content", Context.MODE_PRIVATE);
	}

	public boolean hasBeenViewed(String id) {
		// Ids that were never marked read as unseen.
		return prefs().getBoolean(id, false);
	}

	public void markViewed(String id) {
		// commit writes synchronously, so a hasBeenViewed call made straight after sees the id as
		// viewed.
		prefs().edit().putBoolean(id, true).commit();
	}
}
