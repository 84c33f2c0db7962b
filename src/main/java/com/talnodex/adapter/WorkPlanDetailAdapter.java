/*
 * Lists the work items of a plan with their time range, work name, name and an action button. The
 * button's label and enabled state depend on the plan date and the work status. Button taps go by
 * position to the WorkPlanButtonListener given at construction. In delete mode, each row shows a
 * checkbox that writes directly into the item's delete flag. Callers switch the mode with
 * setDeleteMode and can read the flagged items back through getDetails.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.WorkPlanDetail;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.List;

public class WorkPlanDetailAdapter extends BaseAdapter {
	private Context context = null;
	private List<WorkPlanDetail> details = null;
	private WorkPlanButtonListener listener = null;
	private boolean deleteMode = false;

	public WorkPlanDetailAdapter(Context context, WorkPlanButtonListener listener){
		this.context = context;
		// This constructor starts with an empty list, while the other one keeps the given list by
		// reference.
		details = new ArrayList<WorkPlanDetail>();
		this.listener = listener;
	}
	
	public WorkPlanDetailAdapter(Context context, List<WorkPlanDetail> details, WorkPlanButtonListener listener){
		this.context = context;
		this.details = details;
		this.listener = listener;
	}
	
	public List<WorkPlanDetail> getDetails(){
		return details;
	}
	
	public void setDetails(List<WorkPlanDetail> details){
		this.details = details;
	}
	
	public void setDeleteMode(boolean deleteMode){
		this.deleteMode = deleteMode;
	}
	
	public boolean isDeleteMode(){
		return deleteMode;
	}
	
	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public Object getItem(int position) {
		return getDetail(position);
	}
	
	public WorkPlanDetail getDetail(int position){
		return details.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the items' own ids rather than positions.
		return details.get(position).getId();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WorkPlanDetailViewHolder holder;
		if(convertView == null){
			holder = new WorkPlanDetailViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.workplan_listview_layout, null);
			holder.dateView = (TextView) convertView.findViewById(R.id.workplan_date);
			holder.nameView = (TextView) convertView.findViewById(R.id.workplan_name);
			holder.detailView = (TextView) convertView.findViewById(R.id.workplan_detail);
			holder.actionButton = (Button) convertView.findViewById(R.id.workplan_btn);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.delete_checkbox);
			holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.delete_layout);
			convertView.setTag(holder);
		} else{
			holder = (WorkPlanDetailViewHolder) convertView.getTag();
		}
		
		// The range is shown as "start~end" only when both start and end are non-null and
		// non-empty. Otherwise the text is cleared, so a recycled row drops its old range.
		if (getDetail(position).getStartTime() != null && !getDetail(position).getStartTime().equals("") && getDetail(position).getEndTime() != null && !getDetail(position).getEndTime().equals("")) {
			holder.dateView.setText(getDetail(position).getStartTime()+"~"+getDetail(position).getEndTime());
		} else {
			holder.dateView.setText("");
		}
		holder.nameView.setText(getDetail(position).getWorkName());
		holder.detailView.setText(getDetail(position).getName());
		// The plan date and NetworkUtil2.getToday() are compared as numbers. Past days enable only
		// the button for work whose status is neither "0" nor "5"; today enables every button;
		// future days disable every button. In all three cases, status "0" is labelled "开始工作" and
		// "5" is labelled "进行中".
		if(Long.parseLong(getDetail(position).getPlanDate())<NetworkUtil2.getToday()){
			if(getDetail(position).getWorkStatus().equals("0")){
				holder.actionButton.setText("开始工作");
				holder.actionButton.setEnabled(false);
			}else if(getDetail(position).getWorkStatus().equals("5")){
				holder.actionButton.setText("进行中");
				holder.actionButton.setEnabled(false);
			}else{
				holder.actionButton.setText("查看工作");
				holder.actionButton.setEnabled(true);
			}
		}else if(Long.parseLong(getDetail(position).getPlanDate()) == NetworkUtil2.getToday()){
			if(getDetail(position).getWorkStatus().equals("0")){
				holder.actionButton.setText("开始工作");
			}else if(getDetail(position).getWorkStatus().equals("5")){
				holder.actionButton.setText("进行中");
			}else{
				// Only today labels the other statuses "查看详情"; past and future days use "查看工作".
				holder.actionButton.setText("查看详情");
			}
			holder.actionButton.setEnabled(true);
		}else{
			if(getDetail(position).getWorkStatus().equals("0")){
				holder.actionButton.setText("开始工作");
			}else if(getDetail(position).getWorkStatus().equals("5")){
				holder.actionButton.setText("进行中");
			}else{
				holder.actionButton.setText("查看工作");
			}
			holder.actionButton.setEnabled(false);
		}
		// The listener is set on every bind, so a recycled row reports its current position. With
		// no listener, taps do nothing.
		holder.actionButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onButtonClick(position);
				}
			}
		});
		
		if(deleteMode){
			holder.deleteLayout.setVisibility(View.VISIBLE);
			// The new listener is attached before setChecked. Any check change caused by rebinding
			// a recycled row therefore writes to this row's item, not to the item the row showed
			// before.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					getDetail(position).setDelFlag(isChecked);
				}
			});
			// The box shows the item's stored flag, so selections survive scrolling.
			holder.checkBox.setChecked(getDetail(position).isDelFlag());
		}else{
			// Outside delete mode only the checkbox area is hidden; the flags on the items keep
			// their values.
			holder.deleteLayout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	
	class WorkPlanDetailViewHolder{
		TextView dateView,nameView,detailView;
		Button actionButton;
		CheckBox checkBox;
		LinearLayout deleteLayout;
	}
	
	public interface WorkPlanButtonListener{
		/**
		 * Receives the position of the row whose action button was tapped.
		 */
		public void onButtonClick(int position);
	}
}
