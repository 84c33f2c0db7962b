package com.talnodex.adapter;

import android.widget.BaseAdapter;

import com.talnodex.entity.OrderInfo;

import java.util.List;

public abstract class ExtendableListAdapter extends BaseAdapter
{

	protected List<OrderInfo> items;

	/**
	 * Appends to the existing list, so items must be non-null before this is called.
	 */
	/**
	 * Replaces the list shown (the caller notifies the change).
	 */
	public void setData(List<OrderInfo> items)
	{
		this.items = items;
	}

	public void addItems(List<OrderInfo> items)
	{
		this.items.addAll(items);
	}
}
