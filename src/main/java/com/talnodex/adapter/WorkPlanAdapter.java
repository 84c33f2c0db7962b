/*
 * Backs a month calendar grid in which each cell is one WorkPlan day. A cell shows the day number,
 * a background for this month, today or another month, a weekend text colour, up to five work
 * names with status colouring, and the day's total hours. The list is supplied by setList and must
 * be set before the grid asks for its count.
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
import com.talnodex.util.DateTool;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 工作计划日历 适配器
 */
public class WorkPlanAdapter extends BaseAdapter {
	/**
	 * Not created by the constructor; getCount needs setList to have run first.
	 */
	private List<WorkPlan> list = null;
	private Context context = null;

	public WorkPlanAdapter(Context context) {
		this.context = context;
	}

	public List<WorkPlan> getList() {
		return list;
	}

	public void setList(List<WorkPlan> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WorkPlan getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;	
		if (convertView == null) {	
			vh = new ViewHolder();
			vh.workItems = new ArrayList<TextView>() ;
			convertView = LayoutInflater.from(context).inflate(R.layout.workplan_calendar_item, null);
			vh.calendar = (TextView) convertView.findViewById(R.id.calendar_data);
			vh.workItems.add((TextView) convertView.findViewById(R.id.work_item_1));
			vh.workItems.add((TextView) convertView.findViewById(R.id.work_item_2));
			vh.workItems.add((TextView) convertView.findViewById(R.id.work_item_3));
			vh.workItems.add((TextView) convertView.findViewById(R.id.work_item_4));
			vh.workItems.add((TextView) convertView.findViewById(R.id.work_item_5));
			vh.durationLayout = (LinearLayout) convertView.findViewById(R.id.duration_layout);
			vh.duration = (TextView) convertView.findViewById(R.id.duration);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		//背景
		if(list.get(position).isSameMonth()){
			convertView.setBackgroundResource(R.drawable.workplan_calendar_this_month);
			if(getItem(position).isToday()){
				convertView.setBackgroundResource(R.drawable.workplan_calendar_today);
			}
		}
		else{
			convertView.setBackgroundResource(R.drawable.workplan_calendar_other_month);
		}

		vh.calendar.setText(String.valueOf(list.get(position).getNumberOfMonth()));
		//星期六周日颜色
		if(DateTool.isWeekend(Long.parseLong(list.get(position).getPlanDate()))){
			vh.calendar.setTextColor(context.getResources().getColorStateList(R.color.workplan_calendar_textcolor_weekend));
		}
		else{
			vh.calendar.setTextColor(context.getResources().getColorStateList(R.color.workplan_calendar_textcolor));
		}
		
		// Null or empty details hide every slot and the duration row, so an empty day shows only
		// its number.
		if(list.get(position).getPlanDetails() != null && list.get(position).getPlanDetails().size() > 0){
			// A recycled row starts as a fresh one: its slots shown, empty, in the duration's (never recoloured) colour.
			for (int i = 0; i < vh.workItems.size(); i++) {
				vh.workItems.get(i).setVisibility(View.VISIBLE);
				vh.workItems.get(i).setText("");
				vh.workItems.get(i).setTextColor(vh.duration.getTextColors());
			}
			//填充数据
			if(list.get(position).getPlanDetails().size() > 5){ //超过5条
				for (int i = 0; i < vh.workItems.size() - 1; i++) {
					vh.workItems.get(i).setText(((WorkPlanDetail) list.get(position).getPlanDetails().get(i)).getWorkName());
					// Status "10" turns the slot blue; any other status keeps the colour reset
					// above.
					if("10".equals(((WorkPlanDetail) list.get(position).getPlanDetails().get(i)).getWorkStatus())){
						vh.workItems.get(i).setTextColor(context.getResources().getColorStateList(R.color.calendar_blue));
					}
				}
				vh.workItems.get(4).setText("+"+(list.get(position).getPlanDetails().size() - 4));
				
			}else{
				// Five or fewer: one slot per detail, and unused slots stay visible but empty from
				// the reset above.
				for (int i = 0; i < list.get(position).getPlanDetails().size(); i++) {
					vh.workItems.get(i).setText(((WorkPlanDetail) list.get(position).getPlanDetails().get(i)).getWorkName());
					if("10".equals(((WorkPlanDetail) list.get(position).getPlanDetails().get(i)).getWorkStatus())){
						vh.workItems.get(i).setTextColor(context.getResources().getColorStateList(R.color.calendar_blue));
					}
				}
				
			}
			//显示工作时长
			vh.durationLayout.setVisibility(View.VISIBLE);
			// The day's duration is shown with the " 小时" suffix.
			vh.duration.setText(list.get(position).getDuration() + " 小时");
		}
		else {
			for (int i = 0; i < vh.workItems.size(); i++) {
				vh.workItems.get(i).setVisibility(View.GONE);
			}
			vh.durationLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView calendar;
		/**
		 * Five slots in layout order; the last one doubles as the overflow counter.
		 */
		List<TextView> workItems;
		LinearLayout durationLayout;
		TextView duration;
	}
}
