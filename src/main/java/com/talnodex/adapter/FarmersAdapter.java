/*
 * Lists farmers in the shared search-result row, the name on the first line and the two herd
 * counts on the second; ArrayAdapter holds the items and redraws when setData changes them.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnodex.dao.Farmers;
import com.talnodex.sales.R;

import java.util.List;

/** The farmers list: the farmer's name, then the sows and fattening pigs kept. */
public class FarmersAdapter extends ArrayAdapter<Farmers> {

    public FarmersAdapter(Context context) {
        super(context, R.layout.item_search_result);
    }

    /**
     * Clears before adding so the list is replaced, not appended; null just empties it.
     */
    public void setData(List<Farmers> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    private static String count(String value) {
        // Null or empty counts show as "0", so a farmer with no sow value reads as zero sows
        // rather than "null".
        return value == null || value.length() == 0 ? "0" : value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_search_result, parent, false);
        Farmers farmer = getItem(position);
        ((TextView) view.findViewById(R.id.tv_search_name)).setText(farmer.getName());
        ((TextView) view.findViewById(R.id.tv_search_address)).setText(
                "母猪：" + count(farmer.getSow()) + "  育肥猪：" + count(farmer.getFatteningPig()));
        return view;
    }
}
