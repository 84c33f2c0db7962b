/*
 * Lists the customer entries of an order, showing each entry's name, number and order total after
 * a ￥ sign. The entry list is held by reference from the constructor, and addEntries appends to
 * that same list.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.entity.OrderCustomer;
import com.talnodex.sales.R;

import java.util.List;

public class OrderItemExtAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * May be null: getCount then reports 0, but getItem, getView and addEntries use it unchecked.
	 */
	private List<OrderCustomer> entries;
	private Context context;

	public OrderItemExtAdapter(Context context, List<OrderCustomer> entries) {
		inflater = LayoutInflater.from(context);
		this.entries = entries;
		this.context = context;
	}

	private class ViewHolder {
		public TextView time;
		public TextView field;
		public TextView number;
		public TextView money;
	}

	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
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
			convertView = inflater.inflate(R.layout.adapter_order_list1_item_ext,
					null);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.field = (TextView) convertView
					.findViewById(R.id.tv_left_field3);
			holder.money = (TextView) convertView
					.findViewById(R.id.money);
			holder.number = (TextView) convertView
					.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderCustomer curEntry = entries.get(position);

		holder.field.setText(curEntry.getName());
		holder.number.setText(curEntry.getNumber());
		// The total is joined to the sign with no formatting, e.g. an amount of 12.5 shows as
		// ￥12.5.
		holder.money.setText("￥"+curEntry.getOrderSumAmount());
		return convertView;
	}

	/**
	 * Appends without notifying the list view; the caller must refresh afterwards.
	 */
	public void addEntries(List<OrderCustomer> addItems) {
		entries.addAll(addItems);
	}
}
