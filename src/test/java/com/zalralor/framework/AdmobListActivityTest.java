/*
 * Runs each ad banner test on both list bases, the plain list and the fragment list, through the
 * parameterized runner. The network a screen uses comes from static fields on AbstractHome:
 * clearHome nulls them before each test and home() sets one by reflection. Each screen lays out a
 * hidden ad_container with the progress view inside, sets up its network in onCreate and posts
 * requestAd REQUEST_DELAY after each resume. The test moves the main looper's clock to make that
 * request and the network's replies happen, then reads the banner as the container's second child
 * along with the container and progress visibility.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adtech.mobilesdk.view.AdtechBannerView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.revmob.ads.banner.Banner;
import com.smartadserver.android.library.SASBannerView;
import com.zalralor.app_6506.R;
import com.zalralor.app_6506.home.AbstractHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import testhost.Host;

/**
 * The banner of the ad list screens, on both bases, with the network set as Home reads it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AdmobListActivityTest {

	/** How long a screen waits (for its list) before it asks for an ad. */
	static final long REQUEST_DELAY = 1000;

	/** A list screen on the list base; it asks for an ad a while after it shows. */
	public static class ListScreen extends AbstractAdmobListActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// initAdmob runs after setContentView, once ad_container exists in the layout.
			super.onCreate(savedInstanceState);
			setContentView(layout(this));
			initAdmob();
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Posted on each resume, so a pause and resume makes a new request.
			handler.postDelayed(requestAd, REQUEST_DELAY);
		}
	}

	/** The same screen on the fragment list base. */
	public static class FragmentListScreen extends AbstractAdmobFragmentListActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(layout(this));
			initAdmob();
		}

		@Override
		protected void onResume() {
			super.onResume();
			handler.postDelayed(requestAd, REQUEST_DELAY);
		}
	}

	/** ad_container, hidden, holding the progress view first. */
	static View layout(Activity activity) {
		RelativeLayout progress = new RelativeLayout(activity);
		progress.setId(R.id.progress_component_small);
		RelativeLayout ads = new RelativeLayout(activity);
		ads.setId(R.id.ad_container);
		ads.setVisibility(View.GONE);
		// The progress view is child 0, so an added banner becomes child 1, which banner() reads.
		ads.addView(progress);
		return ads;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[] { ListScreen.class }, new Object[] { FragmentListScreen.class });
	}

	private final Class<? extends Activity> screen;
	private ActivityController<? extends Activity> controller;
	private AdView adMob;

	public AdmobListActivityTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		Host.resetApp();
		clearHome();
		// An AdMob view on a plain activity, for tests that hand Home's adView to the screens.
		adMob = new AdView(Robolectric.buildActivity(Activity.class).get(), AdSize.BANNER, "a14f00000000000");
	}

	private static void clearHome() throws Exception {
		// Each listed network field is nulled, so no setting carries over between tests or between
		// parts of one test.
		for (String field : new String[] { "adView", "smartAdSiteId", "smartAdFormatId", "smartAdPageId", "revmobAppId",
				"adTechNetworkID", "adTechSubNetworkID", "adTechAlias", "adTechDomain" }) {
			home(field, null);
		}
	}

	private static void home(String field, Object value) throws Exception {
		Host.setStatic(AbstractHome.class, field, value);
	}

	/** Creates and resumes the screen; its requestAd waits for request(). */
	private void start() {
		controller = Robolectric.buildActivity(screen).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void request() {
		// Exactly REQUEST_DELAY, so the requestAd posted at resume falls due and runs.
		idleFor(REQUEST_DELAY);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private RelativeLayout ads() {
		return controller.get().findViewById(R.id.ad_container);
	}

	private int progress() {
		return controller.get().findViewById(R.id.progress_component_small).getVisibility();
	}

	private View banner() {
		// Null when only the progress view is there, i.e. no network added a banner.
		return ads().getChildCount() > 1 ? ads().getChildAt(1) : null;
	}

	private String text() {
		return ((TextView) banner()).getText().toString();
	}

	@Test
	public void initAdmobSetsUpTheConfiguredNetworkOrNone() throws Exception {
		start();
		request();
		// With no network set only the progress view is in the container, and after a pause the
		// container is hidden.
		assertEquals(1, ads().getChildCount());
		controller.pause();
		assertEquals(View.GONE, ads().getVisibility());

		home("smartAdSiteId", 7);
		start();
		request();
		// With only the site set, the page and format take the values shown in the text; setting
		// both replaces them.
		assertEquals("SmartAd banner 7/(news_activity)/15140", text());
		home("smartAdFormatId", 99);
		home("smartAdPageId", "news");
		start();
		request();
		assertEquals("SmartAd banner 7/news/99", text());

		clearHome();
		home("adTechNetworkID", 42);
		home("adTechAlias", "list-top");
		start();
		// No request() here: the AdTech banner text is already there after start.
		assertEquals("AdTech banner 42/list-top", text());
	}

	@Test
	public void networkOrderIsSmartAdRevMobAdTechThenHomesAdMob() throws Exception {
		// Each start with one more network cleared shows the next in order: SmartAd, RevMob,
		// AdTech, then Home's AdMob view.
		home("smartAdSiteId", 7);
		home("revmobAppId", "rm-1");
		home("adTechNetworkID", 42);
		home("adView", adMob);
		start();
		assertTrue(banner() instanceof SASBannerView);
		home("smartAdSiteId", null);
		start();
		assertTrue(banner() instanceof Banner);
		// An empty RevMob id is passed over just as null is.
		home("revmobAppId", "");
		start();
		assertTrue(banner() instanceof AdtechBannerView);
		home("adTechNetworkID", null);
		start();
		assertSame(adMob, banner());
	}

	@Test
	public void bannerIsAddedOnResumeAndRemovedOnPauseHandingAdMobBackToHome() throws Exception {
		home("adView", adMob);
		start();
		assertSame(adMob, banner());

		controller.pause();
		// Pausing removes the banner, leaving only the progress view.
		assertEquals(1, ads().getChildCount());
		// Home shows the shared view again: its ads go to Home's listener
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(adMob);
		adMob.loadAd(new AdRequest());
		request();
		// An ad loaded after the view moved to another activity does not show this screen's
		// container.
		assertEquals(View.GONE, ads().getVisibility());
	}

	@Test
	public void receivedAdShowsTheContainerAfterRetryingAFailure() throws Exception {
		home("adView", adMob);
		// The first load fails and is retried; the retry succeeds, showing the container and
		// hiding the progress view.
		adMob.failNextLoads(1);
		start();
		request();
		assertEquals("AdMob banner", adMob.getText().toString());
		assertEquals(View.VISIBLE, ads().getVisibility());
		assertEquals(View.GONE, progress());

		// SmartAd answers through the handler, a received ad 500 ms later
		home("adView", null);
		home("smartAdSiteId", 7);
		start();
		((SASBannerView) banner()).failNextLoads(1);
		request();
		// Right after the failed first load nothing has answered yet, so the progress view still
		// shows.
		assertEquals(View.VISIBLE, progress());
		idleFor(500);
		assertEquals(View.GONE, progress());
	}

	@Test
	public void aReceivedAdStartsTheRetriesAfresh() throws Exception {
		home("adView", adMob);
		start();
		// Two request cycles with a pause and resume between them; a single failure after that is
		// still retried, as each received ad resets the count of attempts.
		for (int i = 0; i < 2; i++) {
			request();
			controller.pause().resume();
		}
		adMob.failNextLoads(1);
		request();
		assertEquals(View.VISIBLE, ads().getVisibility());
	}

	@Test
	public void failuresStopAfterMaxAttemptsAndHideTheContainer() throws Exception {
		home("smartAdSiteId", 7);
		start();
		((SASBannerView) banner()).failNextLoads(2);
		// Two failed loads still end with the container shown; three leave it hidden with progress
		// visible, so three failures within REQUEST_DELAY + 500 ms reach the limit.
		idleFor(REQUEST_DELAY + 500);
		assertEquals(View.VISIBLE, ads().getVisibility());
		assertEquals(View.GONE, progress());

		start();
		((SASBannerView) banner()).failNextLoads(3);
		idleFor(REQUEST_DELAY + 500);
		assertEquals(View.GONE, ads().getVisibility());
		assertEquals(View.VISIBLE, progress());
	}

	@Test
	public void revMobAndAdTechShowTheContainerWhenTheyHaveAnAd() throws Exception {
		home("revmobAppId", "rm-1");
		start();
		// RevMob and AdTech show the container once the looper idles, without waiting for
		// requestAd.
		idle();
		assertEquals(View.VISIBLE, ads().getVisibility());

		clearHome();
		home("adTechNetworkID", 42);
		start();
		idle();
		assertEquals(View.VISIBLE, ads().getVisibility());

		// each resume loads again; a default ad shows the container too
		AdtechBannerView adTech = (AdtechBannerView) banner();
		controller.pause();
		ads().setVisibility(View.GONE);
		// The next load yields a default ad, which must also show the container.
		adTech.defaultNextLoads(1);
		controller.resume();
		idle();
		assertEquals("AdTech default banner", adTech.getText().toString());
		assertEquals(View.VISIBLE, ads().getVisibility());
	}

	@Test
	public void destroyReleasesTheNetworkInUse() throws Exception {
		home("smartAdSiteId", 7);
		// Destroy clears the SmartAd and AdTech banner text and empties the RevMob banner.
		assertEquals("", ((TextView) destroyed()).getText().toString());

		clearHome();
		home("revmobAppId", "rm-1");
		assertEquals(0, ((Banner) destroyed()).getChildCount());

		clearHome();
		home("adTechNetworkID", 42);
		assertEquals("", ((TextView) destroyed()).getText().toString());
	}

	/** The banner of a screen that showed its ad, once the screen is destroyed. */
	private View destroyed() {
		start();
		request();
		View banner = banner();
		// Checks first that the banner had content (RevMob one child, the others non-empty text),
		// so the emptiness found later comes from destroy.
		assertTrue(banner instanceof Banner ? ((Banner) banner).getChildCount() == 1 : ((TextView) banner).length() > 0);
		controller.pause().stop().destroy();
		return banner;
	}
}
