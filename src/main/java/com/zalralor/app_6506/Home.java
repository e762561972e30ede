package com.zalralor.app_6506;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.SonicUIClient;
import com.zalralor.app_6506.home.AbstractHome;

/**
 * The home screen: the band's pictures under its themed action bar, then the prompts. It runs the
 * Cyberen content SDK's UI, whose indicator opens the content heard so far.
 */
public class Home extends AbstractHome {

	/** The SDK's own rows, screens and notification icon serve the app. */
	private static final SonicUIClient SONIC_CLIENT = new SonicUIClient() {
		public void heardSignal() {
		}

		public int getNotificationIconResourceId() {
			// 0 asks the SDK to use its own notification icon.
			return 0;
		}

		public View getContentNavigatorRowView(View view, ViewGroup parent, SonicContent content) {
			// null keeps the SDK's own row.
			return null;
		}

		public void decorateContentNavigatorActivity(Activity activity) {
		}

		public void decorateContentWebViewActivity(Activity activity) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK UI is initialized before the layout is set and shut down in onDestroy, pairing
		// one start with one stop per Home.
		SonicUI.get().initialize(this, SONIC_CLIENT, getString(R.string.sonic_application_guid), R.class);
		setContentView(R.layout.home);
		initWindowContainer();
		initSearchControls();
		initBackground();
		configActionBar(confMan.getBandName());
		handler.post(checkForBatchDownload);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SonicUI.get().shutdown();
	}
}
