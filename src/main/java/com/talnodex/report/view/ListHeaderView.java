package com.talnodex.report.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The column header of a sortable list: one title per column ("a,b,c"). Tapping a column sorts
 * by it, ascending first and descending on the next tap; the sort is reported as an action,
 * 2 x column (ascending) or 2 x column + 1 (descending).
 */
public class ListHeaderView extends LinearLayout {

    public interface OnSequenceChangeListener {
        void onSequenceChanged(int sequenceType);
    }

    private LayoutParams itemLayoutParams;
    private OnSequenceChangeListener listener;
    private int action;

    public ListHeaderView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setItemLayoutParams(LayoutParams params) {
        this.itemLayoutParams = params;
    }

    public void setOnSequenceChangeListener(OnSequenceChangeListener listener) {
        this.listener = listener;
    }

    /** The current sort. */
    public int getAction() {
        return action;
    }

    /** Shows the column titles, given comma-separated; the sort starts again on the first column. */
    public void setTexts(String titles) {
        removeAllViews();
        action = 0;
        String[] names = titles.split(",");
        for (int i = 0; i < names.length; i++) {
            final int column = i;
            TextView title = new TextView(getContext());
            title.setText(names[i]);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 12, 0, 12);
            if (itemLayoutParams != null) {
                title.setLayoutParams(new LayoutParams(itemLayoutParams));
            }
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    action = action == column * 2 ? column * 2 + 1 : column * 2;
                    if (listener != null) {
                        listener.onSequenceChanged(action);
                    }
                }
            });
            addView(title);
        }
    }
}
