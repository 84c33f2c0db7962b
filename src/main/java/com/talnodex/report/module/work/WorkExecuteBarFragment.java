package com.talnodex.report.module.work;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.customer.dao.PieSerie;
import com.talnodex.entity.WorkItem;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chart of the work-execution report: the pie of the kinds of work done ("WORKONPIE": the
 * series and the slices) with its legend, the employees ranked by work ("WORKONLIST") and, for
 * today, the employees without work ("IDLELIST") and on leave ("VACATIONLIST").
 */
public class WorkExecuteBarFragment extends BaseReportFragment {

    private PieView pieView;
    private final List<PieSerie> series = new ArrayList<PieSerie>();
    private BaseAdapter legendAdapter;
    private ReportListAdapter rankAdapter;
    private ReportGridAdapter idleAdapter;
    private ReportGridAdapter vacationAdapter;
    private View idleTitle;
    private View vacationTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.report_work_execute_bar, container, false);
        pieView = (PieView) root.findViewById(R.id.pieview_rank);
        legendAdapter = new BaseAdapter() {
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
                ((TextView) convertView.findViewById(R.id.tv_customer_item_level_sum)).setText(String.valueOf((int) serie.getNum()));
                ((TextView) convertView.findViewById(R.id.tv_customer_item_level_percent)).setText(serie.getPercent() + "%");
                return convertView;
            }
        };
        ((ListView) root.findViewById(R.id.pielist_rank)).setAdapter(legendAdapter);
        rankAdapter = new ReportListAdapter(new ArrayList<RankBarItem>());
        idleAdapter = new ReportGridAdapter(getActivity(), new ArrayList<WorkItem>());
        vacationAdapter = new ReportGridAdapter(getActivity(), new ArrayList<WorkItem>());
        setUp((RecyclerView) root.findViewById(R.id.rv_rank), rankAdapter, new LinearLayoutManager(getActivity()));
        setUp((RecyclerView) root.findViewById(R.id.rv_idle), idleAdapter, new GridLayoutManager(getActivity(), 4));
        setUp((RecyclerView) root.findViewById(R.id.rv_vacation), vacationAdapter, new GridLayoutManager(getActivity(), 4));
        idleTitle = root.findViewById(R.id.tv_idle_title);
        vacationTitle = root.findViewById(R.id.tv_vacation_title);
        return root;
    }

    private void setUp(RecyclerView list, RecyclerView.Adapter adapter, RecyclerView.LayoutManager manager) {
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
    }

    @Override
    protected void loadData(HashMap<String, Object> data, ReportSift sift) {
        if (pieView == null || data == null) {
            return;
        }
        series.clear();
        List pie = (List) data.get("WORKONPIE");
        if (pie != null && pie.size() > 1 && !((List) pie.get(1)).isEmpty()) {
            series.addAll((List<PieSerie>) pie.get(0));
            pieView.setMainDate((List<PieSlice>) pie.get(1));
        } else {
            pieView.showEmptyState();
        }
        pieView.refresh();
        legendAdapter.notifyDataSetChanged();
        List<RankBarItem> ranks = (List<RankBarItem>) data.get("WORKONLIST");
        rankAdapter.setItems(ranks != null ? ranks : new ArrayList<RankBarItem>());
        showGrid(idleAdapter, idleTitle, (List<WorkItem>) data.get("IDLELIST"));
        showGrid(vacationAdapter, vacationTitle, (List<WorkItem>) data.get("VACATIONLIST"));
    }

    private void showGrid(ReportGridAdapter adapter, View title, List<WorkItem> items) {
        adapter.setItems(items != null ? items : new ArrayList<WorkItem>());
        title.setVisibility(items != null && !items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
