package com.cyberen.sdk.ui.internal.util;

import android.graphics.Color;
import android.util.Log;

/**
 * Simple utility for extracting color from values
 * 
 */
public class ColorUtil {
	
	/**
	 * Debug TAG
	 */
	private static final String TAG = "ColorUtil";

	/**
	 * Expects hex without the leading '#', e.g. "FF0000" or "80FF0000". Null yields 0, which is
	 * transparent; unparsable text yields dark gray.
	 */
	public static int getColorFromCustomString(String bgColor) {
		//Default to 0 if no color is provided
        int intColor = 0;
		Log.d(TAG, "getColorFromCustomString = " + bgColor);
		if (bgColor != null) {
	        try {
				intColor = Color.parseColor("#"+bgColor);
				
			}catch(Exception e) {
				Log.e(TAG, "invalid bgColor or bgColor is null");
				// Fall back to dark gray when the color can't be parsed
				intColor = Color.DKGRAY;
			}
		}
		
		return intColor;
	}

}
