/*
 * Lists routes with a checkbox, a name and a customer count per row. The checkbox mirrors
 * route.isState(), and showCheck decides whether checkboxes appear at all. setRoutes replaces the
 * list without refreshing, and a null list reads as empty.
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

public class RouteCheckAdapter extends BaseAdapter {
	
	private Context context;
	private List<Route> routes;
	
	/**
	 * When false, checkboxes are set to GONE on every row.
	 */
	private boolean showCheck=true;
	
	public class RouteViewHolder{
		public CheckBox checkBox;
		TextView nameText;
		TextView customerCountText;
	}
	
	public RouteCheckAdapter(Context context,List<Route> routes){
		this.context=context;
		this.routes=routes;
		
	}

	@Override
	public int getCount() {
		return routes==null ? 0 : routes.size();
	}
	
	@Override
	public Object getItem(int position) {
		return getRoute(position);
	}

	public Route getRoute(int i) {
		return routes==null ? null : routes.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setRoutes(List<Route> routes) {
		this.routes=routes;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RouteViewHolder holder=null;
		if(convertView==null){
			holder= new RouteViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_plan_editroute, null) ;
			holder.nameText=(TextView) convertView.findViewById(R.id.title_item_title);
			holder.customerCountText=(TextView) convertView.findViewById(R.id.title_item_con);
			holder.checkBox=(CheckBox) convertView.findViewById(R.id.title_item_checkbox);
			convertView.setTag(holder);		
		}else {
			holder = (RouteViewHolder) convertView.getTag();
		}
		if(showCheck){
			holder.checkBox.setVisibility(View.VISIBLE);
		}else {
			holder.checkBox.setVisibility(View.GONE);
		}
		Route route=routes.get(position);
		holder.nameText.setText(route.getName());
		// An empty string needs its own branch because "".split(",") gives one empty element,
		// which would read as 1 customer.
		if(route.getCustomeCode().equals("")){
			holder.customerCountText.setText("共0家客户");
		}else {
			// Counts comma-separated codes, so "a,b,c" gives 3 and "a,b," gives 2 because split
			// drops trailing empty strings.
			String[] codes=route.getCustomeCode().split(",");
			holder.customerCountText.setText("共"+codes.length+"家客户");
		}
		// Display only: the state is set on each bind for recycling, and nothing here writes the
		// checkbox back to the route.
		holder.checkBox.setChecked(route.isState());
		return convertView;
	}

}
