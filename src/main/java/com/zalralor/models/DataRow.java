package com.zalralor.models;

import com.dd.plist.NSDictionary;
import com.zalralor.helpers.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a feed or of the configuration: its values by key, as text.
 */
public class DataRow {
	private final Map<String, String> values = new HashMap<String, String>();

	/** The dictionary's values as text; a null dictionary gives an empty row. */
	public DataRow(NSDictionary dictionary) {
		if (dictionary != null) {
			for (String key : dictionary.allKeys()) {
				// Every value is kept as its toString text, whatever its plist type.
				values.put(key, dictionary.objectForKey(key).toString());
			}
		}
	}

	public String getValue(String key) {
		return values.get(key);
	}

	/** The value under the key named by the string resource. */
	public String getValue(int keyResId) {
		return getValue(AppContext.get().getString(keyResId));
	}

	/** The value as a number, decimal or hexadecimal ("#AARRGGBB", "0x..."), or 0 when absent. */
	public int getInt(String key) {
		String value = getValue(key);
		// Decoding as long, then narrowing, lets "#FF000000" (4278190080) become the int
		// -16777216. Text that is not a number throws NumberFormatException.
		return value == null ? 0 : (int) (long) Long.decode(value);
	}
}
