/*
 * Fills the visit summary table with one row per customer, showing name, level, last visit date
 * and visit count. Odd and even rows get different backgrounds. The customer list is held by
 * reference and must not be null, because getCount reads its size directly.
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
 * 拜访汇总客户拜访详情的列表数据适配器
 */
public class VisitCollectAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<Customer> customers;
	
	public VisitCollectAdapter(LayoutInflater inflater, List<Customer> customers){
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
		VisitCollectViewHolder holder;
		if(convertView == null){
			holder = new VisitCollectViewHolder();
			convertView = inflater.inflate(R.layout.visit_collect_tab_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvCustomName);
			holder.levelView = (TextView) convertView.findViewById(R.id.tvCustomLevel);
			holder.lastVisitView = (TextView) convertView.findViewById(R.id.tvVisitLastDate);
			holder.visitNumView = (TextView) convertView.findViewById(R.id.tvVisitNum);
			convertView.setTag(holder);
		}
		// Reading the tag after the if serves both a freshly inflated view and a recycled one.
		holder = (VisitCollectViewHolder) convertView.getTag();
		//通过position分别设置奇偶数的背景色
		if ((position % 2) == 1) {
			// Position 1 gets isHoliday_BgColor and position 2 gets summary_item_bg. Both branches
			// set a colour, so a recycled row never keeps its old one.
			convertView.setBackgroundResource(R.color.isHoliday_BgColor);
		} else {
			convertView.setBackgroundResource(R.color.summary_item_bg);
		}
		holder.nameView.setText(customers.get(position).getName());
		holder.levelView.setText(customers.get(position).getLevel());
		holder.lastVisitView.setText(customers.get(position).getLastVisitDate());
		// Joining the count with an empty string turns it into text, so setText shows the number
		// itself.
		holder.visitNumView.setText(customers.get(position).getVisitNum()+"");
		return convertView;
	}
	
	/**
	 * Holds the four text views that are looked up once for each inflated row.
	 */
	class VisitCollectViewHolder{
		TextView nameView;
		TextView levelView;
		TextView visitNumView;
		TextView lastVisitView;
	}
}
