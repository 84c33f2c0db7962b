/*
 * Backs a list of agencies where each row shows the name, an icon tied to getIsUniqueSale(), a
 * visit-history link, the farmer count, the fund amount and the customer status. setAgencies swaps
 * the backing list. Nothing in this class calls notifyDataSetChanged, so callers refresh the view
 * after setting data. Tapping the visit link opens HistoryListActivity for that row's agency code
 * and passes a title built from its name.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.HistoryListActivity;
import com.talnodex.dao.Agency;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class AgencyAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<Agency> agencies = null;
	private Context context;

	public AgencyAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		// Starts empty so getCount returns 0 until setAgencies is called.
		this.agencies = new ArrayList<Agency>();
		
		this.context = context;
	}

	/**
	 * Keeps the caller's list by reference, so later changes the caller makes to it show up at the
	 * next redraw.
	 */
	public void setAgencies(List<Agency> agencies) {
		this.agencies = agencies;
	}

	@Override
	public int getCount() {
		return agencies.size();
	}

	@Override
	public Object getItem(int position) {
		return agencies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so an ID names a row slot and not a particular agency
		// once the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AgencyViewHolder holder = null;
		if (convertView == null) {
			holder = new AgencyViewHolder();
			convertView = inflater.inflate(R.layout.agency_listview, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.listview_agency_name);
			holder.uniqueSaleIcon = (ImageView) convertView.findViewById(R.id.listview_isunique_sale);
			holder.visitText = (TextView) convertView.findViewById(R.id.listview_visithistory);
			holder.amountText = (TextView) convertView.findViewById(R.id.listvie_amount_farmer);
			holder.fundText = (TextView) convertView.findViewById(R.id.listvie_fund_ability);
			holder.statusText = (TextView) convertView.findViewById(R.id.listview_agency_flag);
			convertView.setTag(holder);
		} else {
			holder = (AgencyViewHolder) convertView.getTag();
		}
		holder.nameText.setText(agencies.get(position).getName());
		// Putting the literal first makes a null getIsUniqueSale() count as no match instead of
		// throwing.
		if("专营".equals(agencies.get(position).getIsUniqueSale())) {
			holder.uniqueSaleIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space so names line up. Both branches set visibility
			// because a recycled row may still show the icon from an earlier agency.
			holder.uniqueSaleIcon.setVisibility(View.INVISIBLE);
		}
		holder.visitText.setText("查看历史拜访 " + agencies.get(position).getVisitHistory());

		// A new listener is set on every bind, which replaces the one a recycled row carried, so a
		// tap always uses this row's position.
		holder.visitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent mIntent = new Intent(context, HistoryListActivity.class);
				mIntent.putExtra("code", agencies.get(position).getCode());
				mIntent.putExtra("name", "拜访列表(" + agencies.get(position).getName() + ")");
				// NEW_TASK lets the activity start even when the stored context is not an
				// Activity.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
			}
		});

		holder.amountText.setText("养殖户:" + agencies.get(position).getAmountFarmer());
		holder.fundText.setText("金额:" + agencies.get(position).getFundAbility());
		holder.statusText.setText(agencies.get(position).getCustomerStatus());
		
		return convertView;
	}

	class AgencyViewHolder {
		TextView nameText;
		ImageView uniqueSaleIcon;
		TextView visitText;
		TextView amountText;
		TextView fundText;
		TextView statusText;
	}

}
