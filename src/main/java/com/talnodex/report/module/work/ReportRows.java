package com.talnodex.report.module.work;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The rows of a report's list (a pie's legend, a rank table), each a view of one layout that bind fills. */
public abstract class ReportRows<T> extends BaseAdapter {

    private final List<T> rows = new ArrayList<T>();
    private final int layout;

    protected ReportRows(int layout) {
        this.layout = layout;
    }

    protected abstract void bind(View row, T item);

    /** Shows these items (none when null). */
    public void setRows(List<? extends T> items) {
        rows.clear();
        if (items != null) {
            rows.addAll(items);
        }
        notifyDataSetChanged();
    }

    /** A row of a rank table (report_rank_form_item): its name and value. */
    protected static void nameAndValue(View row, String name, String value) {
        ((TextView) row.findViewById(com.talnodex.sales.R.id.tv_rank_name)).setText(name);
        ((TextView) row.findViewById(com.talnodex.sales.R.id.tv_rank_value)).setText(value);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : View.inflate(parent.getContext(), layout, null);
        bind(row, rows.get(position));
        return row;
    }
}
