/*
 * Lists attendance records as rows showing the check time, a sign-in or sign-out label and icon,
 * an optional local photo, a place name and an address. The adapter starts with an empty list, and
 * records arrive through setAttendances. getView reads each record by position and hides any
 * optional view whose field is empty.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.Attendance;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.List;

public class AttendanceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Attendance> attendances;

	@Override
	public Object getItem(int position) {
		return getAttendance(position);
	}
	
	public AttendanceAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		attendances = new ArrayList<Attendance>();
	}
	
	/**
	 * Replaces the list by reference without calling notifyDataSetChanged, so the list view
	 * refreshes only when the caller notifies the adapter.
	 */
	public void setAttendances(List<Attendance> attendances) {
		this.attendances = attendances;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		AttendanceViewHolder holder = null;
		if(convertView == null) {
			holder = new AttendanceViewHolder();
			convertView = inflater.inflate(R.layout.adapter_attendance_item, null);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.photoView = (ImageView) convertView.findViewById(R.id.iv_attendance_image);
			holder.flagView = (ImageView) convertView.findViewById(R.id.iv_flag);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.addressView = (TextView) convertView.findViewById(R.id.tv_address);
			holder.labelView = (TextView) convertView.findViewById(R.id.tv_Lable);
			convertView.setTag(holder);
		} else {
			holder = (AttendanceViewHolder) convertView.getTag();
		}
		
		Attendance attendance = attendances.get(position);
		// Only the clock part, HH:mm:ss, is shown; the date of the check is not.
		holder.timeView.setText(NetworkUtil2.formatTime(attendance.getCheck_time(), "HH:mm:ss"));
		// Type 0 is shown as sign-in; any other value, not only 1, falls through to sign-out.
		if (attendance.getType() == 0) {
			holder.labelView.setText("签到");
			holder.flagView.setImageResource(R.drawable.attendance_signin);
		} else {
			holder.labelView.setText("签退");
			holder.flagView.setImageResource(R.drawable.attendance_signout);
		}
		
		// Each optional view is set to VISIBLE or GONE in both branches, because a recycled row
		// may still carry the visibility left by the record it showed before.
		if (TextUtils.isEmpty(attendance.getPhoto_path())) {
			holder.photoView.setVisibility(View.GONE);
		} else {
			holder.photoView.setVisibility(View.VISIBLE);
			// The stored photo path is a local file, so it is prefixed with a file URI scheme for
			// the image loader.
			SOSApplication.getGlobalImageLoader().displayImage( "file:///" + attendance.getPhoto_path(), holder.photoView);
		}
		
		if (!TextUtils.isEmpty(attendance.getPoi_name())) {
			holder.contentView.setText(attendance.getPoi_name());
			holder.contentView.setVisibility(View.VISIBLE);
		} else {
			holder.contentView.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(attendance.getAddress())) {
			holder.addressView.setText(attendance.getAddress());
			holder.addressView.setVisibility(View.VISIBLE);
		} else {
			holder.addressView.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}

	public int getCount() {
		return attendances.size();
	}

	public Attendance getAttendance(int position) {
		return attendances.get(position);
	}
	
	private class AttendanceViewHolder {
		public TextView timeView;
		public ImageView flagView;
		public ImageView photoView;
		public TextView contentView;
		public TextView addressView;
		public TextView labelView;
	}
}
