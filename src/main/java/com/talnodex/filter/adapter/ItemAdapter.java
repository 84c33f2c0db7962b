/*
 * Backs a list view with ItemModle entries, showing each entry's name and a checkbox image that
 * matches its checked flag. A row's views are inflated once and kept in a holder in the view tag,
 * so recycled rows only rebind text and image. The list mutators never call notifyDataSetChanged,
 * so callers must do that after setItems or addItems.
 */
package com.talnodex.filter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends BaseAdapter {

    private List<ItemModle> items;
    private LayoutInflater inflater;

    public ItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public List<ItemModle> getItems() {
        return items;
    }

    public void setItems(List<ItemModle> items) {
        // Stores the given list object itself, so later changes the caller makes to it show up in
        // the adapter.
        this.items = items;
    }

    public void addItems(List<ItemModle> items) {
        // Appends to whatever list is current, which may be one passed in through setItems.
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ItemModle getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;

        // A null convertView means no recycled row is available: inflate one and cache its views
        // in a holder, otherwise reuse the cached holder.
        if (null == convertView) {
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.filter_item_adapter_layout, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_head);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        ItemModle item = getItemAt(position);
        holder.titleText.setText(item.getName());

        // The image is set in both branches because a recycled row still shows the previous
        // entry's state.
        if (item.isChecked()) {
            holder.checkImage.setImageResource(R.drawable.checkbox_select);
        } else {
            holder.checkImage.setImageResource(R.drawable.checkbox_normal);
        }

        return convertView;
    }

    class ItemHolder {
        TextView titleText;
        ImageView checkImage;
    }
}
