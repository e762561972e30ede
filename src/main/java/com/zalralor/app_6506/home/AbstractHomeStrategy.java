package com.zalralor.app_6506.home;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalralor.app_6506.R;
import com.zalralor.models.DataRow;

import java.util.List;

/**
 * Base of the home strategies: the home's pictures, and the view shown in its window container.
 */
public abstract class AbstractHomeStrategy implements IHomeStrategy {
	protected final Context context;
	protected final AbstractHome home;
	protected final List<DataRow> photos;

	public AbstractHomeStrategy(Context context, AbstractHome home, List<DataRow> photos) {
		this.context = context;
		this.home = home;
		this.photos = photos;
	}

	/**
	 * The picture URL of the row at the position, under the K_IMG key. The position must lie
	 * within photos.
	 */
	protected String imageUrl(int position) {
		return photos.get(position).getValue(R.string.K_IMG);
	}

	/** Puts the strategy's view into the home's window container, filling it. */
	protected void show(View view) {
		// Index 0 puts the view beneath the container's other children, so whatever is already
		// there stays on top.
		home.windowContainer.addView(view, 0, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/** Stops the strategy for good and frees its bitmaps. */
	public void shutdownBitmapManager() {
		recycle();
	}
}
