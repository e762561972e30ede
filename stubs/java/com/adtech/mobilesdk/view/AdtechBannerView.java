package com.adtech.mobilesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdTech SDK (an ad service, not rebuilt): load shows a placeholder banner naming
 * its network and alias and reports success; only a test's own call to defaultNextLoads makes
 * loads report a default ad.
 */
public class AdtechBannerView extends TextView {
	private final AdtechAdConfiguration mConfiguration = new AdtechAdConfiguration();
	private AdtechBannerViewCallback mCallback;
	private int mDefaults;

	public AdtechBannerView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xBA, 0x68, 0xC8));
		setTextColor(Color.BLACK);
	}

	public AdtechAdConfiguration getAdConfiguration() {
		return mConfiguration;
	}

	public void setViewCallback(AdtechBannerViewCallback callback) {
		mCallback = callback;
	}

	public void defaultNextLoads(int count) {
		mDefaults = count;
	}

	public void load() {
		final boolean isDefault = mDefaults > 0;
		if (isDefault) {
			mDefaults--;
			setText("AdTech default banner");
		} else {
			setText("AdTech banner " + mConfiguration.networkId + "/" + mConfiguration.alias);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (isDefault) {
					mCallback.onAdDefault();
				} else {
					mCallback.onAdSuccess();
				}
			}
		});
	}

	/** Stops the banner: the placeholder goes. */
	public void stop() {
		setText("");
	}
}
