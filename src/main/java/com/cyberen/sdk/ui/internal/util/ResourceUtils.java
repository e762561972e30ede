package com.cyberen.sdk.ui.internal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Utility class with helper methods to aid in fetching resources
 * 
 */
public class ResourceUtils {
	
	/**
	 * debug tag
	 */
	private static final String TAG = "ResourceUtils";

	/**
	 * Gets a drawable from the context provided
	 * 
	 * @param resId
	 * @param cxt
	 * @return the drawable
	 */
	public static Drawable getDrawableForResID(int resId, Context cxt) {
		// This overload resolves the drawable without a theme.
		return cxt.getResources().getDrawable(resId);
	}

	/**
	 * Gets a string from the context provided
	 * 
	 * @param resId
	 * @param cxt
	 * @return the string
	 */
	public static String getString(int resId, Context cxt) {
		return cxt.getResources().getString(resId);
	}
	
	/**
	 * Gets a string by name
	 * 
	 * @param name
	 * @param context
	 * @return the string
	 */
	public static String getStringByName(String name,Context context){
		
		int resId = 0;
		// getIdentifier returns 0 when no string resource has that name, and getString(0) then
		// throws Resources.NotFoundException.
		resId = context.getResources().getIdentifier(name,
				"string",context.getPackageName().toString());
		
		String value = context.getResources().getString(resId);
		
		Log.i(TAG,"getStringByName  "+"name="+name);
		Log.i(TAG,"getStringByName  "+"returnString="+value);
		
		return value;
	}

}
