/*
 * Shows a table of new-customer counts split by customer level: column 0 holds each row's total
 * and each further column holds one level from the host activity's sift, skipping the sift's first
 * level entry. onCreate caches the host activity, an inflater and a pixel column width, and
 * onCreateView then calls bindSift, which builds the header cells and installs an adapter over an
 * empty row list. loadData later replaces those rows with the "MAIN" list from a result map and
 * asks the table to redraw. The adapter's getView builds one cell per title and fills each one
 * from the row's total or its per-level items.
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
import com.talnodex.report.CustomNewLevelPieActivity;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.excelView.CHTableView;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class: 新增客户统计表，按客户级别分列
 */
@NickName(value = "新增客户统计表")
public class CustomerLevelFormNewFragment extends BaseReportFragment {

    private CHTableView tableView;
    private List<CustomerLevel> customerLevels;
    private String[] titles = new String[]{};
    private ArrayList<CustomerStat> rows;
    private CustomerLevelTableAdapter adapter;
    private LayoutInflater inflater;
    private TextView totalTitleView;

    /**
     * Starts at 100 but onCreate replaces it with 100dp converted to pixels; header and body cells
     * both use this width so their columns line up.
     */
    private int columnWidth = 100;
    private CustomNewLevelPieActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a CustomNewLevelPieActivity, or this cast throws; onCreateView later
        // reads the sift from it.
        activity = (CustomNewLevelPieActivity) getActivity();
        inflater = LayoutInflater.from(activity);
        columnWidth = DensityUtil.dip2px(activity, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.visitsum_form, container, false);
        tableView = (CHTableView) view.findViewById(R.id.myTable);
        tableView.setTitleLayout(R.layout.table_title_report_customer);
        // Must run after tableView is assigned, because bindSift reads the table's title layout.
        bindSift(activity.getSift());
        view.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));
        return view;
    }

    public void bindSift(ReportSift sift) {
        // Index 0 of the sift's list is left out, so [first, A, B] gives level columns A and B;
        // the list needs at least one entry or subList throws, and the result is a view backed by
        // the sift's list.
        customerLevels = sift.customerlevels.subList(1, sift.customerlevels.size());

        // One slot more than the level count, for the total column: 2 levels give 3 titles.
        titles = new String[customerLevels.size()+1];
        titles[0] = "新增总数";

        for(int i = 0; i < customerLevels.size(); i ++) {
            titles[i + 1] = customerLevels.get(i).getName();
        }

        LinearLayout titlelinear = tableView.getTitleLinerView();
        // The header is rebuilt only when its cell count differs from the title count; when the
        // counts match, the existing cells and their text are kept.
        if (titlelinear.getChildCount() != titles.length) {
            titlelinear.removeAllViews();
            for (int i = 0; i < titles.length; i++) {
                TextView item = (TextView) inflater.inflate(R.layout.table_textview_title, null);
                item.setText(titles[i]);
                titlelinear.addView(item, new LinearLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                if(i == 0) {
                    totalTitleView = item;
                }
            }
        }

        // Resets the first header cell's text even when the header was not rebuilt above.
        totalTitleView.setText("新增总数");

        // Each bind starts a fresh empty row list and adapter, so earlier rows disappear until
        // loadData runs again.
        rows = new ArrayList<>();
        adapter = new CustomerLevelTableAdapter();
        tableView.setAdapter(adapter);
    }

    @Override
    public void loadData(HashMap<String, Object> result, ReportSift sift) {
        // The result map must hold an ArrayList<CustomerStat> under "MAIN" or be missing that key;
        // any other type makes this cast throw.
        ArrayList<CustomerStat> list = (ArrayList<CustomerStat>) result.get("MAIN");
        // A missing or empty "MAIN" list leaves the table empty.
        rows.clear();
        if (null != list && list.size() > 0) {
            rows.addAll(list);
        }
        // Redraw goes through the table view rather than through the adapter's own change
        // notification.
        tableView.notifyDataChanged();
    }

    private class CustomerLevelTableAdapter extends BaseAdapter {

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
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            LinearLayout scrollLayout;

            // Collects this row's cells in column order so the fill loop below can use one path
            // for new and recycled rows.
            ArrayList<TextView> textViewArrayList = new ArrayList<>();
            if (null == convertView) {
                view = inflater.inflate(R.layout.table_row_item_report_customer, null);

                scrollLayout = (LinearLayout) view
                        .findViewById(R.id.ll_scroll);

                // A new row gets one cell per title, so at inflate time its cell count matches the
                // header.
                for (int i = 0; i < titles.length; i++) {
                    TextView textView = (TextView) inflater.inflate(R.layout.table_textview_content,
                            null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidth,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    scrollLayout.addView(textView, params);

                    textViewArrayList.add(textView);
                }
            } else {
                scrollLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_scroll);
                // A recycled row keeps the cells it was built with, and the fill loop follows that
                // count rather than titles.length.
                int scrollCount = scrollLayout.getChildCount();
                for (int i = 0; i < scrollCount; i++) {
                    TextView textview = (TextView) scrollLayout.getChildAt(i);
                    textViewArrayList.add(textview);
                }
                view = convertView;
            }

            TextView titleTextView = (TextView) view.findViewById(R.id.item_title);

            CustomerStat row = rows.get(position);


            // Even positions use report_form_bg_0 and odd ones report_form_bg_1, so rows 0 and 2
            // share a color.
            if (position % 2 == 0) {
                scrollLayout
                        .setBackgroundColor(getContext().getResources().getColor(R.color.report_form_bg_0));
            } else {
                scrollLayout.setBackgroundColor(getContext().getResources().getColor(R.color.report_form_bg_1));
            }

            titleTextView.setText(row.getTitle());

            List<CustomerStat.CustomerStatItem> customerLevelList = row.getItems();
            // Cell 0 shows the row total and cell i shows item i-1, so column 2 reads items index
            // 1.
            for (int i = 0; i < textViewArrayList.size(); i++) {
                String content;
                if(i == 0) {
                    content = "" + row.getTotal();
                }else {
                    // A missing item, for example when the row has fewer items than there are
                    // level columns, shows "0" instead of failing the whole row.
                    try {
                        content = "" + customerLevelList.get(i-1).getCount();
                    }catch (Exception e) {
                        e.printStackTrace();
                        content = "0";
                    }
                }
                textViewArrayList.get(i).setText(content);
            }

            // Every built row, new or recycled, is handed to the table before it is returned.
            tableView.attachRow(view);
            return view;
        }

    }

}
