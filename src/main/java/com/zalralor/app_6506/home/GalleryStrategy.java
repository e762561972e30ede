/*
 * Shows one full-size image view per picture in a Gallery, making each view the first time its
 * position is asked for and keeping it in a sparse array by position. resume and recycle walk that
 * same array, so they touch only the positions already shown; init must run first.
 */
package com.zalralor.app_6506.home;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.List;

/**
 * Shows the home pictures in a swipeable gallery, one screen each.
 */
public class GalleryStrategy extends AbstractHomeStrategy {
	/**
	 * Views made so far, keyed by picture position; entries are never removed, so it grows to at
	 * most photos.size().
	 */
	private final SparseArray<ThreadedImageView> shown = new SparseArray<ThreadedImageView>();
	private Gallery gallery;

	public GalleryStrategy(Context context, AbstractHome home, List<DataRow> photos) {
		super(context, home, photos);
	}

	@Override
	public void init() {
		gallery = new Gallery(home);
		gallery.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public Object getItem(int position) {
				return photos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Gallery never hands a view back, so each position keeps the one view made for it.
				ThreadedImageView view = shown.get(position);
				if (view == null) {
					view = new ThreadedImageView(home);
					view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
					view.setImageUrl(imageUrl(position));
					shown.put(position, view);
				}
				return view;
			}
		});
		show(gallery);
	}

	@Override
	public void resume() {
		for (int i = 0; i < shown.size(); i++) {
			// keyAt gives the position, so each kept view is pointed again at its own picture's
			// URL.
			shown.valueAt(i).setImageUrl(imageUrl(shown.keyAt(i)));
		}
	}

	@Override
	public void recycle() {
		for (int i = 0; i < shown.size(); i++) {
			shown.valueAt(i).recycle(true);
		}
	}
}
