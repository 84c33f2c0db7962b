package com.talnodex.report.module.visit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.work.PieRankChart;
import com.talnodex.report.module.work.RankBarItem;
import com.talnodex.sales.R;

import java.util.HashMap;
import java.util.List;

/**
 * The chart of a ranking report: the pie of the shares ("PIEDATA": the series and the slices) with
 * its legend, and the ranked bars ("RANKDATA"). Type 0 ranks visits, type 1 new customers.
 */
public class VisitRankBarFragment extends BaseReportFragment {

    private PieRankChart chart;

    public static VisitRankBarFragment newInstance(int type) {
        return VisitRankFormFragment.typed(new VisitRankBarFragment(), type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.report_rank_bar, container, false);
        boolean customers = getArguments() != null && getArguments().getInt("type") == 1;
        chart = new PieRankChart(root, customers ? "家" : "次");
        ((TextView) root.findViewById(R.id.tv_rank_title)).setText(customers ? "新增客户排名" : "拜访排名");
        return root;
    }

    @Override
    protected void loadData(HashMap<String, Object> data, ReportSift sift) {
        if (chart != null && data != null) {
            chart.show((List) data.get("PIEDATA"), (List<RankBarItem>) data.get("RANKDATA"));
        }
    }
}
