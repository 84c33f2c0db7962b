/*
 * Lists promotion records. Each row shows the promotion number after a fixed prefix, the customer
 * name, the state and the creation time. getSalesList hands out the live backing list, so edits
 * made through it appear after notifyDataSetChanged. setSalesList replaces the list without
 * refreshing.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.SalesVo;
import com.talnodex.sales.R;

import java.util.ArrayList;

public class PromotionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context = null;
	private ArrayList<SalesVo> salesList = null;

	public PromotionAdapter(Context context) {
		super();
		this.context = context;
		// Empty until setSalesList, so getCount starts at 0 and getSalesList never returns null
		// before that call.
		this.salesList = new ArrayList<SalesVo>();
		this.inflater = LayoutInflater.from(this.context);
	}

	public ArrayList<SalesVo> getSalesList() {
		return salesList;
	}

	public void setSalesList(ArrayList<SalesVo> salesList) {
		this.salesList = salesList;
	}

	class PromotionViewHolder {
		TextView idText;
		TextView nameText;
		TextView timeText;
		TextView stateText;
	}

	@Override
	public int getCount() {
		return salesList.size();
	}

	@Override
	public Object getItem(int position) {
		return getSales(position);
	}

	public SalesVo getSales(int position) {
		return salesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Every row reports ID 0, so the id argument in item-click callbacks is always 0 and
		// position identifies the row.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PromotionViewHolder holder = null;
		if (convertView == null) {
			holder = new PromotionViewHolder();
			convertView = inflater.inflate(
					R.layout.promotions_listview_layout, null);
			holder.idText = (TextView) convertView
					.findViewById(R.id.promotions_listview_id);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.promotions_listview_name);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.promotions_listview_time);
			holder.stateText = (TextView) convertView
					.findViewById(R.id.promotions_listview_state);
			convertView.setTag(holder);
		} else {
			holder = (PromotionViewHolder) convertView.getTag();
		}

		// All four fields are set on each bind so a recycled row never keeps another record's
		// text.
		holder.idText.setText("促销编号:" + salesList.get(position).getPromotionNum());
		holder.nameText.setText(salesList.get(position).getCustomerName());
		holder.stateText.setText(salesList.get(position).getState());
		holder.timeText.setText(salesList.get(position).getCreateTime());
		
		return convertView;
	}

}
