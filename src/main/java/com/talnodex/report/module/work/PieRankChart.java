package com.talnodex.report.module.work;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.customer.dao.PieSerie;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart of the ranking and work-execution reports: the pie (pieview_rank) of the shares with
 * its legend (pielist_rank: colour, name, count and unit, share) and the ranked bars (rv_rank).
 */
public class PieRankChart extends ReportRows<PieSerie> {

    private final String unit;
    private final PieView pie;
    private final ReportListAdapter ranks = new ReportListAdapter(new ArrayList<RankBarItem>());

    public PieRankChart(View root, String unit) {
        super(R.layout.report_pie_list_item);
        this.unit = unit;
        pie = (PieView) root.findViewById(R.id.pieview_rank);
        ((ListView) root.findViewById(R.id.pielist_rank)).setAdapter(this);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.rv_rank);
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        list.setAdapter(ranks);
    }

    /** Shows a report's pie data (the series, then the slices; an empty pie without slices) and ranking. */
    public void show(List pieData, List<RankBarItem> ranking) {
        boolean has = pieData != null && pieData.size() > 1;
        setRows(has ? (List<PieSerie>) pieData.get(0) : null);
        if (has && !((List) pieData.get(1)).isEmpty()) {
            pie.setMainDate((List<PieSlice>) pieData.get(1));
        } else {
            pie.showEmptyState();
        }
        pie.refresh();
        ranks.setItems(ranking != null ? ranking : new ArrayList<RankBarItem>());
    }

    @Override
    protected void bind(View row, PieSerie serie) {
        ((PieListPoint) row.findViewById(R.id.pie_item_point)).setColor(serie.getColor());
        ((TextView) row.findViewById(R.id.tv_customer_item_level_name)).setText(serie.getName());
        ((TextView) row.findViewById(R.id.tv_customer_item_level_sum)).setText((int) serie.getNum() + unit);
        ((TextView) row.findViewById(R.id.tv_customer_item_level_percent)).setText(serie.getPercent() + "%");
    }
}
