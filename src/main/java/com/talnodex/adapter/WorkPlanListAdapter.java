/*
 * Lists WorkPlanDetail entries, each with a time range, work name, detail text, an action button
 * and an optional delete checkbox. The button's label and enabled state depend on whether the plan
 * date is before, equal to or after today's milliseconds, and on the work status. Button taps are
 * passed as the row position to a WorkPlanItemBtnListener. In delete mode, checkbox changes are
 * written to each item's delFlag, so the selection is kept in the data and not in the recycled
 * views.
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
import com.talnodex.util.DeviceTools;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 工作计划列表展示 适配器
 */
public class WorkPlanListAdapter extends BaseAdapter {
	private List<WorkPlanDetail> list = null;
	private Context context = null;
	private WorkPlanItemBtnListener mAddListener;
	/**
	 * False by default; a change only shows on rows as they are bound again.
	 */
	private boolean checkBoxShow = false;

	public WorkPlanListAdapter(Context context, WorkPlanItemBtnListener itemListener) {
		this.context = context;
		// Starts with an empty list so getCount works before setList.
		this.list = new ArrayList<WorkPlanDetail>();
		mAddListener = itemListener;
	}

	public WorkPlanListAdapter(Context context, List<WorkPlanDetail> list, WorkPlanItemBtnListener itemListener) {
		this.context = context;
		this.list = list;
		mAddListener = itemListener;
	}

	public List<WorkPlanDetail> getList() {
		return list;
	}

	public void setList(List<WorkPlanDetail> list) {
		this.list = list;
	}

	public void setCheckBoxShow(boolean checkBoxShow) {
		this.checkBoxShow = checkBoxShow;
	}
	
	public boolean isCheckBoxShow() {
		return checkBoxShow;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WorkPlanDetail getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the record's own id, not its position.
		return list.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.workplan_listview_layout, null);
			vh.workPlanTime = (TextView) convertView.findViewById(R.id.workplan_date);
			vh.workPlanName = (TextView) convertView.findViewById(R.id.workplan_name);
			vh.workPlanDetail = (TextView) convertView.findViewById(R.id.workplan_detail);
			vh.workPlanBtn = (Button) convertView.findViewById(R.id.workplan_btn);
			vh.checkBox = (CheckBox) convertView.findViewById(R.id.delete_checkbox);
			vh.delLayout = (LinearLayout) convertView.findViewById(R.id.delete_layout);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// A time range is shown only when both start and end are present; otherwise the field is
		// cleared so a recycled row does not keep the old text.
		if (getItem(position).getStartTime() == null || getItem(position).getStartTime().equals("") ||
		    getItem(position).getEndTime() == null || getItem(position).getEndTime().equals("")) {
			vh.workPlanTime.setText("");
		} else {
			vh.workPlanTime.setText(getItem(position).getStartTime() + "~" + getItem(position).getEndTime());
		}

		vh.workPlanName.setText(getItem(position).getWorkName());
		vh.workPlanDetail.setText(getItem(position).getName());

		// Past dates enable the button only for statuses other than "0" and "5"; the today branch
		// needs planDate to equal getTodayMills exactly and always enables it; future dates always
		// disable it.
		if(Long.parseLong(getItem(position).getPlanDate()) < DeviceTools.getTodayMills()) {
			if (getItem(position).getWorkStatus().equals("0")) {
				vh.workPlanBtn.setText("开始工作");
				vh.workPlanBtn.setEnabled(false);
			}
			else if(getItem(position).getWorkStatus().equals("5")){
				vh.workPlanBtn.setText("进行中");
				vh.workPlanBtn.setEnabled(false);
			}
			else {
				vh.workPlanBtn.setText("查看工作");
				vh.workPlanBtn.setEnabled(true);
			}
		}
		else if(Long.parseLong(getItem(position).getPlanDate()) == DeviceTools.getTodayMills()){
			if (getItem(position).getWorkStatus().equals("0")) {
				vh.workPlanBtn.setText("开始工作");
			}
			else if(getItem(position).getWorkStatus().equals("5")){
				vh.workPlanBtn.setText("进行中");
			}
			else {
				// Only today's finished-status rows read "查看详情"; past and future ones read "查看工作".
				vh.workPlanBtn.setText("查看详情");
			}
			vh.workPlanBtn.setEnabled(true);
		}
		else {
			if (getItem(position).getWorkStatus().equals("0")) {
				vh.workPlanBtn.setText("开始工作");
			}
			else if(getItem(position).getWorkStatus().equals("5")){
				vh.workPlanBtn.setText("进行中");
			}
			else {
				vh.workPlanBtn.setText("查看工作");
			}
			vh.workPlanBtn.setEnabled(false);
		}

		// A new listener captures this position on each bind; with no listener set, taps are
		// ignored.
		vh.workPlanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mAddListener != null){
					mAddListener.onclick(position);
				}
			}
		});
		
		if(checkBoxShow){
			vh.delLayout.setVisibility(View.VISIBLE);
			// The listener is attached before setChecked so the change it fires writes back to
			// this row's own item; calling setChecked first would let the recycled row's old
			// listener change the delFlag of the item it showed before.
			vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					((WorkPlanDetail)getItem(position)).setDelFlag(isChecked);
				}
			});
			// Restores the stored flag, e.g. a checked item scrolled away and back shows as
			// checked again.
			vh.checkBox.setChecked(getItem(position).isDelFlag());
		}
		else
			vh.delLayout.setVisibility(View.GONE);

		return convertView;
	}

	class ViewHolder {
		TextView workPlanTime;
		TextView workPlanName;
		TextView workPlanDetail;
		Button workPlanBtn;
		CheckBox checkBox;
		LinearLayout delLayout;
	}
	
	/**
	 * Receives the position the row was bound at when its button is tapped.
	 */
	public interface WorkPlanItemBtnListener {
		void onclick(int position);
	}

}
