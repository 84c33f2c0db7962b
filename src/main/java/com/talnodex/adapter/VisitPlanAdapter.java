/*
 * Shows visit-plan rows, each with the customer name and an action button labelled by visit
 * status. When showButton is true, tapping the button reports the row position to
 * PlanClickListener. Otherwise the button is invisible. Visits and listener are supplied after
 * construction, and getCount treats an unset list as empty.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.entity.VisitEntity;
import com.talnodex.sales.R;

import java.util.List;

public class VisitPlanAdapter extends BaseAdapter {
	
	private Context context;
	private List<VisitEntity> visits;
	private PlanClickListener listener;
	/**
	 * Fixed per adapter at construction, so every row takes the same branch and recycled rows
	 * never need their visibility reset.
	 */
	private boolean showButton=true;
	
	public VisitPlanAdapter(Context context,boolean showButton) {
		this.context=context;
		this.showButton=showButton;
		
	}
	
	public void setVisits(List<VisitEntity> visitList){
		this.visits=visitList;
	}
	
	public void setListener(PlanClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return visits==null ? 0 : visits.size();
	}

	@Override
	public Object getItem(int position) {
		return visits.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VisitViewHolder holder = null;
		if (convertView == null) {
			holder = new VisitViewHolder();
			convertView = View.inflate(context,
					R.layout.cardview_remind_visit_plan_item_view, null);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.view_plan_name);
			holder.buttonText = (TextView) convertView
					.findViewById(R.id.view_plan_btn);
			convertView.setTag(holder);
		}else {
			holder = (VisitViewHolder) convertView.getTag();
		}
		VisitEntity visit=visits.get(position);
		holder.nameText.setText(visit.getCustomer().getName());
		// The label comes from the visit status through buttonLabel.
		holder.buttonText.setText(buttonLabel(visit.getStatus()));
		if(!showButton){
			// INVISIBLE keeps the button's space so names stay aligned.
			holder.buttonText.setVisibility(View.INVISIBLE);
		}else {
			// A fresh listener on each bind captures this row's final position. setListener must
			// be called before a tap, because listener is used without a null check.
			holder.buttonText.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					listener.onClick(position);
				}
			});	
		}
		return convertView;
	}
	
	/**
	 * Only "-1" gets the first label. Any other status, including null, gets the second.
	 */
	private String buttonLabel(String statue){
		if("-1".equals(statue)){
			return "拜访";
		}else {
			return "继续";
		}
	}
	
	public interface PlanClickListener{
		public void onClick(int i);
	}
	
	static class VisitViewHolder {
		public TextView nameText;
		public TextView buttonText;
	}

}
