/*
 * Binds a list of promotion maps to rows that show the promotion number, place name, state and
 * creation time. Row views are reused through a ViewHolder stored as the view tag. setItems only
 * swaps the list reference, so callers must call notifyDataSetChanged afterwards.
 */
package com.talnodex.userdefined.promotion.apply;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PromotionsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<HashMap<String, Object>> items;

    public PromotionsAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        // A null list becomes empty here, but setItems has no such check, so callers must pass a
        // non-null list there.
        this.items = items == null ? new ArrayList<HashMap<String, Object>>() : items;
        inflater = LayoutInflater.from(this.context);
    }

    public void setItems(ArrayList<HashMap<String, Object>> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; callers must use the position to find the item.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflates and looks up the four text views only for a new row; a recycled row reuses its
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.promotions_listview_layout, null);
            holder.idView = (TextView) convertView
                    .findViewById(R.id.promotions_listview_id);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.promotions_listview_name);
            holder.timeView = (TextView) convertView
                    .findViewById(R.id.promotions_listview_time);
            holder.stateView = (TextView) convertView
                    .findViewById(R.id.promotions_listview_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A missing promotionNum shows as "促销编号:null", because string concatenation turns null
        // into "null".
        holder.idView.setText("促销编号:" + (String) items.get(position).get("promotionNum"));
        holder.nameView.setText((String) items.get(position).get("poiName"));
        holder.stateView.setText((String) items.get(position).get("state"));
        holder.timeView.setText((String) items.get(position).get("createTime"));
        return convertView;
    }

    class ViewHolder {
        TextView idView;
        TextView nameView;
        TextView timeView;
        TextView stateView;
    }

}
