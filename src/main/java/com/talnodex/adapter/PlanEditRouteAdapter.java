/*
 * Lists Route rows showing the route name and how many customer codes it holds, each with a
 * checkbox. The checkbox is shown or hidden for all rows by isCheck and set from the route's
 * isState on each bind. The adapter works on the caller's list reference, so clear and setData
 * affect the next redraw once the list is notified.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnodex.dao.Route;
import com.talnodex.sales.R;

import java.util.List;

public class PlanEditRouteAdapter extends BaseAdapter {

	private Context mContext;
	private List<Route> mData;
	/**
	 * Starts true and is applied to every row on the next bind after a notify.
	 */
	private boolean isCheck = true;

	public PlanEditRouteAdapter(Context context, List<Route> data) {
		this.mContext = context;
		this.mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Route getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public List<Route> getData() {
		return mData;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public void clear() {
		if (mData != null) {
			mData.clear();
		}
	}

	public void setData(List<Route> data) {
		this.mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_plan_editroute, null);
			vh.tvTitle = (TextView) convertView
					.findViewById(R.id.title_item_title);
			vh.tvCon = (TextView) convertView.findViewById(R.id.title_item_con);
			vh.checkState = (CheckBox) convertView
					.findViewById(R.id.title_item_checkbox);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Set on each bind, because a recycled row may have been shown with the other visibility.
		if (isCheck) {
			vh.checkState.setVisibility(View.VISIBLE);
		} else {
			vh.checkState.setVisibility(View.GONE);
		}

		Route route = mData.get(position);
		vh.tvTitle.setText(route.getName());
		// An empty code string counts as 0 customers. Otherwise the count is the number of
		// comma-separated parts, for example "A1,B2,C3" gives 3. Because String.split drops
		// trailing empty parts, "A1,B2," gives 2.
		if (route.getCustomeCode().equals("")) {
			vh.tvCon.setText("共" + 0 + "家客户");
		} else {
			String[] routeList = route.getCustomeCode().split(",");
			vh.tvCon.setText("共" + routeList.length + "家客户");
		}
		// Reset per bind so a reused row reflects this route's own state.
		vh.checkState.setChecked(route.isState());

		return convertView;

	}

	/**
	 * Holds one row's child views; the checkbox is public so outside code can read it from the
	 * row's tag.
	 */
	public class ViewHolder {
		TextView tvTitle, tvCon;
		public CheckBox checkState;
	}

}
