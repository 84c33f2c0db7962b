/*
 * Lists received work tasks with the assigning employee's head image and name, the title, planned
 * date, related customer and a state label. An employee whose state is "1" is drawn in a muted
 * color with a disabled head placeholder. Otherwise the head URL is loaded, with a chat head icon
 * as fallback; that icon is picked by the login id that resolveLoginId maps from the employee code
 * through the application's friend map. The task list starts empty and is replaced by setTasks or
 * extended by addTasks, neither of which notifies the view.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReceiveTaskAdapter extends BaseAdapter {
	class ViewHolder {
		TextView title;
		TextView taskTime;
		TextView customer;
		TextView state;
		ImageView headImage;
		TextView employeeName;
	}

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Starts as an empty ArrayList; after setTasks it is the caller's list, and addTasks appends
	 * to that list. A null from setTasks makes getCount throw.
	 */
	private List<WorkTaskModle> tasks;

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

	public ReceiveTaskAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.tasks = new ArrayList<>();
		this.context=context;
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
					.inflate(R.layout.receive_task_item_layout, null);
			holder.headImage = (ImageView) convertView
					.findViewById(R.id.iv_headimage);
			holder.employeeName = (TextView) convertView
					.findViewById(R.id.tv_employee_name);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.taskTime = (TextView) convertView
					.findViewById(R.id.tv_task_time);
			holder.customer = (TextView) convertView
					.findViewById(R.id.tv_customer);
			holder.state = (TextView) convertView
					.findViewById(R.id.tv_task_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.employeeName.setText(tasks.get(position).getEmployeeName());
		// Only the exact string "1" selects the disabled look; null or any other value takes the
		// else branch.
		if ("1".equals(tasks.get(position).getEmployeeState())) {
			holder.employeeName.setTextColor(context.getResources().getColor(R.color.tabbar_text_nor));
			holder.headImage.setImageResource(R.drawable.contact_head_disable);
		} else {
			holder.employeeName.setTextColor(context
					.getResources().getColor(R.color.tabbar_text_normal));

			 // The 48 dp head size is converted to pixels for the display options on each bind,
			 // and the fallback icon comes from the resolved login id.
			 SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(tasks.get(position).getEmployeeHeadurl()),holder.headImage,
					 	ImageOptionsUtil.getHeadOptions(DensityUtil.dip2px(SOSApplication.getAppContext(),48.0F), IMHelper.getChatHeadIcon(resolveLoginId(tasks.get(position).getEmployeeCode()))));
		}
		holder.title.setText(tasks.get(position).getTitle());
		String planTime = tasks.get(position).getPlanTime();
		// planTime is read as epoch milliseconds in text form; a non-numeric value makes
		// Long.parseLong throw NumberFormatException, which getView does not catch.
		if (planTime != null && planTime.length() > 0) {
			holder.taskTime.setText(NetworkUtil2.formatDate(Long.parseLong(planTime),
					"yyyy-MM-dd"));
		} else {
			holder.taskTime.setText("");
		}
		// A null or empty customer name shows the no-related-customer label instead.
		if (tasks.get(position).getRefCustomerName() != null
				&& !tasks.get(position).getRefCustomerName().isEmpty()) {
			holder.customer.setText(tasks.get(position).getRefCustomerName());
		} else {
			holder.customer.setText("暂无关联客户");
		}
		
		// The order of checks decides the label: localStatus "1" wins over any flowStatus, then
		// flowStatus "1", then "0". Anything else gets the revoked label in the muted color. For
		// example, localStatus "0" with flowStatus "1" shows the has-report label. Both getters
		// are dereferenced directly, so a null status throws.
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

	/**
	 * Returns the code unchanged when it is null, empty or missing from the friend map; otherwise
	 * it returns that friend's login id. The map is keyed by the employee code as given.
	 */
	private String resolveLoginId(String usercode) {
		String loginCode=usercode;
		if(loginCode!=null&&loginCode.length()>0){
			Map<String, IMFriend> map = SOSApplication.getInstance()
					.getUserCodeFriends();
			if (map != null) {
				IMFriend f = map.get(usercode);

				if (f != null) {
					loginCode = f.getLoginId();
				}
			}
		}
		return loginCode;
	}
}
