package com.zalralor.coverflow;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter of the cover flow: keeps the views it made by position and hands a subclass the
 * view that has fallen getRecycleCount() positions behind, to free, when it makes a new one.
 */
public abstract class AbstractCoverFlowAdapter extends BaseAdapter {
	protected Context context;
	protected List<DataRow> items = new ArrayList<DataRow>();
	protected SparseArray<View> views = new SparseArray<View>();
	protected boolean withReflection;

	public AbstractCoverFlowAdapter(Context context) {
		this.context = context;
	}

	/**
	 * recycled is the view that fell behind, or null when there is none. The subclass may free it
	 * or reuse it.
	 */
	protected abstract View makeView(int index, View recycled);

	public abstract void recycle(boolean recycleAll);

	protected abstract int getRecycleCount();

	public void setItems(List<DataRow> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setWithReflection(boolean withReflection) {
		this.withReflection = withReflection;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = views.get(position);
		if (view == null) {
			// With a recycle count of 3, making position 7 hands over position 4's view and
			// forgets it. Scrolling back to 4 then makes a new view.
			int behind = position - getRecycleCount();
			View recycled = views.get(behind);
			views.remove(behind);
			view = makeView(position, recycled);
			views.put(position, view);
		}
		return view;
	}
}
