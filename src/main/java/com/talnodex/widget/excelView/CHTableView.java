package com.talnodex.widget.excelView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnodex.sales.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A table like a spreadsheet: a title row above a list of rows. Each row (and the title row) has
 * a fixed first cell and a CHTableView$RowScrollView holding the other cells; all of these scroll
 * sideways together. Rows built by an adapter must be handed to attachRow.
 */
public class CHTableView extends LinearLayout {

    private final FrameLayout titleHolder;
    private final ListView listView;
    private View titleView;
    private BaseAdapter adapter;
    private final Set<RowScrollView> scrollViews =
            Collections.newSetFromMap(new WeakHashMap<RowScrollView, Boolean>());
    private int scrollX;
    private boolean syncing;

    public CHTableView(Context context) {
        this(context, null);
    }

    public CHTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleHolder = new FrameLayout(context);
        addView(titleHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Shows the given layout as the title row. */
    public void setTitleLayout(int layoutId) {
        titleHolder.removeAllViews();
        titleView = LayoutInflater.from(getContext()).inflate(layoutId, titleHolder, false);
        titleHolder.addView(titleView);
        attachRow(titleView);
    }

    /** The scrolling cells of the title row (the view with id ll_scroll). */
    public LinearLayout getTitleLinerView() {
        return (LinearLayout) titleView.findViewById(R.id.ll_scroll);
    }

    /**
     * Title row and rows from layouts: each map in rows fills one row, the value of from[i] going
     * to the view to[i]. Call refresh after changing rows.
     */
    public void init(int titleLayout, int rowLayout, List<? extends Map<String, ?>> rows,
                     String[] from, int[] to) {
        setTitleLayout(titleLayout);
        setAdapter(new SimpleAdapter(getContext(), rows, rowLayout, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                attachRow(row);
                return row;
            }
        });
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    /** Redraws the rows after the adapter's data changed. */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyDataChanged() {
        refresh();
    }

    /** Makes the row's scrolling cells follow the table's sideways scroll. */
    public void attachRow(View row) {
        RowScrollView scrollView = findScrollView(row);
        if (scrollView == null) {
            return;
        }
        scrollView.table = this;
        scrollViews.add(scrollView);
        syncTo(scrollView);
    }

    public void registerRow(View row) {
        attachRow(row);
    }

    public void bindRow(View row) {
        attachRow(row);
    }

    private static RowScrollView findScrollView(View view) {
        if (view instanceof RowScrollView) {
            return (RowScrollView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RowScrollView found = findScrollView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void syncTo(RowScrollView scrollView) {
        if (scrollView.getScrollX() != scrollX) {
            syncing = true;
            scrollView.scrollTo(scrollX, 0);
            syncing = false;
        }
    }

    void onRowScrolled(RowScrollView source, int x) {
        if (syncing || x == scrollX) {
            return;
        }
        scrollX = x;
        for (RowScrollView scrollView : scrollViews) {
            if (scrollView != source) {
                syncTo(scrollView);
            }
        }
    }

    /** The sideways scrolling part of a row; use it in row and title layouts. */
    public static class RowScrollView extends HorizontalScrollView {

        CHTableView table;

        public RowScrollView(Context context) {
            this(context, null);
        }

        public RowScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setHorizontalScrollBarEnabled(false);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (table != null) {
                table.onRowScrolled(this, l);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (table != null) {
                table.syncTo(this);
            }
        }
    }
}
