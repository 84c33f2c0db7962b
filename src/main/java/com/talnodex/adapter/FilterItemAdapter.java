/*
 * Backs a list of filter options in which each row shows an item's name and, only while checkable
 * is on, a check icon whose image follows the item's checked flag. The item list starts empty and
 * can be replaced with setItems or extended with addItems. Neither of those calls
 * notifyDataSetChanged.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class FilterItemAdapter extends BaseAdapter {
	class ViewHolder {
		TextView name;
		ImageView check_icon;
	}

	private LayoutInflater inflater;
	/**
	 * setItems keeps the caller's list itself, so addItems later appends to that same list. It
	 * must not be null, since getCount and getItemAt call it without a check.
	 */
	private List<ItemModle> items = null;
	/**
	 * Read on every getView call, so a change shows on rows bound after it.
	 */
	private boolean checkable = false;

	public FilterItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<>();
	}

	public List<ItemModle> getItems() {
		return items;
	}

	public void setItems(List<ItemModle> items) {
		this.items = items;
	}

	public void addItems(List<ItemModle> addItems) {
		items.addAll(addItems);
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public ItemModle getItemAt(int i) {
		return items.get(i);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in the tag gives the child views without another lookup.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.localdata_search_adapter,
					null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.check_icon = (ImageView) convertView
					.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ItemModle item = getItemAt(position);
		holder.name.setText(item.getName());
		// When not checkable the icon is set GONE, so a recycled row that showed it earlier does
		// not keep it.
		if (checkable) {
			holder.check_icon.setVisibility(View.VISIBLE);
			if (item.isChecked()) {
				holder.check_icon
						.setImageResource(R.drawable.checkbox_select);
			} else {
				holder.check_icon.setImageResource(R.drawable.checkbox_normal);
			}
		} else {
			holder.check_icon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
