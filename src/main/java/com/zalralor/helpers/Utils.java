/*
 * Stateless helpers for null-or-empty checks, network state, the front screen, orientation, style
 * bit flags, gzip, dp conversion and aspect-preserving scaling. Those without a Context parameter
 * go through AppContext.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Small helpers shared by the screens.
 */
public class Utils {
	public static final String TAG = Utils.class.getName();

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null info, which counts as down.
		return info != null && info.isConnected();
	}

	/** Closes the screen in front. */
	public static void finishActivity() {
		Activity activity = AppContext.getCurrentActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static boolean isStyleOn(int currentStyle, int styleToCheck) {
		// True only if every bit of styleToCheck is set: for example, 0b0110 contains 0b0010, but
		// not 0b0011.
		return (currentStyle & styleToCheck) == styleToCheck;
	}

	/** The text, UTF-8, gzip-compressed. */
	public static ByteArrayOutputStream compress(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			// Closing the gzip stream writes its trailer, so the bytes are complete only after
			// close. On an IOException, whatever was written so far is returned.
			gzip.write(text.getBytes("UTF-8"));
			gzip.close();
		} catch (IOException e) {
			Logger.loge(TAG, e.toString());
		}
		return bytes;
	}

	public static int dpsToPixels(int dps) {
		// Adding 0.5 before truncating rounds to the nearest pixel: for example, 3 dp at density
		// 1.5 gives 4.5 + 0.5, which is 5 px.
		return (int) (dps * AppContext.get().getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The size scaled, keeping its shape, so that its longer side is maxSize. */
	public static Point calculateSize(Point size, int maxSize) {
		// The scale is set by the longer side, so images are enlarged as well as shrunk. For
		// example, 800x600 with maxSize 400 gives scale 0.5 and 400x300, and 200x100 gives scale 2
		// and 400x200.
		float scale = (float) maxSize / Math.max(size.x, size.y);
		return new Point(Math.round(size.x * scale), Math.round(size.y * scale));
	}
}
