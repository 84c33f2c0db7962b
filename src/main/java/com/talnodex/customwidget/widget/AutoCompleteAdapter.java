/*
 * Feeds an AutoCompleteTextView from a fixed array, showing each item as String.valueOf(item) in a
 * row inflated from the given layout. getView reuses a recycled row or inflates a new one. It then
 * searches the row depth-first for the first TextView to hold the text, and adds a padded one to a
 * ViewGroup row that has none. The filter does not narrow anything: every query reports the whole
 * array and its count, so the dropdown shows exactly the items the caller supplied.
 */
package com.talnodex.customwidget.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

/**
 * Suggestions for an AutoCompleteTextView that the screen has already matched: every item is
 * offered as it is (no further filtering), one row of the given layout per item.
 */
public class AutoCompleteAdapter<T> extends BaseAdapter implements Filterable {

    private final Context context;
    private final int layoutId;
    private final T[] items;

    public AutoCompleteAdapter(Context context, int layoutId, T[] items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the dropdown shows no rows instead of failing on
        // length.
        return items == null ? 0 : items.length;
    }

    @Override
    public T getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one. A new row is inflated with
        // attachToRoot false, so the list view, not this method, attaches it to the parent.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        TextView text = textOf(row);
        // A layout with no TextView still gets text: a ViewGroup row gains one here, and any other
        // non-text row is returned without text. On a later reuse, textOf finds the added
        // TextView, so a second one is not added.
        if (text == null && row instanceof ViewGroup) {
            text = new TextView(context);
            // Converts 10 density-independent pixels to pixels; on a 2.0-density screen, 10 * 2.0
            // gives 20 px, and the cast drops any fraction.
            int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            ((ViewGroup) row).addView(text);
        }
        if (text != null) {
            text.setText(String.valueOf(items[position]));
        }
        return row;
    }

    /**
     * Returns the view itself if it is a TextView, otherwise the first TextView among its
     * descendants, searched depth-first in child order. Returns null when there is none.
     */
    private static TextView textOf(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = textOf(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The constraint is ignored and the result is always the whole array, so typing
                // never hides a suggestion.
                results.values = items;
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only asks the list to redraw; getView reads from items, not from the filter
                // results.
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text written into the field when a suggestion is picked, matching what
                // getView shows for that item.
                return String.valueOf(resultValue);
            }
        };
    }
}
