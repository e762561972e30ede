/*
 * Startup activity. A worker thread fetches the configuration, loads it into confMan, stores the
 * player flag, and then preloads the launcher background if one is configured. InitBucket collects
 * CONFIGURATION and LAUNCHER_IMAGES, and once both are marked it posts openHome, which starts Home
 * and closes this screen. If confMan is still null after initConfig(), a toast is shown and the
 * activity finishes without opening Home.
 */
package com.zalralor.app_6506;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher screen: fetches and keeps the configuration, preloads the launcher images, then
 * opens Home. Without a network it starts from the configuration kept last time.
 */
public class Main extends AbstractFragmentActivity {
	public static final String TAG_MAIN = Main.class.getName();

	/** The work done before Home opens. */
	public enum InitProcesses {
		CONFIGURATION, LAUNCHER_IMAGES
	}

	/** Collects the completed init processes and opens Home once all are complete. */
	public class InitBucket {
		private final Set<InitProcesses> completed = EnumSet.noneOf(InitProcesses.class);

		/**
		 * Synchronized so marks coming from different threads do not race on the set.
		 */
		public synchronized void markComplete(InitProcesses process) {
			completed.add(process);
			// Compares against the enum's size, so any process added to InitProcesses also holds
			// Home back until it is marked.
			if (completed.size() == InitProcesses.values().length) {
				handler.post(openHome);
			}
		}
	}

	private final Runnable openHome = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(Main.this, Home.class));
			// Finishing removes the launcher screen, so Back from Home does not return to it.
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final InitBucket bucket = new InitBucket();
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] plist = HttpClient.getInstance(context).getBytes(ConfigurationManager.getConfigUrl(context));
					ConfigurationManager.update(context, plist);
				} catch (Exception e) {
					// A failed fetch is only logged and initConfig() still runs, so startup can go
					// on from configuration already held.
					Logger.loge(TAG_MAIN, StringHelper.build("Configuration not fetched: ", e.toString()));
				}
				initConfig();
				if (confMan == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.not_available_offline, Toast.LENGTH_LONG).show();
							finish();
						}
					});
					return;
				}
				// Stores true only when the value is exactly "1"; a missing value or any other
				// text stores false.
				new PreferenceManager().setBooleanPreference("is_player_include", "1".equals(confMan.getValue("kPlayerInclude")));
				bucket.markComplete(InitProcesses.CONFIGURATION);

				List<String> launcherImages = new ArrayList<String>();
				if (!Utils.isEmpty(confMan.getLauncherBackgroundUrl())) {
					launcherImages.add(confMan.getLauncherBackgroundUrl());
				}
				// With no background URL, the image step is marked at once and Home opens without
				// waiting.
				if (launcherImages.isEmpty()) {
					bucket.markComplete(InitProcesses.LAUNCHER_IMAGES);
				} else {
					// The bucket and LAUNCHER_IMAGES are handed to ImageAccess, and Home opens
					// only once that process is marked.
					ImageAccess.getInstance().put(launcherImages, context, true, bucket, InitProcesses.LAUNCHER_IMAGES);
				}
			}
		}, StringHelper.build(TAG_MAIN, "->init")).start();
	}
}
