/*
 * Type check for property-list values: true only for NSString instances, so false for null.
 */
package com.zalralor.helpers;

import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * Property list helpers.
 */
public class NSUtils {

	public static boolean isString(NSObject value) {
		return value instanceof NSString;
	}
}
