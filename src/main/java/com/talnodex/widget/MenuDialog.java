/*
 * Shows a title-less dialog with a ListView of texts. setItems builds an ArrayAdapter over the
 * array, or over strings looked up from resource ids. The click handler dismisses the dialog, then
 * passes the text at that position and the position to the listener. Setters return the dialog for
 * chaining.
 */
package com.talnodex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** A plain list of menu texts; a tap closes the dialog and reports the text and its position. */
public class MenuDialog extends Dialog {

    public interface MenuClickListener {
        void onMenuClick(String text, int position);
    }

    private final ListView listView;
    /**
     * Starts empty and setItems turns null into an empty array, so this field is never null.
     */
    private String[] items = new String[0];
    private MenuClickListener listener;

    public MenuDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listView = new ListView(context);
        setContentView(listView);
        setCanceledOnTouchOutside(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes on any tap, whether or not a listener is set.
                dismiss();
                if (listener != null) {
                    listener.onMenuClick(items[position], position);
                }
            }
        });
    }

    public MenuDialog setItems(String[] items) {
        this.items = items == null ? new String[0] : items;
        // The adapter wraps the same array the click handler reads, so positions match items.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, this.items));
        return this;
    }

    /** The items as string resource ids. */
    public MenuDialog setItems(int[] resIds) {
        // null gives an empty menu, and each id must name a string resource or getString throws.
        String[] texts = new String[resIds == null ? 0 : resIds.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = getContext().getString(resIds[i]);
        }
        return setItems(texts);
    }

    public MenuDialog setOnMenuClickListener(MenuClickListener listener) {
        this.listener = listener;
        return this;
    }
}
