/*
 * Keeps one network-provider subscription shared by any number of listeners and remembers the
 * newest location. The first addListener subscribes the shared updates adapter, and the
 * removeListener that empties the list unsubscribes it. Each update is stored in recentLocation
 * and then passed to every registered listener.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares one subscription to the network location provider among listeners and keeps the most
 * recent location.
 */
public class LocationHelper {
	public static final String TAG = LocationHelper.class.getName();

	private static final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private static Location recentLocation;

	private static final LocationAdapter updates = new LocationAdapter(TAG) {
		@Override
		public void onLocationChanged(Location location) {
			recentLocation = location;
			// Iterates over a copy, so a listener can add or remove listeners from inside its
			// callback without disturbing this loop.
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onLocationChanged(location);
			}
		}
	};

	private static LocationManager manager() {
		return (LocationManager) AppContext.get().getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized void addListener(LocationListener listener) {
		listeners.add(listener);
		// Only the first listener subscribes; later ones share that subscription. The same
		// listener added twice is called twice.
		if (listeners.size() == 1) {
			try {
				// Updates come at most every 60000 ms and after at least 100 m of movement, and
				// are delivered on the main looper. A refused request, such as a missing
				// permission, is logged and the listener stays in the list.
				manager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, updates, Looper.getMainLooper());
			} catch (RuntimeException e) {
				Logger.loge(TAG, e.toString());
			}
		}
	}

	public static synchronized void removeListener(LocationListener listener) {
		// An unknown listener is not removed, so remove returns false and the subscription is left
		// alone.
		if (listeners.remove(listener) && listeners.isEmpty()) {
			manager().removeUpdates(updates);
		}
	}

	/** The last location received, else the provider's last known one. */
	public static Location getRecentLocation() {
		// Until the first update arrives, the provider's last known location is used and cached.
		// It stays null if the provider has none.
		if (recentLocation == null) {
			try {
				recentLocation = manager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (RuntimeException e) {
				Logger.loge(TAG, e.toString());
			}
		}
		return recentLocation;
	}
}
