package com.zalralor.helpers;

/**
 * String helpers.
 */
public class StringHelper {

	/** Joins the parts in order. */
	public static String build(String... parts) {
		StringBuilder sb = new StringBuilder();
		// A null part is appended as the text null.
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
