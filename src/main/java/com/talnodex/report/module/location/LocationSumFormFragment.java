/*
 * Shows the location summary as a table with one row per entry: a name and its gray, blue and red
 * rates as percentages. loadData takes the PERLOCATIONRATE list from the report data map and
 * attaches a new SumAdapter, or removes the adapter when the list is missing or empty. The adapter
 * reads the fragment's items field directly instead of holding its own copy. Recycled rows keep
 * their child views in a SumRowHolder.
 */
package com.talnodex.report.module.location;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.SummaryTable;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 时点统计/统计表
 */
@NickName("随时定位统计表")
public class LocationSumFormFragment extends BaseReportFragment {

    private SumAdapter adapter;
    private ListView listView;
    /**
     * Shared with SumAdapter, which is attached only while this list is non-empty.
     */
    private ArrayList<SummaryTable> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locationsum_form, container, false);

        listView = (ListView) view.findViewById(R.id.lv_locationsum);

        view.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));

        return view;
    }

    /**
     * The map entry must be an ArrayList of SummaryTable when present, since it is cast unchecked.
     * Setting a null adapter empties the list, so an empty result never shows rows from the
     * previous load.
     */
    @Override
    public void loadData(HashMap<String, Object> catchData, ReportSift sift) {
        items = (ArrayList<SummaryTable>) catchData.get("PERLOCATIONRATE");
        if(items != null && items.size() > 0) {
            adapter = new SumAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter = null;
            listView.setAdapter(null);
        }
    }

    private class SumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getTable(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public SummaryTable getTable(int position) {
            return items.get(position);
        }

        /**
         * Creates a row and its holder only when no recycled view is offered. Otherwise it reuses
         * the holder from the view's tag, so every row must come from locationsum_form_item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SumRowHolder holder = null;
            if (convertView == null) {
                holder = new SumRowHolder();

                convertView = View.inflate(getActivity(), R.layout.locationsum_form_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_location_name);
                holder.pointsLayout = (LinearLayout) convertView.findViewById(R.id.ll_sift_form_points);
                holder.grayPointText = (TextView) convertView.findViewById(R.id.tv_location_graypoint);
                holder.bluePointText = (TextView) convertView.findViewById(R.id.tv_location_bluepoint);
                holder.redPointText = (TextView) convertView.findViewById(R.id.tv_location_redpoint);

                convertView.setTag(holder);
            } else {
                holder = (SumRowHolder) convertView.getTag();
            }

            SummaryTable table = items.get(position);
            // A null entry leaves the row showing what it held before.
            if (table != null) {
                holder.nameText.setText(table.getName());
                // The click toast reads the name from the holder when clicked, which is the
                // current row's name even after recycling.
                final SumRowHolder captured = holder;
                holder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Toast toast = Toast.makeText(getActivity(), captured.nameText.getText().toString(),
                                Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                    }
                });
                // Odd positions get report_form_bg_0 and even ones get report_form_bg_1; for
                // example, rows 0, 1 and 2 use bg_1, bg_0 and bg_1.
                if (position % 2 == 1) {
                    holder.pointsLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.report_form_bg_0));
                } else {
                    holder.pointsLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.report_form_bg_1));
                }
                // Rates are shown as stored with a percent sign appended, so "12.5" becomes
                // "12.5%".
                holder.grayPointText.setText(table.getGrayPoint() + "%");
                holder.bluePointText.setText(table.getBluePoint() + "%");
                holder.redPointText.setText(table.getRedPoint() + "%");
            }
            return convertView;
        }
    }

    /**
     * Caches one row's views so getView avoids repeated lookups.
     */
    static class SumRowHolder {
        TextView nameText;
        LinearLayout pointsLayout;
        TextView grayPointText;
        TextView bluePointText;
        TextView redPointText;
    }
}
