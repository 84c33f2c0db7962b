/*
 * Inflates the given layout and takes its ListView by id; callers then supply the adapter and row
 * listener. The dialog closes on a touch outside. listTag is an int the caller sets and reads
 * back, and nothing here uses it.
 */
package com.talnodex.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/** A dialog holding a list (the ListView with listId in layoutId); row clicks go to the listener. */
public class DropdownDialog extends Dialog {

    /**
     * Adds nothing to the platform interface, so the listener still gets parent, view, position
     * and id.
     */
    public interface OnItemClickListener extends AdapterView.OnItemClickListener {
    }

    private final ListView listView;
    private int listTag;

    public DropdownDialog(Context context, int layoutId, int listId) {
        super(context);
        setContentView(layoutId);
        // listId must name a ListView inside layoutId for the cast and the later calls to work.
        listView = (ListView) findViewById(listId);
        setCanceledOnTouchOutside(true);
    }

    public void setListTag(int tag) {
        this.listTag = tag;
    }

    public int getListTag() {
        return listTag;
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
