package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for AdMob's legacy SDK (an ad service, not rebuilt): loadAd shows a placeholder banner
 * and reports success; only a test's own call to failNextLoads makes loads report failure.
 */
public class AdView extends TextView implements Ad {
	private AdListener mListener;
	private int mFailures;

	/**
	 * publisherId is ignored in this stub, unlike AdMob, which requests ads for it.
	 */
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
		setTextColor(Color.BLACK);
		setMinimumWidth((int) (size.width * activity.getResources().getDisplayMetrics().density));
		setMinimumHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void failNextLoads(int count) {
		mFailures = count;
	}

	public void loadAd(AdRequest request) {
		final boolean failed = mFailures > 0;
		if (failed) {
			mFailures--;
		} else {
			setText("AdMob banner");
		}
		final AdListener listener = mListener;
		post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (failed) {
					listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				} else {
					listener.onReceiveAd(AdView.this);
				}
			}
		});
	}
}
