/*
 * Lists the customers planned for visits, one row per CalendarEvent. Each row shows the customer
 * name, a checkbox bound to the event's state and a line telling how long it has been since the
 * last visit. setShowCheckbox hides or shows the checkbox for the whole list. A null event list
 * makes the list empty.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnodex.dao.CalendarEvent;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;

import java.util.List;

public class CalendarEventAdapter extends BaseAdapter {
	private List<CalendarEvent> events;
	private Context context;
	private boolean showCheckbox = true;
	
	@Override
	public Object getItem(int position) {
		return getEvent(position);
	}

	public CalendarEventAdapter(Context context, List<CalendarEvent> events) {
		super();
		this.context = context;
		this.events = events;
	}

	@Override
	public int getCount() {
		return events == null ? 0 : events.size();
	}

	public CalendarEvent getEvent(int position) {
		return events == null ? null : events.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public List<CalendarEvent> getEvents() {
		return events;
	}

	public void setShowCheckbox(boolean showCheckbox) {
		this.showCheckbox = showCheckbox;
	}
	
	public void setEvents(List<CalendarEvent> events) {
		this.events = events;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarEventViewHolder holder = null;
		if (convertView == null) {
			holder = new CalendarEventViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar_event_rect, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.title_item_calendar_title);
			holder.subView = (TextView) convertView.findViewById(R.id.title_item_calendar_con3);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.title_item_calendar_checkbox);
			
			convertView.setTag(holder);
		} else {
			holder = (CalendarEventViewHolder) convertView.getTag();
		}
		// Visibility is set on each bind, so a change to showCheckbox reaches every row at the
		// next refresh.
		if (showCheckbox) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		CalendarEvent event = events.get(position);
		holder.titleView.setText(event.getCustomer().getName());
		holder.checkBox.setChecked(event.isState());
		// The last visit time is held as text containing epoch milliseconds; a non-numeric value
		// makes Long.parseLong throw.
		String lastVisitTime = event.getCustomer().getLastVisitTime();
		if (!TextUtils.isEmpty(lastVisitTime)) {
			long time = Long.parseLong(lastVisitTime);
			// A zero or negative time means there is no recorded visit and shows 多日未拜访. Otherwise
			// the count from DateUtil.daysBetween selects 今日已拜访 for 0, or text such as 3日未拜访 for
			// 3.
			if(time <= 0){
				holder.subView.setText("多日未拜访");
			} else {
				int day = DateUtil.daysBetween(time, System.currentTimeMillis());
				if(day == 0){
					holder.subView.setText("今日已拜访");
				} else {
					holder.subView.setText(day + "日未拜访");
				}
			}
		} else {
			holder.subView.setText("");
		}
		return convertView;
	}

	public class CalendarEventViewHolder {
		TextView titleView;
		TextView subView;
		public CheckBox checkBox;
		
	}
}
