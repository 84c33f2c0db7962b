/*
 * Builds the report's view once in onCreateView, then fills it from each data map that loadData
 * receives. The pie and rank lists go to one PieRankChart. The idle and on-leave lists each go to
 * a four-column grid whose title shows only when its list has entries. loadData relies on the
 * fields that onCreateView sets, so it does nothing until the view exists.
 */
package com.talnodex.report.module.work;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnodex.entity.WorkItem;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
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

    /**
     * Null until onCreateView runs, which is how loadData tells whether the view exists yet.
     */
    private PieRankChart chart;
    private ReportGridAdapter idleAdapter;
    private ReportGridAdapter vacationAdapter;
    private View idleTitle;
    private View vacationTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.report_work_execute_bar, container, false);
        chart = new PieRankChart(root, "");
        idleAdapter = new ReportGridAdapter(getActivity(), new ArrayList<WorkItem>());
        vacationAdapter = new ReportGridAdapter(getActivity(), new ArrayList<WorkItem>());
        setUp((RecyclerView) root.findViewById(R.id.rv_idle), idleAdapter);
        setUp((RecyclerView) root.findViewById(R.id.rv_vacation), vacationAdapter);
        idleTitle = root.findViewById(R.id.tv_idle_title);
        vacationTitle = root.findViewById(R.id.tv_vacation_title);
        return root;
    }

    private void setUp(RecyclerView list, RecyclerView.Adapter adapter) {
        list.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        list.setAdapter(adapter);
    }

    @Override
    protected void loadData(HashMap<String, Object> data, ReportSift sift) {
        // Skips the update before onCreateView has set the fields, or when no data map arrived.
        if (chart == null || data == null) {
            return;
        }
        chart.show((List) data.get("WORKONPIE"), (List<RankBarItem>) data.get("WORKONLIST"));
        showGrid(idleAdapter, idleTitle, (List<WorkItem>) data.get("IDLELIST"));
        showGrid(vacationAdapter, vacationTitle, (List<WorkItem>) data.get("VACATIONLIST"));
    }

    private void showGrid(ReportGridAdapter adapter, View title, List<WorkItem> items) {
        // A missing list is passed as an empty one, so the adapter never gets null, and its title
        // is hidden just as for an empty list.
        adapter.setItems(items != null ? items : new ArrayList<WorkItem>());
        title.setVisibility(items != null && !items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
