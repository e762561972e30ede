package com.cyberen.sdk.ui.internal.cache;

import android.util.Log;

import com.cyberen.sdk.core.internal.helpers.ZipHelper;
import com.cyberen.sdk.core.internal.util.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

/**
 * Download worker class which is in charge of retrieving the content
 * 
 * 
 */
public class SonicCacheWorker implements Runnable {

	/**
	 * debug tag
	 */
	private static final String TAG = "SonicCacheWorker";

	/**
	 * The url to retrieve
	 */
	private String mURL;

	/**
	 * Reference to the cache
	 */
	private SonicCache mCache;

	/**
	 * The destination cache file
	 */
	private File mFile;

	/**
	 * True if the archive requires unpacking
	 */
	private boolean mArchive;
	/**
	 * The cache directory
	 */
	private String mCacheDir;

	/**
	 * Protected constructor which accepts parameters for the worker
	 * 
	 * @param cache
	 * @param url
	 * @param file
	 * @param cacheDir
	 */
	protected SonicCacheWorker(SonicCache cache, String url, File file,
			String cacheDir) {
		mURL = url;
		mCache = cache;
		mFile = file;
		mCacheDir = cacheDir;
		// Only URLs ending in .zip, case-sensitive, are unpacked after download.
		mArchive = url.endsWith(".zip");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		FileOutputStream dest = null;
		File tempFile = null;
		InputStream is = null;
		// Downloading into a uniquely named temp file keeps partial data off the cache name that
		// getCacheFile checks for existence.
		try {
			// Create a temp file to hold contents in
			tempFile = new File(mCacheDir + File.separator + ".temp_"
					+ UUID.randomUUID());
			// Setup our connection
			URL uri = new URL(mURL);
			// Open the connection for stream
			is = uri.openConnection().getInputStream();
			byte buffer[] = new byte[8192];
			int bytesRead = 0;
			// Loop through all the bytes reading
			while ((bytesRead = is.read(buffer)) > -1) {
				// Only create the temp file once we receive data
				if (dest == null) {
					// An empty response leaves dest null, so closing it below throws and the
					// download is reported as failed.
					dest = new FileOutputStream(tempFile);
				}
				dest.write(buffer, 0, bytesRead);
			}
			// Close the streams
			is.close();
			dest.close();

			// See if this is an archive
			if (this.mArchive) {
				// Unpacking comes before the copy, so the cache file appears only after its unpack
				// directory is complete.
				String unpackPath = mCache.getCacheArchivePath(mFile);
				Log.v(TAG, "Unpacking " + mURL + " to " + unpackPath);
				// Unpack the stream
				boolean unpacked = ZipHelper.extractZipFile(tempFile, new File(
						unpackPath), true, true);
				// Check to see if we unpacked correctly
				if (!unpacked) {
					throw new IOException("Failed to unpack: " + mURL);
				}
			}

			// Finally, copy the temp file over to the cache file
			FileUtility.copyFile(tempFile, mFile);
			// Notify the cache of the success of the operation
			mCache.onWorkerResult(mURL, mFile, true, null);
		} catch (Exception e) {
			// Failures reach the cache too, which clears the worker so a later request retries.
			Log.e(TAG, "Failed to download file for cache url=" + mURL, e);
			// Notify the cache of the failure of the operation
			mCache.onWorkerResult(mURL, mFile, false, e);
		} finally {
			// Close the streams
			try {
				if (is != null) {
					is.close();
				}
				if (dest != null) {
					dest.close();
				}
			} catch (Exception e) {

			}
			// Clean up the temp file
			if (tempFile != null) {
				// Removed on success and failure alike; only mFile remains.
				tempFile.delete();
			}
		}
	}
}
