/*
 * Shows a timeline of work history entries, each with a time, a type and an agency number. A date
 * header is shown only on the first entry of each day, so consecutive entries from the same day
 * sit under one header. Each entry's date is a string holding epoch milliseconds, which is parsed
 * and formatted through DateTool.
 */
package com.talnodex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.WorkHistory;
import com.talnodex.sales.R;
import com.talnodex.util.DateTool;

import java.util.List;

public class VisitHistoryAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<WorkHistory> mData; 
	
	public VisitHistoryAdapter(List<WorkHistory> data, LayoutInflater inflater) {
		mInflater = inflater;
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is tagged only when a row is first inflated; recycled rows already carry it,
		// so the tag is read once below for both cases.
		if(convertView == null) {
			ViewHolder vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.visit_history_item, null);
			
			vh.linearLayoutDate = (LinearLayout)convertView.findViewById(R.id.linearlayout_date);
			vh.textviewDate = (TextView)convertView.findViewById(R.id.textview_date);
			vh.textviewTime = (TextView)convertView.findViewById(R.id.textview_time);
			vh.textviewType = (TextView)convertView.findViewById(R.id.textview_type);
			vh.textviewName = (TextView)convertView.findViewById(R.id.textview_name);
			convertView.setTag(vh);
		}
		
		ViewHolder vh = (ViewHolder) convertView.getTag();
		
		WorkHistory item = mData.get(position);
		
		String mill = item.getDate();
		
		// Long.parseLong throws NumberFormatException when the date string is not a plain number.
		String date = DateTool.getFormatDate(Long.parseLong(mill), "MM-dd");
		
		// The header is hidden when this entry's MM-dd matches the previous one, so 03-05 followed
		// by 03-05 shows a single header. Since the year is not compared, the same day in
		// different years also shares a header.
		if(position > 0) {
			WorkHistory itemPrevious = mData.get(position -1);
			
			String millPrevious = itemPrevious.getDate();
			
			String datePrevious = DateTool.getFormatDate(Long.parseLong(millPrevious), "MM-dd");
			
			if(datePrevious.equals(date)) {
				vh.linearLayoutDate.setVisibility(View.GONE);
			} else {
				vh.linearLayoutDate.setVisibility(View.VISIBLE);
			}
		} else {
			vh.linearLayoutDate.setVisibility(View.VISIBLE);
		}
		
		vh.textviewDate.setText(date);
		
		vh.textviewName.setText(item.getAgencyNum());
		
		// Time is formatted with a dash, so 14:30 shows as 14-30.
		vh.textviewTime.setText(DateTool.getFormatDate(Long.parseLong(mill),"HH-mm"));
		
		vh.textviewType.setText(item.getType());
		
		return convertView;
	}

	class ViewHolder {
		LinearLayout linearLayoutDate; 
		TextView textviewDate;
		TextView textviewTime;
		TextView textviewType;
		TextView textviewName;
	}
}
