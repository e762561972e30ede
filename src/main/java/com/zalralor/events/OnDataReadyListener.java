package com.zalralor.events;

/**
 * Told when requested data is ready or failed; tag and arg are the caller's own.
 */
public interface OnDataReadyListener {
	void onDataReady(Object data);

	void onDataReady(Object data, String tag);

	void onDataReady(Object data, String tag, Object arg);

	/**
	 * The background getData in DataAccess calls this, on its own thread, when fetching or parsing
	 * fails.
	 */
	void onDataError(Exception e);

	void onDataError(Exception e, String tag);

	void onDataError(Exception e, String tag, Object arg);
}
