/*
 * A LocationListener that logs each new location under the name it was built with and ignores
 * provider and status changes. LocationHelper subclasses it to record updates and pass them to its
 * own listeners.
 */
package com.zalralor.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener that logs under its owner's name; subclasses override what they need.
 */
public class LocationAdapter implements LocationListener {
	private final String name;

	public LocationAdapter(String name) {
		this.name = name;
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.logd(name, StringHelper.build("Location: ", String.valueOf(location)));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
