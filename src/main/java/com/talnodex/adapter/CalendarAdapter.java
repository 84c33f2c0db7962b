/*
 * Renders a month grid of CalendarItem cells, showing each day number, the count of customers
 * planned for that day followed by 家, and marks for today and for days outside the month. The
 * month argument is compared with Calendar.MONTH, so it must be zero-based, with January as 0.
 * When showTodayMark is false, today is drawn in red. When it is true, days without events are
 * greyed, and today is replaced by a bold 今. The view of the last cell is stored in lastView.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.dao.CalendarItem;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Created empty in the constructor; getView does not read it.
	 */
	ArrayList<Integer> selectedDays = null;
	private ArrayList<CalendarItem> items;
	private Context context;
	private Resources resources;
	private int month;
	private View lastView;
	private boolean showTodayMark;
	
	
	/**
	 * The item list is held by reference, and getCount reads its size directly, so it must not be
	 * null.
	 */
	public CalendarAdapter(Context context, ArrayList<CalendarItem> items, int month, boolean showTodayMark) {
		super();
		this.context = context;
		resources = this.context.getResources();
		this.items = items;
		this.month = month;
		this.showTodayMark = showTodayMark;
		selectedDays = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	public void setLastView(View lastView) {
		this.lastView = lastView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarViewHolder holder = null;
		if (convertView == null) {
			holder = new CalendarViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar, null);
			holder.selectionView = (ImageView) convertView.findViewById(R.id.item_calendar_selection);
			holder.dayView = (TextView) convertView.findViewById(R.id.item_calendar_text_day);
			holder.underDayView = (TextView) convertView.findViewById(R.id.item_calendar_under_text_day);
			holder.eventView = (ImageView) convertView.findViewById(R.id.item_calendar_iv_event);
			
			convertView.setTag(holder);
			
		} else {
			holder = (CalendarViewHolder) convertView.getTag();
		}
		CalendarItem item = (CalendarItem) getItem(position);
		int state = item.getState();
		
		// state 1 marks an empty cell, which is left as is
		if(state != 1){
			Date date = item.getDate();
			// Date.getDate gives the day of the month, from 1 to 31.
			int day = date.getDate();
			
			holder.dayView.setText(String.valueOf(day));
			
			
			// The count is shown only when the list has entries; a null or empty list clears the
			// text, so a recycled cell does not keep an older count.
			if(item.getCusList() != null && (item.getCusList() != null && item.getCusList().size() != 0)){
				holder.underDayView.setText( item.getCusList().size() + "家" );
			} else {
				holder.underDayView.setText("");
			}
			
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int cmonth = c.get(Calendar.MONTH);
			// The background and today flag are reset before the branches below, since a recycled
			// cell may still carry the mark of another day.
			holder.selectionView.setBackgroundResource(R.drawable.transparent);
			holder.today=false;
			if (cmonth == month) {
				holder.inMonth = true;
				holder.dayView.setTextColor(resources.getColor(R.color.calendar_text));
				
				//是否显示点在该时间节点上
				if(!showTodayMark && item.isToday()){
					holder.today=true;
					holder.dayView.setTextColor(Color.RED);
				}
				
				//判断当天是否有拜访计划
				if(!item.isAddEvent()&&showTodayMark){
					//判断是否是当天  是：显示灰色效果图  否：显示灰色文字
					if(item.isToday()){
						// Today is replaced by a bold "今" on the visit_notclick background, it and its 家 in the dark text colour.
						holder.dayView.setTextColor(resources.getColor(R.color.calendar_text));
						holder.underDayView.setTextColor(resources.getColor(R.color.calendar_text));
						holder.dayView.setText("今");
						holder.dayView.getPaint().setFakeBoldText(true);
						holder.selectionView.setBackgroundResource(R.drawable.visit_notclick);
					}else{
						holder.dayView.setTextColor(resources.getColor(R.color.calendar_noMonth));
					}
				}
			} else {
				holder.dayView.setTextColor(resources.getColor(R.color.calendar_noMonth));
			}
			
			// For example, in a 42-cell grid, position 41 stores its view in lastView.
			if (position == getCount() - 1) {
				setLastView(convertView);
			}
		}
		
		return convertView;
	}


	public class CalendarViewHolder {
		public ImageView selectionView;
		public TextView dayView;
		public TextView underDayView;
		public ImageView eventView;
		public boolean today;
		public boolean inMonth;
	}
}
