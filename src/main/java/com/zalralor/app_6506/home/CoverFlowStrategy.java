/*
 * Shows the pictures through a cover-flow adapter that reads each row's image URL and adds
 * reflections; init must run before resume or recycle, since both use the adapter it creates.
 */
package com.zalralor.app_6506.home;

import android.content.Context;

import com.zalralor.app_6506.R;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.models.DataRow;

import java.util.List;

/**
 * Shows the home pictures as a cover flow with reflections.
 */
public class CoverFlowStrategy extends AbstractHomeStrategy {
	private SimpleCoverFlowAdapter adapter;

	public CoverFlowStrategy(Context context, AbstractHome home, List<DataRow> photos) {
		super(context, home, photos);
	}

	@Override
	public void init() {
		adapter = new SimpleCoverFlowAdapter(home, context.getString(R.string.K_IMG));
		adapter.setWithReflection(true);
		adapter.setItems(photos);
		CoverFlow coverFlow = new CoverFlow(home);
		coverFlow.setAdapter(adapter);
		show(coverFlow);
	}

	@Override
	public void resume() {
		// Telling the adapter its data changed makes the cover flow ask for its views again after
		// recycle.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void recycle() {
		adapter.recycle(true);
	}
}
