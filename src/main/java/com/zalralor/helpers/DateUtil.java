/*
 * Formats a date by pattern with US locale rules, whatever the device language.
 */
package com.zalralor.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public class DateUtil {

	public static String getDateTimeFormatted(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
