package com.zalralor.views;

import android.widget.Toast;

import com.zalralor.helpers.AppContext;

/**
 * Toasts with an id: a toast replaces the one still showing under the same id.
 */
public class MoroToast {
	private static Toast lastToast;
	private static int lastId;

	public static void makeText(int resId, int duration, int id) {
		// A toast under another id keeps showing; only the same id cancels the last one.
		if (lastToast != null && lastId == id) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(AppContext.get(), resId, duration);
		lastId = id;
		lastToast.show();
	}
}
