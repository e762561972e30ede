package com.zalralor.app_6506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.zalralor.app_6506.home.AbstractHome;
import com.zalralor.helpers.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import testhost.Host;

/**
 * The app's start: Main fetches the configuration and preloads, then Home shows the photos. Run
 * alone (README) it leaves a screenshot of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		Host.resetApp();
	}

	@Test
	public void mainOpensHomeWithPhotos() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.screenshot(main.getWindow(), "1-main");
		// Main finishing is the sign that its work is done and it has started its next activity,
		// which the following lines read.
		Host.await("Main done", main::isFinishing);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Main's menu key", "Share app", menu.findItem(1).getTitle());

		assertTrue("Main kept the player setting", new PreferenceManager().getBooleanPreference("is_player_include"));
		// Home is built from the intent Main started, so whatever extras Main put in it reach Home
		// as they would on a device.
		Home home = Robolectric.buildActivity(Home.class, next).setup().get();
		assertTrue(AbstractHome.isMediaStreamerBound());
		RelativeLayout container = home.findViewById(R.id.window_container);
		Host.await("photos shown", () -> container.getChildAt(0) instanceof Gallery);
		assertEquals(3, ((Gallery) container.getChildAt(0)).getAdapter().getCount());
		// The awaits and the sleep between them give pending work a chance to run, so the
		// screenshot shows drawn photos.
		Host.await("first photo drawn", () -> true);
		Thread.sleep(300);
		Host.await("idle", () -> true);
		Host.screenshot(home.getWindow(), "2-home");
		// The latest dialog is Home's prompt over the photos; it has its own window, so it gets
		// its own screenshot.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.screenshot(ShadowDialog.getLatestDialog().getWindow(), "3-home-prompt");
	}
}
