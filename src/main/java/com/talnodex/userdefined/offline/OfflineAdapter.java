/*
 * Shows offline records in a list, one row per inner string list, and reuses row views through a
 * ViewHolder kept as each view's tag. Each row's category text (index 4) acts as a section header:
 * it is shown only when it differs from the previous row's, so rows must arrive grouped by
 * category for each header to appear once. setData only swaps the list reference, so the list
 * updates only after notifyDataSetChanged is called.
 */
package com.talnodex.userdefined.offline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.sales.R;

import java.util.ArrayList;

public class OfflineAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Must be non-null before the list asks for a count. Each inner list needs at least five
	 * entries, in the ITEM_* order of OfflineDataManager.
	 */
	private ArrayList<ArrayList<String>> data = null;
	public ArrayList<ArrayList<String>> getData() {
		return data;
	}

	
	public void setData(ArrayList<ArrayList<String>> data) {
		this.data = data;
	}

	
	public OfflineAdapter(Context context, ArrayList<ArrayList<String>> data) {
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		if (convertView == null) {
			viewholder = new ViewHolder();
			// A new row is inflated only when there is no recycled view. The looked-up TextViews
			// are cached in the holder so later rows skip findViewById.
			convertView = mInflater.inflate(R.layout.activity_offline_listview, null);
			viewholder.lable = (TextView) convertView.findViewById(R.id.title_lable);//根据列表框中的类别显示属性显示出类型
			viewholder.offlineName = (TextView) convertView.findViewById(R.id.offline_name);
			viewholder.offlineType = (TextView) convertView.findViewById(R.id.offline_type);
			viewholder.offlineDate = (TextView) convertView.findViewById(R.id.offline_time);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		//填充内容
		viewholder.offlineName.setText(data.get(position).get(1).toString());//get(1)名称
		viewholder.offlineType.setText(data.get(position).get(2).toString());//get(2)类型
		viewholder.offlineDate.setText(data.get(position).get(3).toString());//get(3)日期
		viewholder.lable.setText(data.get(position).get(4).toString());//get(4)类别
		//根据类型显示头
		if (position != 0) {
			//判断前一条数据和当前数据类型是否相同，如果相同表示不是第一次出现，不用显示
			String pretype=data.get(position-1).get(4).toString();
			String currentType=data.get(position).get(4).toString();
			if(pretype.equals(currentType)){
				viewholder.lable.setVisibility(View.GONE);
			}
			else{
				// Visibility is set in every branch because a recycled view may still carry GONE
				// from an earlier row.
				viewholder.lable.setVisibility(View.VISIBLE);
			}
		}
		else{
			// The first row always opens a section.
			viewholder.lable.setVisibility(View.VISIBLE);
		}  
		return convertView;
	}

	class ViewHolder {
		
		private TextView lable;
		private TextView offlineName;
		private TextView offlineType;
		private TextView offlineDate;

	}
}
