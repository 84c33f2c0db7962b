package com.talnodex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnodex.dao.VisitPlan;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one customer's regular visit plans by day; in edit mode each row shows its tick box.
 */
public class VisitPlanAdapter3 extends BaseAdapter {

	private Context context;
	private List<VisitPlan> visitPlans = new ArrayList<VisitPlan>();
	private boolean editMode;

	public VisitPlanAdapter3(Context context) {
		this.context = context;
	}

	public List<VisitPlan> getVisitPlans() {
		return visitPlans;
	}

	public void setVisitPlans(List<VisitPlan> visitPlans) {
		this.visitPlans = visitPlans == null ? new ArrayList<VisitPlan>() : visitPlans;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public int getCount() {
		return visitPlans.size();
	}

	@Override
	public Object getItem(int position) {
		return visitPlans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_customer_visit_plan, null);
			holder = new ViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_plan_date);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_plan_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VisitPlan plan = visitPlans.get(position);
		String day = plan.getPlanData();
		if (!TextUtils.isEmpty(day) && TextUtils.isDigitsOnly(day)) {
			long millis = Long.parseLong(day);
			day = DateUtil.format(millis, "yyyy-MM-dd") + " "
					+ DateUtil.getWeekDay(DateUtil.format(millis, "yyyy-MM-dd"));
		}
		holder.dateText.setText(day);
		holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
		holder.checkBox.setChecked(plan.isCheckState());
		return convertView;
	}

	public static class ViewHolder {
		public TextView dateText;
		public CheckBox checkBox;
	}
}
