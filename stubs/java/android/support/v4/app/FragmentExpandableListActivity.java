package android.support.v4.app;

import android.app.ExpandableListActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;

/**
 * Stand-in for ActionBarSherlock 3's support FragmentExpandableListActivity: FragmentActivity's
 * action bar and menu bridge on the platform expandable list activity.
 */
public class FragmentExpandableListActivity extends ExpandableListActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(FragmentActivity.wrap(Menu.class, menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(FragmentActivity.wrap(MenuItem.class, item));
	}
}
