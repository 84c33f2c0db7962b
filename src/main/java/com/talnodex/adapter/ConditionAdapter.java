/*
 * Supplies condition rows to a list view: each row inflates im_condition_item, shows the
 * condition's name, and shows the tick image only where the flag equals 1. setData replaces the
 * backing list and does not redraw the list by itself.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.dao.IMCondition;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a condition list: the choice's name, and a tick on the selected one (flag 1).
 */
public class ConditionAdapter extends BaseAdapter {

	private final Context context;
	private List<IMCondition> data = new ArrayList<IMCondition>();

	public ConditionAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<IMCondition> data) {
		// Null is swapped for an empty list, so getCount and getView never see null.
		this.data = data != null ? data : new ArrayList<IMCondition>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public IMCondition getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a fresh row is inflated, against parent without attaching it; a recycled row
			// skips this and is rewritten below.
			convertView = LayoutInflater.from(context).inflate(R.layout.im_condition_item, parent, false);
		}
		// Both the name and the tick are set on every call, so a recycled row never keeps the
		// previous condition's tick; any flag other than 1, such as 0 or 2, hides it.
		IMCondition condition = data.get(position);
		((TextView) convertView.findViewById(R.id.tv_condition_name)).setText(condition.getName());
		((ImageView) convertView.findViewById(R.id.iv_condition_selected))
				.setVisibility(condition.getFlag() == 1 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
