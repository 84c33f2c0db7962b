/*
 * Shows customer totals as a scrolling table with one row per CustomerStat: a name column, then
 * columns for the total, the new count and each customer level. onCreate requires the host to be a
 * CustomLevelPieActivity, and captures it together with an inflater and a 100dp cell width.
 * onCreateView builds the table and calls bindSift with the activity's sift, which builds the
 * header and a fresh row list and adapter. loadData refills that row list in place, relabels the
 * new-count column for the time range and refreshes the table. Header and row cells both follow
 * titles.length, so the column count set in bindSift decides how many cells each newly built row
 * gets.
 */
package com.talnodex.report.module.customer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.entity.CustomerStat;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.CustomLevelPieActivity;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.SolidColorDrawable;
import com.talnodex.widget.excelView.CHTableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Desc: 客户总量统计表格
 *
 */
@NickName("客户总量统计表")
public class CustomerLevelFormFragment extends BaseReportFragment {

    /**
     * Set in onCreate; onCreateView reads its sift, so it relies on onCreate having run first.
     */
    private CustomLevelPieActivity activity;
    private LayoutInflater inflater;

    /**
     * 100 px until onCreate converts 100dp to pixels. Header and row cells share this width, so
     * the columns line up.
     */
    private int cellWidth = 100;
    /**
     * The header cell at index 1, the new-count column that loadData relabels. It is assigned only
     * when the header is rebuilt.
     */
    private TextView firstTitle;

    private CHTableView table;

    /**
     * Sets both the number of header cells and the number of cells built into each new row.
     */
    private String[] titles = new String[0];
    private List<CustomerLevel> levels;

    private ArrayList<CustomerStat> rows;

    private RowAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CustomLevelPieActivity) getActivity();
        inflater = LayoutInflater.from(activity);
        cellWidth = DensityUtil.dpToPx(activity, 100f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.visitsum_form, container, false);

        table = (CHTableView) root.findViewById(R.id.myTable);
        table.setTitleLayout(R.layout.table_title_report_customer);

        bindSift(activity.getSift());

        root.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));

        return root;
    }

    public void bindSift(ReportSift sift) {
        // Drops the first entry of sift.customerlevels, so the list needs at least one entry. For
        // example, four entries give three level columns and five titles: 客户总量, 昨日增长 and the three
        // level names.
        levels = sift.customerlevels.subList(1, sift.customerlevels.size());
        titles = new String[levels.size() + 2];
        titles[0] = "客户总量";
        titles[1] = "昨日增长";
        for (int i = 0; i < levels.size(); i++) {
            titles[i + 2] = levels.get(i).getName();
        }
        LinearLayout titleView = table.getTitleLinerView();
        // The header is rebuilt only when the cell count differs. A new sift with the same number
        // of levels keeps the existing header texts and the existing firstTitle.
        if (titleView.getChildCount() != titles.length) {
            // 需要重新绘制
            titleView.removeAllViews();
            for (int i = 0; i < titles.length; i++) {
                TextView cellView = (TextView) inflater.inflate(R.layout.table_textview_title, null);
                cellView.setText(titles[i]);
                titleView.addView(cellView, new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                if (i == 1) {
                    firstTitle = cellView;
                }
            }
        }

        // A fresh list and adapter for each bind. loadData mutates this same list, so the adapter
        // sees its changes.
        rows = new ArrayList<CustomerStat>();
        adapter = new RowAdapter();
        table.setAdapter(adapter);
    }

    @Override
    @SuppressWarnings("unchecked")
	public void loadData(HashMap<String, Object> map, ReportSift sift) {
        ArrayList<CustomerStat> stats = (ArrayList<CustomerStat>) map.get("MAIN");
        // Clearing before adding means a missing or empty MAIN leaves the table with no rows.
        rows.clear();
        if (stats != null && stats.size() > 0) {
            rows.addAll(stats);
        }

        // A time value not listed here leaves the previous column label unchanged.
        if ("昨日".equals(sift.time)) {
        	firstTitle.setText("昨日新增");
        } else if ("本周".equals(sift.time)) {
        	firstTitle.setText("本周新增");
        } else if ("本月".equals(sift.time)) {
        	firstTitle.setText("本月新增");
        } else if ("上月".equals(sift.time)) {
        	firstTitle.setText("上月新增");
        } else if ("历史数据".equals(sift.time)) {
        	firstTitle.setText(sift.history_month + "新增");
        }

        table.refresh();
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getRow(position);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        public CustomerStat getRow(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Collects the row's value cells in column order, so index i matches header title i.
            ArrayList<TextView> cellViews = new ArrayList<TextView>();
            LinearLayout rowView = null;
            // A new row gets one cell per title. A recycled row reuses the cells it was built
            // with, so its cell count is fixed at creation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.table_row_item_report_customer, null);
                rowView = (LinearLayout) convertView.findViewById(R.id.ll_scroll);
                for (int i = 0; i < titles.length; i++) {
                    TextView cellView = (TextView) inflater.inflate(R.layout.table_textview_content, null);
                    rowView.addView(cellView, new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                    cellViews.add(cellView);
                }
            } else {
                rowView = (LinearLayout) convertView.findViewById(R.id.ll_scroll);
                int count = rowView.getChildCount();
                for (int i = 0; i < count; i++) {
                    TextView textView = (TextView) rowView.getChildAt(i);
                    cellViews.add(textView);
                }
            }

            TextView titleView = (TextView) convertView.findViewById(R.id.item_title);
            CustomerStat row = rows.get(position);

            // Even and odd rows alternate between the two report background colors.
            if (position % 2 == 0) {
                rowView.setBackgroundColor(getContext().getResources().getColor(R.color.report_form_bg_0));
            } else {
                rowView.setBackgroundColor(getContext().getResources().getColor(R.color.report_form_bg_1));
            }

            titleView.setText(row.getName());

            List levels = row.getLevelStats();
            // Cell 0 shows the total (count, the sum of the level cells) and cell 1 the new count
            // (totalCount, summed over the period's days). Cell i from 2 on shows levelStats[i
            // - 2], so cell 4 reads levelStats[2]. A missing or wrongly typed entry shows "0".
            for (int i = 0; i < cellViews.size(); i++) {
                String value = "";
                if (i == 0) {
                    value = "" + row.getCount();
                } else if (i == 1) {
                    value = "" + row.getTotalCount();
                } else {
                    try {
                        value = "" + ((CustomerStat.LevelStat) levels.get(i - 2)).getCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                        value = "0";
                    }
                }
                TextView valueView = cellViews.get(i);
                valueView.setText(value);
            }
            table.registerRow(convertView);
            return convertView;
        }
    }

}
