package com.cyberen.sdk.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtility {
	private static final String TAG = "FileUtility";

	/**
	 * Copies the file's bytes to the destination, replacing it.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// The output is opened inside the input's try so the input closes even when the
			// destination can't be opened.
			OutputStream out = new FileOutputStream(destination);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * @return the file's text read as UTF-8, or null when it can't be read
	 */
	public static String readFileAsString(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				// Malformed UTF-8 sequences are replaced rather than rejected.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to read " + path, e);
			// Errors are logged and reported as null, never thrown.
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > -1) {
			out.write(buffer, 0, read);
		}
	}
}
