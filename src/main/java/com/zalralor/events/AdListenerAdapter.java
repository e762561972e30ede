package com.zalralor.events;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * An AdMob listener doing nothing, for subclasses to override what they need.
 */
public class AdListenerAdapter implements AdListener {
	/**
	 * Both callbacks are empty, so subclasses override only what they use.
	 */
	public void onReceiveAd(Ad ad) {
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}
}
