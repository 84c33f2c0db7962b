package com.talnodex.userdefined.mime;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter of a looping gallery: its positions repeat the list without end, and one position is
 * marked as the selected one.
 */
public abstract class BaseGalleryAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected final List<T> items;
	private int selectedPosition = -1;

	public BaseGalleryAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public T getItem(int position) {
		return items.get(position % items.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public boolean isSelected(int position) {
		return position == selectedPosition;
	}
}
