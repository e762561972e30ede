package com.zalralor.app_6506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.zalralor.app_6506.home.AbstractHome;
import com.zalralor.app_6506.home.CoverFlowStrategy;
import com.zalralor.app_6506.home.GalleryStrategy;
import com.zalralor.app_6506.home.SlideShowStrategy;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.IntentExtras;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.dialogs.ActionModalDialog;
import com.zalralor.framework.AbstractFragmentExpandableListActivity;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;
import testhost.Host;

/**
 * What Home does, through the app's own activities, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Kept from setUp so tests can make the next request on a path fail and read back what the app
	 * posted.
	 */
	StandInServer server;
	/**
	 * Used to set flags before Home starts and to check the flags Home saved.
	 */
	PreferenceManager prefs;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Host.resetApp();
		prefs = new PreferenceManager();
	}

	/**
	 * Used by tests whose checks would be disturbed by Home's start-up prompts.
	 */
	private void noPrompts() throws Exception {
		Host.noPrompts();
	}

	/**
	 * setup() runs create, start and resume, so the controller holds a shown Home; each call
	 * builds a new Home instance.
	 */
	private ActivityController<Home> start() {
		return Robolectric.buildActivity(Home.class).setup();
	}

	/**
	 * homeStrategy may still be null right after setup, so this polls the private field until it
	 * is set; reflection failures are rethrown as AssertionError so they fail the test instead of
	 * ending the wait quietly.
	 */
	private Object strategy(Home home) throws Exception {
		Host.await("home strategy", () -> {
			try {
				return Host.field(home, "homeStrategy") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return Host.field(home, "homeStrategy");
	}

	/**
	 * Moves the main looper's clock forward and runs the delayed posts that fall due, e.g.
	 * idleFor(500) lets the prompt that follows a pressed one appear.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * A null dialog gives a null title, so a test can compare titles even when no alert was shown.
	 */
	private static String title(AlertDialog dialog) {
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/**
	 * After the click the main looper is idled, so work the click posted runs before the test goes
	 * on.
	 */
	private static void press(int button) {
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Empty subclass, so the expandable-list base can be built as an activity and the fields it
	 * sets up can be read.
	 */
	public static class ListScreen extends AbstractFragmentExpandableListActivity {
	}

	@Test
	public void screenBasesSetUpTitleMenuBackgroundAndExtras() throws Exception {
		noPrompts();
		// Both extras use keys from IntentExtras.get; the assertions below expect them in Home's
		// categoryId and title fields.
		Intent intent = new Intent(Host.app(), Home.class).putExtra(IntentExtras.get("categoryId"), "7")
				.putExtra(IntentExtras.get("title"), "Tour");
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();

		assertEquals("7", Host.field(home, "categoryId"));
		assertEquals("Tour", Host.field(home, "title"));
		CharSequence barTitle = home.getActionBar().getTitle();
		assertEquals("The Zalralors", barTitle.toString());
		// The bar title is a Spanned; its first ForegroundColorSpan carries the colour being
		// checked.
		assertEquals("title in the navigation text colour", 0xFFF1C40F, ((android.text.Spanned) barTitle)
				.getSpans(0, barTitle.length(), android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());
		// The action bar container has no app id, so it is found by the platform's resource name
		// and its private mBackground is read by reflection.
		View bar = home.getWindow().getDecorView().findViewById(
				home.getResources().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(0xFF2C3E50, ((ColorDrawable) Host.field(bar, "mBackground")).getColor());
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DITHER) != 0);
		ImageView background = home.findViewById(R.id.background_image);
		// The background is loaded after setup, so the test waits until the ImageView holds a
		// BitmapDrawable.
		Host.await("launcher background", () -> background.getDrawable() instanceof BitmapDrawable);

		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertEquals("Share app", menu.findItem(1).getTitle());
		assertNotNull(menu.findItem(1).getIcon());
		// Item 1 starts a chooser; the share intent is wrapped in its EXTRA_INTENT, so the action
		// is read from inside it.
		home.onOptionsItemSelected(menu.findItem(1));
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// A copy of the current configuration with only the orientation changed, so the check
		// shows Home storing the new orientation.
		Configuration turned = new Configuration(home.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		home.onConfigurationChanged(turned);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, Host.field(home, "currentOrientation"));

		// The same intent on the expandable-list base shows that base also reads the category
		// extra and sets its divider.
		ListScreen list = Robolectric.buildActivity(ListScreen.class, intent).setup().get();
		assertNotNull(Host.field(list, "listDivider"));
		assertEquals("7", Host.field(list, "categoryId"));
	}

	@Test
	public void galleryShowsPhotosRecyclesWhenAwayAndResumes() throws Exception {
		noPrompts();
		ActivityController<Home> controller = start();
		Home home = controller.get();
		assertTrue(strategy(home) instanceof GalleryStrategy);
		RelativeLayout container = home.findViewById(R.id.window_container);
		android.widget.Gallery gallery = (android.widget.Gallery) container.getChildAt(0);
		ThreadedImageView first = (ThreadedImageView) gallery.getChildAt(0);
		Host.await("first photo", () -> image(first).getDrawable() instanceof BitmapDrawable);
		// getView for position 0 hands back the view already in the gallery, so a position is not
		// given a second view.
		assertSame("one view per position", first, gallery.getAdapter().getView(0, null, gallery));
		// A one-element array lets the anonymous listener hand its thread back to the test.
		Thread[] feedThread = new Thread[1];
		// Requests the same feed URL Home uses; the listener only records the thread it is called
		// on.
		com.zalralor.cache.DataAccess.getInstance().getData((String) Host.field(home, "serviceUrl"), true, "Home",
				new com.zalralor.events.OnDataReadyAdapter() {
					@Override
					public void onDataReady(Object data) {
						feedThread[0] = Thread.currentThread();
					}
				}, 60000L);
		Host.await("feed", () -> feedThread[0] != null);
		assertTrue("the feed listener runs off the main thread", feedThread[0] != Looper.getMainLooper().getThread());

		// Pausing and then advancing two seconds lets the delayed recycling run, so the first
		// photo's drawable is cleared.
		controller.pause();
		idleFor(2000);
		assertNull("recycled while away", image(first).getDrawable());

		controller.resume();
		Host.await("shown again", () -> gallery.getChildAt(0) instanceof ThreadedImageView
				&& image(gallery.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		controller.pause().stop();
		((List<?>) Host.field(com.zalralor.session.SessionTracker.get(), "sessions")).clear();
		controller.destroy();
		// After destroy the view at position 0 holds no drawable.
		assertNull("shut down", image(gallery.getChildAt(0)).getDrawable());
	}

	/**
	 * A ThreadedImageView holds its ImageView as child 0.
	 */
	private static ImageView image(View threadedImageView) {
		return (ImageView) ((ThreadedImageView) threadedImageView).getChildAt(0);
	}

	@Test
	public void homeStyleIsChosenByTierAndPhotoCount() throws Exception {
		noPrompts();
		// Each case is a configured style and tier, paired by index with the expected strategy;
		// e.g. coverflow gives CoverFlowStrategy at tier 1 but GalleryStrategy at tier 2.
		String[][] cases = { { "default", "1" }, { "coverflow", "1" }, { "coverflow", "2" }, { "slideshow", "1" } };
		Class<?>[] expected = { GalleryStrategy.class, CoverFlowStrategy.class, GalleryStrategy.class, SlideShowStrategy.class };
		for (int i = 0; i < cases.length; i++) {
			// Each iteration stores its config and then starts a fresh Home, which makes its
			// choice anew.
			Host.keepConfig("kHomeViewStyle", cases[i][0], "kTier", cases[i][1]);
			assertEquals(cases[i][0] + " at tier " + cases[i][1], expected[i], strategy(start().get()).getClass());
		}

		Home home = start().get();
		strategy(home);
		@SuppressWarnings("unchecked")
		List<DataRow> photos = (List<DataRow>) Host.field(home, "homePhotos");
		// Cuts the photo list down to its first row, then reruns the private initHomeStrategy by
		// reflection, so the choice is made again with one photo.
		photos.subList(1, photos.size()).clear();
		Method init = AbstractHome.class.getDeclaredMethod("initHomeStrategy");
		init.setAccessible(true);
		init.invoke(home);
		assertEquals("one photo is always a gallery", GalleryStrategy.class, Host.field(home, "homeStrategy").getClass());
	}

	@Test
	public void coverFlowShowsAnOtherServersPhotoThatHasItsSizeAlready() throws Exception {
		noPrompts();
		Host.keepConfig("kHomeViewStyle", "coverflow");
		String url = "http://photos.example.com/wide.png";
		// The PNG, 200 by 100, is written into the cache directory under the URL's hashCode as the
		// file name, before the adapter asks for the photo.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(
				new java.io.File(Host.app().getCacheDir(), String.valueOf(url.hashCode())))) {
			android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 0, out);
		}
		com.dd.plist.NSDictionary photo = new com.dd.plist.NSDictionary();
		photo.put("img", url);
		SimpleCoverFlowAdapter adapter = (SimpleCoverFlowAdapter) Host.field(strategy(start().get()), "adapter");
		// recycle(true) drops what the adapter held from Home's own photos before the single new
		// row is set.
		adapter.recycle(true);
		adapter.setItems(java.util.Arrays.asList(new DataRow(photo)));
		ImageView view = (ImageView) adapter.getView(0, null, null);
		// The shown drawable's bitmap is still usable, not recycled.
		assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void offlinePromptDownloadsFeedsAndImagesThenGoesOn() throws Exception {
		// No noPrompts here: the offline caching prompt must be the first alert Home shows.
		Home home = start().get();
		assertEquals("Offline caching", title(alert()));

		press(DialogInterface.BUTTON_POSITIVE);
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Completion needs both the saved finished flag and the notification's text.
		Host.await("batch finished", () -> prefs.getBooleanPreference("batchDownloadFinished", false)
				&& "Ready for offline use".equals(batchNotice(notifications)));
		for (String image : new String[] { "photo1", "photo2", "photo3", "promo" }) {
			assertTrue(ImageAccess.getInstance().exists(server.base() + "/images/" + image + ".png"));
		}

		// Half a second of virtual time lets the next prompt appear.
		idleFor(500);
		assertEquals("then the push prompt", "Notifications", title(alert()));
	}

	private static String batchNotice(NotificationManager notifications) {
		// The batch notification's id is the hashCode of BatchDownloadManager.TAG; null when none
		// was posted.
		android.app.Notification notice = shadowOf(notifications).getNotification(BatchDownloadManager.TAG.hashCode());
		return notice == null ? null : String.valueOf(shadowOf(notice).getContentText());
	}

	@Test
	public void unfinishedBatchIsResumedOnTheNextStart() throws Exception {
		// Waiting for the strategy lets Home finish starting before the server is told to fail.
		strategy(start().get());
		// One failed request for the home feed makes the batch end incomplete, so the finished
		// flag stays false.
		server.failNext("/apps/6506/home.plist", 1);
		press(DialogInterface.BUTTON_POSITIVE);
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.await("batch ended", () -> "Some content could not be downloaded".equals(batchNotice(notifications)));
		assertFalse(prefs.getBooleanPreference("batchDownloadFinished", false));

		// The current alert is kept; if the next start adds none, the same object is still the
		// latest.
		AlertDialog prompt = alert();
		start();
		Host.await("resumed without asking", () -> prefs.getBooleanPreference("batchDownloadFinished", false));
		assertSame("the batch prompt was not shown again", prompt, alert());
	}

	@Test
	public void pushThenMailingListPromptsLeadToTheSignUp() throws Exception {
		// With offline mode set to none no batch prompt comes first, so push is the first alert.
		Host.keepConfig("kOfflineMode", "none");
		start();
		assertEquals("Notifications", title(alert()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Accepting push registers the device, leaving a non-empty registration id.
		assertFalse(C2DMessaging.getRegistrationId(Host.app()).isEmpty());

		idleFor(500);
		assertEquals("Mailing list", title(alert()));
		assertEquals("Get tour dates and news from The Zalralors first!", shadowOf(alert()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MailingList.class.getName(), next.getComponent().getClassName());

		MailingList form = Robolectric.buildActivity(MailingList.class, next).setup().get();
		((EditText) form.findViewById(R.id.name)).setText("Ana");
		((EditText) form.findViewById(R.id.email)).setText("ana@example.com");
		form.findViewById(R.id.submit).performClick();
		Host.await("signed up", form::isFinishing);
		// The first recorded post to the mailing list path must hold both form fields URL-encoded,
		// with @ as %40.
		String posted = server.requests("/apps/6506/mailinglist").get(0).text();
		assertTrue(posted, posted.contains("email=ana%40example.com") && posted.contains("name=Ana"));
	}

	@Test
	public void promptsFollowTheirOrderAndFlags() throws Exception {
		Host.keepConfig("kOfflineMode", "none");
		// A saved push decline skips that prompt, so the mailing list comes first.
		prefs.setBooleanPreference("declined_push", true);
		start();
		assertEquals("declined push goes straight to the mailing list", "Mailing list", title(alert()));

		AlertDialog last = alert();
		start();
		assertSame("the mailing list is asked once", last, alert());

		prefs.setBooleanPreference("declined_push", false);
		// A device registered beforehand must get a new id on the next start and set
		// push_updated_33, while no new alert is shown.
		C2DMessaging.register(Host.app(), "c2dm.sender@example.com");
		String id = C2DMessaging.getRegistrationId(Host.app());
		start();
		assertFalse("a registered device is registered again once", id.equals(C2DMessaging.getRegistrationId(Host.app())));
		assertTrue(prefs.getBooleanPreference("push_updated_33"));
		assertSame(last, alert());

		// With the batch prompt already answered, a config that offers offline images shows
		// nothing new.
		prefs.setBooleanPreference("userPromptedForBatchDownload", true);
		Host.keepConfig("kOfflineMode", "images");
		start();
		assertSame("a declined batch is not asked again", last, alert());
	}

	/**
	 * Starts Home, waits for the promo image to be cached, then lets three seconds of virtual time
	 * pass. It returns the latest dialog only if it is a showing ActionModalDialog, and null
	 * otherwise.
	 */
	private ActionModalDialog modal() throws Exception {
		start();
		String promo = server.base() + "/images/promo.png";
		Host.await("modal image", () -> ImageAccess.getInstance().exists(promo));
		Host.await("idle", () -> true);
		idleFor(3000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ActionModalDialog && dialog.isShowing() ? (ActionModalDialog) dialog : null;
	}

	@Test
	public void actionModalShowsOnceAndReportsCloseAndAction() throws Exception {
		noPrompts();
		ActionModalDialog dialog = modal();
		assertEquals("New album out now", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Get Static Bloom today.", ((TextView) dialog.findViewById(R.id.detail_text)).getText().toString());

		dialog.findViewById(R.id.close_button).performClick();
		Host.await("closed", () -> !dialog.isShowing());
		// Closing marks promo-2013 as viewed and sends one Popup-Dismissed track request carrying
		// that id.
		assertTrue(LockedContentManager.getInstance().hasBeenViewed("promo-2013"));
		Host.await("dismissal tracked", () -> !server.requests("/apps/6506/track").isEmpty());
		assertEquals("src=Popup-Dismissed&id=promo-2013", last(server.requests("/apps/6506/track")).query);
		// A second start shows no modal while the id is recorded as viewed.
		assertNull("shown once", modal());

		// Clearing the viewed_content preferences forgets the id, so the modal shows again.
		Host.app().getSharedPreferences("viewed_content", 0).edit().clear().commit();
		ActionModalDialog again = modal();
		again.findViewById(R.id.action_button).performClick();
		// The action opens the store link as the next started activity and is tracked as
		// Popup-Tapped.
		idleFor(100);
		Intent action = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(server.base() + "/store/static-bloom", action.getDataString());
		Host.await("tap tracked", () -> server.requests("/apps/6506/track").stream()
				.anyMatch(request -> request.query.startsWith("src=Popup-Tapped")));
		assertTrue(LockedContentManager.getInstance().hasBeenViewed("promo-2013"));
	}

	/**
	 * Expects a non-empty list; an empty one throws IndexOutOfBoundsException.
	 */
	private static StandInServer.Request last(List<StandInServer.Request> requests) {
		return requests.get(requests.size() - 1);
	}

	@Test
	public void firstLocationIsLoggedOnce() throws Exception {
		noPrompts();
		start();
		// Earlier posts are counted so the wait looks for exactly one more after the simulated
		// fix.
		int before = server.requests("/apps/6506/locations").size();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(40.75);
		location.setLongitude(-73.99);
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		Host.await("location logged", () -> server.requests("/apps/6506/locations").size() == before + 1);
		String posted = last(server.requests("/apps/6506/locations")).text();
		assertTrue(posted, posted.contains("latitude=40.75") && posted.contains("longitude=-73.99"));
		// Once the fix is logged, LocationHelper's static listeners list must empty, so no further
		// fix is logged.
		Host.await("listening stopped", () -> {
			try {
				return ((List<?>) Host.get(com.zalralor.helpers.LocationHelper.class, "listeners")).isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void searchPlayerAdsAndShakeFollowTheConfiguration() throws Exception {
		noPrompts();
		// The player flag is set before start, so Home binds the media service.
		prefs.setBooleanPreference("is_player_include", true);
		Home home = start().get();
		View search = home.findViewById(R.id.search);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Without an active network, tapping search gives the offline toast instead of searching.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search.performClick();
		assertEquals("Not available offline", ShadowToast.getTextOfLatestToast());

		assertTrue("player included: the media service is bound", AbstractHome.isMediaStreamerBound());
		assertNotNull(AbstractHome.getMediaStreamer());
		assertNotNull("AdMob from the ad data", AbstractHome.getAdView());
		assertNull("no shake listener for this app id", Host.field(home, "sensorListener"));

		// At tier 0 the next Home hides the search view.
		Host.keepConfig("kTier", "0");
		assertEquals(View.GONE, start().get().findViewById(R.id.search).getVisibility());
	}
}
