package com.zalralor.cache;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.HomePhotosModel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Fetches the feeds (property lists) and keeps a copy of each in the cache directory. With the
 * cache in use, a copy younger than the cache time, or any copy while the network is down, is used
 * instead of the network. A section's feed is handed on as its model.
 */
public class DataAccess {
	public static final String TAG = DataAccess.class.getName();

	private static DataAccess instance;

	public static synchronized DataAccess getInstance() {
		if (instance == null) {
			instance = new DataAccess();
		}
		return instance;
	}

	/** Gets the feed on a background thread and tells the listener on that thread. */
	public void getData(final String url, final boolean useCache, final String section,
			final OnDataReadyListener listener, final long cacheMillis) {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				Object data;
				try {
					data = getData(url, useCache, section, cacheMillis);
				} catch (Exception e) {
					// Exactly one of onDataError and onDataReady is called.
					listener.onDataError(e);
					return;
				}
				listener.onDataReady(data);
			}
		}, StringHelper.build(TAG, "->getData() ", section)).start();
	}

	/** Gets the feed on this thread. */
	public Object getData(String url, boolean useCache, String section, long cacheMillis) throws Exception {
		// One copy per URL, named by the URL's hashCode, so the same URL finds its file again
		// across runs.
		File file = new File(AppContext.get().getCacheDir(), "feed_" + url.hashCode());
		// A zero or negative cacheMillis makes no copy fresh, so only a down network makes the
		// cache be used.
		boolean fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < cacheMillis;
		byte[] bytes;
		if (useCache && file.exists() && (fresh || !Utils.isNetworkUp())) {
			bytes = Files.readAllBytes(file.toPath());
		} else {
			bytes = HttpClient.getInstance(AppContext.get()).getBytes(url);
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		}
		NSDictionary feed = (NSDictionary) PropertyListParser.parse(bytes);
		// Only the HOME section gets a HomePhotosModel. Any other section gets the raw dictionary.
		return AppSections.HOME.equals(section) ? new HomePhotosModel(feed) : feed;
	}
}
