/*
 * Shows a customer's contacts in the shared search-result row layout, putting the name in the name
 * field and the telephone in the address field; ArrayAdapter holds the items.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnodex.dao.CusContacts;
import com.talnodex.sales.R;

import java.util.List;

/** A customer's contacts: name and telephone. */
public class CusContactsAdapter extends ArrayAdapter<CusContacts> {

    public CusContactsAdapter(Context context) {
        super(context, R.layout.item_search_result);
    }

    /**
     * Clears and then adds, so the list is replaced and null simply empties it; ArrayAdapter's
     * clear and addAll redraw by default.
     */
    public void setList(List<CusContacts> list) {
        clear();
        if (list != null) {
            addAll(list);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_search_result, parent, false);
        CusContacts contact = getItem(position);
        ((TextView) view.findViewById(R.id.tv_search_name)).setText(contact.getContactsName());
        ((TextView) view.findViewById(R.id.tv_search_address)).setText(contact.getContactsTel());
        return view;
    }
}
