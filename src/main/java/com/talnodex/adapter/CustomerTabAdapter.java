/*
 * Fills the customer statistics table with one row per customer, showing name, level and visit
 * count. Odd and even rows are striped with two background colours.
 */
package com.talnodex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.Customer;
import com.talnodex.sales.R;

import java.util.List;

/**
 * 客户统计表的列表数据适配器
 */
public class CustomerTabAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<Customer> customers;
	
	public CustomerTabAdapter(LayoutInflater inflater, List<Customer> customers){
		this.inflater = inflater;
		this.customers = customers;
	}

	@Override
	public int getCount() {
		return customers.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomerTabViewHolder holder;
		if (convertView == null) {
			holder = new CustomerTabViewHolder();
			convertView = inflater.inflate(R.layout.custom_tab_item, null);
			
			holder.nameView = (TextView) convertView.findViewById(R.id.tvCustomName);
			holder.levelView = (TextView) convertView.findViewById(R.id.tvCustomLevel);
			holder.visitNumView = (TextView) convertView.findViewById(R.id.tvVisitNum); 
			convertView.setTag(holder);
		}
		// Reading the tag after the if serves both a freshly inflated view and a recycled one.
		holder = (CustomerTabViewHolder) convertView.getTag();
		// Odd positions such as 1 and 3 use isHoliday_BgColor, and even ones use summary_item_bg.
		// Setting the colour on every bind gives a recycled row the colour of its new position.
		if (((position % 2) == 1)) {
			convertView.setBackgroundResource(R.color.isHoliday_BgColor);
		} else {
			convertView.setBackgroundResource(R.color.summary_item_bg);
		}
		holder.nameView.setText(customers.get(position).getName());
		holder.levelView.setText(customers.get(position).getLevel());
		// Joining the count with an empty string turns it into text, so setText shows the number
		// itself.
		holder.visitNumView.setText(customers.get(position).getVisitNum()+"");
		return convertView;
	}
	
	class CustomerTabViewHolder{
		TextView nameView;
		TextView levelView;
		TextView visitNumView;
	}
}
