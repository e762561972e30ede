package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;

/**
 * Stand-in for the SmartAdServer SDK (an ad service, not rebuilt): loadAd shows a placeholder
 * banner naming the site, page and format ids and reports success to the handler; only a test's
 * own call to failNextLoads makes loads report failure.
 */
public class SASAdView extends TextView {
	private int mFailures;

	/** Told when a banner loads or fails. */
	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x4F, 0xC3, 0xF7));
		setTextColor(Color.BLACK);
	}

	public void failNextLoads(int count) {
		mFailures = count;
	}

	/**
	 * master and target are ignored here, unlike SmartAdServer, which sends them.
	 */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		final boolean failed = mFailures > 0;
		if (failed) {
			mFailures--;
		} else {
			setText("SmartAd banner " + siteId + "/" + pageId + "/" + formatId);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (failed) {
					handler.adLoadingFailed(new Exception("no ad"));
				} else {
					handler.adLoadingCompleted(new SASAdElement());
				}
			}
		});
	}

	/** Releases the banner: the placeholder goes. */
	public void onDestroy() {
		setText("");
	}
}
