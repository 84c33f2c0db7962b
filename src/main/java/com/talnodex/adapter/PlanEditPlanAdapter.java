/*
 * Lists CalendarEvent rows showing the customer's name, target, cumulative visit count and whole
 * days since the most recent visit, each with a checkbox. The checkbox is shown or hidden for all
 * rows by the isCheck flag, and it is set from each event's isState on every bind. Checkbox clicks
 * are not written back to the events here. The list reference is shared with the caller, so clear
 * and setData change what the next getView reads.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnodex.dao.CalendarEvent;
import com.talnodex.sales.R;

import java.util.List;

public class PlanEditPlanAdapter extends BaseAdapter {
	private Context mContext;
	private List<CalendarEvent> mData;
	/**
	 * Starts true; after setCheck, the list must be notified before rows change.
	 */
	private boolean isCheck = true;

	public PlanEditPlanAdapter(Context context, List<CalendarEvent> data) {
		this.mContext = context;
		this.mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public CalendarEvent getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public List<CalendarEvent> getData() {
		return mData;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public void clear() {
		if (mData != null) {
			mData.clear();
		}
	}

	public void setData(List<CalendarEvent> data) {
		this.mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_calendar_event_rect, null);
			vh.tvTitle = (TextView) convertView
					.findViewById(R.id.title_item_calendar_title);
			vh.tvCon1 = (TextView) convertView
					.findViewById(R.id.title_item_calendar_con1);
			vh.tvCon2 = (TextView) convertView
					.findViewById(R.id.title_item_calendar_con2);
			vh.tvCon3 = (TextView) convertView
					.findViewById(R.id.title_item_calendar_con3);
			vh.checkState = (CheckBox) convertView
					.findViewById(R.id.title_item_calendar_checkbox);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Applied on every bind, because a recycled row may carry the other visibility.
		if (isCheck) {
			vh.checkState.setVisibility(View.VISIBLE);
		} else {
			vh.checkState.setVisibility(View.GONE);
		}

		CalendarEvent event = mData.get(position);
		vh.tvTitle.setText(event.getCustomer().getName());
		vh.tvCon1.setText("指标：" + event.getCustomer().getTarget());
		// Reset per bind so a reused row does not keep another event's checked state.
		vh.checkState.setChecked(event.isState());
		vh.tvCon2.setText("累计：" + event.getCustomer().getVisitCount());
		String VisitTime = event.getCustomer().getRecentlyVisitTime();
		// VisitTime is read as epoch milliseconds, and integer division by 86,400,000 drops
		// partial days. For example, 36 hours ago gives 129,600,000 / 86,400,000 = 1, which shows
		// "1日未拜访". An empty or null value shows 0.
		String time = "0";
		if (!"".equals(VisitTime) && VisitTime != null) {
			long t = (System.currentTimeMillis() - Long.parseLong(VisitTime))
					/ (24 * 60 * 60 * 1000);
			time = String.valueOf(t);
		}
		vh.tvCon3.setText(time + "日未拜访");

		return convertView;

	}

	/**
	 * The checkbox is public so code outside the adapter can reach it through the row's tag.
	 */
	public class ViewHolder {
		TextView tvTitle, tvCon1, tvCon2, tvCon3;
		public CheckBox checkState;
	}

}
