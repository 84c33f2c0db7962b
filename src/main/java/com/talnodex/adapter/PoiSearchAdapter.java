/*
 * Lists point-of-interest search results with name, address and either a distance in metres or a
 * selection tick. selectedPosition marks at most one row, and -1 means none. Neither setter
 * refreshes, so callers call notifyDataSetChanged after changing data or selection.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.dao.PointInfo;
import com.talnodex.sales.R;

import java.util.ArrayList;

public class PoiSearchAdapter extends BaseAdapter {
	
	private ArrayList<PointInfo> pois;
	private LayoutInflater inflater = null;
	/**
	 * -1 means nothing is selected.
	 */
	private int selectedPosition = -1;

	public PoiSearchAdapter(Context context,ArrayList<PointInfo> pois) {
		this.inflater = LayoutInflater.from(context);
		this.pois=pois;
	}
	
	/**
	 * 设置选中的位置,选中项显示勾选图标而不显示距离
	 * @param position
	 */
	public void setSelectedPosition(int position){
		selectedPosition = position;
	}

	public void setPois(ArrayList<PointInfo> pois) {
		this.pois = pois;
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty, and getItem returns null for the same case.
		return pois!=null ? pois.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return pois!=null ? pois.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PoiViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_list, null);
			holder = new PoiViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.poi_select_img);
			holder.distanceText = (TextView) convertView.findViewById(R.id.poi_select_range);
			convertView.setTag(holder);
		} else {
			holder = (PoiViewHolder) convertView.getTag();
		}
		holder.titleText.setText(pois.get(position).getPoiName());
		holder.addressText.setText(pois.get(position).getAddress());
		// The selected row shows the tick and hides the distance, and every other row does the
		// opposite. For example, with selectedPosition 2, row 2 shows the tick while rows 0, 1 and
		// 3 show text such as "120米". Both views are set in each branch because rows are recycled.
		if(selectedPosition!=-1 && selectedPosition == position) {
			holder.distanceText.setVisibility(View.GONE);
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.distanceText.setText(pois.get(position).getDistance()+"米");
			holder.distanceText.setVisibility(View.VISIBLE);
			holder.selectedIcon.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	class PoiViewHolder {
		TextView titleText = null;
		TextView addressText = null;
		ImageView selectedIcon = null;
		TextView distanceText = null;
	}


}
