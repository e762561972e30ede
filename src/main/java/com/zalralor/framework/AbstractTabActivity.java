package com.zalralor.framework;

import android.app.TabActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;

import com.zalralor.helpers.MenuHelper;

/**
 * Base of tab hosts: their tabs hand their options menu to it.
 */
public abstract class AbstractTabActivity extends TabActivity {

	/**
	 * The same global options as the fragment tab host.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHelper.getInstance().addGlobalOptions(menu);
		return true;
	}

	/**
	 * Every selection goes to MenuHelper and is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuHelper.getInstance().handleMenuOption(item, this);
		return true;
	}
}
