package com.adtech.mobilesdk.view;

import android.view.ViewGroup;

/**
 * Stand-in for the AdTech SDK (an ad service, not rebuilt): told what happens to a banner.
 */
public interface AdtechBannerViewCallback {
	void onAdSuccess();

	void onAdDefault();

	void onAdFailure();

	void onAdResize(ViewGroup.LayoutParams resizeParams);

	void onAdLeave();

	void onAdResume();

	void onAdSuspend();
}
