package com.cyberen.sdk.core.internal.helpers;

/**
 * JSON helpers.
 */
public class JSONHelper {

	/**
	 * @return true when the text starts as a JSON object or array
	 */
	public static boolean looksLikeJSON(String text) {
		if (text == null) {
			return false;
		}
		// Leading whitespace is skipped; nothing past the first character is checked.
		String trimmed = text.trim();
		return trimmed.startsWith("{") || trimmed.startsWith("[");
	}
}
