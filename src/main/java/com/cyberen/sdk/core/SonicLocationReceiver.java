/*
 * Broadcast receiver that takes the Location out of a location-changed broadcast and passes it to
 * the engine's checkLocation.
 */
package com.cyberen.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cyberen.sdk.core.internal.SonicInternal;

/**
 * Receives the location updates requested by configureLocation() and checks them against the fence.
 */
public class SonicLocationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		// Does nothing when the intent carries no location or when the engine currently holds no
		// context.
		if (location != null && SonicInternal.getInternal().getContext() != null) {
			SonicInternal.getInternal().checkLocation(context, location);
		}
	}
}
