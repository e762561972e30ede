package com.cyberen.sdk.core.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.SonicClient;
import com.cyberen.sdk.core.SonicIntent;
import com.cyberen.sdk.core.SonicService;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.tasks.CreateCachedActivationTask;
import com.cyberen.sdk.core.internal.tasks.GetActivationTask;
import com.cyberen.sdk.core.internal.tasks.HTTPTask;
import com.cyberen.sdk.core.internal.tasks.InitializeTask;
import com.cyberen.sdk.core.internal.tasks.MarkEngagedTask;
import com.cyberen.sdk.core.internal.tasks.TaskResult;
import com.cyberen.sdk.core.internal.tasks.UpdateCacheContentTask;
import com.cyberen.sdk.core.internal.tasks.UpdateLocationInformationTask;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.core.objects.SonicContentTrigger;
import com.cyberen.sdk.core.objects.SonicLocation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.openudid.android.OpenUDID;

/**
 * Internal implementation of {@link com.cyberen.sdk.core.Sonic}.
 * 
 */
public class SonicInternal extends Sonic 
	implements Constants, SDKConfig, HTTPTask.HTTPTaskListener {
	private static final String TAG = "Sonic";

	/**
	 * ApplicationGuid
	 */
	private String mApplicationGuid;

	/**
	 * Application context that is in the same process and Looper as the client.
	 */
	private Context mClientContext;

	/**
	 * Context that is used to represent the Service. This might be in a
	 * different Looper thread/process then the clients.
	 */
	private Context mServiceContext;

	/**
	 * Handler to main UI thread.
	 */
	private Handler mMainHandler = new Handler();

	/**
	 * Global singleton of engine.
	 */
	private static volatile SonicInternal gInstance = null;

	/**
	 * Initializing flag.
	 */
	private boolean mInitialized = false;

	/**
	 * Queued messages to send to client after service has launched.
	 */
	private List<Message> mPendingMessages;

	/**
	 * Application shared preferences.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Core shared preferences.
	 */
	private SharedPreferences mCorePrefs;
	
	/**
	 * Database helper
	 */
	private DatabaseHelper mDb;
	
	/**
	 * Location
	 */
	private LocationManager mLocationManager;
	private PendingIntent mGeoPendingIntent;
	
	/**
	 * Current Location
	 */
	private Location mGeoCurrentLocation;
	private boolean 			mInGeoFence	= false;			
	
	
	private SonicClient mClient;
	
	
	/** 
	 * Initialization tasks.
	 */
	private InitializeTask mInitializeTask;

	/**
	 * Private constructor
	 */
	private SonicInternal() {
	}

	/**
	 * Guards the public calls that need a context. shutdown() clears the client context, so these
	 * calls fail fast after shutdown until a service context is set.
	 */
	private void checkContext() {
		if (getContext() == null)
			throw new RuntimeException("Context is null, not initialized yet");
	}

	/**
	 * @return Engine Instance
	 */
	public final static SonicInternal getInternal() {
		// Double-checked lazy creation. The lock is on Sonic.class rather than the instance,
		// because no instance exists yet on the first call.
		if (gInstance == null) {
			synchronized (Sonic.class) {
				if (gInstance == null)
					gInstance = new SonicInternal();
			}
		}
		return gInstance;
	}

	/**
	 * Private method to initialize the device given a client. This is called by
	 * any service version of the Sonic singelton.
	 */
	private boolean initializeDevice() {
		// Only one InitializeTask may be in flight. onDeviceRegistered() clears mInitializeTask,
		// which lets a later call start a new one.
		synchronized (this) {
			if (mInitializeTask != null) {
				Log.v(TAG, "Already initializing");
			} else {
				// The task is kept only as an in-flight marker. Its result comes back through
				// onTaskComplete() with REQ_REGISTER_DEVICE.
				mInitializeTask = new InitializeTask(getContext(), this);
			}
		}
		return true;
	}

	/**
	 * @return true if there is cached content/activation
	 */
	public boolean cacheActivationsAvailable(long beaconId) {
		try {
			Dao<SonicContentTrigger, Long> ctDao = DatabaseHelper.get().getContentTriggersDao();
			
		    // Loads every trigger mapped to this beacon. The beacon id is matched against the
		    // "beaconId" column.
		    QueryBuilder<SonicContentTrigger, Long> triggerQb = ctDao.queryBuilder();
		    Where<SonicContentTrigger, Long> where = triggerQb.where();
		    where.eq("beaconId", beaconId);
		    PreparedQuery<SonicContentTrigger> triggerPq = triggerQb.prepare();
			List<SonicContentTrigger> contentTriggers = ctDao.query(triggerPq);
			
			// Generate activations now....
			List<SonicActivation> generatedActivations = new ArrayList<SonicActivation>();
			int programId = 0;
			
			// No triggers for this beacon, nothing cached
			if (contentTriggers.size() == 0)
				return false;

			// Creates one activation per content item of each trigger. Two triggers sharing a
			// content item produce two activations for it.
			for (SonicContentTrigger ct : contentTriggers) {
				// When there are several triggers, only the last trigger's program id reaches
				// CreateCachedActivationTask.
				programId = ct.getProgramId();
				for (SonicContent cc : ct.getContentsByQuerying()) {
					// update cache db with last updated and number of activations incremented
					cc.setLastUpdated(System.currentTimeMillis());
					cc.incrementNumberActivations();
					
					// Generate UUID to uniquely identify this activation
					// this will be sent to the server when marking engage
					SonicActivation activation = new SonicActivation();
					// A random UUID makes each activation unique. The same UUID is stored on the
					// content so that engagedContent() can report it later.
					activation.setUuid(UUID.randomUUID().toString());
					activation.setContentId(cc.getId());
					
					// The activation row is written before the content points at it, so
					// getActivation(uuid) resolves as soon as the content is saved.
					DatabaseHelper.get().getActivationDao().create(activation);
					Log.e(TAG, "Created activation cache entry with guid "+activation.getUuid());
					
					cc.setActivationUuid(activation.getUuid());
					
					// Update content
					DatabaseHelper.get().getContentDao().createOrUpdate(cc);
					
					// Add to list of active content to broadcast intent with
					generatedActivations.add(activation);
				} // end content
			} // end trigger
			
			// Call back with broadcast
			if (mClient == null)
				Log.e(TAG, "Cache SonicActivation Available, but client is null"+mClient);
			else
				mClient.didReceiveActivations(this, generatedActivations);
			// The broadcast goes out whether or not a client is attached, so receivers in other
			// components still learn of the activations.
			getContext().sendBroadcast(
					SonicIntent.createActivationsReceivedIntent(getContext(), generatedActivations));
			
			// Send to server that these were created so we can track...
			new CreateCachedActivationTask(getContext(), beaconId, generatedActivations, 
						programId, this);
			
			return true;
		} catch (Exception e) {
			// report failure
			Log.e(TAG, "Exception is ",e);
		}
		// Any database failure is treated as "nothing cached". heardCode() still asks the server
		// either way.
		return false;
	}
	
	/**
	 * Re-checks the last known location against the locations that we are
	 * tracking.
	 */
	public void checkCurrentLocation() {
		if (mGeoCurrentLocation != null)
			checkLocation(getContext(), mGeoCurrentLocation);
	}
	
	
	/**
	 * Check to see if the passed location is within one of the locations
	 * that we are tracking and update the geo fence state accordingly.
	 * 
	 * @param currentLocation Location that got returned back from coordinates
	 */
    public void checkLocation(Context context, Location currentLocation) {
    	// Save this off
    	mGeoCurrentLocation = currentLocation;
    	
    	// checkLocation() may run before initialize() has created mDb, for example from a location
    	// broadcast. In that case a temporary helper is opened and closed.
    	List<SonicLocation> sonicLocations = null;
    	DatabaseHelper dbHelper = null;
    	boolean close = false;
    	if (mDb == null) {
    		close = true;
    	}
    	
    	dbHelper = close ? new DatabaseHelper(context) : mDb;

    	// Grab from
    	try {
    		sonicLocations = dbHelper.getLocationDao().queryForAll();
    	} catch (Exception e) {
    		Log.e(TAG, "Failed to load locations", e);
    		if (close)
    			dbHelper.close();
    		return;
    	}

    	// Drop reference after init
		if (close)
			dbHelper.close();

		// Being inside any single tracked location counts as being inside the fence. An empty
		// location table means outside.
		boolean insideGeoFence = false;
    	// Check current location to the ones that we are tracking
    	for (SonicLocation location : sonicLocations) {
    		if (location.containsLocation(currentLocation)) {
    			insideGeoFence = true;
    			break;
    		}
    	}
    	// setInGeoFence() only notifies the service when the state actually flips.
    	setInGeoFence(insideGeoFence);
    }
  
	
    /**
     * Method called to first initialize location monitoring. If location
     * is enabled then setup system, update information whenever location updates
     */
    public void configureLocation() {
    	// Place holder for pending intent
        if (mGeoPendingIntent == null) {
        	// Double-checked, so that concurrent callers share one PendingIntent.
        	// FLAG_CANCEL_CURRENT replaces any earlier one, which keeps removeUpdates() matching
        	// it.
        	synchronized(this) {
        		if (mGeoPendingIntent == null) {
        			Intent intent = new Intent("com.cyberen.sdk.ACTION_GEO_UPDATE");
        			mGeoPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent,
        			        PendingIntent.FLAG_CANCEL_CURRENT);
        		}
        	}
        }

        // Request location services
        LocationManager locationService;
        try {
			locationService = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			
			if (useLocation()) {
				Log.i(TAG, "Requesting location updates");
				Criteria crit = new Criteria();
				// Coarse accuracy is enough for fence checks. Updates arrive at most every 1000 ms
				// and only after 250 m of movement.
				crit.setAccuracy(Criteria.ACCURACY_COARSE);
				locationService.requestLocationUpdates(
						locationService
						.getBestProvider(crit, true), 1000, 250,
						mGeoPendingIntent);
			} else {
				Log.i(TAG, "Stopping location updates");
				// removeUpdates needs the same PendingIntent that was used to register, so
				// mGeoPendingIntent must not be recreated between the two calls.
				locationService.removeUpdates(mGeoPendingIntent);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to configure location: " + useLocation(), e);
		}
    }
	
	@Override
	public void engagedContent(SonicContent content) {
		// The engagement is reported by the activation UUID stored on the content, not by the
		// content id.
		new MarkEngagedTask(getContext(), content.getActivationUuid(), this);
	}
	
	public SonicActivation getActivation(String guid) {
		SonicActivation activation;
		
		try {
			// Uses mDb directly, so this only works between initialize() and shutdownInternal(). A
			// failure returns null.
			activation = mDb.getActivationDao().queryForId(guid);
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get activation: "+guid, e);
        	activation = null;
        }		
		return activation;
	}
	
	@Override
	public List<SonicContent> getAllActiveContent() {
		List<SonicContent> list = null;
		
		try {
			QueryBuilder<SonicContent, Integer > qb = mDb.getContentDao().queryBuilder();
			
			// Active means not expired (an expiresOn of 0 means it never expires), activated at
			// least once, and showTime already reached. Results are newest first.
			Where<SonicContent, Integer> where = qb.where();
			
			where.and(where.and(
					where.or(
							where.ge("expiresOn", System.currentTimeMillis()),
							where.eq("expiresOn", 0)),
					where.gt("numberActivations", 0)),
					where.le("showTime", System.currentTimeMillis()));
			
			// order by most recent first
			qb.orderBy("lastUpdated", false);
			
			list = qb.query();
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get content", e);
        }
		// The content methods never return null. A failed query yields an empty list.
		return list == null ? new ArrayList<SonicContent>() : list;
	}
	
	@Override
	public List<SonicContent> getAllContent() {
		List<SonicContent> list = null;
		try {
        	list = mDb.getContentDao().queryBuilder().query();
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get content", e);
        }
		return list == null ? new ArrayList<SonicContent>() : list;
	}
	
	/**
	 * Returns a list of SonicContent that are scheduled to go off in the future
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<SonicContent> getAllScheduledContentInTheFuture(){
		List<SonicContent> list = null;
		try {
			// Same filter as getAllActiveContent() except showTime is still in the future.
			// Together the two split active content by showTime.
			QueryBuilder<SonicContent, Integer > qb = mDb.getContentDao().queryBuilder();
			// Build our query
			Where<SonicContent, Integer> where = qb.where();
			// where active data
			where.and(where.and(
					where.or(
							where.ge("expiresOn", System.currentTimeMillis()),
							where.eq("expiresOn", 0)),
					where.gt("numberActivations", 0)),
					where.gt("showTime", System.currentTimeMillis()));
			
			// order by most recent first
			qb.orderBy("lastUpdated", false);
			list = qb.query();
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get content", e);
        }
		return list == null ? new ArrayList<SonicContent>() : list;
	}
	

	
	@Override
	public SonicContent getContent(long id) {
		SonicContent content;
		try {
			// The content DAO is keyed by Integer, so ids above Integer.MAX_VALUE are truncated by
			// this cast.
			content = mDb.getContentDao().queryForId((int)id);
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get content with id: "+id, e);
        	content = null;
        }
		return content;
	}
	
	@Override
	public SonicContent getContent(String guid) {
		List<SonicContent> list = null;
		try {
			// Build our query
			QueryBuilder<SonicContent, Integer > qb = mDb.getContentDao().queryBuilder();
			Where<SonicContent, Integer> where = qb.where();
			where.eq("activationUuid", guid);
			// Only the first content row carrying this activation UUID is returned. Null is
			// returned when none matches or the query fails.
			qb.limit(1);
			
			list = qb.query();
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get content with guid: "+guid, e);
        }
		return 	list != null && list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Returns the service's context if set, otherwise the client's context.
	 * 
	 * @return
	 */
	public Context getContext() {
		// The service context wins once SonicService has set it. The client context is the
		// fallback before then.
		if (mServiceContext != null)
			return mServiceContext;
		return mClientContext;
	}

	public SharedPreferences getCorePreferences() {
		// Loaded lazily. reloadPreferences() clears this so the file is reopened on the next
		// access.
		if (mCorePrefs == null) {
			synchronized (this) {
				if (mCorePrefs == null)
					mCorePrefs = getContext().getSharedPreferences(
							PREF_FILE_NAME_CORE, Context.MODE_PRIVATE);
			}
		}
		return mCorePrefs;
	}
	
	@Override
	public String getDeviceId(Context context) {
		// OpenUDID needs the context synced before its id can be read.
		OpenUDID.syncContext(context);
		return OpenUDID.getOpenUDIDInContext();
	}
	
	/**
	 * Creates a synchronized {@link #mPrefs}.
	 * 
	 * @return The shared preferences file.
	 */
	public SharedPreferences getPreferences() {
		if (mPrefs == null) {
			synchronized (this) {
				if (mPrefs == null)
					mPrefs = getContext().getSharedPreferences(PREF_FILE_NAME,	Context.MODE_PRIVATE);
			}
		}
		return mPrefs;
	}

	public void heardCode(final long beaconCode, final long timeInterval) {
		Log.e(TAG, "Beacon Heard "+beaconCode);
		
		// Beacon handling is moved onto the thread that created mMainHandler, so client callbacks
		// and task creation happen there.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Load from cache original (if it exists) else go to server
				boolean loadActivations = true;
				if (mClient != null) {
					Log.e(TAG, "Client not null");
					// The client's return value decides whether activations are loaded. With no
					// client attached they are always loaded.
					loadActivations =  mClient.didHearCode(SonicInternal.this, String.valueOf(beaconCode), timeInterval);
				}
				else
					Log.e(TAG, "Client is NOT SET - load no activations");
					
				
				// If we are supposed to load activations then do so now
				if (loadActivations) {
					// Check cache for this code first, and guids point to this so that the system
					// knows about these activations and can report to the server
					if (cacheActivationsAvailable(beaconCode)) {
						// A cache hit does not skip the server request. Both local and remote
						// activations are produced.
						Log.e(TAG, "Cache Activations Available");
					}
					
					if (!initializeDevice()) {
						Log.e(TAG, "Beacon found, but device is not registered");
					} 

					// Local or remote we need to request so get remote list from server
					// these that are not found in your local cache
					new GetActivationTask(getContext(), beaconCode, SonicInternal.this);
				}
			}
		});
	}

	
	@Override
	public void initialize(Context context, SonicClient client,
			String applicationGuid) {
		synchronized(this) {
			// Everything below runs under the instance lock, so a concurrent shutdown() cannot
			// interleave with setup.
			Log.e(TAG, "Sonic System v3.3.14 Initialized");
	        	        
	        // Initialize the context, by saving the application in 
	        mClientContext = context;
	        
	        // Set the caller that we are going to make the synchronous methods
	        // on to tell other messages to send to the client
	        mClient = client;
	        
	        // Launch service
	        SonicIntent intent = new SonicIntent("com.cyberen.sdk.ACTION_START", null, mClientContext, SonicService.class);
	        // The service is started on every call, even when already initialized, so it is
	        // running again after a shutdown.
	        context.startService(intent);
	        
	        // get instance to the database
	        if (mDb == null)
	        	mDb = new DatabaseHelper(getContext());
	        
	        // Set the guid
	        if (!mInitialized) {
	        	// One-time setup. A later initialize() still replaces the context and client but
	        	// keeps the first guid.
	        	mApplicationGuid = applicationGuid;
	        	
	        	mPendingMessages = new LinkedList<Message>();
	        	
	        	// Save
	    		SharedPreferences.Editor edit = getPreferences().edit();
	    		edit.putString(APPLICATION_GUID, mApplicationGuid);
	    		// The guid is stored with commit() rather than apply(), so it is on disk before
	    		// any task is started below.
	    		edit.commit();
	    		
	    		initializeDevice();
	    		
	    		// Update content/create indexes into tables
	    		updateCacheContent();
	    		
	    		// Initialize location stuff
	    		configureLocation();
	    		// Runs after configureLocation(). Its completion (REQ_LOCATION_UPDATE) re-checks
	    		// mGeoCurrentLocation against the tracked locations.
	    		updateLocation();
	
	    		// Set as finsihed so we don't do this again
	    		mInitialized = true;
	        }
	
		}
	}

	/**
	 * Returns whether GEO fence is set or not from service 
	 * 
	 * @return true If its already in a GEO fence area
	 */
	public boolean isInGeoFence() {
		return mInGeoFence;
	}

	public boolean isListening() {
		return false;
	}
	
	/**
	 * Notification from {@link GetActivationTask} that activations were
	 * received from the server.
	 * 
	 * @param taskResult The result obtained from service
	 */
	public void onActivationReceived(TaskResult taskResult) {
		// Only reached for REQ_GET_ACTIVATION, so the task is known to be a GetActivationTask.
		GetActivationTask activationTask = (GetActivationTask)taskResult.getTask();
		long beaconId = activationTask.getBeaconId();
		
		Log.d(TAG, "Activations RECEIVED: " + taskResult.isSuccess());
		
		// A failed request is dropped silently. No broadcast and no client callback are made.
		if (taskResult.isSuccess()) {
			@SuppressWarnings("unchecked")
			List<SonicActivation> activations = (List<SonicActivation>) taskResult.getExtraInfo();
			Log.d(TAG, "Activations RECEIVED: " + activations.size());
			getContext()
				.sendBroadcast(SonicIntent.createActivationsReceivedIntent(
					getContext(), activations));
			if (mClient == null)
				Log.e(TAG, "SonicActivation RECEIVED, but client is null");
			else
				mClient.didReceiveActivations(this, activations);
		}
	}
	
	/**
	 * Notification from {@link UpdateCacheContentTask} that the offline
	 * content was received from the server.
	 * 
	 * @param taskResult The result obtained from service
	 */
	public void onCacheUpdateReceived(TaskResult taskResult) {
		// Unlike activations, cached content is only handed to a client. Without a client the
		// result is discarded.
		if (mClient == null)
			Log.e(TAG, "Update Cache SonicContent RECEIVED onCacheUpdateReceived, but client is null"+mClient);
		else if (taskResult.isSuccess()) {
			@SuppressWarnings("unchecked")
			List<SonicContent> contents = (List<SonicContent>) taskResult.getExtraInfo();
			Log.e(TAG, "Cache Activations RECEIVED: " + contents.size());
			mClient.cacheOfflineContent(this, contents);
		}
	}
	
	/**
	 * Notification from {@link InitializeTask} that we have finished 
	 * initialzing the server services with ID, etc.
	 * 
	 * @param taskResult The result obtained from service
	 */
	public void onDeviceRegistered(TaskResult taskResult) {
		if (taskResult.isSuccess()) {
			Log.d(TAG, "Device registration succeeded");
			
			// Update that it is registered
			SharedPreferences.Editor editor;
			
			editor = getPreferences().edit();
			editor.putBoolean(PREF_REGISTERED, true);
			editor.commit();
		} else {
			Log.e(TAG, "Device registration failed");
		}
		
		// Null task
		synchronized(this) {
			// Cleared whatever the outcome, so a failed registration can be retried by the next
			// initializeDevice().
			mInitializeTask = null;
		}
	}
	
	@Override
	public void onTaskComplete(TaskResult result) {
		// Unknown request codes and those with no follow-up are ignored.
		switch(result.getTask().getRequestCode()) {
		case REQ_REGISTER_DEVICE:
			onDeviceRegistered(result);
			break;
		case REQ_GET_ACTIVATION:
			onActivationReceived(result);
			break;
		case REQ_UPDATE_CACHE:
			onCacheUpdateReceived(result);
			break;
		case REQ_LOCATION_UPDATE:
			checkCurrentLocation();
			break;
		case REQ_MARK_ENGAGED:
		case REQ_CREATE_ACTIVATION:
		default: break;
		}
	}

	public void reloadPreferences() {
		synchronized(this) {
			mPrefs = null;
			mCorePrefs = null;
		}
	}
	
	@Override
	public void reset() {
		// Only the marker is cleared here. Any InitializeTask already running still reports back.
		mInitializeTask = null;

		// Clears every cached table, including the trigger-to-content mapping, so no beacon can
		// match cached content afterwards.
		SQLiteDatabase db = DatabaseHelper.get().getWritableDatabase();
	    db.execSQL("delete from activation");
	    db.execSQL("delete from content");
	    db.execSQL("delete from locations");
	    db.execSQL("delete from content_trigger_content_mapping");
	    db.execSQL("delete from content_triggers");

		// Reset sonic content available (nothing)
    	getContext().sendBroadcast(SonicIntent.createActivationsReceivedIntent(
				getContext(), new ArrayList<SonicActivation>()));
	}
	
	/**
	 * Only a change of state wakes the service. Repeated identical results are logged at verbose
	 * level only.
	 */
	public void setInGeoFence(boolean inGeoFence) {
    	// Have we changed?
    	if (inGeoFence != mInGeoFence) {
    		mInGeoFence = inGeoFence;
    		SonicIntent sendIntent = new SonicIntent(getContext(), SonicService.class);
    		sendIntent.setAction("com.cyberen.sdk.ACTION_GEO_FENCE_BROKEN");
    		// Delivered as wakeful work so the device stays awake while the service handles the
    		// fence change.
    		SonicService.sendWakefulWork(getContext(), sendIntent);
    	}
    	else
    		Log.v(TAG, "Geo fence status not changed: " + inGeoFence);
	}

	/**
	 * Passing a null Boolean here throws when it is unboxed.
	 */
	public void setListening(Boolean running) {
		// Store this in preferences so we can track this for startup/shutdown
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(PREF_LISTENING_CURRENTLY_RUNNING, running);
		editor.commit();
	}
	
	/**
	 * Set the context of the service. Called from {@link SonicService}.
	 * 
	 * @param context
	 */
	public void setServiceContext(Context context) {
		mServiceContext = context;
	}
	
	public void setUseBackground(boolean bg) {
		SharedPreferences.Editor editor;
		
		editor = getPreferences().edit();
		editor.putBoolean(PREF_USE_BACKGROUND, bg);
		editor.commit();
	}
	
	/**
	 * @param location
	 */
	public void setUseLocation(boolean location) {
		SharedPreferences.Editor editor;
		
		// Store in preferences
		editor = getPreferences().edit();
		// Stored before configureLocation() runs, because that method reads this flag to decide
		// whether to register or remove updates.
		editor.putBoolean(PREF_USE_LOCATION, location);
		editor.commit();
		
		// Handle location listening
		configureLocation();
	}

	@Override
	public void shutdown() {
		checkContext();
		synchronized (this) {
			SonicIntent intent = new SonicIntent("com.cyberen.sdk.ACTION_SHUTDOWN", null, getContext(), SonicService.class);
			getContext().startService(intent);
			
			// The service context stays set until shutdownInternal(), so getContext() can keep
			// working while the service stops.
			mClientContext = null;
			mClient = null;
		}
	}
	
	/**
	 * Shutdown interal resources, null out things...and shutdown listeners
	 */
	public void shutdownInternal() {
		synchronized(this) {
			// Kill database
			if (mDb != null) {
				// mDb is set to null after closing, so a later initialize() creates a new helper.
				mDb.close();
				mDb = null;
			}
			
			mServiceContext = null;
		}
	}
	
	@Override
	public void simulateBeaconCode(long beaconCode) {
		// A simulated beacon takes the normal path with a time interval of 0.
		heardCode(beaconCode, 0);
	}
	
	@Override
	public boolean startListening() {
		checkContext();
		
		// Start listening service
		getContext().startService(new SonicIntent("com.cyberen.sdk.ACTION_START_LISTENING", null, getContext(), SonicService.class));
		return true; 
	}

	@Override
	public void stopListening() {
		checkContext();
		getContext().startService(new SonicIntent("com.cyberen.sdk.ACTION_STOP_LISTENING", null, getContext(), SonicService.class));
	}

	/**
	 * Call off to get the entire contents back and cache within offline db
	 */
	public void updateCacheContent() {
		// Fill with all available content
		new UpdateCacheContentTask(getContext(), this);
	}

	/**
	 * Update the location information.
	 */
	public void updateLocation() {
		// Previous coordinates default to 0,0 when nothing has been stored yet.
		SharedPreferences pre = getContext().getSharedPreferences("previous values", Context.MODE_PRIVATE);
		
		// Previous coordinates stored in shared preferences
		float prevLatFloat = pre.getFloat("prevLat", 0.0f);
		float prevLongFloat = pre.getFloat("prevLong", 0.0f);
		
		// Get and execute location update
		new UpdateLocationInformationTask(getContext(), -1.00f, prevLatFloat, prevLongFloat, 10, this);
	}
	
	public boolean useBackground() {
		// Both flags default to false when unset, so location and background use are off until
		// enabled.
		return getPreferences().getBoolean(PREF_USE_BACKGROUND, false);
	}
	
	/**
	 * @return boolean value for pref_useLocation
	 */
	public boolean useLocation() {
		return getPreferences().getBoolean(PREF_USE_LOCATION, false);
	}
}
