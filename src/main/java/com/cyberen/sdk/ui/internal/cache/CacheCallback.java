package com.cyberen.sdk.ui.internal.cache;

import java.io.File;

/**
 * Told on the main thread when a file asked of the SonicCache has been downloaded or has failed
 */
public interface CacheCallback {

	/**
	 * @param url
	 *            the url that was asked for
	 * @param file
	 *            the cached file
	 */
	void onFileAvailable(String url, File file);

	/**
	 * @param url
	 *            the url that was asked for
	 * @param error
	 *            the error message
	 * @param exception
	 *            the failure
	 */
	void onFileFailed(String url, String error, Exception exception);
}
