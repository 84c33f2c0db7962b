/*
 * Shows search results grouped by type, with a type label above the first row of each group and a
 * name on every row. The result list starts empty and is replaced by reference through setModels;
 * getView compares each row with the one before it to decide whether a label is needed.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.WorkSearchModle;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class WorkSearchAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<WorkSearchModle> models;

	public WorkSearchAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		models = new ArrayList<WorkSearchModle>();
	}

	public void setModels(List<WorkSearchModle> models) {
		this.models = models;
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int pos) {
		return getModel(pos);
	}

	public WorkSearchModle getModel(int pos) {
		return models.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are plain positions, so they shift whenever setModels supplies a different list.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		WorkSearchViewHolder holder;
		if (convertView == null) {
			holder = new WorkSearchViewHolder();
			convertView = inflater.inflate(
					R.layout.work_search_adapter, null);
			holder.labelLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_lable);
			holder.labelView = (TextView) convertView.findViewById(R.id.tv_lable);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (WorkSearchViewHolder) convertView.getTag();
		}

		WorkSearchModle model = getModel(pos);
		// The label shows at position 0 and wherever the type differs from the previous row's
		// type, so results must be ordered by type. For example, types A, A, B show labels at rows
		// 0 and 2, while A, B, A would label A twice.
		if (pos == 0) {
			holder.labelLayout.setVisibility(View.VISIBLE);
		} else {
			if (model.getType().equals(models.get(pos - 1).getType())) {
				holder.labelLayout.setVisibility(View.GONE);
			} else {
				holder.labelLayout.setVisibility(View.VISIBLE);
			}
		}

		// The label text is set even when the label is hidden, so a recycled row already has the
		// right text if a later bind shows it.
		holder.labelView.setText(model.getTypeName());
		holder.nameView.setText(model.getName());

		return convertView;
	}

	class WorkSearchViewHolder {
		LinearLayout labelLayout;
		TextView labelView;
		TextView nameView;
	}

}
