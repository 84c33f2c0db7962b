/*
 * Backs a single-choice list. Each row is the platform's single-choice CheckedTextView layout, and
 * the row whose position equals selectedIndex is drawn checked.
 */
package com.talnodex.exreport.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** Rows of texts with a radio mark on the selected one (-1 for none). */
public class RadioListAdapter extends BaseAdapter {

    private final List<String> items;
    private final LayoutInflater inflater;
    /**
     * Position of the checked row; -1, or any value outside 0..getCount()-1, leaves every row
     * unchecked.
     */
    private int selectedIndex;

    public RadioListAdapter(List<String> items, int selectedIndex, LayoutInflater inflater) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.inflater = inflater;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // Redraws the visible rows so the mark moves from the old row to the new one.
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(items.get(position));
        // Set on every bind, because a recycled row keeps the checked state of the item it showed
        // before.
        row.setChecked(position == selectedIndex);
        return row;
    }
}
