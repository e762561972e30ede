package com.cyberen.sdk.core.internal.helpers;

import java.nio.charset.Charset;

/**
 * Base64 through android.util.Base64, never wrapped into lines.
 */
public class Base64 {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Encodes the text's UTF-8 bytes in the URL-safe alphabet, so the result can be a file name.
	 */
	public static String encodeString(String text) {
		// URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line breaks.
		return android.util.Base64.encodeToString(text.getBytes(UTF8),
				android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
	}

	/**
	 * Encodes the bytes in the standard alphabet.
	 */
	public static String encodeBytes(byte[] data) {
		// Unlike encodeString, this output may hold '+' and '/'.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes standard Base64; missing padding is accepted.
	 * 
	 * @throws IllegalArgumentException
	 *             when the text is not Base64
	 */
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
