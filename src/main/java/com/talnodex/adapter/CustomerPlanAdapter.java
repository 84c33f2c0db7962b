/*
 * Binds CustomerPlan rows through a ViewHolder kept in the view's tag. Each row's title, button
 * label and button background follow from the plan type, whether its date is today, the visit
 * state, the editable flag and the task status. A row gets a button only in the cases that set a
 * label; otherwise the button is hidden and its click handler removed. setCurrentPlan drops one
 * plan and redraws, whereas setItems only swaps the list.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.CustomerPlan;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * The plans of one customer: visit plans by day (today's one starts or continues the visit, a
 * later one of the user's own can be cancelled) and work tasks at the customer (to execute while
 * not done). The row's button reports its plan to the listener.
 */
public class CustomerPlanAdapter extends BaseAdapter {

	private Context context;
	private List<CustomerPlan> items = new ArrayList<CustomerPlan>();
	private OnPlanItemClickListener listener;
	/** The customer's visit state: 1 while a visit is under way. */
	private int visitState;
	/**
	 * Together with plan.isOwn, allows the cancel button on visit plans not dated today.
	 */
	private boolean editable;

	public CustomerPlanAdapter(Context context) {
		this.context = context;
	}

	public void setOnPlanItemClickListener(OnPlanItemClickListener listener) {
		this.listener = listener;
	}

	public List<CustomerPlan> getItems() {
		return items;
	}

	public void setItems(List<CustomerPlan> items) {
		this.items = items == null ? new ArrayList<CustomerPlan>() : items;
	}

	public void setVisitState(int visitState) {
		this.visitState = visitState;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** The plan that was just cancelled: it leaves the list. */
	public void setCurrentPlan(CustomerPlan plan) {
		// Removes by equals from the held list, which is the caller's own list when given through
		// setItems; a plan not in the list changes nothing but still redraws.
		items.remove(plan);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_customer_plan, null);
			holder = new ViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_plan_date);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_plan_title);
			holder.employeeText = (TextView) convertView.findViewById(R.id.tv_plan_employee);
			holder.buttonText = (TextView) convertView.findViewById(R.id.tv_plan_button);
			// Storing the holder in the tag lets recycled rows skip the four findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CustomerPlan plan = items.get(position);
		// Compared with == against NetworkUtil2.getToday, so only a plan dated exactly that value
		// shows the today label instead of a formatted date.
		boolean today = plan.getPlanDate() == NetworkUtil2.getToday();
		holder.dateText.setText(today ? "今天" : DateUtil.format(plan.getPlanDate(), "yyyy-MM-dd"));
		holder.employeeText.setText(plan.getEmployeeName()
				+ (plan.getEmployeeDept() == null ? "" : " " + plan.getEmployeeDept()));
		String button = null;
		// Type "0" is a visit plan; any other type, null included, is handled as a work task.
		if ("0".equals(plan.getType())) {
			holder.titleText.setText("拜访计划");
			if (today) {
				button = visitState == 1 ? "继续拜访" : "开始拜访";
				holder.buttonText.setBackgroundResource(visitState == 1
						? R.drawable.visit_plan_item_btn_continue_bg : R.drawable.visit_plan_item_btn_start_bg);
			} else if (editable && plan.isOwn()) {
				button = "取消计划";
				holder.buttonText.setBackgroundResource(R.drawable.visit_plan_item_btn_continue_bg);
			}
		} else {
			holder.titleText.setText(plan.getTaskTitle());
			// Only task status "0" and "1" get a label; any other status leaves button null, so no
			// button shows although the background below is still set.
			if ("0".equals(plan.getTaskStatus())) {
				button = "执行";
			} else if ("1".equals(plan.getTaskStatus())) {
				button = "执行中";
			}
			holder.buttonText.setBackgroundResource(R.drawable.visit_plan_item_btn_start_bg);
		}
		if (button == null) {
			holder.buttonText.setVisibility(View.GONE);
			// The old click handler is removed so a recycled row cannot report a previous plan.
			holder.buttonText.setOnClickListener(null);
		} else {
			holder.buttonText.setVisibility(View.VISIBLE);
			holder.buttonText.setText(button);
			holder.buttonText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(plan);
					}
				}
			});
		}
		return convertView;
	}

	public interface OnPlanItemClickListener {
		void onClick(CustomerPlan plan);
	}

	static class ViewHolder {
		TextView dateText;
		TextView titleText;
		TextView employeeText;
		TextView buttonText;
	}
}
