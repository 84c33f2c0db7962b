package com.talnodex.customwidget.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.Arrays;

/**
 * The suggestions of a search field. They come from a fuzzy query already, so its filter keeps
 * every item instead of only those that start with the typed text.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

    private final T[] items;

    public MyArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
        this.items = objects;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = Arrays.asList(items);
                results.count = items.length;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
