/*
 * A frame holding an image with a spinner centred over it. setImageUrl shows the spinner and loads
 * the bitmap from ImageAccess on a new thread, then posts the result back, where it is shown only
 * if the URL is still the latest one requested. recycle drops and recycles the current bitmap.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.StringHelper;

/**
 * Shows a spinner while its image loads from the image cache on a background thread, then the
 * image.
 */
public class ThreadedImageView extends FrameLayout {
	public static final String TAG = ThreadedImageView.class.getName();

	private final ImageView image;
	private final ProgressBar progress;
	/**
	 * The latest requested URL, checked by each finished load. It is set to null by recycle(true).
	 */
	private String url;

	public ThreadedImageView(Context context) {
		super(context);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progress = new ProgressBar(context);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setImageUrl(final String imageUrl) {
		url = imageUrl;
		// The spinner is shown again for each new request, even when an image is already
		// displayed.
		progress.setVisibility(VISIBLE);
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the background thread. The image and spinner are touched only in the
				// posted Runnable.
				final Bitmap bitmap = ImageAccess.getInstance().getImage(imageUrl, getContext());
				post(new Runnable() {
					@Override
					public void run() {
						// Drops stale results. If A and then B are requested and A finishes last,
						// A is ignored. After recycle(true), every pending load is ignored.
						if (imageUrl.equals(url)) {
							progress.setVisibility(GONE);
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		}, StringHelper.build(TAG, "->", imageUrl)).start();
	}

	/** Frees the image's bitmap; with recycleAll the view forgets its URL too. */
	public void recycle(boolean recycleAll) {
		Drawable drawable = image.getDrawable();
		// The drawable is detached before its bitmap is recycled, so the view never draws a
		// recycled bitmap.
		image.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
		if (recycleAll) {
			url = null;
		}
	}
}
