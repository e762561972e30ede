package com.cyberen.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.SonicInternal;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.helpers.ZipHelper;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.activities.SonicContentNavigatorActivity;
import com.cyberen.sdk.ui.activities.SonicContentVideoPlayerActivity;
import com.cyberen.sdk.ui.activities.SonicContentWebViewActivity;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.cache.SonicCache;
import com.cyberen.sdk.ui.internal.util.ResourceUtils;
import com.cyberen.sdk.ui.internal.util.StorageUtil;
import com.cyberen.sdk.ui.views.SonicIndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.zalralor.app_6506.Home;
import com.zalralor.app_6506.R;

import standin.StandInServer;
import testhost.Host;

/**
 * What the SDK UI does, from the app's start of the UI to the content screens and notifications,
 * against the stand-in Cyberen server.
 */
@RunWith(RobolectricTestRunner.class)
public class SonicUITest {
	/**
	 * Application guid the UI must read from the string resource sonic_application_guid; it is
	 * also passed to Sonic.initialize for the background start.
	 */
	static final String GUID = "6506-demo-guid";
	/**
	 * Base of the notification ids: the notification for content n is looked up under
	 * NOTIFICATION_ID + n, so content 101 gives 12345779.
	 */
	static final int NOTIFICATION_ID = 12345678;

	/**
	 * Started again before each test; its request log is used to count fetches of a path.
	 */
	StandInServer server;
	/**
	 * Set only by startUi; indicator, nextStarted and open read from it, so they need startUi to
	 * have run first.
	 */
	Home home;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Host.resetApp();
		Host.noPrompts();
		// 100000 total, free and available blocks on external storage, so the cache finds room
		// there; the storage test overrides this with zero free blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** Starts the UI as the app does, and waits for the registration and the offline downloads. */
	private void startUi() throws Exception {
		// Taken before Home is built so the wait below passes only on a new request for the video,
		// not on one already in the log.
		int downloads = server.requests("/content/opening.mp4").size();
		home = Robolectric.buildActivity(Home.class).setup().get();
		// Runs the services the UI started, so registration and downloads can go ahead before the
		// wait.
		Host.runServices();
		// Both must hold: a request for the offline video beyond the earlier count, and
		// PREF_REGISTERED set in the SDK preferences.
		Host.await("registration and offline downloads", () -> server.requests("/content/opening.mp4").size() > downloads
				&& SonicInternal.getInternal().getPreferences().getBoolean(Constants.PREF_REGISTERED, false));
	}

	/** Hears the code and waits for its activation broadcasts: 2 for a cached code, else 1. */
	private void hear(long code, int answers) {
		// The wait asks for exactly before + answers; if more answers arrive than expected the
		// equality never holds, and the wait fails rather than passing early.
		int before = answers();
		Sonic.get().simulateBeaconCode(code);
		Host.await("answers to " + code, () -> answers() == before + answers);
	}

	private static int answers() {
		// Counts ACTION_ACTIVATIONS_RECEIVED broadcasts; hear relies on one per activation answer.
		return broadcasts("com.cyberen.sdk.ACTION_ACTIVATIONS_RECEIVED");
	}

	/** The broadcasts of the action sent so far. */
	private static int broadcasts(String action) {
		// Scans every broadcast the application shadow has recorded in the test so far, so callers
		// compare against a count taken beforehand.
		int count = 0;
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				count++;
			}
		}
		return count;
	}

	private SonicIndicatorView indicator() {
		return home.findViewById(R.id.sonic_indicator);
	}

	private static int signals() {
		// Counts ACTION_SIGNAL_HEARD_INTENT broadcasts, one per code heard, repeats included.
		return broadcasts("com.cyberen.sdk.ACTION_SIGNAL_HEARD_INTENT");
	}

	private Intent nextStarted() {
		// Pops the next started activity from Home's shadow and returns null once none is left,
		// which the auto-engage test loops on.
		return shadowOf(home).getNextStartedActivity();
	}

	private static long contentId(Intent intent) {
		// Returns 0 when the extra is absent.
		return intent.getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0);
	}

	/** Opens the content as the UI does and returns its screen. */
	private <T extends Activity> T open(Class<T> screen, long contentId) {
		// showContent starts an intent from Home rather than handing back a screen, so the screen
		// is built here from that intent after its class name is checked.
		SonicUI.get().showContent(contentId);
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The setlist page (content 201), opened after its code is heard. */
	private SonicContentWebViewActivity openSetlist() throws Exception {
		startUi();
		// Code 2002 answers once and activates content 201, the URL page.
		hear(2002, 1);
		return open(SonicContentWebViewActivity.class, 201);
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.sonic_content_web_view);
	}

	/** Runs a cyberen:// action with its json parameter, as a page link would. */
	private static boolean act(WebView view, String action, String json) throws Exception {
		// The json is Base64-encoded and then URL-encoded, because Base64 text can hold +, / and
		// =, which a query string would alter.
		String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
		// Returns the client's answer: true when it handled the URL itself instead of letting the
		// view load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"cyberen://action/" + action + "?json=" + URLEncoder.encode(encoded, "UTF-8"));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class, not its superclasses, so the field
		// must be declared on the activity's own class.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void initializeCancelsNotificationsAndStartsListeningWithTheUiAsClient() throws Exception {
		// Posted before start, so the zero count below shows that starting the UI cancels existing
		// notifications.
		notifications().notify(1, new Notification.Builder(Host.app()).setSmallIcon(R.drawable.sonic_notification_icon).build());

		startUi();

		assertEquals(0, shadowOf(notifications()).size());
		assertEquals(GUID, ResourceUtils.getStringByName("sonic_application_guid", Host.app()));
		assertTrue(SonicInternal.getInternal().getPreferences().getBoolean(Constants.PREF_LISTENING_CURRENTLY_RUNNING, false));
		// First hearing of 2002, giving the first signal broadcast.
		hear(2002, 1);
		assertEquals("the UI hears codes", 1, signals());
		// Activation requests so far; with it the final check shows that the repeat of 2002 asked
		// the server for nothing.
		int asked = server.requests("/api/activation").size();
		// Heard directly instead of through hear, and only the signal count is waited on, since
		// the repeat is not expected to load anything.
		Sonic.get().simulateBeaconCode(2002);
		Host.await("repeat heard", () -> signals() == 2);
		hear(3003, 1);
		// asked + 1 counts only the request made for 3003.
		assertEquals("an unchanged code is not loaded again", asked + 1, server.requests("/api/activation").size());
	}

	@Test
	public void navigatorListsActiveContentOpensItAndReloadsOnSignals() throws Exception {
		startUi();
		// Code 1001 answers twice and activates contents 101 and 102, so the navigator should list
		// two rows.
		hear(1001, 2);

		// Clicking the indicator on Home opens the navigator.
		indicator().performClick();
		Intent intent = nextStarted();
		assertEquals(SonicContentNavigatorActivity.class.getName(), intent.getComponent().getClassName());
		SonicContentNavigatorActivity navigator = Robolectric.buildActivity(SonicContentNavigatorActivity.class, intent)
				.setup().get();
		ListView list = navigator.findViewById(R.id.sonic_content_list);
		assertEquals(2, list.getCount());
		// Row order is not fixed, so the row for content 101 is found by its item id; the other
		// row is at 1 - position.
		int position = list.getAdapter().getItemId(0) == 101 ? 0 : 1;
		View row = list.getAdapter().getView(position, null, list);
		TextView title = row.findViewById(R.id.sonic_content_list_title);
		assertEquals("Backstage Pass", title.getText().toString());
		assertEquals("Photos from backstage",
				((TextView) row.findViewById(R.id.sonic_content_list_description)).getText().toString());
		// The title background is a ColorDrawable holding the content's colour.
		assertEquals(0xff336699, ((ColorDrawable) title.getBackground()).getColor());
		ImageView image = row.findViewById(R.id.sonic_content_list_background_image);
		// The background image loads in the background, so the test waits for it.
		Host.await("background image", () -> image.getDrawable() != null);
		Host.screenshot(navigator.getWindow(), "4-content-navigator");

		// Clicking the row of 101 opens the web screen with 101 as the content-id extra.
		list.performItemClick(row, position, 101);
		Intent content = nextStarted();
		assertEquals(SonicContentWebViewActivity.class.getName(), content.getComponent().getClassName());
		assertEquals(101, contentId(content));
		// The same row view is reused for the other content, which has no image; the image view
		// found earlier still belongs to that row, so a leftover bitmap would show up here.
		list.getAdapter().getView(1 - position, row, list);
		assertNull("a recycled row without an image shows none", ((BitmapDrawable) image.getDrawable()).getBitmap());
		list.getAdapter().getView(position, row, list);
		assertNotNull("and takes its image again", ((BitmapDrawable) image.getDrawable()).getBitmap());

		// Code 2002 adds content 201; the animation count is taken after it, so only the flash for
		// 3003 is counted.
		hear(2002, 1);
		int flashes = shadowOf(indicator()).getAnimations().size();
		hear(3003, 1);
		// The 3 rows are 101, 102 and 201; content 301 from 3003 has a later show time, as the
		// notification test shows, so the reload after the signal still finds 3.
		assertEquals("list reloaded on a signal", 3, list.getCount());
		assertEquals("indicator flashes", flashes + 1, shadowOf(indicator()).getAnimations().size());
	}

	@Test
	public void webContentLoadsItsUrlOrItsUnpackedBundle() throws Exception {
		SonicContentWebViewActivity page = openSetlist();
		// Content 201 is a URL page, loaded by URL from the server.
		assertEquals(server.base() + "/content/setlist.html", shadowOf(webView(page)).getLastLoadedUrl());
		assertEquals("Setlist", ((TextView) page.findViewById(R.id.sonic_content_web_title)).getText().toString());
		Host.screenshot(page.getWindow(), "5-web-content");

		// Content 101 is a bundle: it is shown with loadDataWithBaseURL from its unpacked folder,
		// whose path ends in .unpack/, and not by URL.
		hear(1001, 2);
		WebView bundle = webView(open(SonicContentWebViewActivity.class, 101));
		// The bundle is loaded in the background, so the test waits for it.
		Host.await("bundle shown", () -> shadowOf(bundle).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(bundle).getLastLoadDataWithBaseURL().data.contains("<h1>Backstage Pass</h1>"));
		assertTrue(shadowOf(bundle).getLastLoadDataWithBaseURL().baseUrl.endsWith(".unpack/"));

		// onNewIntent is called by reflection on the setlist page that is still open, with 101 as
		// a long extra, which is what contentId reads.
		ReflectionHelpers.callInstanceMethod(page, "onNewIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 101L)));
		assertEquals("a page already open shows the new content", "Backstage Pass",
				((TextView) page.findViewById(R.id.sonic_content_web_title)).getText().toString());
	}

	@Test
	public void pageActionsAnswerThePage() throws Exception {
		SonicContentWebViewActivity page = openSetlist();
		WebView view = webView(page);
		// Leads the view to a page outside the content; the getuuid action asked for there still
		// returns true, but the last URL stays the outside page, so no callback ran.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.example.com/away.html");
		assertTrue(act(view, "getuuid", "{\"callback\":\"showId\"}"));
		assertEquals("a page the content leads to runs no actions", "http://www.example.com/away.html",
				shadowOf(view).getLastLoadedUrl());
		// Going back to the setlist URL restores the content page, so the actions below answer
		// again.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.base() + "/content/setlist.html");

		assertTrue(act(view, "getuuid", "{\"callback\":\"showId\"}"));
		// Callbacks are answered by loading javascript:name('value'); the device id is passed as a
		// quoted string.
		assertEquals("javascript:showId('" + Sonic.get().getDeviceId(page) + "');", shadowOf(view).getLastLoadedUrl());
		act(view, "saveKeyAndValue", "{\"key\":\"seat\",\"value\":\"Row 'A'\",\"callback\":\"saved\"}");
		assertEquals("javascript:saved();", shadowOf(view).getLastLoadedUrl());
		act(view, "getValueForKey", "{\"key\":\"seat\",\"callback\":\"got\"}");
		// A single quote in a stored value comes back with a backslash before it, so the
		// javascript string stays closed.
		assertEquals("javascript:got('Row \\'A\\'');", shadowOf(view).getLastLoadedUrl());
		act(view, "removeValueForKey", "{\"key\":\"seat\"}");
		act(view, "getValueForKey", "{\"key\":\"seat\",\"callback\":\"got\"}");
		// A removed key reads back as the text null inside quotes.
		assertEquals("javascript:got('null');", shadowOf(view).getLastLoadedUrl());

		// Each sheet value's callback is loaded as given after javascript:, without the quoting
		// and semicolon used for the callbacks above.
		act(view, "actionsheet", "{\"title\":\"Encore?\",\"values\":[{\"title\":\"Yes\",\"callback\":\"yes()\"},"
				+ "{\"title\":\"No\",\"callback\":\"no()\"}]}");
		ShadowAlertDialog sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Encore?", sheet.getTitle().toString());
		assertEquals("No", sheet.getItems()[1].toString());
		// Item 1 is No, so no() is loaded.
		sheet.clickOnItem(1);
		assertEquals("javascript:no()", shadowOf(view).getLastLoadedUrl());
		act(view, "actionsheet", "{\"title\":\"Again?\",\"values\":[{\"title\":\"Sure\",\"callback\":\"sure()\"}]}");
		// A second sheet replaces the first as the latest dialog.
		assertEquals("a new sheet is shown", "Again?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("javascript:sure()", shadowOf(view).getLastLoadedUrl());

		assertTrue(act(view, "dismissKeyboard", "{}"));
		assertTrue(act(view, "logEvent", "{\"eventName\":\"encore\",\"value\":\"1\"}"));
		// Neither dismissKeyboard nor logEvent loads any javascript, so the last URL is still
		// sure() from the sheet; logEvent only logs the event name and value.
		assertEquals("javascript:sure()", shadowOf(view).getLastLoadedUrl());
		assertTrue(ShadowLog.getLogsForTag("SonicContentWebViewActivity").stream()
				.anyMatch(log -> log.msg.equals("SONIC NOTIFY : encore - 1")));

		// The flash action needs the camera-flash feature; without it, it only shows a toast, as
		// the next test shows.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		act(view, "flash", "{\"seconds\":2}");
		// mWebCamera is read by reflection to check the torch mode that flash sets.
		Camera camera = field(page, "mWebCamera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		// Moving the main looper on by the 2 seconds asked for runs the timer that releases the
		// camera.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue("light off after the seconds asked", shadowOf(camera).isReleased());

		// takePicture names its callback with the cb key, not callback, and starts image capture
		// for a result.
		act(view, "takePicture", "{\"cb\":\"picture\"}");
		Intent capture = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A 4 by 4 bitmap is returned in the data extra; the page must send it back as Base64 of a
		// PNG at quality 75, so the test compresses the same bitmap the same way to build the
		// expected call.
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		shadowOf(page).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 75, png);
		assertEquals("javascript:picture('" + Base64.getEncoder().encodeToString(png.toByteArray()) + "');",
				shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageActionsLeaveForOtherApps() throws Exception {
		SonicContentWebViewActivity page = openSetlist();
		WebView view = webView(page);

		// launch opens the url in another app through ACTION_VIEW.
		act(view, "launch", "{\"url\":\"http://www.example.com/\"}");
		Intent launched = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, launched.getAction());
		assertEquals("http://www.example.com/", launched.getDataString());

		// email puts the single recipient in a one-element array and the data as the body.
		act(view, "email", "{\"to\":\"band@example.com\",\"subject\":\"Hi\",\"data\":\"Great show\"}");
		Intent email = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "band@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Great show", email.getStringExtra(Intent.EXTRA_TEXT));

		// The camera-flash feature is not flagged in this test, so flash only shows a toast.
		act(view, "flash", "{}");
		assertEquals("No LED on this device", ShadowToast.getTextOfLatestToast());
		act(view, "tweet", "{\"data\":\"Backstage!\"}");
		assertEquals("No twitter client found on device", ShadowToast.getTextOfLatestToast());
		// Neither the flash nor the failed tweet started anything.
		assertNull(shadowOf(page).getNextStartedActivity());

		// A ResolveInfo for the named package is registered for text/plain ACTION_SEND, so the
		// next tweet is aimed at that package.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		act(view, "tweet", "{\"data\":\"Backstage!\"}");
		Intent tweet = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("Backstage!", tweet.getStringExtra(Intent.EXTRA_TEXT));

		// the picture's tweet itself needs MediaStore.insertImage, which fails under Robolectric on
		// Java 17 without --add-opens java.base/java.io
		act(view, "tweetPic", "{\"data\":\"Selfie\"}");
		// tweetPic first starts image capture for a result.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void anActionSheetOutlivesRotationAndTheLightGoesOffWithThePage() throws Exception {
		// The page is built again from the first setlist page's intent, so that this controller
		// can recreate it.
		ActivityController<SonicContentWebViewActivity> page = Robolectric.buildActivity(SonicContentWebViewActivity.class,
				openSetlist().getIntent()).setup();
		act(webView(page.get()), "actionsheet", "{\"title\":\"Encore?\",\"values\":[{\"title\":\"Yes\",\"callback\":\"yes()\"}]}");
		// recreate destroys and rebuilds the activity, as a rotation would.
		page.recreate();
		page.get().showDialog(98765); // as the activity shows its managed sheet again after a rotation
		ShadowAlertDialog sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Encore?", sheet.getTitle().toString());
		sheet.clickOnItem(0);
		// The sheet shown again after recreation still answers the rebuilt page's web view.
		assertEquals("javascript:yes()", shadowOf(webView(page.get())).getLastLoadedUrl());

		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		act(webView(page.get()), "flash", "{\"seconds\":2}");
		Camera camera = field(page.get(), "mWebCamera");
		// Taking the page through pause, stop and destroy must release the camera and leave
		// nothing queued on mWebHandler, so the two-second off timer cannot fire after the page is
		// gone.
		page.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse("the light's timer went with the page", ((android.os.Handler) field(page.get(), "mWebHandler")).hasMessagesOrCallbacks());
	}

	@Test
	public void videoPlaysAndClosesOnCompletionErrorOrNoUrl() throws Exception {
		startUi();
		// Code 1001 activates content 102, the video.
		hear(1001, 2);

		SonicContentVideoPlayerActivity player = open(SonicContentVideoPlayerActivity.class, 102);
		VideoView video = player.findViewById(R.id.sonic_content_video_surface);
		assertEquals(server.base() + "/content/opening.mp4", shadowOf(video).getVideoURIString());
		assertFalse(player.isFinishing());
		// The completion listener finishes the screen; a null player is enough for it.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		player = open(SonicContentVideoPlayerActivity.class, 102);
		video = player.findViewById(R.id.sonic_content_video_surface);
		// The error listener returns true and shows a toast with what and extra joined by a slash,
		// then finishes the screen.
		assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, -1004));
		assertEquals("Video error occured: 1/-1004", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());

		// Content 101 has no video url, so a player started for it finishes during setup.
		Intent noVideo = new Intent(Host.app(), SonicContentVideoPlayerActivity.class)
				.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 101L);
		assertTrue(Robolectric.buildActivity(SonicContentVideoPlayerActivity.class, noVideo).setup().get().isFinishing());
	}

	@Test
	public void activationsWhileTheUiIsAwayBecomeNotificationsAndDelayedOnesAlarms() throws Exception {
		startUi();
		// After shutdown and the services run, the UI has no foreground activity.
		SonicUI.get().shutdown();
		Host.runServices();
		// a background start of the engine, with the UI as its client and no activity
		Sonic.get().initialize(Host.app(), SonicUIInternal.getInternal(), GUID);
		Host.runServices();

		hear(1001, 2);
		// With no activity, each activation becomes a notification under NOTIFICATION_ID + content
		// id; here that is 12345779 for 101.
		Notification backstage = shadowOf(notifications()).getNotification(NOTIFICATION_ID + 101);
		assertEquals("Backstage Pass", shadowOf(backstage).getContentTitle().toString());
		assertEquals("Photos from backstage", shadowOf(backstage).getContentText().toString());
		assertEquals(R.drawable.sonic_notification_icon, backstage.getSmallIcon().getResId());
		// The notification's pending intent opens the content's screen with its id as the extra.
		Intent opens = shadowOf(backstage.contentIntent).getSavedIntent();
		assertEquals(SonicContentWebViewActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(101, contentId(opens));
		Intent video = shadowOf(shadowOf(notifications()).getNotification(NOTIFICATION_ID + 102).contentIntent).getSavedIntent();
		assertEquals(SonicContentVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		// Content 9 is built by hand with the IMAGECONTENT type, which has no screen, so
		// createNotification posts nothing under NOTIFICATION_ID + 9.
		SonicContent other = new SonicContent();
		other.setId(9);
		other.setTypeAlias("IMAGECONTENT");
		SonicUIInternal.getInternal().createNotification(other);
		assertNull("a type with no screen gives no notification", shadowOf(notifications()).getNotification(NOTIFICATION_ID + 9));

		// Code 3003 activates content 301, whose show time is in the future, so an alarm is set
		// for it instead of a notification.
		hear(3003, 1);
		Host.runServices();
		assertNull("no notification before its show time", shadowOf(notifications()).getNotification(NOTIFICATION_ID + 301));
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		SonicContent encore = Sonic.get().getContent(301);
		assertEquals(encore.getShowTime(), alarm.getTriggerAtMs());
		// The alarm is set more than 3500 seconds from now.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 3500 * 1000);

		// The show time is moved into the past and saved, so firing the alarm's operation by hand
		// delivers the notification now.
		encore.setShowTime(System.currentTimeMillis() - 1);
		DatabaseHelper.get().getContentDao().update(encore);
		alarm.operation.send();
		Host.await("delivery broadcast", () -> true);
		Host.runServices();
		Notification delivered = shadowOf(notifications()).getNotification(NOTIFICATION_ID + 301);
		assertEquals("Encore", shadowOf(delivered).getContentTitle().toString());
	}

	@Test
	public void autoEngageContentOpensWhileAnActivityIsSet() throws Exception {
		startUi();

		// Code 4004 activates content 401, marked auto-engage; it opens at once because Home is
		// the current activity.
		hear(4004, 1);

		Intent opened = nextStarted();
		assertEquals(SonicContentWebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(401, contentId(opened));
	}

	@Test
	public void offlineContentIsCachedAndBundlesUnpacked() throws Exception {
		startUi();
		String bundle = server.base() + "/content/backstage.zip";
		String video = server.base() + "/content/opening.mp4";

		// Both offline urls are downloaded after start, so the test waits until the cache holds
		// both files.
		Host.await("offline content cached",
				() -> SonicCache.get().cacheFileExists(bundle) && SonicCache.get().cacheFileExists(video));

		File cached = SonicCache.get().getCacheFile(video, null);
		// The video is cached under .cyberen/bundle on external storage, where setUp gave room.
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".cyberen/bundle"), cached.getParentFile());
		// 24 is the length of the video file the server serves.
		assertEquals(24, cached.length());
		// The zip's contents are unpacked into the folder that getCacheArchivePath gives for its
		// cache file.
		File index = new File(SonicCache.get().getCacheArchivePath(SonicCache.get().getCacheFile(bundle, null)), "index.html");
		assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("Backstage Pass"));
		assertTrue("with the bundle's other files", new File(index.getParentFile(), "style.css").exists());
	}

	@Test
	public void missingContentShowsAToastAndShutdownLetsTheUiGo() throws Exception {
		startUi();

		// 999 is not a known content, so showContent shows a toast and starts no screen.
		SonicUI.get().showContent(999);
		assertEquals("No content for activation", ShadowToast.getTextOfLatestToast());

		SonicUI.get().shutdown();
		Host.runServices();
		assertFalse(SonicUI.get().inForeground());
		SonicUI.get().showContentNavigator();
		// After shutdown the navigator is not started.
		assertNull(nextStarted());
		assertFalse(SonicInternal.getInternal().getPreferences().getBoolean(Constants.PREF_LISTENING_CURRENTLY_RUNNING, true));
		assertNull("database closed", DatabaseHelper.get());
		// Shutting the cache down must return in under 30000 ms rather than waiting out its
		// timeout.
		long start = System.currentTimeMillis();
		SonicCache.get().shutdown();
		assertTrue("the cache stops without waiting out its timeout", System.currentTimeMillis() - start < 30000);
	}

	@Test
	public void storageMovesOnWhenTheSavedFolderGoesOrFillsUp() throws Exception {
		// External storage reports zero free and available blocks and the files dir ample room, so
		// getStorageDirectory must choose the files dir.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		ShadowStatFs.registerStats(Host.app().getFilesDir(), 100000, 100000, 100000);
		String base = StorageUtil.getStorageDirectory(Host.app());
		assertTrue("a full card is passed over", base.startsWith(Host.app().getFilesDir().getAbsolutePath()));

		// After the chosen folder is deleted, asking again gives the same path, made again.
		StorageUtil.recursiveFileDelete(new File(base));
		assertEquals("a deleted folder is made again", base, StorageUtil.getStorageDirectory(Host.app()));
	}

	/**
	 * Saves a URLCONTENT whose fields set autoEngage to the string true, through createOrUpdate so
	 * the same id can be saved again, and returns an activation for it.
	 */
	private SonicActivation autoEngaged(long id) throws Exception {
		SonicContent content = new SonicContent();
		content.setId(id);
		content.setTypeAlias("URLCONTENT");
		content.setFieldsString("{\"autoEngage\":\"true\"}");
		DatabaseHelper.get().getContentDao().createOrUpdate(content);
		SonicActivation activation = new SonicActivation();
		activation.setContentId(id);
		return activation;
	}

	@Test
	public void autoEngageOpensOnePerBatchAndNeverTheSameTwice() throws Exception {
		startUi();
		List<SonicActivation> batch = List.of(autoEngaged(7), autoEngaged(8));
		List<Long> opened = new ArrayList<Long>();

		// Three rounds: 7 and 8 twice, then 8 alone. Round one opens only 7, one per batch; round
		// two opens 8, since 7 was already opened; round three opens nothing, since 8 was opened.
		// That gives [7, 8].
		for (int i = 0; i < 3; i++) {
			SonicUIInternal.getInternal().didReceiveActivations(Sonic.get(), i < 2 ? batch : batch.subList(1, 2));
			// Drains every intent started in the round, so a second start within one batch would
			// show up in the list.
			for (Intent intent; (intent = nextStarted()) != null;) {
				opened.add(contentId(intent));
			}
		}

		assertEquals(List.of(7L, 8L), opened);
	}

	@Test
	public void cyberenUrlsAreParsedIntoActionAndParams() throws Exception {
		WebView view = webView(openSetlist());
		String id = Sonic.get().getDeviceId(Host.app());

		// the padding, left raw, is cut by the params split and the json still decodes
		String json = Base64.getEncoder().encodeToString("{\"callback\":\"cb\"}".getBytes(StandardCharsets.UTF_8));
		// The test only covers the padding case if the encoded json ends in =.
		assertTrue(json.endsWith("="));
		// Scheme and action are matched without regard to case, the host and path before the
		// action are passed over, and a parameter other than json is skipped.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"CYBEREN://sonic/page/GetUUID?from=link&json=" + json));
		assertEquals("javascript:cb('" + id + "');", shadowOf(view).getLastLoadedUrl());

		// %%% cannot be decoded; the client still reports the URL handled, and the last load is
		// still the earlier callback.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "cyberen://action/getuuid?json=%%%"));
		assertEquals("a bad param runs nothing", "javascript:cb('" + id + "');", shadowOf(view).getLastLoadedUrl());
		// A plain http link is loaded in the page, and the client still returns true.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.example.com/next"));
		assertEquals("other links load in the page", "http://www.example.com/next", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void zipUnpackKeepsFoldersAndHonoursItsFlags() throws Exception {
		File dir = Host.app().getCacheDir();
		// The zip holds one file at the top and one in a subfolder.
		File zip = new File(dir, "bundle.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("index.html"));
		out.write("new".getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry("img/a.png"));
		out.write(1);
		out.close();
		File into = new File(dir, "out/unpack");

		// out/unpack does not exist yet; with the third argument false no folder is made, and the
		// call returns false.
		assertFalse("no directory made unless asked", ZipHelper.extractZipFile(zip, into, false, true));
		// With the third argument true the folders are made, and img/a.png keeps its subfolder.
		assertTrue(ZipHelper.extractZipFile(zip, into, true, true));
		assertEquals(1, new File(into, "img/a.png").length());
		// index.html is changed on disk, so the effect of the overwrite flag can be seen.
		Files.write(new File(into, "index.html").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// With the fourth argument false, existing files are kept: index.html still holds old.
		assertTrue(ZipHelper.extractZipFile(zip, into, false, false));
		assertEquals("old", new String(Files.readAllBytes(new File(into, "index.html").toPath()), StandardCharsets.UTF_8));
		// With it true, index.html is overwritten back to new.
		assertTrue(ZipHelper.extractZipFile(zip, into, false, true));
		assertEquals("new", new String(Files.readAllBytes(new File(into, "index.html").toPath()), StandardCharsets.UTF_8));
	}
}
