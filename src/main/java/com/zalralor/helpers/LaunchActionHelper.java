package com.zalralor.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Launches the action a feed row links to: its URL is opened by whatever handles it.
 */
public class LaunchActionHelper {
	public static final String TAG = LaunchActionHelper.class.getName();

	public LaunchActionHelper(Context context, String url, String section) {
		if (Utils.isEmpty(url)) {
			Logger.loge(TAG, StringHelper.build("No action url in section ", section));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The context need not be an activity; starting an activity from any other context without
		// this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
