/*
 * Lists visit summary rows with a name, visit points, a day count and the ratio of points to days,
 * reusing rows through a tagged view holder. Taps on a row's name are forwarded as positions to an
 * optional SummaryClickListener set with setClickListener. The summary list is held by reference
 * and replaced through setSummaries.
 */
package com.talnodex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: VisitSummaryAdapter
 * @Description: 灰点汇总
 */

public class VisitSummaryAdapter extends BaseAdapter {
	private SummaryClickListener clickListener = null;
	private List<VisitSummaryTable> summaries = null;
	private LayoutInflater inflater = null;

	public VisitSummaryAdapter(List<VisitSummaryTable> summarys, Context context) {
		// A null list becomes an empty one, so getCount returns 0.
		summaries = (summarys == null) ? (new ArrayList<VisitSummaryTable>())
				: summarys;
		inflater = LayoutInflater.from(context);
	}

	public void setClickListener(SummaryClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setSummaries(List<VisitSummaryTable> summaries) {
		this.summaries = summaries;
	}

	@Override
	public int getCount() {
		return summaries.size();
	}

	@Override
	public Object getItem(int position) {
		return summaries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SummaryViewHolder holder;
		if(convertView == null){
			holder = new SummaryViewHolder();
			convertView = inflater.inflate(R.layout.visit_table_listview, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.sum_table_list_name);
			holder.grayView = (TextView) convertView.findViewById(R.id.sum_table_list_gray);
			holder.blueView = (TextView) convertView.findViewById(R.id.sum_table_list_blue);
			holder.allDayView = (TextView) convertView.findViewById(R.id.sum_table_list_allday);
			convertView.setTag(holder);
		} else {
			holder = (SummaryViewHolder) convertView.getTag();
		}
		 
		if (position % 2 == 1) {
			convertView.setBackgroundResource(R.color.isHoliday_BgColor);
		} else {
			convertView.setBackgroundResource(R.color.summary_item_bg);
		}
		
		// Rows whose type is "0", and the total row named "合计", get the employee count appended,
		// e.g. "合计(12)".
		if (summaries.get(position).getType().equals("0")
				|| summaries.get(position).getName().equals("合计")) {
			holder.nameView.setText(summaries.get(position).getName()
					+ "(" + summaries.get(position).getEmployeeCount()
					+ ")");
		} else {
			holder.nameView.setText(summaries.get(position).getName());
		}
		holder.nameView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a listener, taps are ignored. The position passed on is the one captured
				// when the row was bound.
				if (clickListener != null) {
					clickListener.onSummaryItemClick(position);
				}
			}
		});
		// A "---" in either the point field or the day field shows "无" in all three number
		// columns.
		if (summaries.get(position).getVisitPoint().equals("---")
				|| summaries.get(position).getAllDay().equals("---")) {
			holder.grayView.setText("无");
			holder.allDayView.setText("无");
			holder.blueView.setText("无");
		} else {
			// Outside the placeholder case, both fields must parse as numbers: the points as an
			// int and the days as a float. Otherwise the parse throws.
			int myGrayPoint = Integer.parseInt(summaries.get(position)
					.getVisitPoint());
			float myAllDay = Float.parseFloat(summaries.get(position)
					.getAllDay());
			// A zero day count would divide by zero, so the ratio and day columns show "无" while
			// the points are still shown.
			if (myAllDay != 0) {
				// The ratio is rounded to one decimal. For example, 7 points over 3 days gives
				// 2.333..., times 10 is 23.33, which rounds to 23 and divides back to 2.3.
				float displayBlue = Math.round(myGrayPoint / myAllDay
						* 10.0f) / 10.0f;
				// The day count is truncated for display, so 2.5 days shows as 2.
				holder.allDayView.setText("" + (int) myAllDay);
				holder.grayView.setText("" + myGrayPoint);
				// A whole ratio drops its decimal: 6 over 3 gives 2.0, which is shown as "2"
				// rather than "2.0".
				if (displayBlue % 1 == 0) {
					holder.blueView.setText("" + (int) displayBlue);
				} else {
					holder.blueView.setText("" + displayBlue);
				}
			} else {
				holder.allDayView.setText("无");
				holder.grayView.setText("" + myGrayPoint);
				holder.blueView.setText("无");
			}
		}
		return convertView;
	}

	class SummaryViewHolder{
		TextView nameView;
		TextView grayView;
		TextView blueView;
		TextView allDayView;
	}
	
	public interface SummaryClickListener {
		/**
		 * Receives the position of the row whose name was tapped.
		 */
		void onSummaryItemClick(int itemId);
	}

}
