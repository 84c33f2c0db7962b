/*
 * Lists gray-point rates per person as a table of rows, each with a department, a name and a
 * percent. setItems needs onCreateView to have run first; it stores the list and attaches a fresh
 * GrayAdapter. The adapter has no list of its own and reads the fragment's items field on every
 * call. Rows reuse recycled views through GrayRowHolder, and the lifecycle overrides forward each
 * event to VdsAgent after the superclass.
 */
package com.talnodex.report.module.location;

import android.app.Fragment;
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
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * 灰点统计/统计表
 */
@Deprecated
@Instrumented
public class LocationGrayFormFragment extends Fragment {

    /**
     * Replaced with a new instance on each setItems call.
     */
    private GrayAdapter adapter;
    private ListView listView;
    /**
     * Shared with GrayAdapter, and must be non-null while the adapter is attached, since getCount
     * calls size on it.
     */
    private ArrayList<SummaryTable> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locationgray_form, container, false);

        listView = (ListView) view.findViewById(R.id.lv_locationsum);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }

    /**
     * A new adapter is set even when the list object is unchanged, which makes the ListView query
     * getCount again and rebuild every row.
     */
    public void setItems(ArrayList<SummaryTable> items) {
        this.items = items;

        adapter = new GrayAdapter();
        listView.setAdapter(adapter);
    }

    private class GrayAdapter extends BaseAdapter {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getTable(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public SummaryTable getTable(int position) {
            return items.get(position);
        }

        /**
         * When there is no recycled view, inflates a row and caches its four child views in a
         * holder stored as the view tag. Otherwise it reads the holder back from the tag, so every
         * row must come from the same layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GrayRowHolder holder = null;
            if (convertView == null) {
                holder = new GrayRowHolder();
                convertView = View.inflate(getActivity(), R.layout.locationgray_form_item, null);

                holder.deptText = (TextView) convertView.findViewById(R.id.tv_location_gray_dept);
                holder.pointsLayout = (LinearLayout) convertView.findViewById(R.id.ll_sift_form_points);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_location_gray_name);
                holder.grayPointText = (TextView) convertView.findViewById(R.id.tv_location_gray_point);

                convertView.setTag(holder);
            } else {
                holder = (GrayRowHolder) convertView.getTag();
            }

            SummaryTable table = items.get(position);
            // A null entry leaves the row's views as they were set for whichever item used them
            // before.
            if (table != null) {
                holder.deptText.setText(table.getDepartment());
                // The listener reads the text through the holder at click time, so it toasts
                // whatever department the row shows then.
                final GrayRowHolder captured = holder;
                holder.deptText.setOnClickListener(new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Toast toast = Toast.makeText(getActivity(), captured.deptText.getText().toString(),
                                Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                    }
                });
                // Alternates stripes by position: odd rows get report_form_bg_0 and even rows get
                // report_form_bg_1. For example, position 3 uses bg_0 and position 4 uses bg_1.
                if (position % 2 == 1) {
                    holder.pointsLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.report_form_bg_0));
                } else {
                    holder.pointsLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.report_form_bg_1));
                }
                holder.nameText.setText(table.getName());
                holder.grayPointText.setText(table.getGrayPoint() + "%");
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one inflated row so getView skips repeated findViewById lookups.
     */
    static class GrayRowHolder {
        TextView deptText; LinearLayout pointsLayout;
        TextView nameText; TextView grayPointText;
    }
}
