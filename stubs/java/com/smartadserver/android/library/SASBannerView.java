package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * Stand-in for the SmartAdServer SDK (an ad service, not rebuilt): the banner form of SASAdView.
 */
public class SASBannerView extends SASAdView {

	public SASBannerView(Context context) {
		super(context);
	}
}
