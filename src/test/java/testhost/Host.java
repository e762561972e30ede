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
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(cls, intent).create().get();
			if (service instanceof WakefulIntentService) {
				((WakefulIntentService) service).onHandleIntent(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sets a static field, e.g. to drop a singleton. */
	public static void setStatic(Class<?> cls, String field, Object value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static void resetSdk() throws Exception {
		setStatic(com.cyberen.sdk.core.internal.SonicInternal.class, "gInstance", null);
		setStatic(com.cyberen.sdk.core.internal.db.DatabaseHelper.class, "gInstance", null);
		setStatic(net.openudid.android.OpenUDID.class, "gOpenUDID", null);
		setStatic(com.cyberen.sdk.ui.internal.SonicUIInternal.class, "gInstance", null);
		setStatic(com.cyberen.sdk.ui.internal.cache.SonicCache.class, "gInstance", null);
	}
}
