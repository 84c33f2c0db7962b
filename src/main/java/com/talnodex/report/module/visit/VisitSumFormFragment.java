/*
 * Shows the MAIN rows as a table with a title column and six value columns, one table row per
 * entry including the leading 合计 total. onCreateView binds the table to the rows list, and
 * loadData refills that same list and refreshes the table.
 */
package com.talnodex.report.module.visit;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnodex.exreport.dao.ReportSettings;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;
import com.talnodex.util.NumberUtil;
import com.talnodex.widget.SolidColorDrawable;
import com.talnodex.widget.excelView.CHTableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拜访统计
 *
 */
@NickName("客户拜访统计表")
public class VisitSumFormFragment extends BaseReportFragment {

    private List<Map<String, String>> rows = null;
    private CHTableView tableView;
    private ArrayList<ReportSettings> records;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.visitsum_form, container, false);
        tableView = (CHTableView) rootView.findViewById(R.id.myTable);
        rows = new ArrayList<Map<String, String>>();
        tableView.init(R.layout.table_title,
                R.layout.table_row_item,
                rows,
                new String[]{"title","c_1","c_2","c_3","c_4","c_5","c_6"},
                new int[]{R.id.item_title,
                        R.id.item_data1,
                        R.id.item_data2,
                        R.id.item_data3,
                        R.id.item_data4,
                        R.id.item_data5,
                        R.id.item_data6});

        rootView.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));
        return rootView;
    }

    @Override
    public void loadData(HashMap<String, Object> resultData, ReportSift sift) {
        ArrayList<ReportSettings> submitDataList = (ArrayList<ReportSettings>) resultData.get("MAIN");
        if (submitDataList == null) {
            // Without a MAIN list the table keeps its previous rows.
            return;
        }
        records = submitDataList;
        // rows is the list given to tableView.init, so it is cleared and refilled rather than
        // replaced.
        rows.clear();
        String title = null;
        for(int i=0; i<records.size(); i++){
            ReportSettings entity = records.get(i);
            Map<String, String> row = new HashMap<String, String>();
            // People show just their name. Groups (Flag "0") and the 合计 row add their headcount in
            // brackets, e.g. a group of 5 shows "Sales(5)".
            if (!entity.getFlag().equals("0") && !entity.getStartDate().equals("合计")) {   //根据不同的flag值显示不同的字段名
                title = entity.getStartDate();
            } else {
                title = entity.getStartDate() + "(" + entity.getLimit() + ")";
            }
            row.put("title", title);
            // Columns follow the row fields in order: per-person average, planned, visits,
            // finished planned, and visits minus finished, with the completion percent last.
            row.put("c_1", NumberUtil.formatNumber(entity.getEndDate()));
            row.put("c_2", NumberUtil.formatNumber(entity.getDepartmentId()));
            row.put("c_3", NumberUtil.formatNumber(entity.getEmployeeId()));
            row.put("c_4", NumberUtil.formatNumber(entity.getSortOrder()));
            row.put("c_5", NumberUtil.formatNumber(entity.getRegion()));

            float percent = NumberUtil.toFloat(entity.getStatus());
            row.put("c_6", NumberUtil.formatPercent(percent));
            rows.add(row);
        }
        tableView.refresh();
    }

}
