package com.zalralor.constants;

/**
 * Names of the extras passed between screens.
 */
public class IntentExtras {

	/**
	 * Prefixes the name: get("id") gives "com.zalralor.extra.id".
	 */
	public static String get(String name) {
		return "com.zalralor.extra." + name;
	}
}
