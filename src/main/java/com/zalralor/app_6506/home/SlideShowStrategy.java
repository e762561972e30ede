/*
 * Cycles one image view through the pictures on a Handler timer; the list must not be empty, as
 * the position arithmetic divides by its size.
 */
package com.zalralor.app_6506.home;

import android.content.Context;
import android.os.Handler;

import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.List;

/**
 * Shows the home pictures one after another, each for a few seconds.
 */
public class SlideShowStrategy extends AbstractHomeStrategy {
	static final long SLIDE_MILLIS = 5000;

	private final Handler handler = new Handler();
	private ThreadedImageView slide;
	private int current;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			slide.setImageUrl(imageUrl(current));
			current = (current + 1) % photos.size();
			handler.postDelayed(this, SLIDE_MILLIS);
		}
	};

	public SlideShowStrategy(Context context, AbstractHome home, List<DataRow> photos) {
		super(context, home, photos);
	}

	@Override
	public void init() {
		slide = new ThreadedImageView(home);
		show(slide);
		next.run();
	}

	@Override
	public void resume() {
		handler.removeCallbacks(next);
		// Steps back one so the picture shown before recycle comes again: with 3 pictures and
		// current 0 (index 2 last shown), (0 + 3 - 1) % 3 = 2.
		current = (current + photos.size() - 1) % photos.size();
		next.run();
	}

	@Override
	public void recycle() {
		handler.removeCallbacks(next);
		slide.recycle(true);
	}
}
