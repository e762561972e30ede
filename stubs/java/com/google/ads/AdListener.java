package com.google.ads;

/**
 * Stand-in for AdMob's legacy SDK: told when a banner loads or fails.
 */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);
}
