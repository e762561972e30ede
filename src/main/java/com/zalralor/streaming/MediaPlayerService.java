package com.zalralor.streaming;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service the player screens bind to while the app includes the player.
 */
public class MediaPlayerService extends Service {
	/**
	 * One binder per service, so every bound screen gets the same service instance.
	 */
	private final IBinder binder = new MediaStreamerBinder();

	/** Hands the bound screens the service. */
	public class MediaStreamerBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
