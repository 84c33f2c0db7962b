/*
 * Holds the tag items and has the subclass build one view per position through getView; a null
 * list or array becomes an empty list.
 */
package com.talnodex.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tags of a TagFlowLayout: one view per item. */
public abstract class TagAdapter<T> {

    private final List<T> items;

    public TagAdapter(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public TagAdapter(T[] items) {
        // The array is copied into a new ArrayList, so later writes to the array do not reach the
        // adapter.
        this(items == null ? null : new ArrayList<T>(Arrays.asList(items)));
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
