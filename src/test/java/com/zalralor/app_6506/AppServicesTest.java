/*
 * Checks the app's shared services against a StandInServer, resetting the app before each test. It
 * covers the configuration read back from the app's files, every public static theme method, the
 * image cache's disk-then-network lookup, and how SessionTracker buffers sessions and uploads them
 * gzipped. The session tests decode the session_log part of each upload body the server recorded
 * with sessionLog. They read the tracker's private sessions list by reflection to tell when its
 * buffer is empty.
 */
package com.zalralor.app_6506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalralor.cache.ImageAccess;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import standin.StandInServer;
import testhost.Host;

/**
 * The app's shared services: configuration, theme, image cache and session tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Host.resetApp();
	}

	@Test
	public void configurationIsKeptAndServed() throws Exception {
		// Clears the singleton so getConfig builds a new ConfigurationManager instead of returning
		// one left by an earlier test.
		Host.setStatic(ConfigurationManager.class, "instance", null);
		ConfigurationManager confMan = ConfigurationManager.getConfig(Host.app());

		assertNotNull("read back from the app's files", confMan);
		assertEquals("The Zalralors", confMan.getBandName());
		assertEquals(1, confMan.getTier());
		assertTrue(confMan.isMailingList());
		assertEquals(0xFF2C3E50, confMan.getListColorOdd());
		assertEquals(0x801A252F, confMan.getWindowBackground());
		// getValue returns the given default for a missing key, and the empty string when no
		// default is given.
		assertEquals("coverflow", confMan.getValue("kMissing", "coverflow"));
		assertEquals("", confMan.getValue("kMissing"));
		assertEquals("admob", confMan.getAdData().getValue("provider"));
		assertNull(confMan.getAdDataParams());
		assertEquals(0xFF2C3E50, confMan.getLauncherData().getInt("footer_rgba"));
		assertEquals(server.base() + "/apps/6506/home.plist", confMan.getHomePicturesUrl());
		// getTrackUrl adds the source and the URL-encoded id as query parameters; the space in a b
		// becomes %20.
		assertEquals(server.base() + "/apps/6506/track?src=Popup-Tapped&id=a%20b", confMan.getTrackUrl("Popup-Tapped", "a b"));
	}

	@Test
	public void themeBuildsEveryDrawableAndColourFromTheConfiguration() throws Exception {
		// Calls every public static method of ThemeManager, ListBubble and Button by reflection,
		// so a newly added method is covered without a change here.
		for (Class<?> cls : new Class<?>[] { ThemeManager.class, ThemeManager.ListBubble.class, ThemeManager.Button.class }) {
			for (Method method : cls.getDeclaredMethods()) {
				if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
					// Arguments are chosen by parameter type: an int gets a drawable id, a boolean
					// true, an Integer a colour, and any other type 1f.
					Object[] args = new Object[method.getParameterCount()];
					for (int i = 0; i < args.length; i++) {
						Class<?> type = method.getParameterTypes()[i];
						args[i] = type == int.class ? (Object) R.drawable.icon : type == boolean.class ? (Object) true
								: type == Integer.class ? (Object) Color.RED : type == Float.class ? (Object) 1f : (Object) 1f;
					}
					assertNotNull(method.toString(), method.invoke(null, args));
				}
			}
		}
		assertEquals(0x801A252F, ThemeManager.getWindowBackground().getColor());
		assertEquals(0xFFF1C40F, ThemeManager.getInfoColor());
		assertEquals("#C0392B", ThemeManager.getLiveNationTheme().get("kButtonColorStart"));
	}

	@Test
	public void imageCacheReadsDiskThenNetwork() throws Exception {
		ImageAccess images = ImageAccess.getInstance();
		String url = server.base() + "/images/photo2.png";
		// Requests so far, to show that the first get fetches once and the second reads from disk.
		int fetched = server.requests("/images/photo2.png").size();
		assertFalse(images.exists(url));

		Bitmap fromNetwork = images.getImage(url, Host.app());
		assertEquals(320, fromNetwork.getWidth());
		assertTrue(images.exists(url));
		assertEquals(fetched + 1, server.requests("/images/photo2.png").size());

		Bitmap fromDisk = images.getImage(url, Host.app());
		// The image read back from disk still has the expected pixel colour.
		assertEquals(Color.rgb(39, 174, 96), fromDisk.getPixel(10, 10));
		assertEquals("no second download", fetched + 1, server.requests("/images/photo2.png").size());
		// The cache file is named by the url's hashCode.
		assertTrue(images.getImagePath(url).endsWith("/" + url.hashCode()));

		images.clearCache();
		assertFalse(images.exists(url));
		// A url the server does not serve gives null and no cache entry.
		assertNull(images.getImage(server.base() + "/images/missing.png", Host.app()));
		assertFalse(images.exists(server.base() + "/images/missing.png"));

		// The plist is served but does not decode as an image, so nothing is kept and getImagePath
		// returns null.
		String notAnImage = server.base() + "/apps/6506/home.plist";
		assertNull(images.getImage(notAnImage, Host.app()));
		assertFalse("bytes that do not decode leave no cache file", images.exists(notAnImage));
		assertNull(images.getImagePath(notAnImage));
		assertFalse(images.exists(notAnImage));

		// One byte written over the cache file named by the url's hash makes a file that does not
		// decode; getImage then fetches again and returns a bitmap.
		java.nio.file.Files.write(new java.io.File(Host.app().getCacheDir(), String.valueOf(url.hashCode())).toPath(), new byte[] { 1 });
		assertNotNull("a cache file that does not decode is fetched again", images.getImage(url, Host.app()));
	}

	private List<StandInServer.Request> sessionUploads() {
		return server.requests("/apps/6506/sessions");
	}

	private JSONArray sessionLog(StandInServer.Request upload) throws Exception {
		byte[] body = upload.body;
		String text = new String(body, "ISO-8859-1");
		// The body is read as ISO-8859-1 so each byte maps to one char and string indexes equal
		// byte offsets; the part starts after the blank line that follows session_log and ends
		// before the last boundary's CRLF.
		int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"session_log\"")) + 4;
		int end = text.lastIndexOf("\r\n--");
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body, start, end - start));
		return new JSONArray(new String(gzip.readAllBytes(), "UTF-8"));
	}

	@Test
	public void sessionsGoUpCompressedPastTheLimitAndAtShutdown() throws Exception {
		SessionTracker tracker = SessionTracker.get();
		int before = sessionUploads().size();
		// Three stopped sessions stay under the upload limit; the sleep gives any upload time to
		// start before the count is checked.
		for (int i = 0; i < 3; i++) {
			tracker.stopSession(tracker.newSession(server.base() + "/apps/6506/home.plist", Home.class));
		}
		Thread.sleep(200);
		assertEquals("three sessions stay buffered", before, sessionUploads().size());

		// The fourth session crosses the limit, and all four go up in one upload, the newest last.
		tracker.stopSession(tracker.newSession(server.base() + "/apps/6506/news.plist", Main.class));
		Host.await("upload past the limit", () -> sessionUploads().size() == before + 1);
		JSONArray log = sessionLog(sessionUploads().get(before));
		assertEquals(4, log.length());
		assertEquals("/apps/6506/news.plist", log.getJSONObject(3).getString("SessionURL"));
		Host.await("buffer cleared", () -> buffered(tracker) == 0);

		// A lone session is buffered and then sent by shutdown in an upload of its own.
		Session last = tracker.newSession("/apps/6506/home.plist", Home.class);
		tracker.stopSession(last);
		tracker.shutdown();
		Host.await("the rest at shutdown", () -> sessionUploads().size() == before + 2);
		assertEquals(1, sessionLog(sessionUploads().get(before + 1)).length());
		// Joins the shutdown timer thread, so it does not run on into the next test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SessionTracker Shutdown Timer")) {
				thread.join();
			}
		}
	}

	@Test
	public void aSessionStoppedDuringAnUploadGoesUpNext() throws Exception {
		SessionTracker tracker = SessionTracker.get();
		int before = sessionUploads().size();
		synchronized (server) {
			// Four sessions start an upload; the fifth is stopped while a thread's stack shows
			// that upload in progress, and it must go up in a second upload of its own.
			for (int i = 0; i < 4; i++) {
				tracker.stopSession(tracker.newSession("/apps/6506/home.plist", Home.class));
			}
			Host.await("upload under way", () -> Thread.getAllStackTraces().values().stream()
					.anyMatch(stack -> Arrays.toString(stack).contains("MultipartPostRequest.upload")));
			tracker.stopSession(tracker.newSession("/apps/6506/news.plist", Main.class));
		}
		Host.await("all sent", () -> buffered(tracker) == 0);
		assertEquals(before + 2, sessionUploads().size());
		assertEquals(4, sessionLog(sessionUploads().get(before)).length());
		assertEquals("/apps/6506/news.plist", sessionLog(sessionUploads().get(before + 1)).getJSONObject(0).getString("SessionURL"));
	}

	/**
	 * Reads the size of the tracker's private sessions list; a reflection failure becomes an
	 * AssertionError, which fails the test.
	 */
	private static int buffered(SessionTracker tracker) {
		try {
			java.lang.reflect.Field sessions = SessionTracker.class.getDeclaredField("sessions");
			sessions.setAccessible(true);
			return ((List<?>) sessions.get(tracker)).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void failedSessionUploadIsRetriedOnceThenDropped() throws Exception {
		SessionTracker tracker = SessionTracker.get();
		int before = sessionUploads().size();
		// The next two uploads fail, so the first batch and its single retry both fail, and the
		// batch is dropped.
		server.failNext("/apps/6506/sessions", 2);
		for (int i = 0; i < 4; i++) {
			tracker.stopSession(tracker.newSession("/apps/6506/home.plist", Home.class));
		}
		Host.await("two attempts", () -> sessionUploads().size() == before + 2);
		Host.await("batch dropped", () -> buffered(tracker) == 0);

		// Four more sessions form the next batch; its log holds 4 entries, none of them from the
		// dropped batch.
		tracker.stopSession(tracker.newSession("/apps/6506/home.plist", Home.class));
		for (int i = 0; i < 3; i++) {
			tracker.stopSession(tracker.newSession("/apps/6506/home.plist", Home.class));
		}
		Host.await("next batch", () -> sessionUploads().size() == before + 3);
		assertEquals("the failed batch was dropped", 4, sessionLog(sessionUploads().get(before + 2)).length());
	}
}
