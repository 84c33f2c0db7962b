/*
 * Each row is a TextView padded 8 dp that holds the name, department and grey rate separated by
 * four spaces; a null department prints as nothing.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.GrayPoint;

import java.util.List;

/**
 * Table rows of the grey-rate chart: name, department and grey rate of each person.
 */
public class GrayPointTableAdapter extends BaseAdapter {

    private final Context context;
    private List<GrayPoint> points;

    public GrayPointTableAdapter(List<GrayPoint> points, Context context) {
        this.points = points;
        this.context = context;
    }

    /**
     * Swaps the list without redrawing; the list view changes only once notifyDataSetChanged is
     * called.
     */
    public void setData(List<GrayPoint> points) {
        this.points = points;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so both the constructor and setData may take null.
        return points == null ? 0 : points.size();
    }

    @Override
    public GrayPoint getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        GrayPoint point = getItem(position);
        String department = point.getDepartment() == null ? "" : point.getDepartment();
        row.setText(point.getName() + "    " + department + "    " + point.getGrayPoint());
        return row;
    }
}
