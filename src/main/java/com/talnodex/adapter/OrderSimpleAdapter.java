/*
 * Shows one row per order with its name, time, customer and amount after a ￥ sign, reusing row
 * views through a tagged holder. The order list is kept in the inherited items field, set directly
 * from the constructor argument.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.entity.OrderInfo;
import com.talnodex.sales.R;

import java.util.List;

public class OrderSimpleAdapter extends ExtendableListAdapter {
	private LayoutInflater inflater;
	private Context context;

	public OrderSimpleAdapter(Context context, List<OrderInfo> orders) {
		inflater = LayoutInflater.from(context);
		this.items = orders;
		this.context = context;
	}

	private class ViewHolder {
		public TextView name;
		public TextView time;
		public TextView customerName;
		public TextView sumMoney;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem and getView index it unchecked.
		return items != null ? items.size() : 0;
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_order_list_item,
					null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.customerName = (TextView) convertView
					.findViewById(R.id.tv_customer_name);
			holder.sumMoney = (TextView) convertView
					.findViewById(R.id.order_sum_money);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderInfo curOrder = items.get(position);
		holder.name.setText(curOrder.getName());
		holder.time.setText(curOrder.getTime());
		holder.customerName.setText(curOrder.getCustomerName());
		// This row shows getMoney, while OrderListAdapter shows getSumMoney for its total.
		holder.sumMoney.setText("￥"+curOrder.getMoney());

		return convertView;
	}

}
