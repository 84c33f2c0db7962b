/*
 * Builds one month page of a calendar as a 7-column grid of 42 days, starting on the Sunday before
 * the Monday of the week that holds the 1st. It reads stored day items from VisitPlanHandler and
 * marks each day as today, past or future. In single-select mode a click highlights only the
 * tapped cell. In multi-select mode a click toggles future days on and off. Every click that gets
 * past those checks is sent to one static OnDateClickListener, which all pages share.
 */
package com.talnodex.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CalendarAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.CalendarItem;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.sales.R;
import com.talnodex.util.CalendarUtil;
import com.talnodex.util.DateUtil;
import com.easemob.chatuidemo.widget.ExpandGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Instrumented
public class CalendarFragment extends Fragment {
	/**
	 * Set in onCreate from the page number, then moved day by day while buildDays fills the grid.
	 */
	private Calendar calendar; // 日历类

	private int page; // 当前页

	/**
	 * Month of the page, set in rewindToWeekStart and passed to CalendarAdapter.
	 */
	private int month; // 月

	/**
	 * One-based: it holds the loop counter i, so it is one more than today's index in the item
	 * list, and it stays -1 when today is not on this page.
	 */
	private int todayPosition = -1;
	private ExpandGridView gridView; // 格子对象
	/**
	 * Static, so each page uses the listener set last. onItemClick calls it on every click except
	 * those it returns from early.
	 */
	private static OnDateClickListener listener;
	private CalendarAdapter adapter;
	/**
	 * 是否为多选模式
	 */
	private boolean selectMode;
	
	public int displayType = 0;
	/**
	 * displayType and selectMode are plain fields. They are also put in the arguments with "page",
	 * so they survive if the framework recreates the fragment.
	 */
	public static Fragment newInstance(int page,int displayType,boolean selectMode) {
		CalendarFragment fragment = new CalendarFragment();
		fragment.setDisplayType(displayType);
		fragment.setSelectMode(selectMode);
		Bundle bundle = new Bundle();
		bundle.putInt("page", page);
		bundle.putInt("displayType", displayType);
		bundle.putBoolean("selectMode", selectMode);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setDisplayType(int displayType){
		this.displayType = displayType;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public static void setOnDateClickListener(OnDateClickListener listener) {
		CalendarFragment.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 得到跳转到的年月
		 */
		page = getArguments().getInt("page");
		// The fields set by newInstance serve as defaults when the arguments lack these keys.
		displayType = getArguments().getInt("displayType", displayType);
		selectMode = getArguments().getBoolean("selectMode", selectMode);
		calendar = CalendarUtil.getCalendarByPage(page);

		// Arguments are evaluated left to right, so buildDays runs and sets month before month is
		// read. Because getActivity() is used, the fragment must already be attached.
		adapter = new CalendarAdapter(getActivity(), buildDays(), month,selectMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = (ViewGroup) inflater.inflate(R.layout.calendar_view, container,
				false);

		gridView = (ExpandGridView) view.findViewById(R.id.calendarView);

		// The grid layout must be configured before the adapter is set.
		bindAdapter(gridView, adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Instrumented
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this,parent,view,position,id);

				((SOSApplication) getActivity().getApplication()).setItemSpacing(position);

				CalendarItem item = (CalendarItem) parent
						.getItemAtPosition(position);
				
				// Single select: the tapped cell's highlight replaces whatever was highlighted
				// before.
				if(!selectMode) {
					// 单选：先还原所有格子，再高亮点击的格子
					for (int i = 0; i < parent.getCount(); i++) {
						CalendarAdapter.CalendarViewHolder holder = (CalendarAdapter.CalendarViewHolder) parent
								.getChildAt(i).getTag();
						holder.selectionView.setBackgroundDrawable(null);
						holder.dayView.setTextColor(getResources().getColor(
								R.color.Calendar_textColor));
						holder.eventView.setImageResource(R.drawable.icon_calendar_event);

						// Each reset cell ends with one text color: the today color if it is
						// today, otherwise the in-month or out-of-month color.
						if (holder.inMonth) {
							holder.dayView.setTextColor(getResources().getColor(
									R.color.calendar_text));
						} else {
							holder.dayView.setTextColor(getResources().getColor(
									R.color.calendar_noMonth));
						}
						if (holder.today) {
							holder.dayView.setTextColor(getResources().getColor(
									R.color.Calendar_todayColor));
						}
					}
					CalendarAdapter.CalendarViewHolder holder = (CalendarAdapter.CalendarViewHolder) view
							.getTag();
					holder.eventView.setImageResource(R.drawable.icon_calendar_event_select);
					holder.selectionView
							.setBackgroundResource(R.drawable.bg_calendar_date);
					holder.dayView.setTextColor(Color.rgb(255, 255, 255));
				}else {
					// In multi-select mode only days with addEvent set, which buildDays gives only
					// to days after today, can be toggled. Other days return before the listener
					// is called.
					if(!item.isAddEvent()) {
						return ;
					}
					CalendarAdapter.CalendarViewHolder holder = (CalendarAdapter.CalendarViewHolder) view .getTag();
					// The cell's look and the item's select flag change together, so the highlight
					// always matches isSelect.
					if(item.isSelect()) {
						holder.eventView.setImageResource(R.drawable.icon_calendar_event);
						holder.selectionView.setBackgroundDrawable(null);
						if (holder.inMonth) {
							holder.dayView.setTextColor(getResources().getColor(R.color.Calendar_textColor));
						} else {
							holder.dayView.setTextColor(getResources().getColor(R.color.calendar_noMonth));
						}
						item.setSelect(false);
						holder.underDayView.setTextColor(Color.parseColor("#999999"));
					}else {
						holder.eventView.setImageResource(R.drawable.icon_calendar_event_select);
						holder.selectionView.setBackgroundResource(R.drawable.bg_calendar_date);
						holder.dayView.setTextColor(Color.rgb(255, 255, 255));
						item.setSelect(true);
						holder.underDayView.setTextColor(Color.WHITE);
					}
				}
				// In single-select mode every click reaches here; in multi-select mode only clicks
				// on addable days do.
				listener.onDateClick(parent, view, position, id);
			}
		});
		return view;
	}

	/**
	 * configureGrid returns the same grid, so reassigning the parameter changes nothing outside
	 * this method.
	 */
	private void bindAdapter(GridView gridView, BaseAdapter adapter) {
		gridView = configureGrid(gridView);
		gridView.setAdapter(adapter);
	}

	private GridView configureGrid(GridView gridView) {
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Integer division leaves up to 6 spare pixels, and half of them become left padding. For
		// example, a width of 1080 gives columns of 154 px, 1078 px in all, and 1 px of padding.
		int columnWidth = display.getWidth()/7;
		gridView.setPadding((display.getWidth()-columnWidth*7)/2, 0, 0, 0);
		return gridView;
	}

	/**
	 * Moves to the day before the Monday that starts the week of the 1st, which is always a
	 * Sunday. For example, if the 1st is a Wednesday (DAY_OF_WEEK 4), dayWeek is 2, so the
	 * calendar moves back 2 days to Monday and then 1 more to Sunday. If the 1st is a Sunday,
	 * dayWeek is 6 and the calendar moves back 7 days, so the 1st lands at index 7.
	 */
	private void rewindToWeekStart() {
		calendar.set(Calendar.DATE, 1);
		month = calendar.get(Calendar.MONTH);
		// 本月第一天距周一的天数
		int dayWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
		if (dayWeek < 0) {
			dayWeek = 6;
		}
		// add with DAY_OF_WEEK moves the date by whole days.
		calendar.add(Calendar.DAY_OF_WEEK, -dayWeek);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
	}

	private ArrayList<CalendarItem> items;
	private VisitPlanHandler dataManager;
	/**
	 * Only displayType 0 fills the grid. For any other value, the returned list is empty.
	 */
	private ArrayList<CalendarItem> buildDays() {
		long start = System.currentTimeMillis();
		dataManager = new VisitPlanHandler(getActivity(),false);
		items = new ArrayList<CalendarItem>();
		rewindToWeekStart();
		List<String> titles = new ArrayList<String>();

		Date today = new Date();
		// Date.getYear counts from 1900, hence the +1900. Today and each cell go through the same
		// toMillis call, so the comparisons below use the same scale.
		long nowDate = DateUtil.toMillis(today.getYear()+1900, today.getMonth(),today.getDate());
		System.out.println("第一个:"+(System.currentTimeMillis() - start));
		if(displayType == 0) {
			/**
			 * 显示当前月的日子
			 */
			for (int i = 1; i <= 42; i++) {
				Date date = calendar.getTime();
				long temp = DateUtil.toMillis(date.getYear() + 1900, date.getMonth(),date.getDate());
				// The stored item is looked up by the day's toMillis value as a string; when none
				// is found, a new empty item is used.
				CalendarItem item = dataManager.getCalendarItem(String.valueOf(temp));
				if (item == null)
					item = new CalendarItem();
				item.setDate(date);
				item.setState(0);
				if (nowDate == temp) {
					todayPosition = i;
					item.setToday(true);
					item.setAddEvent(false);
				} else if(nowDate > temp) {
					item.setToday(false);
					item.setAddEvent(false);
				}else {
					item.setToday(false);
					item.setAddEvent(true);
				}
				items.add(item);
				titles.add(String.valueOf(date.getTime()));
				// Moves the calendar to the next cell's day.
				calendar.add(Calendar.DATE, 1);
			}
		}
		System.out.println("第二个:"+(System.currentTimeMillis() - start));
		return items;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Each lifecycle override forwards the state change to the analytics agent after calling
		// super.
		VdsAgent.onFragmentHiddenChanged(this, hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		VdsAgent.onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		VdsAgent.onFragmentResume(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}

	/**
	 * The single callback that all pages share through the static field; it receives the same
	 * arguments as the grid's item click.
	 */
	public interface OnDateClickListener {
		public void onDateClick(AdapterView<?> parent, View view, int position,
				long id);
	}
}
