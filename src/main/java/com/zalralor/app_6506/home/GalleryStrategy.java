package com.zalralor.app_6506.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the home pictures in a swipeable gallery, one screen each.
 */
public class GalleryStrategy extends AbstractHomeStrategy {
	private final List<ThreadedImageView> shown = new ArrayList<ThreadedImageView>();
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
				ThreadedImageView view = convertView instanceof ThreadedImageView
						? (ThreadedImageView) convertView : new ThreadedImageView(home);
				view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
				view.setImageUrl(imageUrl(position));
				if (!shown.contains(view)) {
					shown.add(view);
				}
				return view;
			}
		});
		show(gallery);
	}

	@Override
	public void resume() {
		((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void recycle() {
		for (ThreadedImageView view : shown) {
			view.recycle(true);
		}
	}
}
