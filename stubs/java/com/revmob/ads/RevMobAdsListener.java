package com.revmob.ads;

/**
 * Stand-in for the RevMob SDK (an ad service, not rebuilt): told what happens to an ad.
 */
public interface RevMobAdsListener {
	void onRevMobAdReceived();

	void onRevMobAdNotReceived(String message);

	void onRevMobAdDismiss();

	void onRevMobAdClicked();
}
