/*
 * Base for list adapters that hold a typed item list, with a layout inflater taken from the
 * context for subclasses to use in getView. A null list counts as empty, and setItems refreshes
 * the view at once.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {

	/**
	 * Holds the simple name of the runtime subclass, not of ListBaseAdapter.
	 */
	protected final String tag = this.getClass().getSimpleName();

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;

	public ListBaseAdapter(Context context, List<T> items) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;

	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(List<T> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

}
