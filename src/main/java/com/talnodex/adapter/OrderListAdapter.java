/*
 * Binds order summaries (time, customer, total) and builds, inside each row, one sub-row per
 * customer entry in a slide layout whose last child is a fixed show-more row. Because rows are
 * recycled, the sub-rows added for a previous order are removed first, and the new ones are
 * inserted ahead of that last child. The slide layout is left hidden. Clicks on the show-more
 * control go to the hosting activity, so the context has to be an OrderManageActivity.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.activity.OrderManageActivity;
import com.talnodex.entity.OrderCustomer;
import com.talnodex.entity.OrderInfo;
import com.talnodex.sales.R;

import java.util.List;

public class OrderListAdapter extends ExtendableListAdapter {
	private LayoutInflater inflater;
	/**
	 * setData and addItems both work on the caller's list directly, not on a copy.
	 */
	private List<OrderInfo> orders;
	private Context context;
	
	public OrderListAdapter(Context context, List<OrderInfo> orders) {
		inflater = LayoutInflater.from(context);
		this.orders = orders;
		this.context = context;
	}

	private class ViewHolder {
		public TextView time;
		public TextView customerName;
		public TextView sumMoney;
		public LinearLayout slideLayout;
		public RelativeLayout showMoreLayout;
	}

	@Override
	public void setData(List<OrderInfo> orders) {
		this.orders = orders;
	}

	@Override
	public void addItems(List<OrderInfo> addItems) {
		orders.addAll(addItems);
	}
	
	@Override
	public int getCount() {
		return orders != null ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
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
			convertView = inflater.inflate(R.layout.adapter_order_list1_item,
					null);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.customerName = (TextView) convertView
					.findViewById(R.id.tv_customer_name);
			holder.sumMoney = (TextView) convertView
					.findViewById(R.id.order_sum_money);
			holder.slideLayout = (LinearLayout) convertView
					.findViewById(R.id.slideLayout);
			holder.showMoreLayout = (RelativeLayout)convertView.findViewById(R.id.show_more_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		OrderInfo curOrder = orders.get(position);

		holder.time.setText(curOrder.getTime());
		holder.customerName.setText(curOrder.getCustomerName());
		holder.sumMoney.setText("￥"+curOrder.getSumMoney());
		// keep the last child (the "show more" row), drop the previously added entry rows
		holder.slideLayout.removeViews(0, holder.slideLayout.getChildCount()-1);
		// Reset first so a recycled row never keeps the show-more state of its previous order.
		holder.showMoreLayout.setVisibility(View.GONE);
		List<OrderCustomer> entries = null;
		if(curOrder!=null)
			entries = curOrder.getEntries();
		if(entries!=null&&entries.size()>0){
			for (OrderCustomer item : entries) {
				RelativeLayout hiddenView = (RelativeLayout) inflater
						.inflate(R.layout.adapter_order_list1_item_ext, null);
				TextView field = (TextView) hiddenView
						.findViewById(R.id.tv_left_field3);
				field.setText(""+item.getLabel());

				// Inserting at childCount-1 keeps the show-more row last, so the entries appear
				// above it in list order.
				holder.slideLayout
						.addView(hiddenView, holder.slideLayout.getChildCount()-1);
			}
			// Show-more appears only for three or more entries; with two entries it stays hidden.
			if(entries.size() >= 3)
			{
				holder.showMoreLayout.setVisibility(View.VISIBLE);
			}
			else{
				holder.showMoreLayout.setVisibility(View.GONE);
			}
		}
		// The entry area is hidden on every bind, whatever the number of entries.
		holder.slideLayout.setVisibility(View.GONE);
		// The cast throws ClassCastException if the adapter was built with any other kind of
		// context.
		holder.showMoreLayout.setOnClickListener((OrderManageActivity)this.context);

		return convertView;
	}
}
