package com.talnodex.report.module.visit;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.customer.dao.PieSerie;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.work.RankBarItem;
import com.talnodex.report.module.work.ReportListAdapter;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chart of a ranking report: the pie of the shares ("PIEDATA": the series and the slices) with
 * its legend, and the ranked bars ("RANKDATA"). Type 0 ranks visits, type 1 new customers.
 */
public class VisitRankBarFragment extends BaseReportFragment {

    private static final String ARG_TYPE = "type";

    private PieView pieView;
    private ListView legendList;
    private TextView rankTitle;
    private ReportListAdapter rankAdapter;
    private final List<PieSerie> series = new ArrayList<PieSerie>();
    private LegendAdapter legendAdapter;

    public static VisitRankBarFragment newInstance(int type) {
        VisitRankBarFragment fragment = new VisitRankBarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    private int getType() {
        return getArguments() == null ? 0 : getArguments().getInt(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.report_rank_bar, container, false);
        pieView = (PieView) root.findViewById(R.id.pieview_rank);
        legendList = (ListView) root.findViewById(R.id.pielist_rank);
        rankTitle = (TextView) root.findViewById(R.id.tv_rank_title);
        RecyclerView rankList = (RecyclerView) root.findViewById(R.id.rv_rank);
        rankList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rankAdapter = new ReportListAdapter(new ArrayList<RankBarItem>());
        rankList.setAdapter(rankAdapter);
        legendAdapter = new LegendAdapter();
        legendList.setAdapter(legendAdapter);
        rankTitle.setText(getType() == 1 ? "新增客户排名" : "拜访排名");
        return root;
    }

    @Override
    protected void loadData(HashMap<String, Object> data, ReportSift sift) {
        if (pieView == null || data == null) {
            return;
        }
        series.clear();
        List pieData = (List) data.get("PIEDATA");
        if (pieData != null && pieData.size() > 1) {
            series.addAll((List<PieSerie>) pieData.get(0));
            List<PieSlice> slices = (List<PieSlice>) pieData.get(1);
            if (slices.isEmpty()) {
                pieView.showEmptyState();
            } else {
                pieView.setMainDate(slices);
            }
            pieView.refresh();
        } else {
            pieView.showEmptyState();
        }
        legendAdapter.notifyDataSetChanged();
        List<RankBarItem> ranks = (List<RankBarItem>) data.get("RANKDATA");
        rankAdapter.setItems(ranks != null ? ranks : new ArrayList<RankBarItem>());
    }

    /** The legend of the pie: colour, name, count and share of each series. */
    private class LegendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return series.size();
        }

        @Override
        public Object getItem(int position) {
            return series.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.report_pie_list_item, null);
            }
            PieSerie serie = series.get(position);
            ((PieListPoint) convertView.findViewById(R.id.pie_item_point)).setColor(serie.getColor());
            ((TextView) convertView.findViewById(R.id.tv_customer_item_level_name)).setText(serie.getName());
            ((TextView) convertView.findViewById(R.id.tv_customer_item_level_sum))
                    .setText((int) serie.getNum() + (getType() == 1 ? "家" : "次"));
            ((TextView) convertView.findViewById(R.id.tv_customer_item_level_percent))
                    .setText(serie.getPercent() + "%");
            return convertView;
        }
    }
}
