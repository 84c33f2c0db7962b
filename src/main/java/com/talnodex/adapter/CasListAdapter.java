/*
 * Supplies CasListItem names as single-text rows for a spinner-style list, reading them from a
 * list that can be replaced or emptied at run time. A null list counts as empty, and getCasItem
 * then returns null.
 */
package com.talnodex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.CasListItem;
import com.talnodex.sales.R;

import java.util.List;

public class CasListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CasListItem> items;
	
	@Override
	public CasListItem getItem(int position) {
		return getCasItem(position);
	}
	
	/**
	 * The list is kept by reference, so clear empties the caller's own list as well.
	 */
	public CasListAdapter(LayoutInflater inflater, List<CasListItem> items) {
		this.inflater = inflater;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public CasListItem getCasItem(int position) {
		return items == null ? null : (CasListItem) items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Neither clear nor setItems notifies the view, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void clear() {
		if(items != null)
			items.clear();
	}
	
	public void setItems(List<CasListItem> items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CasListViewHolder holder = null;
		if (convertView == null) {
			holder = new CasListViewHolder();
			convertView = inflater.inflate(R.layout.spinner_item_layout, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_caslist);
			convertView.setTag(holder);
		} else {
			holder = (CasListViewHolder) convertView.getTag();
		}
		holder.nameView.setText( items.get(position).getName());
		return convertView;
	}
	
	private class CasListViewHolder {
		TextView nameView;
	}
}
