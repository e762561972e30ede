/*
 * Base home-screen activity that loads the home photo gallery, chooses how to display it, and runs
 * a chain of startup prompts. onCreate reads ad settings into static fields, registers a location
 * listener and requests the gallery data. When the data arrives, OnGalleryDataReadyListener
 * preloads the first image, may schedule an action modal, and builds the display strategy on the
 * handler. When run, checkForBatchDownload either starts a batch download, asks about offline
 * caching, or moves on to homePrompts, which may ask about push and then posts mailingListPrompt.
 * The media player binding and ad settings are static, so they are shared by all instances and
 * read through static getters.
 */
package com.zalralor.app_6506.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.Menu;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdListener;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.c2dm.C2DMessaging;
import com.zalralor.app_6506.MailingList;
import com.zalralor.app_6506.R;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.dialogs.ActionModalDialog;
import com.zalralor.events.AdListenerAdapter;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationAdapter;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.NSUtils;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.HomePhotosModel;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.zalralor.session.SessionTracker;
import com.zalralor.streaming.MediaPlayerService;
import com.zalralor.userActions.MoroConnectSensorListener;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uses confMan, handler, context, serviceUrl, initialized and isPaused, which are inherited from
 * AbstractFragmentActivity rather than declared here.
 */
public abstract class AbstractHome extends AbstractFragmentActivity {
    public static final String TAG_ABSTRACT_HOME = AbstractHome.class.getName();

    /**
     * Dialog ids passed to showHomeDialog and switched on in onCreateDialog to pick which builder
     * runs.
     */
    private static final int DIALOG_MAILING = 0;
    private static final int DIALOG_PUSH    = 1;
    private static final int DIALOG_ACTION_MODAL = 2;
    private static final int DIALOG_PROMPT_FOR_OFFLINE = 3;
    /**
     * Milliseconds between one prompt closing and the next being posted; showHomeDialog waits four
     * times this, 2000 ms, before its retry.
     */
    private static final int PROMPT_DELAY = 500;
    
    /**
     * Static so the static getters can hand the service to other classes; it is set only by
     * mediaPlayerServiceConnection once binding completes.
     */
    private static MediaPlayerService mediaPlayerService = null;
    private static boolean mediaPlayerServiceBound = false;
    
    private static AdView adView;
    private static DummyAdListener adListener = new DummyAdListener();
    private static Integer smartAdSiteId;
    private static Integer smartAdFormatId;
    private static String smartAdPageId;
    private static String revmobAppId;
	private static Integer adTechNetworkID;
	private static Integer adTechSubNetworkID;
	private static String adTechAlias;
	private static String adTechDomain;
    
    protected boolean regularPromptsFinished = false;
    
    protected ImageView searchButton;
    protected RelativeLayout windowContainer;
    protected PreferenceManager prefMan;
    protected NotificationManager noteMan;
    
    private IHomeStrategy homeStrategy;
    private ArrayList<DataRow> homePhotos = new ArrayList<DataRow>();
    private DataRow actionModal;
    private MoroConnectSensorListener sensorListener;
	private SensorManager sensorMgr = null;
    
	/**
	 * Callbacks arrive asynchronously after bindService in onStart, so getMediaStreamer can still
	 * return null just after onStart.
	 */
	private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder binder) {
			MediaPlayerService.MediaStreamerBinder mediaPlayerBinder = (MediaPlayerService.MediaStreamerBinder) binder;
			mediaPlayerService = mediaPlayerBinder.getService();
			mediaPlayerServiceBound = true;
		}
		
		public void onServiceDisconnected(ComponentName className) {
			mediaPlayerServiceBound = false;
		}
	};
	
	/**
	 * Each location update triggers logLocation, which posts stopListening afterwards, so the
	 * listener is removed once the first upload attempt finishes.
	 */
	private LocationAdapter locationListener = new LocationAdapter(getClass().getSimpleName()) {

		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			logLocation();
		}
	};
	
	/**
	 * Each run leads to one of three outcomes: start the download, show the offline prompt, or go
	 * straight on to homePrompts. The offline dialog's buttons post homePrompts themselves, so the
	 * chain continues either way.
	 */
	protected Runnable checkForBatchDownload = new Runnable() {
		
		@Override
		public void run() {
			String offlineMode = confMan.getValue("kOfflineMode", "none");
			boolean clientUsesBatch = !offlineMode.equals("none");
			boolean userAcceptedBatch = prefMan.getBooleanPreference("userAcceptedBatch");
			boolean finishedBatch = prefMan.getBooleanPreference("batchDownloadFinished", false);
			boolean userPromptedBatch = prefMan.getBooleanPreference("userPromptedForBatchDownload", false);
			
			// Worked cases: offline mode "none" goes to homePrompts; never prompted shows the
			// offline dialog; prompted and accepted starts the download; prompted and declined
			// goes to homePrompts. A finished download or no network also goes to homePrompts.
			if (Utils.isNetworkUp() && clientUsesBatch && !finishedBatch && (!userPromptedBatch || userAcceptedBatch)) {
				
				// Starting the download ends this run without posting homePrompts, so no push or
				// mailing prompts follow on this path.
				if (userPromptedBatch && userAcceptedBatch) {
					BatchDownloadManager mgr = new BatchDownloadManager();
					mgr.start(AbstractHome.this);
				} else {
					showHomeDialog(DIALOG_PROMPT_FOR_OFFLINE);
				}
			} else {
				homePrompts.run();
			}
				
		}
	};
	
    /**
     * Ends by posting mailingListPrompt on every path except the one that shows the push dialog,
     * whose buttons post it themselves.
     */
    protected Runnable homePrompts = new Runnable() {
        
        @Override
        public void run() {
            if (Versions.minFroyo()) {
                String regId = C2DMessaging.getRegistrationId(context);
                boolean declinedC2D = prefMan.getBooleanPreference("declined_push");
                
                // An empty registration id means this device is not registered for push, so ask
                // unless the user already declined or the app id has no push dialog.
                if (Utils.isEmpty(regId)) {
                    if (!declinedC2D && !"1219".equals(getString(R.string.app_id))) {
                        showHomeDialog(DIALOG_PUSH);
                    } else {
                        handler.post(mailingListPrompt);
                    }
                } else {
                    // For a device already registered and not declined, registration is repeated
                    // once. The stored flag then stops it on later launches.
                    if (!declinedC2D && !prefMan.getBooleanPreference("push_updated_33")) {
                        registerC2DUser();
                        prefMan.setBooleanPreference("push_updated_33", true);
                    }
                    handler.post(mailingListPrompt);
                }
            } else {
                handler.post(mailingListPrompt);
            }
        }
    };
    
    /**
     * Shows the mailing list dialog at most once per install, because createMailingListDialog sets
     * is_already_run, and only while the network is up.
     */
    private Runnable mailingListPrompt = new Runnable() {
        
        @Override
        public void run() {
            boolean mailing = confMan.isMailingList();
            boolean alreadyRun = prefMan.getBooleanPreference("is_already_run");
            boolean networkUp = Utils.isNetworkUp();
            
            if (mailing && !alreadyRun && networkUp) {
                showHomeDialog(DIALOG_MAILING);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created first because onStart and all the prompt runnables read it through this field.
        prefMan = new PreferenceManager();
        noteMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The accelerometer listener exists only for this app id; onResume and onPause register
        // and unregister it under the same check.
        if ("1219".equals(getString(R.string.app_id))) {
			sensorListener = new MoroConnectSensorListener();
		} 
        
        // serviceUrl must be set before getHomeGallery, which passes it to DataAccess.
        serviceUrl = confMan.getHomePicturesUrl();
        initAdData();
        
        LocationHelper.addListener(locationListener);
        
        getHomeGallery();
    } 
    
    /**
     * A provider named admob with a site id creates a banner AdView. Any other non-empty provider,
     * or admob without a site id, reads optional keys from the params dictionary. A key that is
     * missing or not a string leaves its static field as it was.
     */
    private void initAdData() {
        DataRow row = confMan.getAdData();
        String providerName = row.getValue("provider");
        if (!Utils.isEmpty(providerName)) {
            boolean admob = providerName.equalsIgnoreCase("admob");
            String providerSiteId = row.getValue("provider_site_identifier");
            
            // Example: provider "AdMob" with an empty site id fails this test and falls through to
            // the dictionary branch.
            if (admob & !Utils.isEmpty(providerSiteId)) {
                adView = new AdView(this, AdSize.BANNER, providerSiteId);
            } else {
                NSDictionary dict = confMan.getAdDataParams();
                if (dict != null) {
                    NSObject value = dict.objectForKey("siteId");
                	if (NSUtils.isString(value)) {
                		// Numeric keys are parsed as decimal integers; a non-numeric string makes
                		// parseInt throw NumberFormatException out of onCreate.
                		smartAdSiteId = Integer.parseInt(value.toString());
                	}
                	
                	value = dict.objectForKey("formatId");
                	if (NSUtils.isString(value)) {
                		smartAdFormatId = Integer.parseInt(value.toString());
                    }
                    	
                	value = dict.objectForKey("pageId");
                	if (NSUtils.isString(value)) {
                        smartAdPageId = value.toString();
                	}	
                	value = dict.objectForKey("appID");
                	if (NSUtils.isString(value)) {
                        revmobAppId = value.toString();
                	}
                	value = dict.objectForKey("networkID");
                	if (NSUtils.isString(value)) {
                		adTechNetworkID = Integer.parseInt(value.toString());
                	}
                	value = dict.objectForKey("subNetworkID");
                	if (NSUtils.isString(value)) {
                		adTechSubNetworkID = Integer.parseInt(value.toString());
                	}
                	value = dict.objectForKey("alias");
                	if (NSUtils.isString(value)) {
                		adTechAlias = value.toString();
                	}
                	value = dict.objectForKey("domain");
                	if (NSUtils.isString(value)) {
                		adTechDomain = value.toString();
                	}
                }
            }
        }
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// bind the media player service if the player is included.
		if (prefMan.getBooleanPreference("is_player_include")) {
			Intent intent = new Intent(this, MediaPlayerService.class);
			// BIND_AUTO_CREATE starts the service if it is not already running; the binding is
			// released in destroyDependants.
			bindService(intent, mediaPlayerServiceConnection, BIND_AUTO_CREATE);
		}
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relabels the shared menu's share entry so that on the home screen it shares the app
        // itself, before the superclass prepares the rest.
        menu.findItem(MenuHelper.MENU_SHARE)
            .setTitle(R.string.share_app)
            .setIcon(R.drawable.ic_menu_share);

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Managed dialogs are created once per id and then reused by showDialog. Each builder
     * therefore runs only the first time its id is shown. For the push id on older platforms or
     * this app id, it returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case DIALOG_MAILING:
                dialog = createMailingListDialog();
                break;
            case DIALOG_PUSH:
                if (Versions.minFroyo() && !"1219".equals(getString(R.string.app_id))) {
                    dialog = createPushNotificationsDialog();
                }
                break;
            case DIALOG_ACTION_MODAL:
                dialog = createActionModalDialog();
                break;
            case DIALOG_PROMPT_FOR_OFFLINE:
            	dialog = createBatchOfflineDialog();
            	break;
        }
        
        return dialog;
    }

    private Dialog createMailingListDialog() {
        // Set when the dialog is built rather than on a button press, so merely dismissing it
        // still prevents the prompt on later launches.
        prefMan.setBooleanPreference("is_already_run", true);
        
        String msg = getString(R.string.mailing_list_header);
        // A non-empty custom message from configuration replaces the default header text.
        String cmsg = confMan.getMailingListCustomMessage();
        if (!Utils.isEmpty(cmsg)) {
            msg = cmsg;
        }
        
        return new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.mailing_list)
        .setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(context, MailingList.class);
                        startActivity(intent);
                    }
                })
        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog(DIALOG_MAILING);
            }
        })
        .setMessage(msg)
        .create();
    }

    private Dialog createPushNotificationsDialog() {
        String title = getString(R.string.push_settings);
        String messageTemplate = getString(R.string.push_message);
        // The band name fills the format placeholder in the push_message template.
        String message = String.format(messageTemplate, confMan.getBandName());
        
        return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.yes, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both buttons record the choice in declined_push, which homePrompts
                            // reads. Both then continue the chain to the mailing list prompt after
                            // PROMPT_DELAY.
                            prefMan.setBooleanPreference("declined_push", false);
                            registerC2DUser();
                            handler.postDelayed(mailingListPrompt, PROMPT_DELAY);
                        }})
            .setNegativeButton(R.string.no_thanks, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefMan.setBooleanPreference("declined_push", true);
                            dismissDialog(DIALOG_PUSH);
                            handler.postDelayed(mailingListPrompt, PROMPT_DELAY);
                        }})
            .create();
    }
    
    private Dialog createBatchOfflineDialog() {
    	return new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.offline_caching)
        .setMessage(R.string.offline_caching_question)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Storing accepted and prompted together means the next checkForBatchDownload run
        		// starts the download without asking again.
        		prefMan.setBooleanPreference("userAcceptedBatch", true);
        		prefMan.setBooleanPreference("userPromptedForBatchDownload", true);
        		BatchDownloadManager mgr = new BatchDownloadManager();
        		mgr.start(AbstractHome.this);
        		handler.postDelayed(homePrompts, PROMPT_DELAY);
        	}})
        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Prompted true with accepted false makes later checkForBatchDownload runs skip
        		// straight to homePrompts.
        		prefMan.setBooleanPreference("userAcceptedBatch", false);
        		prefMan.setBooleanPreference("userPromptedForBatchDownload", true);
        		dialog.dismiss();
        		handler.postDelayed(homePrompts, PROMPT_DELAY);
        	}})
        .create();
    }
    
    /**
     * actionModal is set in onDataReady before processActionModal can schedule this id. Dialog
     * caching means init sees the modal data only once per activity.
     */
    private ActionModalDialog createActionModalDialog() {
    	ActionModalDialog dialog = new ActionModalDialog(this, R.style.MoroActionModalDialogStyle);
    	dialog.init(actionModal);
    	return dialog;
    }
    
    /**
     * Waits 3000 ms after the modal image is available before showing the modal over the home
     * screen.
     */
    private void processActionModal() {
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showHomeDialog(DIALOG_ACTION_MODAL);
			}
		}, 3000);
    }
    
    //-----------------------------------------------------------------------------
    // get home gallery
    //-----------------------------------------------------------------------------    
    private void getHomeGallery() {
        Logger.logd(TAG_ABSTRACT_HOME, "Retrieving home gallery...");
        
        // Requests the home section with a one-minute duration argument; the result or error comes
        // back through OnGalleryDataReadyListener.
        DataAccess.getInstance().getData(serviceUrl, true, AppSections.HOME, new OnGalleryDataReadyListener(), DateUtils.MINUTE_IN_MILLIS);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	destroyDependants();
    }
    
    /**
     * Releases notifications, listeners, caches and the media player service binding.
     */
    private void destroyDependants() {
        // Clears every notification, including the batch download one cancelled by its tag hash on
        // the next line.
        noteMan.cancelAll();
        noteMan.cancel(BatchDownloadManager.TAG.hashCode());
    	// Run directly so the location listener is removed even if no location update ever
    	// triggered logLocation.
    	stopListening.run();
    	ImageAccess.getInstance().clearLivestreamCache(context);
    	// The cast requires the chosen strategy to be an AbstractHomeStrategy; the strategy is
    	// null if the gallery data never arrived.
    	if (homeStrategy != null) {
    		((AbstractHomeStrategy) homeStrategy).shutdownBitmapManager();
    	}
    	SessionTracker.get().shutdown();
        // The service is static and shared between instances; it is cleared here so a later
        // instance does not unbind again. It stays set after a disconnect, so this still unbinds.
        if (mediaPlayerService != null) {
    		unbindService(mediaPlayerServiceConnection);
    		Logger.logi(TAG_ABSTRACT_HOME, "unbindService()");
    		mediaPlayerServiceBound = false;
    		mediaPlayerService = null;
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Unregistered on every pause and registered again in onResume, so the accelerometer is
        // only listened to while the screen is active.
        if (sensorMgr != null) {
			sensorMgr.unregisterListener(sensorListener);
		}
        
        // check to see if we're still paused before recycling bitmaps
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// After 2000 ms the strategy's bitmaps are recycled only if the activity is still
				// paused. A quick pause and resume keeps them.
				if (AbstractHome.this.isPaused) {
					if (homeStrategy != null) {
					    homeStrategy.recycle();
					}
				}
			}
		}, 2000);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
		if ("1219".equals(getString(R.string.app_id))) {
			
			// The sensor service is fetched once and kept for later resumes and pauses.
			if (sensorMgr == null) {
				sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			}
			boolean accelSupported = sensorMgr.registerListener(sensorListener,
					sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_NORMAL);
			
			// if registration failed, drop the listener again
			if (!accelSupported) {
				sensorMgr.unregisterListener(sensorListener);
			}
			
		}
        
    	// An empty gallery sets initialized without creating a strategy, hence the null check as
    	// well.
    	if (initialized && homeStrategy != null) {
			homeStrategy.resume();
		}
    }
    
    @Override
    protected String getBackgroundImageUrl() {
        // Falls back to an empty string when configuration is not available.
        return (confMan == null ? "" : confMan.getLauncherBackgroundUrl());
    }

    public static MediaPlayerService getMediaStreamer() {
    	return mediaPlayerService;
    }
    
	public static boolean isMediaStreamerBound() {
		return mediaPlayerServiceBound;
	}
	
    public static AdView getAdView() {
        return adView;
    }
    
    public static AdListener getAdListener() {
        return adListener;
    }

	public static Integer getSmartAdSiteId() {
		return smartAdSiteId;
	}

	public static String getSmartAdPageId() {
		return smartAdPageId;
	}

	public static Integer getSmartAdFormatId() {
		return smartAdFormatId;
	}

	public static String getRevmobAppId() {
		return revmobAppId;
	}
	
	public static String getAdTechAlias() {
		return adTechAlias;
	}

	public static String getAdTechDomain() {
		return adTechDomain;
	}

	public static Integer getAdTechNetworkID() {
		return adTechNetworkID;
	}

	public static Integer getAdTechSubNetworkID() {
		return adTechSubNetworkID;
	}

	/**
	 * Adds nothing to the adapter's default handlers, so getAdListener always returns a non-null
	 * listener.
	 */
	private static class DummyAdListener extends AdListenerAdapter {}
	
    /**
     * Example: style "CoverFlow" with tier 1 and three photos gives CoverFlow. The same style with
     * tier 2 gives Gallery. A single photo always gives Gallery. "slideshow" is matched
     * case-sensitively, while the other names ignore case.
     */
    private void initHomeStrategy() {
        String homeStyle = confMan.getValue("kHomeViewStyle", "default");
        
        if (homeStyle.equalsIgnoreCase("default") || homePhotos.size() == 1) {
            homeStrategy = new GalleryStrategy(context, this, homePhotos);
        } else {
            if (homeStyle.equalsIgnoreCase("coverflow") && confMan.getTier() < 2) {
            	homeStrategy = new CoverFlowStrategy(context, this, homePhotos);
            } else if (homeStyle.equals("slideshow")) {
            	homeStrategy = new SlideShowStrategy(context, this, homePhotos);
            } else {
            	homeStrategy = new GalleryStrategy(context, this, homePhotos);
            }
        }
        
        homeStrategy.init();
    }
    
    protected void initWindowContainer() {
        windowContainer = (RelativeLayout) findViewById(R.id.window_container);
        // Uses the same coverflow and tier test as initHomeStrategy, so the black background
        // appears exactly when the CoverFlow strategy is chosen.
        boolean coverFlow = confMan.getValue("kHomeViewStyle").equalsIgnoreCase("coverflow") && confMan.getTier() < 2;
        if (coverFlow) {
            windowContainer.setBackgroundColor(Color.BLACK);
        } else {
            ViewBuilder.windowBackground(windowContainer);
        }
    }
    
    protected void initSearchControls() {
        searchButton = (ImageView) findViewById(R.id.search);
        // Search is offered only for tier above zero. With no network, tapping shows a toast
        // instead of starting a search.
        if (confMan != null && confMan.getTier() > 0) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isNetworkUp()) {
                        MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
                    } else {
                        onSearchRequested();
                    }
                }
            });
        } else {
            searchButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Registers the device with C2DM under a fixed sender account; the resulting id is what
     * homePrompts later reads with getRegistrationId.
     */
    private void registerC2DUser() {
        // get an account and register android_id with server.
        C2DMessaging.register(context, "c2dm.sender@example.com");
    }
    
    /**
     * A way of showing dialogs with some delay to combat token errors.
     * @param dialogId
     */
    private void showHomeDialog(final int dialogId) {
        // A BadTokenException triggers one retry after 2000 ms. An exception from the retry is not
        // caught.
        try {
            showDialog(dialogId);
        } catch (WindowManager.BadTokenException e1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(dialogId); // try again
                }
            }, PROMPT_DELAY * 4);
        }
    }
    
	/**
	 * The upload runs on a new background thread so the network call stays off the main thread. It
	 * afterwards posts stopListening back to the handler, whether or not a location was found.
	 */
	private void logLocation() {
		ThreadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				Location location = LocationHelper.getRecentLocation();
				if (location != null) {
					// Sends the device id and coordinates as form parameters to the configured
					// logger URL.
					String url = confMan.getLocationLoggerUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
					params.add(new BasicNameValuePair("latitude", Double.toString(location.getLatitude())));
					params.add(new BasicNameValuePair("longitude", Double.toString(location.getLongitude())));
					HttpClient client = HttpClient.getInstance(context);
					Logger.logi(TAG_ABSTRACT_HOME, "Executing log location transation...");
					client.postRequest(url, params);

				} else {
					Logger.loge(TAG_ABSTRACT_HOME, "No user-location to log on startup!");
				}
				handler.post(stopListening);
			}
		}, StringHelper.build(TAG_ABSTRACT_HOME, "->", "logLocation()")).start();
	}
    
	private Runnable stopListening = new Runnable() {
		
		@Override
		public void run() {
			LocationHelper.removeListener(locationListener);
		}
	};
	
    //-----------------------------------------------------------------------------
    // INNER CLASSES
    //-----------------------------------------------------------------------------    
    private class OnGalleryDataReadyListener extends OnDataReadyAdapter {
        /**
         * Appends the delivered rows to homePhotos. An empty result only marks initialization
         * done. Otherwise it preloads the first image, handles an unseen action modal, and builds
         * the strategy on the handler.
         */
        @Override
        public void onDataReady(Object data) {
            HomePhotosModel dataModel = (HomePhotosModel) data;
            ImageAccess images = ImageAccess.getInstance();
            
            // add results and start
            homePhotos.addAll(dataModel.getData());
            
            if (homePhotos.isEmpty()) {
                initialized = true;
            } else {
                // The first photo's image is fetched ahead of time if it is not already cached, so
                // the strategy can show it immediately.
                String url = homePhotos.get(0).getValue(R.string.K_IMG);
                
                // preload the first image.
                if (!images.exists(url)) {
                    images.put(url, context, false, null);
                }
                // if got action modal and havent seen, show it.
                actionModal = dataModel.getModalDataRow();
                // Only a modal whose id LockedContentManager has not recorded as viewed is
                // scheduled.
                if (actionModal != null && !LockedContentManager.getInstance().hasBeenViewed(actionModal.getValue(R.string.K_ID))) {
	            	url = actionModal.getValue(R.string.K_ONE_X);
	
	            	// A cached modal image schedules the modal now. Otherwise the image is
	            	// downloaded and the modal is scheduled from its completion callback.
	            	if (images.exists(url)) {
	            		processActionModal();
	            	} else {
	            		images.put(url, context, true, new Runnable() {
							@Override
							public void run() {
								processActionModal();
							}
						});
	            	}
                }
                // The strategy is built on the handler and initialized is set after it, so
                // onResume only resumes a strategy that exists.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initHomeStrategy();
                        initialized = true;
                    }
                });
            }
        }
        
        @Override
        public void onDataError(Exception e) {
            // Failure is only logged; initialized stays false and no strategy is created, so
            // onResume does nothing further.
            Logger.loge(TAG_ABSTRACT_HOME, "ERROR: Home gallery");
        }

    }

}
