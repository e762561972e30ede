package com.cyberen.sdk.ui.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides cross platform file util methods
 * 
 */
public class StorageUtil {
	/**
	 * debug tag
	 */
	private static final String TAG = "StorageUtil";

	/**
	 * The base directory which we store content in
	 */
	private static final String BASE_STORAGE_DIRECTORY = ".cyberen/";

	/**
	 * The name of the directory which bundles will be expanded into
	 */
	private static final String BUNDLE_STORAGE_DIRECTORY = "bundle";

	/**
	 * 1MB of store space we use this for decoding normal byte sizes to readable
	 * format
	 */
	private static final long MB = 1024 * 1000;
	
	/**
	 * Minimum of 50MB of available space for cache storage
	 */
	public static final long MIN_AVAILABLE = 50 * MB;

	/**
	 * The preferences name which we access
	 */
	static final String PREF_FILE_NAME = "sonic.prefs";

	/**
	 * The preference key for the saved storage path
	 */
	static final String PREF_SAVED_STORAGE_PATH = "sonic.pref.storage.path";

	/**
	 * Completes the storage directory, the concept here is to accept a
	 * directory such as /mnt/sdcard and return the appropriate directory adding
	 * all the appropriate separators
	 * 
	 * @param context
	 * @param dirPath
	 * @return the base storage path inside the given directory
	 */
	private static String completeBasePath(Context context, String dirPath) {
		// Yields dirPath + "/.cyberen/", e.g. /mnt/sdcard/.cyberen/; the trailing slash lets
		// callers append names directly, as getTempStorageDirectory does with "temp".
		StringBuilder sb = new StringBuilder(dirPath);
		sb.append(File.separatorChar);
		sb.append(BASE_STORAGE_DIRECTORY);
		return sb.toString();
	}

	/**
	 * The directory for bundle expansion
	 * 
	 * @param context
	 * @return the bundle directory path
	 * @throws StorageException
	 */
	public static String getBundleDirectory(Context context)
			throws StorageException {
		// Make sure it is viable
		String storage = getStorageDirectory(context);
		// The bundle directory
		File bundle = new File(storage, BUNDLE_STORAGE_DIRECTORY);
		// Check to see if it exists or if we can create it
		if (!bundle.exists() && !bundle.mkdir()) {
			// something happened
			throw new StorageException("Failed to create bundle directory: "
					+ bundle.getAbsolutePath());
		}
		// The absolute path
		return bundle.getAbsolutePath();
	}

	/**
	 * Simple method to return the base error
	 * 
	 * @param context
	 * @return the error message
	 */
	public static String getNoStorageAvailableError(Context context) {
		return "No Storage available";
	}

	/**
	 * A list of possible locations on the device which we store things
	 * 
	 * @param context
	 * @return the candidate directories
	 */
	private static String[] getPossibleDirectories(Context context) {
		// Array order is the preference order when no saved path or existing .cyberen directory
		// decides.
		return new String[] {
				// The SDcard Directory
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				// Internal Storage
				context.getFilesDir().getAbsolutePath(),
				// Alternate internal storage mount
				"/emmc",
				// Phone storage content URI
				MediaStore.Images.Media.getContentUri("phoneStorage")
						.toString(), };
	}

	/**
	 * Gets all the storage directories we can currently use
	 * 
	 * @param context
	 * @return the usable directories
	 * @throws Exception
	 */
	private static List<String> getStorageDirectories(Context context)
			throws Exception {

		// Each candidate must exist and be writable before its own .cyberen directory is checked.
		List<String> possibilities = new LinkedList<String>();

		String[] directories = getPossibleDirectories(context);
		for (int i = 0; i < directories.length; i++) {
			File file = new File(directories[i]);
			// Make sure the file exists, and we can write to it
			if (file.exists() && file.canWrite()) {
				// Try to see if we have our own directory already
				File existingSonic = new File(
						completeBasePath(context, file.getAbsolutePath()));
				// Does it already exist, use this by default if it exists
				if (existingSonic.exists()) {
					// Add to position zero
					possibilities.add(0, file.getAbsolutePath());
					// Set the selected record
					Log.d(TAG, "Found an existing cyberen directory, using "
							+ file.getAbsolutePath());
					// An existing .cyberen directory wins: its root goes first and the scan stops,
					// so later candidates are never added.
					break;
				} else {
					possibilities.add(file.getAbsolutePath());
				}
			}
		}

		// Clone the list as we will be modifying it
		List<String> clonedPossibilities = new ArrayList<String>(possibilities);
		// Loop through the cloned list, but we are mutating the actual one
		for (String p : clonedPossibilities) {
			// Make sure we test this storage directory
			if (!testStorageDirectory(p, true)) {
				// Roots that fail the write or free-space test are dropped, so the returned list
				// can be empty.
				possibilities.remove(p);
			}
		}
		return possibilities;
	}

	/**
	 * Gets the base storage directory, this is used as the root for all device
	 * media operations
	 * 
	 * @param context
	 * @return the base storage path
	 * @throws StorageException
	 */
	public static String getStorageDirectory(Context context)
			throws StorageException {
		// The chosen root is saved in preferences, so later calls reuse it without rescanning as
		// long as it stays usable.
		String base = null;
		// See if a storage path has already been saved in the preferences
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		// Get the saved preference
		String savedPref = pref.getString(PREF_SAVED_STORAGE_PATH, "");
		// Check to see if we have a preference
		if (savedPref != null && savedPref.trim().length() > 0) {
			// Complete the path
			base = completeBasePath(context, savedPref);
			// Ensure it is valid
			if (!testStorageDirectory(base, false)) {
				// The saved path is no longer usable: forget it and look again
				pref.edit().remove(PREF_SAVED_STORAGE_PATH).commit();
				// A deleted .cyberen directory or too little space also lands here. With the key
				// removed, this call takes the scan branch, so it recurses at most once.
				return getStorageDirectory(context);
			}
		} else {
			// The media root
			String mediaRoot = null;
			try {
				// Loop through directories
				for (String possibleRoot : getStorageDirectories(context)) {
					try {
						// Check the storage directory for the desired path
						File dest = new File(
								completeBasePath(context, possibleRoot));
						// Check to see if the new media directory exists
						if (!dest.exists()) {
							// See if we can create it
							if (!dest.mkdirs()) {
								Log.v(TAG, "Failed to create directory: "
										+ dest.getAbsolutePath());
								// A root whose .cyberen directory cannot be created is skipped for
								// the next candidate.
								continue;
							}
						}
						// Create the .nomedia flag file
						File noMedia = new File(dest, ".nomedia");
						// .nomedia stops the media scanner indexing cached files; a root is
						// accepted only once the marker exists.
						if (noMedia.exists() || noMedia.createNewFile()) {
							// Set the media root to the current possible root
							mediaRoot = possibleRoot;
							break;
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to check: " + possibleRoot, e);
					}
				}
			} catch (Exception e) {
				// mediaRoot then stays null, and the StorageException below is thrown.
				Log.e(TAG, "Failed to get available options");
			}

			// See if we have a location
			if (mediaRoot == null) {
				throw new StorageException(
						getNoStorageAvailableError(context));
			}

			// Save the new root
			SharedPreferences.Editor prefEdit = pref.edit();
			// Only the root is stored; completeBasePath is reapplied on every read.
			prefEdit.putString(PREF_SAVED_STORAGE_PATH, mediaRoot);
			// Commit the edit
			prefEdit.commit();

			Log.d(TAG, "Storage Root Directory = " + mediaRoot);
			// Use the set media root
			base = completeBasePath(context, mediaRoot);
		}

		return base;
	}

	/**
	 * Obtain the directory we can use to store items in temporarily
	 * 
	 * @param context
	 * @return the temp directory path, ending with a separator
	 * @throws StorageException
	 */
	public static String getTempStorageDirectory(Context context)
			throws StorageException {
		// Make sure it is viable
		String storage = getStorageDirectory(context);
		// The temp directory
		File temp = new File(storage + "temp");
		// See if it exists
		if (!temp.exists()) {
			temp.mkdirs();
		}
		// and return the path
		Log.d(TAG, "Temp directory = " + temp.getAbsolutePath());
		// Trailing slash lets callers append file names directly.
		return temp.getAbsolutePath() + "/";
	}


	/**
	 * Recursively deletes files or folders on the file system
	 * 
	 * @param fileOrDirectory
	 */
	public static void recursiveFileDelete(File fileOrDirectory) {
		// A missing path is a no-op.
		if (fileOrDirectory.exists()) {
			Log.v(TAG, "Deleting Directory: " + fileOrDirectory.getAbsolutePath());
			// Children are removed first because File.delete only removes empty directories.
			if (fileOrDirectory.isDirectory()) {
				// Recursively delete the selected directory
				for (File child : fileOrDirectory.listFiles()) {
					recursiveFileDelete(child);
				}
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * Provides a way for us to test the storage directory's suitability for
	 * storage operations
	 * 
	 * @param directory
	 *            the directory path
	 * @param testSpace
	 *            not consulted, the available space is always checked
	 * @return true if it is viable
	 */
	private static boolean testStorageDirectory(String directory,
			boolean testSpace) {
		boolean isViable = false;
		// Create a test file
		File testFile = new File(directory, ".sntest");
		try {
			// A leftover .sntest makes createNewFile return false, so the directory counts as not
			// viable.
			if (!testFile.createNewFile()) {
				return isViable;
			}
		} catch (IOException e) {
			// Creating the test file fails on protected directories
			Log.v(TAG, "Directory is not viable storage: " + directory, e);
			return isViable;
		}
		// Consume the file
		testFile.delete();
		// Check the available space
		StatFs statFs = new StatFs(directory);
		// Get the number of available blocks and the size of them
		long blocks = statFs.getAvailableBlocks();
		// The StatFs getters return int; multiplying as long avoids overflow, e.g. 2,000,000
		// blocks of 4096 bytes is 8,192,000,000 bytes.
		long size = statFs.getBlockSize();
		// Calculate the available space
		long bytes = blocks * size;
		// MB is 1024 * 1000 = 1,024,000 bytes, so MIN_AVAILABLE is 51,200,000 bytes; the division
		// truncates, so 75,000,000 bytes logs as 73MB.
		Log.v(TAG, directory + " has " + (bytes / MB)
				+ "MB available");
		// Require at least the minimum space
		isViable = bytes >= MIN_AVAILABLE;

		// Check for space
		if (!isViable) {
			// Log for debugging
			Log.e(TAG,
					"No enough space, minimum required is: "
							+ MIN_AVAILABLE);
		}
		return isViable;
	}

	/**
	 * Internal exception class for storage errors
	 * 
	 * 
	 */
	public static class StorageException extends Exception {

		/**
		 * Serial Version UID
		 */
		static final long serialVersionUID = 1L;

		/**
		 * Creates a StorageException
		 * 
		 * @param detailMessage
		 *            the error message
		 */
		public StorageException(String detailMessage) {
			super(detailMessage);
		}
	}
}
