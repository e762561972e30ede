package com.zalralor.framework;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List form of AbstractFragmentActivity: the same setup, and the list of the screen's layout, the
 * ListView with id android.R.id.list.
 */
public abstract class AbstractFragmentListActivity extends AbstractFragmentActivity {

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
