package com.revmob.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.revmob.ads.RevMobAdsListener;

/**
 * Stand-in for the RevMob SDK (an ad service, not rebuilt): a banner that fills itself once it is
 * shown, with a placeholder, and reports it received.
 */
public class Banner extends FrameLayout {
	private RevMobAdsListener mListener;

	public Banner(final Activity activity) {
		super(activity);
		post(new Runnable() {
			@Override
			public void run() {
				TextView ad = new TextView(activity);
				ad.setGravity(Gravity.CENTER);
				ad.setBackgroundColor(Color.rgb(0x81, 0xC7, 0x84));
				ad.setTextColor(Color.BLACK);
				ad.setText("RevMob banner");
				addView(ad);
				mListener.onRevMobAdReceived();
			}
		});
	}

	public void setAdsListener(RevMobAdsListener listener) {
		mListener = listener;
	}
}
