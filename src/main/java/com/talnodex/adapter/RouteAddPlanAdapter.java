/*
 * Lists routes, each with its name, customer count and an add-plan button. The adapter itself
 * listens to every row's button. It tags the button with its row position and passes the clicked
 * view to AddPlanListener, which can read the position from the tag. The customer count comes from
 * looking up the route's customer codes through VisitDataManager.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.Route;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.sales.R;

import java.util.List;

public class RouteAddPlanAdapter extends BaseAdapter implements View.OnClickListener {
	
	private Context context;
	private List<Route> routes;
	/**
	 * Called on every add-plan click and dereferenced without a check, so it must be non-null.
	 */
	private AddPlanListener listener;
	
	public interface AddPlanListener{
		public void click(View v);
	}
	
	private class RouteViewHolder{
		TextView nameText;
		TextView customerText;
		TextView addPlanButton;
	}
	
	public RouteAddPlanAdapter(Context context,List<Route> routes,AddPlanListener listener){
		this.context=context;
		this.routes=routes;
		this.listener=listener;
		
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
			convertView=LayoutInflater.from(context).inflate(R.layout.item_plan_route, null) ;
			holder.nameText=(TextView) convertView.findViewById(R.id.tv_name);
			holder.customerText=(TextView) convertView.findViewById(R.id.tv_con);
			holder.addPlanButton=(TextView) convertView.findViewById(R.id.btn_addplan);
			convertView.setTag(holder);		
		}else {
			holder = (RouteViewHolder) convertView.getTag();
		}
		// The listener and tag are re-set on each bind, so a recycled button reports its current
		// row. A button shown for row 3 carries tag 3.
		holder.addPlanButton.setOnClickListener(this);
		holder.addPlanButton.setTag(position);
		Route route=routes.get(position);
		holder.nameText.setText(route.getName());
		// An empty code string shows zero customers without any lookup.
		if(route.getCustomeCode().equals("")){
			holder.customerText.setText("共0家客户");
		}else {
			// The count is the size of the list returned, which depends on what the lookup finds
			// for these codes.
			List<CustomerModle> cus=VisitDataManager.getCustomersByCodes(context, route.getCustomeCode());
			holder.customerText.setText("共"+cus.size()+"家客户");
		}
		return convertView;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// The click goes to VdsAgent first and then to the listener.
		VdsAgent.onClick(this, v);
		listener.click(v);
		
	}

}
