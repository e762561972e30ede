package com.cyberen.sdk.core.internal.helpers;

import com.cyberen.sdk.core.internal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archive helpers.
 */
public class ZipHelper {
	private static final String TAG = "ZipHelper";

	/**
	 * Extracts every entry of the archive below the directory, keeping the entries' folders.
	 * 
	 * @param zip
	 *            the archive
	 * @param dir
	 *            the directory to extract into
	 * @param createDir
	 *            create the directory when it does not exist; otherwise a missing directory fails
	 * @param overwrite
	 *            replace files that already exist; otherwise they are kept
	 * @return true when every entry was extracted
	 */
	public static boolean extractZipFile(File zip, File dir, boolean createDir, boolean overwrite) {
		// An existing directory is used as is; otherwise it is created only when createDir allows,
		// and a failed mkdirs also fails.
		if (!dir.isDirectory() && !(createDir && dir.mkdirs())) {
			Log.e(TAG, "No directory to extract into: " + dir);
			return false;
		}

		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else if (overwrite || !file.exists()) {
					// Parent folders are made because an archive may list a file before, or
					// without, its directory entry.
					file.getParentFile().mkdirs();
					copy(in, file);
				}
			}
			// Entries skipped because they already exist still count as extracted.
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to extract " + zip, e);
			return false;
		} finally {
			try {
				if (in != null) {
					// A failure to close is ignored; the result is already decided.
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}
}
