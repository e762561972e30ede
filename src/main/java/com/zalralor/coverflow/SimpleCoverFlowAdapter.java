/*
 * Turns DataRow items into ImageViews for a CoverFlow. Each view starts with the theme's default
 * image and then gets its bitmap from the ImageAccess cache, either at once or from a callback
 * once loading ends. The bitmap is sized for the layout, optionally with a reflection, and the
 * size is converted from dp to pixels. Views that the base class hands back, or that sit far off
 * the left edge of the screen, have their bitmaps hard-recycled to free memory.
 */
package com.zalralor.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

public class SimpleCoverFlowAdapter extends AbstractCoverFlowAdapter {

	public static final String TAG = SimpleCoverFlowAdapter.class.getName();

	/**
	 * Handed to the base class through getRecycleCount; setRecycleCnt can change it.
	 */
	private int recycleCnt = 12;
	/**
	 * Passed to GraphicsHelper.makeRefelctedImageView as the reflection share, while the layout
	 * height still grows by a fixed half of the image height.
	 */
	private float reflectionPercent = .33f;
	private String imageKey;
	private Drawable defaultImage;

	public SimpleCoverFlowAdapter(Context context, String imageKey) {
		super(context);
		this.imageKey = imageKey;
		defaultImage = ThemeManager.getDefaultImage();
	}

	@Override
	protected View makeView(final int index, View recycled) {
		// A new view is made on every call. The recycled view is never reused; the hard recycle
		// below only frees its bitmap, so that view must not be drawn again.
		final ImageView imageView = new ImageView(context);

		Logger.logd(TAG, StringHelper.build("makeView() with index: ", String.valueOf(index)));

		recycleView(recycled, true);

		// The default image stays in place when the row has no URL or when the cache returns a
		// null bitmap.
		imageView.setImageDrawable(defaultImage);
		imageView.setLayoutParams(new CoverFlow.LayoutParams(CoverFlow.LayoutParams.WRAP_CONTENT, CoverFlow.LayoutParams.WRAP_CONTENT));

		final DataRow row = items.get(index);
		final String url = row.getValue(imageKey);

		if (!Utils.isEmpty(url)) {

			final ImageAccess images = ImageAccess.getInstance();

			// A cached image is applied at once. Otherwise ImageAccess.put loads it and runs the
			// callback, which reads the bitmap back from the cache through populateView.
			if (images.exists(url)) {
				populateView(imageView, url);
			} else {
				images.put(url, context, true, new Runnable() {
					public void run() {
						populateView(imageView, url);
					}
				});
			}
		}

		return imageView;
	}

	// Populates the view with the bitmap once
	// the threaded image loader does its thing.
	private void populateView(final ImageView imageView, final String url) {
		Bitmap bm = ImageAccess.getInstance().getImage(url, context);

		if (bm != null) {

			if (Validator.isMoroImageUrl(url)) {
				int bmWidth = bm.getWidth();
				int bmHeight = bm.getHeight();

				// Images whose URL passes isMoroImageUrl keep their own size. Example: a 200x300
				// bitmap with reflection gets a 200x450 layout before the dp conversion.
				if (withReflection) {
					bm = GraphicsHelper.makeRefelctedImageView(bm, 4, reflectionPercent);
					bmHeight += bmHeight / 2;
				}

				// Convert DPs to pixels
				bmWidth = Utils.dpsToPixels(bmWidth);
				bmHeight = Utils.dpsToPixels(bmHeight);

				imageView.setLayoutParams(new CoverFlow.LayoutParams(bmWidth, bmHeight));
				imageView.setImageBitmap(bm);
			} else {
				sizeNonMoroBitmap(imageView, bm);
			}
		}
	}

	/**
	 * Scales a bitmap to fit CoverFlow.DEFAULT_SIZE, recycles the source unless it already had that
	 * size and sets the view to the scaled size.
	 */
	private void sizeNonMoroBitmap(final ImageView imageView, Bitmap bm) {
		
		Point p = Utils.calculateSize(new Point(bm.getWidth(), bm.getHeight()), CoverFlow.DEFAULT_SIZE);

		Logger.logd(TAG, StringHelper.build("Orig Size: ", String.valueOf(bm.getWidth()), "-", String.valueOf(bm.getHeight()),
				"   Scaled To: ", String.valueOf(p.x), "-", String.valueOf(p.y)));

		Bitmap scaledBm = GraphicsHelper.getScaledBitmap(bm, p.x, p.y);
		
		// The source bitmap is recycled right after scaling, so it must not be used again. Scaling to
		// the same size returns the source itself, which is then kept.
		if (scaledBm != bm) {
			bm.recycle();
		}

		if (withReflection) {
			scaledBm = GraphicsHelper.makeRefelctedImageView(scaledBm, 4, reflectionPercent);
			// The reflection adds half the scaled height to the layout, so a 150x200 result
			// becomes 150x300 before the conversion to pixels.
			p.y += p.y / 2;
		}

		// Convert DPs to pixels
		p.x = Utils.dpsToPixels(p.x);
		p.y = Utils.dpsToPixels(p.y);

		imageView.setLayoutParams(new CoverFlow.LayoutParams(p.x, p.y));
		imageView.setImageBitmap(scaledBm);
	}

	@Override
	public void recycle(boolean recycleAll) {

		// Every tracked view goes through recycleView with the caller's flag. The map is then
		// cleared, including views that kept their bitmaps, so none of them is tracked again.
		int cnt = views.size();

		for (int i = 0; i < cnt; i++) {
			int index = views.keyAt(i);
			View view = views.get(index);
			recycleView(view, recycleAll);
		}

		views.clear();
	}

	private void recycleView(View view, boolean recycleAll) {

		if (view != null) {
			try {

				int[] location = new int[2];
				view.getLocationOnScreen(location);

				// Unless recycleAll is set, only views whose left edge lies more than 250 screen
				// pixels past the left of the screen lose their bitmaps.
				if (recycleAll || location[0] < -250) {

					if (view instanceof ImageView) {
						Drawable image = ((ImageView) view).getDrawable();

						// Only bitmap-backed drawables are freed, and a view still showing a
						// recycled bitmap fails on its next draw.
						if (image instanceof BitmapDrawable) {
							((BitmapDrawable) image).getBitmap().recycle();
							Logger.logd(TAG, "-> hard recycle bitmap");
						}

					} else if (view instanceof ThreadedImageView) {
						((ThreadedImageView) view).recycle(true);
					}
				}
			} catch (Exception e) {
				// Failures are logged and swallowed, so one bad view does not stop the loop in
				// recycle.
				Logger.loge(TAG, e.toString());
			}
		}
	}

	public void setReflectionPercent(float reflectionPercent) {
		this.reflectionPercent = reflectionPercent;
	}

	@Override
	protected int getRecycleCount() {
		return recycleCnt;
	}

	public void setRecycleCnt(int recycleCnt) {
		this.recycleCnt = recycleCnt;
	}
}
