/*
 * Renders the chart view of customer totals: a summary card with the total and new counts, a daily
 * trend chart card, and a pie chart with a colored legend list. onCreateView inflates the layout,
 * caches its views in fields and wires the tip and list listeners, so it has to run before
 * loadData writes into those views. loadData reads the MAIN, LEVEL, DAYSTREND and PIEDATA entries
 * of the map and chooses what to show from the sift's customer level and time range. It then posts
 * a scroll to the top and a pie redraw. PieAdapter reads the pieSeries field live, so replacing or
 * clearing that list changes what the legend shows on its next redraw.
 */
package com.talnodex.report.module.customer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.entity.CustomerStat;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.report.view.ListViewForScrollView;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Desc: 客户总量统计图
 *
 */
@NickName("客户总量统计图")
public class CustomerLevelBarFragment extends BaseReportFragment {

	/**
	 * Root scroll container; it is scrolled back to the top after every loadData call.
	 */
	private ScrollView scrollView;
	
    private RelativeLayout card1;

    private TextView newSumText;
    private TextView newPerNumText;
    private TextView newNameText;

    private RelativeLayout card2;

    private ChartHorizontalScrollView lineScroll;

    private RelativeLayout card3;
    private PieView pieView;
    private ListViewForScrollView pieList;
    
    private TextView tipText;
    
    /**
     * Legend rows for the pie list. The field stays null until a load brings PIEDATA, and it is
     * assigned just before each adapter is created.
     */
    private ArrayList<PieSerie> pieSeries;
    /**
     * A new adapter is created on each PIEDATA load, so a non-null adapter means pieSeries has
     * been set. The empty-data branch of loadData relies on this before it clears the list.
     */
    private PieAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.customerlevel_pie, container, false);

        scrollView = (ScrollView) root.findViewById(R.id.sv_main);
        
        card1 = (RelativeLayout) root.findViewById(R.id.rl_card_1);
        newSumText = (TextView) root.findViewById(R.id.tv_customer_new_sum);
        newPerNumText = (TextView) root.findViewById(R.id.tv_customer_new_per_num);
        newNameText = (TextView) root.findViewById(R.id.tv_customer_new_name);

        card2 = (RelativeLayout) root.findViewById(R.id.rl_card_2);
        lineScroll = (ChartHorizontalScrollView) root.findViewById(R.id.lineview_card_2);

        card3 = (RelativeLayout) root.findViewById(R.id.rl_card_3);
        pieView = (PieView) root.findViewById(R.id.pieview_card_3);
        pieList = (ListViewForScrollView) root.findViewById(R.id.pielist_card_3);
        tipText = (TextView) root.findViewById(R.id.tv_report_tip_1);

        root.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));

        bindListeners();

        return root;
    }

    private void bindListeners() {
        pieList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the click to VdsAgent before the handler's own logic runs.
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The position indexes pieSeries directly, matching the adapter, whose item id is
                // the position.
                PieSerie serie = pieSeries.get(position);
                if (serie == null) {
                    return;
                }
            }
        });
        // The tip's visibility comes from the flag stored in UserSession, so a tip closed once
        // stays hidden each time this view is created again.
        tipText.setVisibility(UserSession.isReportTipClosed() ? View.GONE : View.VISIBLE);
        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            	// The closed state is stored before the tip is hidden, so the check in
            	// bindListeners hides it on the next creation as well.
            	UserSession.setReportTipClosed(true);
                tipText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
	public void loadData(HashMap<String, Object> map, ReportSift sift) {
        // With a null sift the view contents are left as they were, and only the posted scroll and
        // pie refresh run.
        if (sift != null) {
            ArrayList<CustomerStat> stats = (ArrayList<CustomerStat>) map.get("MAIN");
            if (stats == null || stats.size() <= 0) {
            	newSumText.setText("0");
                newPerNumText.setText("0");
            } else {
                // For "全部" (all levels) the first MAIN element carries the figures. For a single
                // level the CustomerStat stored under LEVEL is used instead, and both figures fall
                // back to "0" if it is absent.
                if ("全部".equals(sift.customerlevel)) {
                    CustomerStat customerStat = stats.get(0);
                    // Concatenating with "" makes the argument a String, so the text overload of
                    // setText is chosen rather than one that takes an int resource id.
                    newSumText.setText("" + customerStat.getTotalCount());
                    newPerNumText.setText("" + customerStat.getNewCount());
                } else {
                    CustomerStat customerStat = (CustomerStat) map.get("LEVEL");
                    if (customerStat != null) {
                    	newSumText.setText("" + customerStat.getTotalCount());
                        newPerNumText.setText("" + customerStat.getNewCount());
                    } else {
                    	newSumText.setText("0");
                        newPerNumText.setText("0");
                    }
                }
            }

            // The caption under the new count follows the time range. A time value not listed here
            // leaves the previous caption in place, and "历史数据" shows the history_month text
            // followed by 新增.
            if ("昨日".equals(sift.time)) {
            	newNameText.setText("昨日新增");
            } else if ("本周".equals(sift.time)) {
            	newNameText.setText("本周新增");
            } else if ("本月".equals(sift.time)) {
            	newNameText.setText("本月新增");
            } else if ("上月".equals(sift.time)) {
                newNameText.setText("上月新增");
            } else if ("历史数据".equals(sift.time)) {
            	newNameText.setText(sift.history_month + "新增");
            }


            //如果是昨日 不显示客户发展趋势
            if (!"昨日".equals(sift.time)) {
                // When DAYSTREND is absent the chart is cleared, so a trend from an earlier range
                // is not left on screen.
                BarChartData dayData = (BarChartData) map.get("DAYSTREND");
                if (dayData != null) {
                	lineScroll.setChartData(dayData, 0);
                } else {
                	lineScroll.clearChart();
                }
                card2.setVisibility(View.VISIBLE);
            } else {
                card2.setVisibility(View.GONE);
            }

            // PIEDATA holds two raw lists: index 0 holds the PieSerie legend rows, and index 1
            // holds the series passed to the pie view.
            ArrayList<ArrayList> pieDatas = (ArrayList<ArrayList>) map.get("PIEDATA");
            if (pieDatas != null && pieDatas.size() > 0) {
                pieSeries = pieDatas.get(0);
                adapter = new PieAdapter();
                pieList.setAdapter(adapter);
                // Requests a new layout pass so the list is measured again for the new rows.
                pieList.requestLayout();

                ArrayList series = pieDatas.get(1);
                if (series != null && series.size() > 0) {
                	pieView.setMainDate(series);
                } else {
                	pieView.showEmptyState();
                }
            } else {
                // With no pie data the pie shows its empty state. If a legend was bound earlier,
                // its backing list is emptied in place and the adapter is notified, which clears
                // the rows.
                pieView.showEmptyState();
                if (adapter != null) {
                    pieSeries.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Posting defers the scroll and pie refresh until after the layout pass triggered by the
        // new data. They run whether or not a sift was given.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
            	scrollView.smoothScrollTo(0, 0);
            	pieView.refresh();
            }
        });
    }

    /**
     * Caches a legend row's subviews in the row view's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class PieItemHolder {
        PieListPoint point;
        TextView nameText;
        TextView sumText;
        TextView percentText;
    }

    /**
     * Holds no copy of the data: every call reads the enclosing pieSeries field.
     */
    private class PieAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getSerie(position);
        }

        @Override
        public int getCount() {
            // pieSeries is always assigned before an adapter is created, so it is non-null here.
            return pieSeries.size();
        }

        public PieSerie getSerie(int position) {
            return pieSeries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PieItemHolder holder = null;
            if (convertView == null) {
                holder = new PieItemHolder();
                // Inflated with no parent; the list supplies the layout params when it adds the
                // row.
                convertView = View.inflate(getActivity(), R.layout.report_pie_list_item, null);
                holder.point = (PieListPoint) convertView.findViewById(R.id.pie_item_point);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_name);
                holder.sumText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_sum);
                holder.percentText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_percent);
                convertView.setTag(holder);
            } else {
                holder = (PieItemHolder) convertView.getTag();
            }

            PieSerie serie = pieSeries.get(position);
            // A null entry skips binding, so a recycled row keeps the values it last showed.
            if (serie != null) {
                holder.point.setColor(serie.getColor());
                holder.nameText.setText(serie.getName());
                // The count is truncated to an int before 家 is appended, so 12.0 shows as "12家".
                // The percent is shown as stored, followed by "%".
                holder.sumText.setText((int)serie.getNum() + "家");
                holder.percentText.setText( serie.getPercent() + "%");
            }
            return convertView;
        }
    }

}
