/*
 * Platform check that is true on Froyo (API level 8) and later.
 */
package com.zalralor.helpers;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Versions {

	public static boolean minFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
