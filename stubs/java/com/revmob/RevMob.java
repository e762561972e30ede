package com.revmob;

import android.app.Activity;

import com.revmob.ads.banner.Banner;

/**
 * Stand-in for the RevMob SDK (an ad service, not rebuilt): a session for an app id that makes
 * banners.
 */
public class RevMob {

	/**
	 * appId is ignored here, unlike RevMob.
	 */
	public static RevMob start(Activity activity, String appId) {
		return new RevMob();
	}

	public Banner createBanner(Activity activity) {
		return new Banner(activity);
	}
}
