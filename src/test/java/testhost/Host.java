package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cyberen.sdk.core.internal.WakefulIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the device does for the app under Robolectric: runs the services it starts, idles the main
 * looper while background work finishes, and clears the process-wide singletons between tests.
 */
public final class Host {

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs every service intent the app has started so far, in order. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// Reads the queue again each round, so services started while an intent is handled also
		// run in this call; returns once none is left.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// The intent must name its component; an intent without one throws here.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(cls, intent).create().get();
			// Only WakefulIntentService subclasses have their intent handled, here on the calling
			// thread; other services are only created.
			if (service instanceof WakefulIntentService) {
				((WakefulIntentService) service).onHandleIntent(intent);
			}
			// Runs what handling the intent posted to the main looper before the next intent is
			// taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until the condition holds, failing after thirty seconds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idles before each check, so main-looper work the condition depends on has run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so one that holds on the last round
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// Gives background threads time to progress between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Sets a static field, e.g. to drop a singleton. */
	public static void setStatic(Class<?> cls, String field, Object value) throws Exception {
		// Only fields declared in cls itself are found, and the field must be static; an instance
		// field throws NullPointerException on the null object.
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Drops the app's singletons and keeps the stand-in server's configuration, as Main does. */
	public static void resetApp() throws Exception {
		resetSdk();
		for (Class<?> cls : new Class<?>[] { com.zalralor.helpers.ConfigurationManager.class,
				com.zalralor.cache.ImageAccess.class, com.zalralor.cache.DataAccess.class,
				com.zalralor.helpers.HttpClient.class, com.zalralor.helpers.LockedContentManager.class }) {
			setStatic(cls, "instance", null);
		}
		setStatic(com.zalralor.helpers.AppContext.class, "context", app());
		setStatic(com.zalralor.helpers.ThemeManager.class, "context", app());
		setStatic(com.zalralor.helpers.LocationHelper.class, "recentLocation", null);
		((java.util.List<?>) get(com.zalralor.helpers.LocationHelper.class, "listeners")).clear();
		// Comes after the singletons are dropped, so dropping them cannot undo it.
		keepConfig();
		// The device binds the app's own services.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app(), com.zalralor.streaming.MediaPlayerService.class),
				Robolectric.buildService(com.zalralor.streaming.MediaPlayerService.class).create().get().onBind(null));
		// The session tracker is made once per process: give it a new tracker's state.
		java.lang.reflect.Constructor<com.zalralor.session.SessionTracker> make =
				com.zalralor.session.SessionTracker.class.getDeclaredConstructor();
		make.setAccessible(true);
		// Made only to copy from: the object SessionTracker.get() returns stays the same, so
		// references to it held elsewhere see the new state.
		com.zalralor.session.SessionTracker fresh = make.newInstance();
		com.zalralor.session.SessionTracker tracker = com.zalralor.session.SessionTracker.get();
		for (Field f : com.zalralor.session.SessionTracker.class.getDeclaredFields()) {
			if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				// The old executor is stopped first, waiting up to ten seconds, so its queued work
				// does not run against the new state; if it has not ended by then, the reset goes
				// on anyway. The fresh tracker's executor is then taken over.
				if (tracker != fresh && f.getName().equals("executor") && f.get(tracker) != null) {
					java.util.concurrent.ExecutorService executor = (java.util.concurrent.ExecutorService) f.get(tracker);
					executor.shutdownNow();
					executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
				}
				f.set(tracker, f.get(fresh));
			}
		}
	}

	/** Answers Home's prompts so that none shows. */
	public static void noPrompts() throws Exception {
		// keepConfig rebuilds from the data file, so changes made by an earlier keepConfig call
		// are lost.
		keepConfig("kOfflineMode", "none");
		com.zalralor.helpers.PreferenceManager prefs = new com.zalralor.helpers.PreferenceManager();
		prefs.setBooleanPreference("declined_push", true);
		prefs.setBooleanPreference("is_already_run", true);
	}

	/** Keeps the stand-in server's configuration with the given key, value pairs changed. */
	public static com.zalralor.helpers.ConfigurationManager keepConfig(String... keyValues) throws Exception {
		// Starts the server if needed and writes its base URL wherever the file has {base}.
		String plist = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/config.plist")),
				"UTF-8").replace("{base}", standin.StandInServer.start().base());
		// Arguments come in key, value pairs; an odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			// Key and value become a regex and its replacement, so regex characters, '$' and '\'
			// in them are not taken literally. Only the first matching entry changes; a key that
			// is absent, or not written this way, leaves the file as it was. E.g. kOfflineMode,
			// none gives <key>kOfflineMode</key><string>none</string>.
			plist = plist.replaceFirst("<key>" + keyValues[i] + "</key><string>[^<]*</string>",
					"<key>" + keyValues[i] + "</key><string>" + keyValues[i + 1] + "</string>");
		}
		return com.zalralor.helpers.ConfigurationManager.update(app(), plist.getBytes("UTF-8"));
	}

	/** An instance field of the object, declared in its class or a superclass. */
	public static Object field(Object object, String name) throws Exception {
		// Searches from the object's class upward; the first class declaring the name wins, so a
		// subclass field hides a superclass field of the same name.
		for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field f = cls.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		// Reached only when no class up to Object declares the name.
		throw new NoSuchFieldException(name);
	}

	/**
	 * Reads a static field declared in cls itself; superclasses are not searched.
	 */
	public static Object get(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Draws the window into target/screens/NAME.png. */
	public static void screenshot(android.view.Window window, String name) throws Exception {
		android.view.View root = window.getDecorView();
		android.util.DisplayMetrics metrics = root.getResources().getDisplayMetrics();
		// Measured and laid out at exactly the display size before drawing, so the image has that
		// size whatever layout the window had before.
		root.measure(android.view.View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, android.view.View.MeasureSpec.EXACTLY));
		root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
				android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		java.io.File dir = new java.io.File("target/screens");
		// The folder is relative to the working directory; one that already exists is kept.
		dir.mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static void resetSdk() throws Exception {
		// With gOpenUDID cleared, the next syncContext reads the id back from preferences.
		setStatic(com.cyberen.sdk.core.internal.SonicInternal.class, "gInstance", null);
		setStatic(com.cyberen.sdk.core.internal.db.DatabaseHelper.class, "gInstance", null);
		setStatic(net.openudid.android.OpenUDID.class, "gOpenUDID", null);
		setStatic(com.cyberen.sdk.ui.internal.SonicUIInternal.class, "gInstance", null);
		setStatic(com.cyberen.sdk.ui.internal.cache.SonicCache.class, "gInstance", null);
	}
}
