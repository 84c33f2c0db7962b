/*
 * Shows work-daily rows, each a map of strings, in a list, putting the map's day text in the title
 * view, its time text in the time view and its body in the content view. Row views are reused: a
 * new view is inflated only when none is passed in, and its three text views are cached in a
 * holder kept as the view's tag.
 */
package com.talnodex.userdefined.workdaily;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkDailyAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> items;
	private LayoutInflater inflater;

	public WorkDailyAdapter(ArrayList<HashMap<String, String>> items, LayoutInflater inflater) {
		this.items = items;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.work_daily_item, null);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.workdaily_title);
			viewHolder.contentView = (TextView) convertView.findViewById(R.id.workdaily_content);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.workdaily_time);
			convertView.setTag(viewHolder);
		}
		// Read back from the tag on both paths, so a reused view skips the findViewById lookups.
		viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.titleView.setText(items.get(position).get("renderTime").toString());
		viewHolder.timeView.setText(items.get(position).get("renderTime2").toString());
		viewHolder.contentView.setText(items.get(position).get("content").toString());
		
		return convertView;
	}

	class ViewHolder {
		TextView titleView;
		TextView contentView;
		TextView timeView;
	}
}
