/*
 * Binds a list of order maps to rows of the order list layout. Each row shows the string values
 * stored under "orderNum", "poiName", "state" and "createTime" in the map at its position. Rows
 * are recycled through a holder kept in the view's tag. After setOrders swaps the list, the caller
 * has to call notifyDataSetChanged before the rows redraw.
 */
package com.talnodex.userdefined.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, Object>> orders;
    private LayoutInflater inflater;

    public OrderAdapter(Context context, ArrayList<HashMap<String, Object>> orders) {
        // A null list becomes an empty one, so the count starts at zero.
        this.orders = orders == null ? new ArrayList<HashMap<String, Object>>() : orders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The list is stored by reference and not copied, so later changes the caller makes to it
     * appear at the next redraw.
     */
    public void setOrders(ArrayList<HashMap<String, Object>> orders) {
        this.orders = orders;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a fresh row inflates the layout and looks up its four text views. A recycled row
        // reuses the holder from its tag, so findViewById is not repeated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.order_listview_layout, null);
            holder.idText = (TextView) convertView.findViewById(R.id.order_listview_id);
            holder.nameText = (TextView) convertView.findViewById(R.id.order_listview_name);
            holder.stateText = (TextView) convertView.findViewById(R.id.order_listview_state);
            holder.timeText = (TextView) convertView.findViewById(R.id.order_listview_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each value is cast to String, so a map holding another type under these keys would throw
        // ClassCastException here.
        holder.idText.setText("订单编号:" + (String) orders.get(position).get("orderNum"));
        holder.nameText.setText((String) orders.get(position).get("poiName"));
        holder.stateText.setText((String) orders.get(position).get("state"));
        holder.timeText.setText((String) orders.get(position).get("createTime"));
        return convertView;
    }

    class ViewHolder {
        public TextView idText;
        public TextView nameText;
        public TextView stateText;
        public TextView timeText;
    }
}
