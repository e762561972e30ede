package com.cyberen.sdk.ui.internal.cache;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyberen.sdk.core.internal.helpers.Base64;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.constants.ContentTypes;
import com.cyberen.sdk.ui.internal.util.StorageUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Provides a simple caching engine within CybeRen SDK
 * 
 */
public class SonicCache {

	/**
	 * debug tag
	 */
	private static final String TAG = "SonicCache";

	/**
	 * The maximum number of cache worker threads which will be available
	 */
	private static final int MAX_CACHE_WORKERS = 5;

	/**
	 * Guards registration of callbacks and workers
	 */
	private static final Object lockObject = new Object();

	/**
	 * Single instance of the SonicCache
	 */
	private static volatile SonicCache gInstance;

	/**
	 * The handler to dispatch messages on the main thread
	 */
	private Handler mMainHandler;

	/**
	 * Our executor service which could eventually be tuned
	 */
	private ExecutorService mExecutor;

	/**
	 * Contains the callbacks that have been setup by requests to the cache
	 */
	private Map<String, List<CacheCallback>> mCallbackMap = new Hashtable<String, List<CacheCallback>>();

	/**
	 * Contains the list of active workers in the cache
	 */
	private Map<String, SonicCacheWorker> mWorkerMap = new Hashtable<String, SonicCacheWorker>();

	/**
	 * The cache directory which we will use to store cached files
	 */
	private String mCacheDir;

	/**
	 * private constructor
	 */
	private SonicCache() {
		// At most MAX_CACHE_WORKERS downloads run at once; further workers wait in the pool queue.
		Log.d(TAG, "SonicCache() ");
		// Ensure we are a main thread handler
		mMainHandler = new Handler(Looper.getMainLooper());
		// Create a fixed thread pool executor for cache downloads
		mExecutor = Executors.newFixedThreadPool(MAX_CACHE_WORKERS);
		try {
			// On failure mCacheDir stays null, and later cache lookups cannot build their File.
			mCacheDir = StorageUtil.getBundleDirectory(SonicUIInternal
					.getInternal().getContext());
		} catch (StorageUtil.StorageException e) {
			Log.e(TAG, "Error occured while getting bundle directory");
		}
	}

	/**
	 * Gets the single global instance of the cache
	 * 
	 * @return the shared cache
	 */
	public static SonicCache get() {
		// Double-checked locking; the volatile field makes a fully constructed instance visible to
		// other threads.
		if (gInstance == null) {
			synchronized (SonicCache.class) {
				if (gInstance == null) {
					gInstance = new SonicCache();
				}
			}
		}
		return gInstance;
	}
	
	/**
	 * Uses the same Base64 naming as getCacheFile, so true means getCacheFile returns the file
	 * without scheduling a download. Creates the cache directory as a side effect.
	 */
	public boolean cacheFileExists(String filePath){
		File cacheDir = new File(mCacheDir);
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				throw new RuntimeException("Failed to create cache directory");
			}
		}
		
		// get the encoded name of the filePath
		String fileName = Base64.encodeString(filePath);
		File file = new File(cacheDir.getAbsolutePath()
				+ File.separator + fileName);

		Log.d(TAG, "Checking for cache file "+ file.toString());
		
		return file.exists();
	}

	/**
	 * URL content is prefetched only when its contentUrl ends in .zip; video content always. No
	 * listener is registered, only a worker started.
	 */
	public void downloadMultiple(List<SonicContent> content) {
		for (SonicContent sonicContent : content) {
			String cachePath = null;
			if (ContentTypes.URL_AUTO_ENGAGE_CONTENT.equals(sonicContent
					.getTypeAlias())
					|| ContentTypes.URL_CONTENT.equals(sonicContent
							.getTypeAlias())) {
				cachePath = sonicContent.getField("contentUrl");
				if (cachePath != null && !cachePath.endsWith(".zip")) {
					cachePath = null;
				}
			} else if (ContentTypes.VIDEO_AUTO_ENGAGE_CONTENT
					.equals(sonicContent.getTypeAlias())
					|| ContentTypes.VIDEO_CONTENT.equals(sonicContent
							.getTypeAlias())) {
				cachePath = sonicContent.getField("video");
			}
			if (cachePath != null) {
				getCacheFile(cachePath, null);
			}
		}
	}

	/**
	 * gets the complete path to the provided file, This is available in case
	 * things have been zip extracted, etc
	 * 
	 * @param cachedFile
	 * @return the unpack directory path
	 */
	public String getCacheArchivePath(File cachedFile) {
		return this.getCacheArchivePath(cachedFile.getAbsolutePath());
	}

	/**
	 * gets the complete path to the provided file, This is available in case
	 * things have been zip extracted, etc
	 * 
	 * @param cachedFile
	 * @return the unpack directory path
	 */
	public String getCacheArchivePath(String cachedFile) {
		// The archive unpacks beside its cache file, e.g. .../abc becomes .../abc.unpack/; the
		// trailing slash lets callers append entry names.
		return cachedFile + ".unpack/";
	}

	/**
	 * Gets the file provided via local cache, or schedules a download and
	 * returns null if it is not cached yet
	 * 
	 * @param filePath
	 * @param listener
	 * @return the cached file, or null while it is being downloaded
	 */
	public File getCacheFile(String filePath, CacheCallback listener) {
		Log.v(TAG, "getCacheFile()  " + "url=" + filePath);
		File file = null;
		try {
			// Ensure we have an actual cache directory
			File cacheDir = new File(mCacheDir);
			if (!cacheDir.exists()) {
				if (!cacheDir.mkdirs()) {
					throw new RuntimeException(
							"Failed to create cache directory");
				}
			}

			// get the encoded name of the filePath
			String fileName = Base64.encodeString(filePath);
			// The name depends only on filePath, so one URL always maps to one cache file.
			file = new File(cacheDir.getAbsolutePath() + File.separator
					+ fileName);

			Log.d(TAG, "Loading file from cache " + file.toString());

			// Only process the cache if the cache file doesnt already exist
			if (!file.exists()) {
				Log.d(TAG, "File doesnt exist yet");
				// Lookup and registration happen under one lock so concurrent requests for the
				// same URL share a single worker and callback list; onWorkerResult drains them
				// under the same lock.
				synchronized (lockObject) {
					// Check to see if a collection exists
					List<CacheCallback> callbacks = mCallbackMap.get(filePath);
					if (callbacks == null) {
						callbacks = new LinkedList<CacheCallback>();
						mCallbackMap.put(filePath, callbacks);
					}
					// Check to see if we need to append this listener
					if (listener != null) {
						callbacks.add(listener);
					}
					// Now we need to track the worker reference
					SonicCacheWorker worker = this.mWorkerMap.get(filePath);

					// If there is not an active worker
					if (worker == null) {
						// Now we need to add a worker and setup the callbacks
						worker = new SonicCacheWorker(this, filePath, file,
								mCacheDir);
						// The entry stays until onWorkerResult removes it; requests in between
						// only add their listener.
						mWorkerMap.put(filePath, worker);
						mExecutor.execute(worker);

					}
				}
				// The file arrives later through the listener, on the main thread.
				return null;
			} else {
				Log.d(TAG, "File already in system, delivering exists at "
						+ file.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "error downloading file ");
		}
		return file;
	}

	/**
	 * Callback when a worker has resolved a load of the file cache
	 * 
	 * @param url
	 * @param file
	 * @param success
	 * @param e
	 */
	public void onWorkerResult(final String url, final File file,
			final boolean success, final Exception e) {
		Log.d(TAG, "onWorkerResult() ");
		// Dispatch onto the main thread to provide notification
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Both maps are cleared after notifying, so the next getCacheFile for this URL
				// starts a fresh worker if the file is still missing.
				synchronized (lockObject) {
					// Get the list of listeners for the callback
					List<CacheCallback> listeners = mCallbackMap.get(url);
					// Loop through the callbacks
					for (CacheCallback listener : listeners) {
						if (success) {
							// Supply the file
							listener.onFileAvailable(url, file);
						} else {
							// Supply the error
							listener.onFileFailed(url, e.getMessage(), e);
						}
					}
					// Clean up the references, we will eventually leak if we
					// don't clean up this reference
					mCallbackMap.remove(url);
					// Clean up the worker
					mWorkerMap.remove(url);
				}
			}
		});
	}

	/**
	 * Stops the cache worker pool, waiting for its downloads to finish
	 */
	public void shutdown() {
		Log.d(TAG, "shutdown() ");
		try {
			if (this.mExecutor != null) {
				mExecutor.shutdown();
				// Queued and running downloads still finish; the wait is capped at 60 seconds.
				mExecutor.awaitTermination(60, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to stop cache worker pool", e);
		}
	}
}
