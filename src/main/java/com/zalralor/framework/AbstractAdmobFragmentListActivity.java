/*
 * Adds a banner ad to list screens built on the fragment list base class. initAdmob must run after
 * the layout is set so findViewById finds the containers; it picks a single provider and builds
 * that provider's view. onResume attaches the view to adContainer and onPause detaches it. AdMob
 * and SmartAd results go through adReceived and adFailed, which share the attempts counter and
 * retry up to a limit before hiding the container, while RevMob and AdTech update the views from
 * their own callbacks. onDestroy releases the provider view built here.
 */
package com.zalralor.framework;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.adtech.mobilesdk.model.AdAnimation;
import com.adtech.mobilesdk.view.AdtechBannerView;
import com.adtech.mobilesdk.view.AdtechBannerViewCallback;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.zalralor.app_6506.home.AbstractHome;
import com.zalralor.events.AdListenerAdapter;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.revmob.RevMob;
import com.revmob.ads.RevMobAdsListener;
import com.revmob.ads.banner.Banner;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public abstract class AbstractAdmobFragmentListActivity extends AbstractFragmentListActivity {

	public static final String TAG_ADMOB = AbstractAdmobFragmentListActivity.class.getName();
	/**
	 * A failure triggers a retry only while attempts is at most this value.
	 */
	private static final int MAX_ATTEMPTS = 3;

	private Integer smartAdSiteId; // SmartAd containers
	/**
	 * These defaults apply when AbstractHome supplies no SmartAd format id or page id.
	 */
	private Integer formatId = 15140;
	private String pageId = "(news_activity)";
	private RevMob revmob;
	private String revmobAppId;
	private SASBannerView smartAdView;
	private Banner revmobView;
	private AdtechBannerView adTechView;
	private Integer adTechNetworkId;
	private SASAdView.AdResponseHandler bannerResponseHandler;

	/**
	 * Starts at 1, goes up by one with each requestAd and returns to 1 on success.
	 */
	private int attempts = 1;
	/**
	 * Set only by initAdContainer. While it is false, the lifecycle and request methods leave the
	 * ad views alone.
	 */
	private boolean hasAdView;
	private RelativeLayout adContainer;
	private RelativeLayout progressContainer;
	private AdView adMobView = null;

	protected void initAdmob() {

		// The first setting present decides the provider, in the order SmartAd site id, RevMob app
		// id, AdTech network id, and AdMob last, so only one provider is ever set up.
		smartAdSiteId = AbstractHome.getSmartAdSiteId();
		revmobAppId = AbstractHome.getRevmobAppId();
		adTechNetworkId = AbstractHome.getAdTechNetworkID();

		if (smartAdSiteId != null) {
			formatId = AbstractHome.getSmartAdFormatId() == null ? formatId : AbstractHome.getSmartAdFormatId();
			pageId = Utils.isEmpty(AbstractHome.getSmartAdPageId()) ? pageId : AbstractHome.getSmartAdPageId();
			initAdContainer();
			initSmartAdView();
		} else if (!Utils.isEmpty(revmobAppId)) {
			initAdContainer();
			initRevmob();
		} else if (adTechNetworkId != null) {
			initAdContainer();
			initAdTech();
		} else {
			// The AdMob view is the shared one from AbstractHome, not one built here. If that view
			// is null, hasAdView stays false and no ad is shown.
			adMobView = AbstractHome.getAdView();

			if (adMobView != null) {
				initAdContainer();
			}
		}
	}

	private void initAdContainer() {
		hasAdView = true;
		adContainer = (RelativeLayout) findViewById(R.id.ad_container);
		progressContainer = (RelativeLayout) findViewById(R.id.progress_component_small);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (hasAdView) {
			// Relies on the view added in onResume sitting at child index 1 of adContainer. For
			// AdMob, the home listener is put back so the shared view reports to AbstractHome
			// while it is detached from this screen.
			adContainer.removeViewAt(1);

			if (adMobView != null) {
				adMobView.setAdListener(AbstractHome.getAdListener());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (hasAdView) {

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The view is re-added on every resume because onPause removes it. Only AdMob gets
			// this screen's listener. The other providers show the progress view until their
			// callbacks hide it, and AdTech starts a new load each time.
			if (adMobView != null) {
				adContainer.addView(adMobView, lp);
				adMobView.setAdListener(listener);
			} else if (smartAdView != null) {
				progressContainer.setVisibility(View.VISIBLE);
				adContainer.addView(smartAdView, lp);
			} else if (revmobView != null) {
				progressContainer.setVisibility(View.VISIBLE);
				adContainer.addView(revmobView, lp);
			} else if (adTechView != null) {
				adTechView.load();
				progressContainer.setVisibility(View.VISIBLE);
				adContainer.addView(adTechView, lp);
			}
		}
	}

	// Listener to easily handle once ad loads and hide layout if failure.
	private MoroAdListener listener = new MoroAdListener() {
		// AdMob success and failure feed the same adReceived and adFailed paths that SmartAd uses.
		public void onReceiveAd(Ad ad) {
			adReceived();
		}

		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
			adFailed();
		};
	};

	/**
	 * Protected so subclasses can post a request. It loads only for AdMob or SmartAd; for the
	 * other providers it just advances the counter.
	 */
	protected Runnable requestAd = new Runnable() {
		@Override
		public void run() {
			requestAd();
		}
	};

	private void requestAd() {
		if (hasAdView) {
			Logger.logi(TAG_ADMOB, StringHelper.build("requestFreshAd() being executed from concrete class", "->", getConcreteClass()));
			++attempts;

			if (adMobView != null) {
				adMobView.loadAd(new AdRequest());
			} else if (smartAdView != null) {
				// The SmartAd result arrives through the bannerResponseHandler built in
				// initSmartAdView.
				smartAdView.loadAd(smartAdSiteId, pageId, formatId, true, "", bannerResponseHandler);
			}
		}
	}

	private void adReceived() {
		Logger.logi(TAG_ADMOB, StringHelper.build("Ad Received for concrete class ", getConcreteClass()));
		attempts = 1;
		progressContainer.setVisibility(View.GONE);
		adContainer.setVisibility(View.VISIBLE);
	}

	private void adFailed() {
		Logger.logi(TAG_ADMOB, StringHelper.build("Ad Failed for concrete class ", getConcreteClass()));
		// Once requestAd has gone out three times since the last success, attempts is 4 and the
		// next failure hides the container. Example: a failure at 3 triggers a retry that raises
		// it to 4, and the failure after that hides the ad.
		if (attempts <= MAX_ATTEMPTS) {
			requestAd();
		} else {
			adContainer.setVisibility(View.GONE);
		}
	}

	private String getConcreteClass() {
		return this.getClass().getSimpleName();
	}

	private void initSmartAdView() {
		// The SmartAd container is shown at once, while RevMob, AdTech and AdMob wait for a
		// success callback before showing theirs.
		adContainer.setVisibility(View.VISIBLE);
		smartAdView = new SASBannerView(this);
		smartAdView.setGravity(Gravity.TOP);

		bannerResponseHandler = new SASAdView.AdResponseHandler() {
			public void adLoadingCompleted(final SASAdElement adElement) {
				Log.e(TAG_ADMOB, "SmartAd Banner loading completed");
				// Success is reported 500 ms late through the handler, while a failure is posted
				// without delay into the retry path.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						adReceived();
					}
				}, 500);
			}

			public void adLoadingFailed(final Exception e) {
				Log.e(TAG_ADMOB, "SmartAd Banner loading failed: " + e.getMessage());
				handler.post(new Runnable() {
					@Override
					public void run() {
						adFailed();
					}
				});
			}
		};
	}

	private void initRevmob() {
		revmob = RevMob.start(this, revmobAppId);
		// requestAd never reloads this banner, and the listener below posts its UI update to the
		// handler.
		revmobView = revmob.createBanner(this);

		RevMobAdsListener revmobListener = new RevMobAdsListener() {
			@Override
			public void onRevMobAdReceived() {
				Log.i(TAG_ADMOB, "RevMob onAdReceived");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// RevMob shows the container and hides the progress view; a failure does
						// not hide the container.
						progressContainer.setVisibility(View.GONE);
						adContainer.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onRevMobAdNotReceived(String message) {
				Log.i(TAG_ADMOB, "RevMob onAdNotReceived");
			}

			@Override
			public void onRevMobAdDismiss() {
			}

			@Override
			public void onRevMobAdClicked() {
			}
		};
		revmobView.setAdsListener(revmobListener);
	}

	private void initAdTech() {
		adTechView = new AdtechBannerView(this);

		String alias = AbstractHome.getAdTechAlias();
		String domain = AbstractHome.getAdTechDomain();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adTechView.setLayoutParams(new AbsListView.LayoutParams(params));
		adTechView.getAdConfiguration().setAlias(alias);
		adTechView.getAdConfiguration().setDomain(domain);
		adTechView.getAdConfiguration().setNetworkId(adTechNetworkId);
		adTechView.getAdConfiguration().setSubnetworkId(AbstractHome.getAdTechSubNetworkID());
		adTechView.getAdConfiguration().setAdAnimation(AdAnimation.TOP_TO_BOTTOM);
		// The view refreshes itself with the interval set here, so requestAd never reloads it.
		adTechView.getAdConfiguration().setRefreshInterval(30);

		AdtechBannerViewCallback adTechViewCallback = new AdtechBannerViewCallback() {
			// These callbacks touch the views directly rather than through the handler.
			// onAdDefault shows the container without hiding the progress view, and onAdFailure
			// only logs.
			@Override
			public void onAdSuccess() {
				Log.i(TAG_ADMOB, "AdTech onAdSuccess");
				progressContainer.setVisibility(View.GONE);
				adContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdDefault() {
				Log.i(TAG_ADMOB, "AdTech onAdDefault");
				adContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdResize(ViewGroup.LayoutParams resizeParams) {
				Log.i(TAG_ADMOB, "AdTech onAdDefault");
			}

			@Override
			public void onAdLeave() {
				Log.i(TAG_ADMOB, "AdTech onAdLeave");
			}

			@Override
			public void onAdResume() {
				Log.i(TAG_ADMOB, "AdTech onAdResume");
			}

			@Override
			public void onAdSuspend() {
				Log.i(TAG_ADMOB, "AdTech onAdSuspend");
			}

			@Override
			public void onAdFailure() {
				Log.i(TAG_ADMOB, "AdTech onAdFailure");
			}
		};
		adTechView.setViewCallback(adTechViewCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the provider view built in initAdmob is released; the shared AdMob view from
		// AbstractHome is left alone.
		if (smartAdView != null) {
			smartAdView.onDestroy();
		} else if (revmobView != null) {
			revmobView.removeAllViews();
		} else if(adTechView != null) {
			adTechView.stop();
		}
	}

	/**
	 * Just a quick wrapper class to make overriding the listener methods as
	 * clean as possible.
	 */
	private class MoroAdListener extends AdListenerAdapter {
	}
}
