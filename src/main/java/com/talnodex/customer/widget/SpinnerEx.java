/*
 * Fills a Spinner from plain strings. setData wraps the list in a new ArrayAdapter that uses the
 * platform's one-line item and dropdown layouts, and setItems calls it and then applies a starting
 * selection.
 */
package com.talnodex.customer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/** A Spinner filled straight from a list of texts. */
public class SpinnerEx extends Spinner {

    public SpinnerEx(Context context) {
        super(context);
    }

    public SpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(List<String> texts) {
        // Each call replaces the adapter, so earlier items and any adapter set by other code are
        // dropped.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /** The texts, with the one at selected shown. */
    public void setItems(List<String> texts, int selected) {
        setData(texts);
        // An index outside the list, such as -1 or texts.size(), skips setSelection instead of
        // passing a bad position.
        if (selected >= 0 && selected < texts.size()) {
            setSelection(selected);
        }
    }

    public void setItems(String[] texts, int selected) {
        // Arrays.asList wraps the array in a fixed-size list view without copying it.
        setItems(Arrays.asList(texts), selected);
    }
}
