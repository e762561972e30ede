package com.zalralor.events;

/**
 * An OnDataReadyListener doing nothing, for subclasses to override what they need.
 */
public class OnDataReadyAdapter implements OnDataReadyListener {
	/**
	 * Every overload is empty. The background getData in DataAccess calls the one-argument forms.
	 */
	public void onDataReady(Object data) {
	}

	public void onDataReady(Object data, String tag) {
	}

	public void onDataReady(Object data, String tag, Object arg) {
	}

	public void onDataError(Exception e) {
	}

	public void onDataError(Exception e, String tag) {
	}

	public void onDataError(Exception e, String tag, Object arg) {
	}
}
