package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.Farmers;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/** The farmers list: the farmer's name, then the sows and fattening pigs kept. */
public class FarmersAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Farmers> data = new ArrayList<Farmers>();

    public FarmersAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Farmers> data) {
        this.data = data == null ? new ArrayList<Farmers>() : data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static String count(String value) {
        return value == null || value.length() == 0 ? "0" : value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_search_result, parent, false);
        Farmers farmer = data.get(position);
        ((TextView) view.findViewById(R.id.tv_search_name)).setText(farmer.getName());
        ((TextView) view.findViewById(R.id.tv_search_address)).setText(
                "母猪：" + count(farmer.getSow()) + "  育肥猪：" + count(farmer.getFatteningPig()));
        return view;
    }
}
