/*
 * Shows a ranking of visit points, one row per VisitPoint with department, name and point value,
 * on alternating row backgrounds. Tapping the department shows its full text in a short toast.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.dao.VisitPoint;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 拜访点排名 适配器
 */
public class VisitPointSortAdapter extends BaseAdapter{
	private List<VisitPoint> tables = null;
	private LayoutInflater inflat = null;
	private Context context;
	
	public VisitPointSortAdapter(List<VisitPoint> tables, Context ctx) {
	    // A null list becomes an empty one so getCount works before any data arrives.
	    this.tables = tables == null ? new ArrayList<VisitPoint>() : tables;
	    this.inflat = LayoutInflater.from(ctx);
	    this.context = ctx;
	}
	
	public List<VisitPoint> getTables() {
		return tables;
	}

	public void setTables(List<VisitPoint> tables) {
		this.tables = tables;
	}

	@Override
	public int getCount() {
		return tables.size();
	}

	@Override
	public Object getItem(int position) {
		return tables.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflat.inflate(R.layout.graypoint_sort_listview, null);
			
			viewHolder.dept  = (TextView) convertView.findViewById(R.id.gray_sort_list_dept);
			viewHolder.name  = (TextView) convertView.findViewById(R.id.gray_sort_list_name);
			viewHolder.gray  = (TextView) convertView.findViewById(R.id.gray_sort_list_gray);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Odd positions (1, 3, 5…) get one colour and even positions (0, 2, 4…) the other; it is
		// set on every bind so a recycled row does not keep the colour of its old position.
		if(position % 2 == 1){
			convertView.setBackgroundResource(R.color.isHoliday_BgColor);
		}
		else{
			convertView.setBackgroundResource(R.color.summary_item_bg);
		}
		
		final ViewHolder finalHolder = viewHolder;
		
		finalHolder.dept.setText(tables.get(position).getDepartment());
		
		// A new listener is attached on each bind and captures this position, so a recycled row's
		// toast names its current department.
		finalHolder.dept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, tables.get(position).getDepartment(), Toast.LENGTH_SHORT).show();
			}
		});
		
		finalHolder.name.setText(tables.get(position).getName());
		
		// A point value of "---" is shown as "无"; any other value is shown as it is.
		if (tables.get(position).getVisitPoint().equals("---")) {
			finalHolder.gray.setText("无");
		} else {
			finalHolder.gray.setText(tables.get(position).getVisitPoint() + "");
		}
		
		return convertView;
	}

	class ViewHolder{
		TextView dept;
		TextView name;
		TextView gray;
	}

}
