/*
 * Backs a summary table in which each row shows a name and gray, blue and red percentages, on
 * backgrounds that alternate by row. Rows of type "0" and the 合计 total row also show an employee
 * count after the name. Tapping a name calls the optional SummaryNameIterface with the row index,
 * so the caller can open the next level for that row. getView() reads the rows straight from the
 * list that was passed in or set later.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.SummaryTable;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class SummaryTableAdapter extends BaseAdapter {

	private SummaryNameIterface sumaryInterFace = null;
	private List<SummaryTable> tables = null;
	private LayoutInflater inflat = null;

	public SummaryTableAdapter(List<SummaryTable> table, Context context) {
		// A null argument becomes an empty list, so getCount() and getItem() do not need null
		// checks.
		tables = table == null?new ArrayList<SummaryTable>():table;
		inflat = LayoutInflater.from(context);
	}

	public SummaryNameIterface getSumaryInterFace() {
		return sumaryInterFace;
	}

	public void setSumaryInterFace(SummaryNameIterface sl) {
		this.sumaryInterFace = sl;
	}

	public List<SummaryTable> getTables() {
		return tables;
	}

	/**
	 * Unlike the constructor, this stores the argument as given, without the null-to-empty
	 * fallback.
	 */
	public void setTables(List<SummaryTable> table) {
		this.tables = table;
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

	class ViewHolder {
		TextView name;
		TextView gray;
		TextView blue;
		TextView red;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = inflat.inflate(R.layout.summary_table_listview, null);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.sum_table_list_name);
			viewHolder.gray = (TextView) convertView
					.findViewById(R.id.sum_table_list_gray);
			viewHolder.blue = (TextView) convertView
					.findViewById(R.id.sum_table_list_blue);
			viewHolder.red = (TextView) convertView
					.findViewById(R.id.sum_table_list_red);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Odd positions (1, 3, 5...) get the holiday colour and even positions the normal item
		// colour, which gives a striped table.
		if (position % 2 == 1) {
			convertView.setBackgroundResource(R.color.isHoliday_BgColor);

		} else {
			convertView.setBackgroundResource(R.color.summary_item_bg);
		}

		// A row is labelled with its count when its type is "0" or its name is 合计; for example, a
		// 合计 row with 12 employees shows 合计(12).
		if (!tables.get(position).getType().equals("0")
				&& !tables.get(position).getName().equals("合计")) {
			viewHolder.name.setText(tables.get(position).getName());
		} else {
			viewHolder.name.setText(tables.get(position).getName() + "("
					+ tables.get(position).getEmployeeCount() + ")");
		}
		// A new listener is made on every bind so that it holds this row's position, and the null
		// check allows no callback to be set.
		viewHolder.name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != sumaryInterFace) {
					sumaryInterFace.showNextLevel(position);
				}
			}
		});
		// When any one of the three values is "---", all three columns show 无; partial data is
		// never shown.
		if (!tables.get(position).getGrayPoint().equals("---")
				&& !tables.get(position).getBluePoint().equals("---")
				&& !tables.get(position).getRedPoint().equals("---")) {
			viewHolder.gray.setText(tables.get(position).getGrayPoint() + "%");
			viewHolder.blue.setText(tables.get(position).getBluePoint() + "%");
			viewHolder.red.setText(tables.get(position).getRedPoint() + "%");
		} else {
			viewHolder.gray.setText("无");
			viewHolder.blue.setText("无");
			viewHolder.red.setText("无");
		}
		return convertView;
	}

	/**
	 * 显示下级
	 * */
	public interface SummaryNameIterface {
		public void showNextLevel(int index);
	}
}
