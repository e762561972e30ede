package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Stand-in for ActionBarSherlock 3's support FragmentActivity: the platform activity, its action bar
 * as getSupportActionBar(), and the options menu handed to the support-typed menu methods.
 */
public class FragmentActivity extends Activity {

	public ActionBar getSupportActionBar() {
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(wrap(Menu.class, menu));
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(wrap(Menu.class, menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(wrap(MenuItem.class, item));
	}

	/** The platform object seen through its support interface. */
	static <T> T wrap(Class<T> supportType, final Object platform) {
		return supportType.cast(Proxy.newProxyInstance(supportType.getClassLoader(), new Class<?>[] { supportType },
				(proxy, method, args) -> {
					try {
						return method.invoke(platform, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}
}
