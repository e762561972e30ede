/*
 * Lazily loads one shared configuration from the kept property list, or replaces it when a new
 * list is fetched, and answers typed lookups from it. Strings fall back to a default and colours
 * to grey when absent, while the service URLs are built from string resources rather than from the
 * list. Lookups read the instance's own dictionary, so callers holding an old instance keep its
 * values after update.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalralor.app_6506.R;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's configuration: a property list fetched from the app's server by Main and kept in the
 * app's files. Its values are strings, colours ("#AARRGGBB") and the ad and launcher dictionaries;
 * the service URLs are built from R.string.base_url.
 */
public class ConfigurationManager {
	public static final String TAG = ConfigurationManager.class.getName();
	private static final String FILE_NAME = "config.plist";

	private static ConfigurationManager instance;

	private final Context context;
	/**
	 * The parsed list, fixed for this instance; update swaps in a whole new instance instead of
	 * changing it.
	 */
	private final NSDictionary config;

	private ConfigurationManager(Context context, NSDictionary config) {
		// Only the application context is kept, so the shared instance holds no activity.
		this.context = context.getApplicationContext();
		this.config = config;
	}

	/** The kept configuration, or null before Main has fetched one. */
	public static synchronized ConfigurationManager getConfig(Context context) {
		if (instance == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			if (file.exists()) {
				// A list that fails to parse is logged and leaves the instance null, so the next
				// call tries the file again.
				try {
					instance = new ConfigurationManager(context, (NSDictionary) PropertyListParser.parse(file));
				} catch (Exception e) {
					Logger.loge(TAG, e.toString());
				}
			}
		}
		return instance;
	}

	/** Keeps a newly fetched configuration and serves it from now on. */
	public static synchronized ConfigurationManager update(Context context, byte[] plist) throws Exception {
		// Parsing before writing means a malformed list throws and leaves both the kept file and
		// the current instance as they were.
		NSDictionary config = (NSDictionary) PropertyListParser.parse(plist);
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME));
		out.write(plist);
		out.close();
		instance = new ConfigurationManager(context, config);
		return instance;
	}

	public static String getConfigUrl(Context context) {
		return appUrl(context, "config.plist");
	}

	private static String appUrl(Context context, String path) {
		// For "home.plist" this gives the base URL, then "/apps/", the app id, "/" and
		// "home.plist".
		return StringHelper.build(context.getString(R.string.base_url), "/apps/", context.getString(R.string.app_id), "/", path);
	}

	public String getValue(String key) {
		return getValue(key, "");
	}

	public String getValue(String key, String defaultValue) {
		NSObject value = config.objectForKey(key);
		// A missing key gives the default; any other value is given as its toString(), whatever
		// its plist type.
		return value == null ? defaultValue : value.toString();
	}

	private int getColor(String key) {
		String value = getValue(key);
		// An absent or empty value gives grey; a value Color.parseColor cannot read throws
		// IllegalArgumentException.
		return Utils.isEmpty(value) ? Color.GRAY : Color.parseColor(value);
	}

	private DataRow getRow(String key) {
		return new DataRow((NSDictionary) config.objectForKey(key));
	}

	public String getBandName() {
		return getValue("kBandName");
	}

	public int getTier() {
		// A missing tier reads as 0; a value that is not an integer throws NumberFormatException.
		return Integer.parseInt(getValue("kTier", "0"));
	}

	public boolean isMailingList() {
		// Only the exact string "1" turns the mailing list on; an absent key gives "" and so
		// false.
		return "1".equals(getValue("kMailingList"));
	}

	public String getMailingListCustomMessage() {
		return getValue("kMailingListMessage");
	}

	public String getDeviceId() {
		// The device's Settings.Secure ANDROID_ID, read through the application context.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public DataRow getAdData() {
		return getRow("kAdData");
	}

	/** The ad network's parameters, or null when the ad data has none. */
	public NSDictionary getAdDataParams() {
		NSDictionary adData = (NSDictionary) config.objectForKey("kAdData");
		return adData == null ? null : (NSDictionary) adData.objectForKey("params");
	}

	public DataRow getLauncherData() {
		return getRow("kLauncherData");
	}

	public String getLauncherBackgroundUrl() {
		return getLauncherData().getValue("background_url");
	}

	public String getHomePicturesUrl() {
		return appUrl(context, "home.plist");
	}

	public String getSessionTrackingUrl() {
		return appUrl(context, "sessions");
	}

	public String getLocationLoggerUrl() {
		return appUrl(context, "locations");
	}

	public String getMailingListUrl() {
		return appUrl(context, "mailinglist");
	}

	public String getTrackUrl(String source, String id) {
		// Both values are percent-encoded, so a source of "a b" is sent as "src=a%20b".
		return StringHelper.build(appUrl(context, "track"), "?src=", Uri.encode(source), "&id=", Uri.encode(id));
	}

	public int getActionBarBaseColor() {
		return getColor("kActionBarBaseColor");
	}

	public int getButtonColor() {
		return getColor("kButtonColor");
	}

	public int getButtonTextColor() {
		return getColor("kButtonTextColor");
	}

	public int getHighlightColor() {
		return getColor("kHighlightColor");
	}

	public int getListColorEven() {
		return getColor("kListColorEven");
	}

	public int getListColorOdd() {
		return getColor("kListColorOdd");
	}

	public int getListColorTextBody() {
		return getColor("kListColorTextBody");
	}

	public int getListColorTextInfo() {
		return getColor("kListColorTextInfo");
	}

	public int getListColorTextTitle() {
		return getColor("kListColorTextTitle");
	}

	public int getListGroupColor() {
		return getColor("kListGroupColor");
	}

	public int getListGroupTextColor() {
		return getColor("kListGroupTextColor");
	}

	public int getListSeparatorColor() {
		return getColor("kListSeparatorColor");
	}

	public int getNavigationTabColor() {
		return getColor("kNavigationTabColor");
	}

	public int getNavigationTabTextColor() {
		return getColor("kNavigationTabTextColor");
	}

	public int getPlayerMainLabelColor() {
		return getColor("kPlayerMainLabelColor");
	}

	public int getPlayerProgressColor() {
		return getColor("kPlayerProgressColor");
	}

	public int getPlayerTimeLabelColor() {
		return getColor("kPlayerTimeLabelColor");
	}

	public int getTabBackground() {
		return getColor("kTabBackground");
	}

	public int getTabBackgroundIntactive() {
		return getColor("kTabBackgroundInactive");
	}

	public int getWindowBackground() {
		return getColor("kWindowBackground");
	}
}
