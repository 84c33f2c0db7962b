package com.talnodex.report.module.visit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * The chart of the visit-point ranking: one bar per department or employee.
 */
public class VisitRankingBarFragment extends Fragment {

    private ChartHorizontalScrollView barChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.report_visit_ranking_bar, container, false);
        barChart = (ChartHorizontalScrollView) root.findViewById(R.id.barview_ranking);
        return root;
    }

    /** Shows the bars; the rows they were built from are the table's. */
    public void updateData(BarChartData data, ArrayList<VisitSummaryTable> rows) {
        if (barChart == null) {
            return;
        }
        if (data != null && rows != null && !rows.isEmpty()) {
            barChart.setChartData(data, 0);
        } else {
            barChart.clearChart();
        }
    }
}
