/*
 * Lists tasks with title, planned date, related customer and a state label, using the same state
 * rules as the received-task list but with no employee column. The task list begins empty;
 * setTasks swaps in the caller's list and addTasks appends to whichever list is current, and
 * neither notifies the view.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.WorkTaskModle;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.List;

public class StartTaskAdapter extends BaseAdapter {
	class ViewHolder {
		TextView title;
		TextView planTime;
		TextView customer;
		TextView state;
		View line;
	}

	private LayoutInflater inflater;
	/**
	 * Must not be null: getCount and getTaskAt use it without a check.
	 */
	private List<WorkTaskModle> tasks;
	private Context context;

	public List<WorkTaskModle> getTasks() {
		return tasks;
	}

	public Object getItem(int position) {
		return getTaskAt(position);
	}

	public void addTasks(List<WorkTaskModle> addTasks) {
		this.tasks.addAll(addTasks);
	}

	public void setTasks(List<WorkTaskModle> tasks) {
		this.tasks = tasks;
	}

	public StartTaskAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.tasks = new ArrayList<>();
	}

	public int getCount() {
		return tasks.size();
	}

	public WorkTaskModle getTaskAt(int i) {
		return tasks.get(i);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.start_task_item_layout, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.planTime = (TextView) convertView
					.findViewById(R.id.tv_plan_time);
			holder.customer = (TextView) convertView
					.findViewById(R.id.tv_customer);
			holder.state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.line = convertView.findViewById(R.id.view_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(tasks.get(position).getTitle());
		String planTime = tasks.get(position).getPlanTime();
		// planTime must be epoch milliseconds as digits; Long.parseLong throws on anything else,
		// and that is not caught here. An empty or null value leaves the date blank.
		if (planTime != null && !planTime.isEmpty()) {
			holder.planTime.setText(NetworkUtil2.formatDate(Long.parseLong(planTime),
					"yyyy-MM-dd"));
		} else {
			holder.planTime.setText("");
		}
		// A null or empty customer name falls back to the no-related-customer label.
		if (tasks.get(position).getRefCustomerName() != null
				&& !tasks.get(position).getRefCustomerName().isEmpty()) {
			holder.customer.setText(tasks.get(position).getRefCustomerName());
		} else {
			holder.customer.setText("暂无关联客户");
		}
		// Checked in order: localStatus "1" shows the working label, then flowStatus "1" the
		// has-report label, then "0" the not-reported label, and anything else the revoked label
		// in the muted color. For example, localStatus "0" with flowStatus "0" gives the
		// not-reported label in red.
		if (tasks.get(position).getLocalStatus().equals("1")) {
			holder.state.setText("工作中");
			holder.state.setTextColor(context.getResources().getColor(
					R.color.main_red));
		} else if (tasks.get(position).getFlowStatus().equals("1")) {
			holder.state.setText("有汇报");
			holder.state.setTextColor(context.getResources().getColor(
					R.color.main_red));
		} else if (tasks.get(position).getFlowStatus().equals("0")) {
			holder.state.setText("未汇报");
			holder.state.setTextColor(context.getResources().getColor(
					R.color.main_red));
		} else {
			holder.state.setText("已撤销");
			holder.state.setTextColor(context.getResources().getColor(
					R.color.tabbar_text_nor));
		}

		return convertView;
	}
}
