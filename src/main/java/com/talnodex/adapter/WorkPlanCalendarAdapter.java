/*
 * Fills a calendar grid in which each cell is one WorkPlan day, showing its day number, up to five
 * work names and the day's duration in hours. Cell backgrounds mark days outside the month and
 * today, weekend day numbers get their own colour, and work with status "10" shows in blue. The
 * constructor leaves the plan list null, so setPlans must supply a list before the grid asks for a
 * count. getItem goes through getPlan, while getView reads the list both directly and through
 * getPlan.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.WorkPlan;
import com.talnodex.dao.WorkPlanDetail;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkPlanCalendarAdapter extends BaseAdapter {
	private List<WorkPlan> plans;
	private Context context;

	public WorkPlanCalendarAdapter(Context context) {
		this.context = context;
		plans = null;
	}

	public void setPlans(List<WorkPlan> plans) {
		this.plans = plans;
	}

	@Override
	public int getCount() {
		return plans.size();
	}

	@Override
	public Object getItem(int position) {
		return getPlan(position);
	}

	public WorkPlan getPlan(int position) {
		return plans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkPlanCalendarViewHolder holder;
		if (convertView == null) {
			holder = new WorkPlanCalendarViewHolder();
			// The five slot views are kept in order in a list, so the binding code can fill them
			// by index.
			holder.itemViews = new ArrayList<TextView>();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.workplan_calendar_item, null);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.calendar_data);
			holder.itemViews.add((TextView) convertView
					.findViewById(R.id.work_item_1));
			holder.itemViews.add((TextView) convertView
					.findViewById(R.id.work_item_2));
			holder.itemViews.add((TextView) convertView
					.findViewById(R.id.work_item_3));
			holder.itemViews.add((TextView) convertView
					.findViewById(R.id.work_item_4));
			holder.itemViews.add((TextView) convertView
					.findViewById(R.id.work_item_5));
			holder.durationLayout = (LinearLayout) convertView
					.findViewById(R.id.duration_layout);
			holder.durationView = (TextView) convertView
					.findViewById(R.id.duration);
			convertView.setTag(holder);
		} else {
			holder = (WorkPlanCalendarViewHolder) convertView.getTag();
		}

		// Days of the displayed month get the month background, which today's cell then overrides.
		// Days from neighbouring months get the other-month background.
		if (plans.get(position).isSameMonth()) {
			convertView
					.setBackgroundResource(R.drawable.workplan_calendar_this_month);
			if (getPlan(position).isToday()) {
				convertView
						.setBackgroundResource(R.drawable.workplan_calendar_today);
			}
		} else {
			convertView
					.setBackgroundResource(R.drawable.workplan_calendar_other_month);
		}

		holder.dateView.setText(String.valueOf(plans.get(position)
				.getNumberOfMonth()));
		// The plan date is parsed as a long and passed to DateUtil.isWeekend to choose between the
		// weekend and the normal number colour.
		if (DateUtil.isWeekend(Long.parseLong(plans
				.get(position).getPlanDate()))) {
			holder.dateView.setTextColor(context.getResources()
					.getColorStateList(
							R.color.workplan_calendar_textcolor_weekend));
		} else {
			holder.dateView.setTextColor(context.getResources()
					.getColorStateList(R.color.workplan_calendar_textcolor));
		}

		// Days with details show the slots and the duration row. Days with a null or empty detail
		// list hide all of them.
		if (plans.get(position).getPlanDetails() != null && plans.get(position).getPlanDetails().size() > 0) {
			// A cell the grid reuses starts as a fresh one: its slots empty, in the duration's (never recoloured) colour.
			for (int i = 0; i < holder.itemViews.size(); i++) {
				holder.itemViews.get(i).setVisibility(View.VISIBLE);
				holder.itemViews.get(i).setText("");
				holder.itemViews.get(i).setTextColor(holder.durationView.getTextColors());
			}
			// With more than five details, only four names fit and the fifth slot counts the rest.
			// For example, 7 details show four names and "+3".
			if (plans.get(position).getPlanDetails().size() > 5) {
				// The loop stops at size - 1, that is after index 3, leaving slot 4 for the count.
				// That slot keeps the reset colour even when the fifth detail is finished.
				for (int i = 0; i < holder.itemViews.size() - 1; i++) {
					holder.itemViews.get(i).setText(((WorkPlanDetail) plans
							.get(position).getPlanDetails().get(i)).getWorkName());
					//已完成的计划标蓝显示
					if("10".equals(((WorkPlanDetail) plans
							.get(position).getPlanDetails().get(i)).getWorkStatus())){
						holder.itemViews.get(i).setTextColor(context.getResources().getColorStateList(R.color.calendar_blue));
					}
				}
				// Slot 4 is addressed by a fixed index, which relies on the holder holding exactly
				// the five views added when the cell was created.
				holder.itemViews.get(4).setText(
						"+" + (plans.get(position).getPlanDetails().size() - 4));
			} else {
				// With five or fewer details, one slot is filled per detail. Slots past the detail
				// count stay empty.
				for (int i = 0; i < plans.get(position).getPlanDetails()
						.size(); i++) {
					holder.itemViews.get(i).setText(((WorkPlanDetail) plans
							.get(position).getPlanDetails().get(i)).getWorkName());
					//已完成的计划标蓝显示
					if("10".equals(((WorkPlanDetail) plans
							.get(position).getPlanDetails().get(i)).getWorkStatus())){
						holder.itemViews.get(i).setTextColor(context.getResources().getColorStateList(R.color.calendar_blue));
					}
				}
			}
			// The duration is taken from the plan as it is, with " 小时" appended.
			holder.durationLayout.setVisibility(View.VISIBLE);
			holder.durationView.setText(plans.get(position).getDuration()
					+ " 小时");
		} else {
			// Only the visibility changes here, so the old text stays in the hidden slots until a
			// later bind with details resets it.
			for (int i = 0; i < holder.itemViews.size(); i++) {
				holder.itemViews.get(i).setVisibility(View.GONE);
			}
			holder.durationLayout.setVisibility(View.GONE);
		}

		return convertView;
	}

	class WorkPlanCalendarViewHolder {
		TextView dateView, durationView;
		List<TextView> itemViews;
		LinearLayout durationLayout;
	}
}
