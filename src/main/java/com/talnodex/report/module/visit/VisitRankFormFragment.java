package com.talnodex.report.module.visit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.model.ReportCell;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.work.ReportRows;
import com.talnodex.sales.R;

import java.util.HashMap;
import java.util.List;

/**
 * The table of a ranking report: one row (name, value) per cell of "LISTDATA", the total first.
 * Type 0 ranks visits, type 1 new customers.
 */
public class VisitRankFormFragment extends BaseReportFragment {

    private final ReportRows<ReportCell> cells = new ReportRows<ReportCell>(R.layout.report_rank_form_item) {
        @Override
        protected void bind(View row, ReportCell cell) {
            nameAndValue(row, cell.getName(), cell.getValue());
        }
    };

    public static VisitRankFormFragment newInstance(int type) {
        return typed(new VisitRankFormFragment(), type);
    }

    /** The fragment with its report type (0 visits, 1 new customers) as its "type" argument. */
    static <F extends Fragment> F typed(F fragment, int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.report_rank_form, container, false);
        list.setAdapter(cells);
        return list;
    }

    @Override
    protected void loadData(HashMap<String, Object> data, ReportSift sift) {
        cells.setRows(data == null ? null : (List<ReportCell>) data.get("LISTDATA"));
    }
}
