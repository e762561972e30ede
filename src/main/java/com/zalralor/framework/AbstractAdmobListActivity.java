/*
 * Picks one banner ad network for a list screen, builds its view, and adds or removes that view in
 * an ad container as the activity resumes and pauses. initAdmob must run first, after the content
 * view is set, because it looks up the containers and sets hasAdView, which every lifecycle method
 * checks. Network callbacks lead into adReceived and adFailed. These share the attempts counter,
 * which caps AdMob and SmartAd reloads, and they switch the visibility of the progress and ad
 * containers.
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

public abstract class AbstractAdmobListActivity extends AbstractListActivity {
	public static final String TAG_ADMOB = AbstractAdmobListActivity.class.getName();
	private static final int MAX_ATTEMPTS = 3;
	
	/**
	 * Raised before each load, so the first load moves it from 1 to 2; adReceived sets it back to
	 * 1.
	 */
	private int attempts = 1;
	/**
	 * True only after initAdContainer has run, so onPause, onResume and requestAd never touch the
	 * containers when no network was chosen.
	 */
	private boolean hasAdView;
 	private AdView adMobView = null;
 	private RelativeLayout adContainer;
 	private RelativeLayout progressContainer;
 	
 	//  SmartAd related
	private Integer smartAdSiteId;
	private SASBannerView smartAdView;
    private SASAdView.AdResponseHandler bannerResponseHandler;
    /**
     * Defaults kept when AbstractHome supplies a null format id or an empty page id.
     */
    private Integer formatId = 15140;
    private String pageId = "(news_activity)";
    
  //  Revmob related
	private String revmobAppId;
	private RevMob revmob;
	private Banner revmobView;
	
  //  AdTech related
	private Integer adTechNetworkId;
	private AdtechBannerView adTechView;
	
	/**
	 * Networks are tried in a fixed priority (SmartAd, then RevMob, then AdTech, then AdMob), so
	 * at most one ad view exists; onResume, requestAd and onDestroy depend on this when they test
	 * the views in else-if chains. With no ids and no shared AdMob view, hasAdView stays false and
	 * no ad is shown.
	 */
	protected void initAdmob() {
		smartAdSiteId = AbstractHome.getSmartAdSiteId();
		revmobAppId = AbstractHome.getRevmobAppId();
		adTechNetworkId = AbstractHome.getAdTechNetworkID();
		if (smartAdSiteId != null) {
			formatId =  (AbstractHome.getSmartAdFormatId() == null) ? formatId : AbstractHome.getSmartAdFormatId() ;
			pageId =  (Utils.isEmpty(AbstractHome.getSmartAdPageId())) ? pageId : AbstractHome.getSmartAdPageId();
			initAdContainer();
			initSmartAdView();
		} else if (!Utils.isEmpty(revmobAppId)) {
			initAdContainer();
			initRevmob();
		} else if (adTechNetworkId != null) {
			initAdContainer();
			initAdTech();
		} else {
			adMobView = AbstractHome.getAdView();
			 if (adMobView != null)
				 initAdContainer();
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
			// Removes the child at index 1, which is where the view appended by onResume lands
			// when the container holds one other child; it has to come out because onResume adds
			// it again, and a view that still has a parent cannot be added.
			adContainer.removeViewAt(1);
			// While paused, the AdMob view taken from AbstractHome reports to AbstractHome's
			// listener, so this activity's adFailed does not retry.
			if (adMobView != null)
				adMobView.setAdListener(AbstractHome.getAdListener());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (hasAdView) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					  RelativeLayout.LayoutParams.WRAP_CONTENT);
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
				// AdTech is the only network whose load starts on every resume; AdMob and SmartAd
				// loads start only through requestAd.
				adTechView.load();
				progressContainer.setVisibility(View.VISIBLE);
				adContainer.addView(adTechView, lp);
			}
		}
	}
	
	

    
	/**
	 * Subclasses run or post this to start a load; apart from adFailed, it is the only route to
	 * the private requestAd.
	 */
	protected Runnable requestAd = new Runnable() {
		@Override
		public void run() {
			requestAd();
		}
	};	
		
    /**
     * Only AdMob and SmartAd are reloaded; for RevMob or AdTech the counter rises but no request
     * is sent.
     */
    private void requestAd() {
    	if (hasAdView) {
    		Logger.logi(TAG_ADMOB, StringHelper.build("requestFreshAd() being executed from concrete class", "->", getConcreteClass()));
        	attempts++;
        	if (adMobView != null)  {
        		adMobView.loadAd(new AdRequest());
        	} else if (smartAdView != null) {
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
    
    /**
     * Trace: the first requestAd moves attempts to 2. Failures at 2 and at 3 each retry at once,
     * moving it to 3 and then 4. The failure at 4 exceeds MAX_ATTEMPTS and hides the container, so
     * there are three loads in all.
     */
    private void adFailed() {
    	Logger.logi(TAG_ADMOB, StringHelper.build("Ad Failed for concrete class ", getConcreteClass()));
    	if (attempts <= MAX_ATTEMPTS) 
    		requestAd();
    	else		
    		adContainer.setVisibility(View.GONE);
    }
    
    private String getConcreteClass() {
		return getClass().getSimpleName();
	}
    
    private class MoroAdListener extends AdListenerAdapter {
    	
    	@Override
        public void onReceiveAd(Ad ad) {
    		adReceived();
        }
    	
    	@Override
    	 public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
    		adFailed();
    	}
    } 
	private MoroAdListener listener = new MoroAdListener();
	
	/*
	 * SMART AD BANNER
	 */
	
	private void initSmartAdView() {
		// The container is shown before any banner arrives; onResume later makes the spinner
		// visible as well.
		adContainer.setVisibility(View.VISIBLE);
    	smartAdView = new SASBannerView(this);
    	smartAdView.setGravity(Gravity.TOP);
    	
    	// Success waits 500 ms before adReceived hides the spinner, while failure goes straight to
    	// adFailed so the retry cap applies.
    	bannerResponseHandler = new SASAdView.AdResponseHandler() {
			@Override
			public void adLoadingCompleted(SASAdElement adElement) {
				Log.e(AbstractAdmobListActivity.TAG_ADMOB, "SmartAd Banner loading completed");
				handler.postDelayed(new Runnable(){
					public void run() {
						adReceived();
					}
				}, 500);
			}

			@Override
			public void adLoadingFailed(Exception e) {
				Log.e(AbstractAdmobListActivity.TAG_ADMOB, "SmartAd Banner loading failed: " + e.getMessage());
				handler.post(new Runnable() {
					public void run() {
						adFailed();
					}
				});
			}
			
		};
	}
	
	/*
	 * REVMOB
	 */
	
	private void initRevmob() {
		revmob = RevMob.start(this, revmobAppId);
		revmobView = revmob.createBanner(this);		
		// Only a received ad changes the UI; a missed ad is just logged, which leaves the spinner
		// visible and makes no retry.
		RevMobAdsListener revmobListener = new RevMobAdsListener() {
			
			@Override
			public void onRevMobAdReceived() {
				Log.i(TAG_ADMOB, "RevMob onAdReceived");
				handler.post(new Runnable() {
					@Override
					public void run() {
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
	
	/*
	 * AdTech 
	 */
	
	private void initAdTech() {
		adTechView = new AdtechBannerView(this);
		String alias = AbstractHome.getAdTechAlias();
		String domain = AbstractHome.getAdTechDomain();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // Width
                ViewGroup.LayoutParams.WRAP_CONTENT  // Height
        );
        adTechView.setLayoutParams(new AbsListView.LayoutParams(params));
        adTechView.getAdConfiguration().setAlias(alias); 
		adTechView.getAdConfiguration().setDomain(domain); 
        adTechView.getAdConfiguration().setNetworkId(adTechNetworkId);
        adTechView.getAdConfiguration().setSubnetworkId(AbstractHome.getAdTechSubNetworkID());
        adTechView.getAdConfiguration().setAdAnimation(AdAnimation.TOP_TO_BOTTOM);
        adTechView.getAdConfiguration().setRefreshInterval(30);
		// Success hides the spinner directly, not through adReceived, so attempts is not reset;
		// onAdDefault shows the container but leaves the spinner, and onAdFailure only logs.
		AdtechBannerViewCallback adTechViewCallback = new AdtechBannerViewCallback() {
			
			@Override
			public void onAdSuccess() {
				Log.i(TAG_ADMOB, "AdTech onAdSuccess");
				progressContainer.setVisibility(View.GONE);
				adContainer.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onAdSuspend() {
				Log.i(TAG_ADMOB, "AdTech onAdSuspend");
			}
			
			@Override
			public void onAdResume() {
				Log.i(TAG_ADMOB, "AdTech onAdResume");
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
			public void onAdFailure() {
				Log.i(TAG_ADMOB, "AdTech onAdFailure");				
			}
			@Override
			public void onAdDefault() {
				Log.i(TAG_ADMOB, "AdTech onAdDefault");
				adContainer.setVisibility(View.VISIBLE);
				
			}
		};
		
		adTechView.setViewCallback(adTechViewCallback);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the single view built by initAdmob is torn down; the AdMob view comes from
		// AbstractHome and is not released here.
		if (smartAdView != null)
			smartAdView.onDestroy();
		else if (revmobView != null)
			revmobView.removeAllViews();
		else if (adTechView != null)
			adTechView.stop();
		
	}
	
}
