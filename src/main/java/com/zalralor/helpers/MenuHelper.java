/*
 * Adds the app-wide share item to a menu and handles its selection by sending a plain-text share
 * of the app's store link through a chooser. One shared instance is created on first use.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;

import com.zalralor.app_6506.R;
import com.zalralor.constants.Providers;

/**
 * The options every screen's menu offers: item 1 shares the app.
 */
public class MenuHelper {
	public static final int MENU_SHARE = 1;

	private static MenuHelper instance;

	public static synchronized MenuHelper getInstance() {
		if (instance == null) {
			instance = new MenuHelper();
		}
		return instance;
	}

	public void addGlobalOptions(Menu menu) {
		// Menus can be built more than once, so the item is added only if it is not already there.
		if (menu.findItem(MENU_SHARE) == null) {
			menu.add(0, MENU_SHARE, 0, R.string.share_app);
		}
	}

	public void handleMenuOption(MenuItem item, Activity activity) {
		if (item.getItemId() == MENU_SHARE) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
			// The text is the market URL prefix followed by this app's package name.
			share.putExtra(Intent.EXTRA_TEXT, Providers.MARKET_APP_URL + activity.getPackageName());
			activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_app)));
		}
	}
}
