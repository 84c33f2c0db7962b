package com.talnodex.report.module.visit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.model.ReportCell;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The table of a ranking report: one row (name, value) per cell of "LISTDATA", the total first.
 * Type 0 ranks visits, type 1 new customers.
 */
public class VisitRankFormFragment extends BaseReportFragment {

    private static final String ARG_TYPE = "type";

    private final List<ReportCell> cells = new ArrayList<ReportCell>();
    private BaseAdapter adapter;

    public static VisitRankFormFragment newInstance(int type) {
        VisitRankFormFragment fragment = new VisitRankFormFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.report_rank_form, container, false);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return cells.size();
            }

            @Override
            public Object getItem(int position) {
                return cells.get(position);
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
                ReportCell cell = cells.get(position);
                ((TextView) convertView.findViewById(R.id.tv_rank_name)).setText(cell.getName());
                ((TextView) convertView.findViewById(R.id.tv_rank_value)).setText(cell.getValue());
                return convertView;
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void loadData(HashMap<String, Object> data, ReportSift sift) {
        cells.clear();
        List<ReportCell> list = data == null ? null : (List<ReportCell>) data.get("LISTDATA");
        if (list != null) {
            cells.addAll(list);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
