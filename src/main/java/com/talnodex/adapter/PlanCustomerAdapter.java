/*
 * Shows customers for plan editing, each wrapped with a checked flag. A row gives the name, days
 * since the last visit and a checkbox that mirrors that flag. The list is held by reference.
 * setCustomers replaces it without refreshing, and a null list reads as empty.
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

import com.talnodex.activity.PlanEditPlanActivity;
import com.talnodex.dao.CustomerModle;
import com.talnodex.sales.R;

import java.util.List;

public class PlanCustomerAdapter extends BaseAdapter {
	
	private Context context;
	private List<PlanEditPlanActivity.CheckableCustomer> customers;
	private static class CustomerViewHolder{
		public CheckBox checkBox;
		TextView nameText;
		TextView visitText;
	}
	
	public PlanCustomerAdapter(Context context,List<PlanEditPlanActivity.CheckableCustomer> customers){
		this.context=context;
		this.customers=customers;
		
		
	}

	@Override
	public int getCount() {
		// A null list counts as no rows.
		return customers==null ? 0 : customers.size();
	}
	
	@Override
	public Object getItem(int position) {
		return getCustomer(position);
	}

	public PlanEditPlanActivity.CheckableCustomer getCustomer(int i) {
		// Returns null for a null list instead of throwing.
		return customers==null ? null : customers.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setCustomers(List<PlanEditPlanActivity.CheckableCustomer> customers) {
		this.customers=customers;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CustomerViewHolder holder=null;
		if(convertView==null){
			holder= new CustomerViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_calendar_event_rect, null) ;
			holder.nameText=(TextView) convertView.findViewById(R.id.title_item_calendar_title);
			holder.visitText=(TextView) convertView.findViewById(R.id.title_item_calendar_con3);
			holder.checkBox=(CheckBox) convertView.findViewById(R.id.title_item_calendar_checkbox);
			convertView.setTag(holder);		
		}else {
			holder = (CustomerViewHolder) convertView.getTag();
		}
		CustomerModle customer=customers.get(position).getCustomer();
		holder.nameText.setText(customer.getName());
		String lastVisitTime=customer.getLastVisitTime();
		// lastVisitTime is read as epoch milliseconds, and empty or "0" takes the generic fallback
		// text. Whole days come from elapsed milliseconds divided by 86,400,000 and truncated, so
		// 1.5 days elapsed shows 1. A non-numeric value throws NumberFormatException.
		if(!TextUtils.isEmpty(lastVisitTime)&&!lastVisitTime.equals("0")){	
			String day=String.valueOf((System.currentTimeMillis()-Long.parseLong(lastVisitTime))/(24*3600*1000));
			holder.visitText.setText(day+"日未拜访");
		}else {
			holder.visitText.setText("多日未拜访");
		}
		// Sets the state both ways because recycled rows keep their old check. The checkbox only
		// displays the flag, and no listener here writes it back.
		if(customers.get(position).isChecked()){
			holder.checkBox.setChecked(true);
		}else {
			holder.checkBox.setChecked(false);
		}

		return convertView;
	}



}
