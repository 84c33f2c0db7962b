/*
 * Shows one list row per VisitPoint with its department, name and visit-point value, reusing
 * inflated rows through a view holder kept as the row's tag. The list given to the constructor or
 * to setVisitPoints is held by reference and read on every getView call. The caller changes what
 * is shown by replacing that list and notifying the adapter.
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
 * 灰点签到
 */
public class VisitPointAdapter extends BaseAdapter{
	private Context context;
	private List<VisitPoint> visitPoints = null;
	private LayoutInflater inflater = null;
	public VisitPointAdapter(List<VisitPoint> points, Context context){
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		visitPoints = (points == null) ? (new ArrayList<VisitPoint>()) : points;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	public void setVisitPoints(List<VisitPoint> visitPoints) {
		this.visitPoints = visitPoints;
	}
	@Override
	public int getCount() {
		return visitPoints.size();
	}

	@Override
	public Object getItem(int position) {
		return visitPoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a row's id changes when rows are inserted or removed above
		// it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VisitPointViewHolder holder;
		// Only a new row inflates the layout and looks up its three text views; a recycled row
		// gets them back from its tag.
		if(convertView == null){
			holder = new VisitPointViewHolder();
			convertView = inflater.inflate(R.layout.graypoint_sort_listview, null);
			holder.departmentView = (TextView) convertView.findViewById(R.id.gray_sort_list_dept);
			holder.nameView = (TextView) convertView.findViewById(R.id.gray_sort_list_name);
			holder.visitPointView = (TextView) convertView.findViewById(R.id.gray_sort_list_gray);
			convertView.setTag(holder);
		} else {
			holder = (VisitPointViewHolder) convertView.getTag();
		}
		 
		// Odd positions get the holiday colour and even ones the summary colour, so rows
		// alternate. The colour is set on every bind because a recycled row keeps the colour of
		// its last position.
		if (position % 2 == 1) {
			convertView.setBackgroundResource(R.color.isHoliday_BgColor);
		} else {
			convertView.setBackgroundResource(R.color.summary_item_bg);
		}
		
		holder.departmentView.setText(visitPoints.get(position).getDepartment());
		// The listener is replaced on each bind, so a recycled row toasts the department of its
		// current position, which is captured through the final parameter.
		holder.departmentView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Toast.makeText(context, visitPoints.get(position).getDepartment(), Toast.LENGTH_SHORT).show();						
			}
		});
		holder.nameView.setText(visitPoints.get(position).getName());
		// The placeholder "---" is shown as "无"; any other value is shown as it is.
		if (visitPoints.get(position).getVisitPoint().equals("---")) {
			holder.visitPointView.setText("无");
		} else {
			holder.visitPointView.setText(""+visitPoints.get(position).getVisitPoint());
		}
		return convertView;
	}

	class VisitPointViewHolder{
		TextView departmentView;
		TextView nameView;
		TextView visitPointView;
	}
}
