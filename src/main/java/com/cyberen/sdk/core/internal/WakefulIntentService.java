/*
 * Pairs a shared partial wake lock with IntentService. sendWakefulWork acquires the lock, tags the
 * intent and starts the service. onHandleIntent runs doWakefulWork on the worker thread and
 * releases the lock afterwards, even when the work throws.
 */
package com.cyberen.sdk.core.internal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake from sendWakefulWork() until the intent is handled.
 */
public abstract class WakefulIntentService extends IntentService {
	private static final String EXTRA_WAKEFUL = "com.cyberen.sdk.EXTRA_WAKEFUL";
	private static PowerManager.WakeLock gLock;

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * Creates the lock lazily from the application context, so all subclasses share one lock.
	 * Synchronized so two first callers cannot create two locks.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (gLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			gLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cyberen:wakeful");
		}
		return gLock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		intent.putExtra(EXTRA_WAKEFUL, true);
		context.startService(intent);
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// Only tagged intents release, so an intent started without sendWakefulWork cannot
			// drop another request's hold. isHeld avoids releasing a lock that is not held.
			if (intent.getBooleanExtra(EXTRA_WAKEFUL, false) && getLock(this).isHeld()) {
				getLock(this).release();
			}
		}
	}
}
