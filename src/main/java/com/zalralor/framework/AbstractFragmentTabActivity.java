package com.zalralor.framework;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.Menu;

import com.zalralor.helpers.MenuHelper;

/**
 * Base of fragment tab hosts: their tabs hand their options menu to it.
 */
public abstract class AbstractFragmentTabActivity extends FragmentActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu show. Only the global options are added here.
		MenuHelper.getInstance().addGlobalOptions(menu);
		return true;
	}
}
