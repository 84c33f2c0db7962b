/*
 * Lists visit-point rankings in a ListView. updateData hands the rows to a single adapter, which
 * binds each row's display name and visit points into the form item layout.
 */
package com.talnodex.report.module.visit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.report.module.work.ReportRows;
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * The table of the visit-point ranking: each department (with its member count) or employee and
 * its visit points.
 */
public class VisitRankingFormFragment extends Fragment {

    private final ReportRows<VisitSummaryTable> rows = new ReportRows<VisitSummaryTable>(R.layout.report_rank_form_item) {
        @Override
        protected void bind(View row, VisitSummaryTable t) {
            // Type "0" rows append the employee count in parentheses, e.g. name East with count 12
            // shows East(12); other types show the bare name.
            nameAndValue(row, "0".equals(t.getType()) ? t.getName() + "(" + t.getEmployeeCount() + ")" : t.getName(), t.getVisitPoint());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.report_rank_form, container, false);
        list.setAdapter(rows);
        return list;
    }

    /**
     * The adapter is created with the fragment, not with its view, so this call does not depend on
     * onCreateView having run.
     */
    public void updateData(ArrayList<VisitSummaryTable> data) {
        rows.setRows(data);
    }
}
