package com.talnodex.report.module.visit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * The table of the visit-point ranking: each department (with its member count) or employee and
 * its visit points.
 */
public class VisitRankingFormFragment extends Fragment {

    private final ArrayList<VisitSummaryTable> rows = new ArrayList<VisitSummaryTable>();
    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.report_rank_form, container, false);
        adapter = new BaseAdapter() {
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
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.report_rank_form_item, null);
                }
                VisitSummaryTable row = rows.get(position);
                String name = "0".equals(row.getType()) ? row.getName() + "(" + row.getEmployeeCount() + ")" : row.getName();
                ((TextView) convertView.findViewById(R.id.tv_rank_name)).setText(name);
                ((TextView) convertView.findViewById(R.id.tv_rank_value)).setText(row.getVisitPoint());
                return convertView;
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    public void updateData(ArrayList<VisitSummaryTable> data) {
        rows.clear();
        if (data != null) {
            rows.addAll(data);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
