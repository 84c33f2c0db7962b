package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.CusContacts;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/** A customer's contacts: name and telephone. */
public class CusContactsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<CusContacts> list = new ArrayList<CusContacts>();

    public CusContactsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<CusContacts> list) {
        this.list = list == null ? new ArrayList<CusContacts>() : list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_search_result, parent, false);
        CusContacts contact = list.get(position);
        ((TextView) view.findViewById(R.id.tv_search_name)).setText(contact.getContactsName());
        ((TextView) view.findViewById(R.id.tv_search_address)).setText(contact.getContactsTel());
        return view;
    }
}
