/*
 * Shows CustomerModle rows in item_search_result: the name always, and the address only outside
 * suggestion mode, only on ordinary rows and only when it is non-empty. A row marked as the
 * clear-history item gets a blue name and no address; other names are black.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.CustomerModle;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Customers found by a search, the suggestions ("you may want to search") or the search history,
 * whose last row may be the row that clears it. Suggestions show the name only.
 */
public class SearchResultAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<CustomerModle> data = new ArrayList<CustomerModle>();
    private boolean suggestionMode;

    public SearchResultAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<CustomerModle> list) {
        // Keeps the caller's list, and addData appends into that same list; neither method redraws
        // by itself.
        data = list == null ? new ArrayList<CustomerModle>() : list;
    }

    public void addData(List<CustomerModle> list) {
        if (list != null) {
            data.addAll(list);
        }
    }

    public void setSuggestionMode(boolean suggestionMode) {
        this.suggestionMode = suggestionMode;
    }

    /** The temporary-visit screen's name for setSuggestionMode. */
    public void setRecommend(boolean recommend) {
        setSuggestionMode(recommend);
    }

    public CustomerModle getCustomer(int position) {
        return data.get(position);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_search_result, parent, false);
        CustomerModle c = data.get(position);
        TextView name = (TextView) view.findViewById(R.id.tv_search_name);
        name.setText(c.getName());
        // Colours are ARGB ints with full alpha; the colour is set on every bind so a recycled row
        // does not keep the blue.
        name.setTextColor(c.isClearHistoryItem() ? 0xFF1E88E5 : 0xFF000000);
        TextView address = (TextView) view.findViewById(R.id.tv_search_address);
        boolean showAddress = !suggestionMode && !c.isClearHistoryItem() && c.getAddress() != null && c.getAddress().length() > 0;
        address.setVisibility(showAddress ? View.VISIBLE : View.GONE);
        // Clearing the text when hidden keeps a recycled row from carrying an old address.
        address.setText(showAddress ? c.getAddress() : "");
        return view;
    }
}
