/*
 * Binds a list of work-history entries to list rows, using one row layout in two modes. An entry
 * whose id is 0 is drawn as a date header, labelled today, yesterday or month.day. Any other entry
 * is drawn as an activity row with a start–end time range. getView reuses recycled rows through a
 * holder kept in each row's tag. Both row kinds then show the entry's type name and
 * farmer-or-agency name.
 */
package com.talnodex.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.WorkHistory;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.util.List;

public class WorkHistoryAdapter extends BaseAdapter {

	private Context context;

	private List<WorkHistory> histories;

	public WorkHistoryAdapter(Context context, List<WorkHistory> histories) {
		this.context = context;
		this.histories = histories;
	}

	public void setHistories(List<WorkHistory> histories) {
		this.histories = histories;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return histories == null ? 0 : histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, not the entry's own id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row looks up its child views once and stores them in a holder tag. A recycled row
		// reads the holder back instead of searching again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.visit_farmer_agency_history_item, null);
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			holder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.contentLayout = (LinearLayout)convertView.findViewById(R.id.ll_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// INVISIBLE rather than GONE keeps the hidden views' space, so header and activity rows
		// share one layout.
		if (histories.get(position).getId() == 0) {
			holder.dateText.setVisibility(View.VISIBLE);
			holder.timeText.setVisibility(View.INVISIBLE);
			holder.contentLayout.setVisibility(View.INVISIBLE);
			// The date must be a string of epoch milliseconds. Otherwise no label or icon is set
			// here.
			if (!TextUtils.isEmpty(histories.get(position).getDate()) && NetworkUtil2.isNumeric(histories.get(position).getDate())) {
				long dateTime = Long.parseLong(histories.get(position).getDate());
				long todayStartTime = NetworkUtil2.getTodayStartMillis();
				// With today starting at T, a date of T+3600000 shows today and T-1 shows
				// yesterday. T-86400001 falls through to the MM.dd format.
				long yesterdayStartTime = todayStartTime - 86400000L;
				if (dateTime >= todayStartTime && dateTime < (todayStartTime + 86400000L)) {
					holder.dateText.setText("今天");
				}else if (dateTime < todayStartTime && dateTime >= yesterdayStartTime) {
					holder.dateText.setText("昨天");
				}else {
					holder.dateText.setText(NetworkUtil2.formatTimeString(histories.get(position).getDate(),
							"MM.dd"));
				}
				holder.iconView.setBackgroundResource(R.drawable.iv_icon_blue_con_point);
			}
		} else {
			holder.dateText.setVisibility(View.INVISIBLE);
			holder.timeText.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			// An empty start or end yields an empty side, e.g. only an end time gives "-HH:mm",
			// and both empty gives "-".
			holder.timeText.setText((TextUtils.isEmpty(histories.get(position).getStartTime()) ? "" : NetworkUtil2.formatTimeString(histories.get(position).getStartTime(),
					"HH:mm")) + "-"
					+ (TextUtils.isEmpty(histories.get(position).getEndTime()) ? "" : NetworkUtil2.formatTimeString(histories.get(position).getEndTime(), "HH:mm")));
			holder.iconView.setBackgroundResource(R.drawable.iv_icon_blue_circle);

		}
		holder.contentText.setText(histories.get(position).getTypeName());
		holder.descText.setText(histories.get(position).getFarmerOrAgencyName());
		return convertView;
	}

	/**
	 * Holds one row's child views so that rebinding needs no view lookups.
	 */
	private class ViewHolder {
		public TextView dateText;

		public TextView timeText;

		public TextView contentText;

		public ImageView iconView;

		public TextView descText;
		public LinearLayout contentLayout;
	}

}
