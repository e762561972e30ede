package com.zalralor.helpers;

import com.zalralor.app_6506.R;

/**
 * Checks on values from the feeds.
 */
public class Validator {

	/** True for images served by the app's own server, which come sized for the screen. */
	public static boolean isMoroImageUrl(String url) {
		// Prefix match against base_url only. A null URL gives false.
		return url != null && url.startsWith(AppContext.get().getString(R.string.base_url));
	}
}
