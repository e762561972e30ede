/*
 * Background worker that maps the action string of each incoming intent onto one call on the
 * shared SonicInternal engine. Intents with any other action are ignored. Since it runs on the
 * IntentService worker, requests are handled one after another.
 */
package com.cyberen.sdk.core;

import android.content.Intent;

import com.cyberen.sdk.core.internal.SonicInternal;
import com.cyberen.sdk.core.internal.WakefulIntentService;

/**
 * Runs the engine's start, listening, geo fence and shutdown requests.
 */
public class SonicService extends WakefulIntentService {

	public SonicService() {
		super("SonicService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		SonicInternal sonic = SonicInternal.getInternal();
		String action = intent.getAction();

		if ("com.cyberen.sdk.ACTION_START".equals(action)) {
			sonic.setServiceContext(this);
		} else if ("com.cyberen.sdk.ACTION_START_LISTENING".equals(action)) {
			sonic.setListening(true);
		} else if ("com.cyberen.sdk.ACTION_STOP_LISTENING".equals(action)) {
			sonic.setListening(false);
		} else if ("com.cyberen.sdk.ACTION_SHUTDOWN".equals(action)) {
			sonic.setListening(false);
			sonic.shutdownInternal();
		} else if ("com.cyberen.sdk.ACTION_GEO_FENCE_BROKEN".equals(action)) {
			// A broken fence re-evaluates listening: it stays on only while isInGeoFence() returns
			// true.
			sonic.setListening(sonic.isInGeoFence());
		}
	}
}
