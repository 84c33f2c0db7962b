/*
 * Shows the visit report as cards: totals, a daily-average trend, two rankings and two pie charts
 * with legend lists. loadData takes each card's data from the result map by a fixed key and shows
 * or hides cards from the sift. The trend card is hidden for 昨日, and the ranking and
 * customer-composition cards appear only in department mode. Each pie entry is a list of legend
 * series, slices and pie data, fed to a PieSerieAdapter and a PieView. onCreateView binds every
 * view that loadData uses, so it must run first.
 */
package com.talnodex.report.module.visit;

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

import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.exreport.dao.ReportSettings;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.report.view.ListViewForScrollView;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 拜访统计
 *
 */
@NickName("客户拜访统计图")
public class VisitSumBarFragment extends BaseReportFragment {

    private ScrollView scrollView;

    private RelativeLayout card1Layout;
    private TextView visitSumText;                  //拜访次数
    private TextView workNumText;                   //日人均拜访/人均拜访
    private TextView visitPerPersonText;            //人均拜访
    private TextView finishPercentText;             //拜访计划完成率

    private RelativeLayout card2Layout;
    private TextView title2Text;
    private ChartHorizontalScrollView lineChart2;   //日人均趋势

    private RelativeLayout card3Layout;
    private TextView title3Text;
    private ChartHorizontalScrollView barChart3;    //人均拜访排名

    private RelativeLayout card4Layout;
    private ChartHorizontalScrollView barChart4;    //拜访计划完成率排名

    private RelativeLayout card5Layout;
    private PieView pieView5;                       //拜访类型占比
    private ListViewForScrollView pieList5;

    private RelativeLayout card6Layout;
    private PieView pieView6;                       //客户拜访占比
    private ListViewForScrollView pieList6;

    private TextView tipText;

    /**
     * The series lists back the current legend adapters, so a later load with no data can empty
     * the legends by clearing them.
     */
    private ArrayList<PieSerie> visitTypeSeries;
    private ArrayList<PieSerie> compositionSeries;

    private PieSerieAdapter visitTypeAdapter;
    private PieSerieAdapter compositionAdapter;
    private PieData visitTypeData;
    private PieData compositionData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.visitsum_bar, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_main);
        card1Layout = (RelativeLayout) rootView.findViewById(R.id.rl_card_1);
        visitSumText = (TextView) rootView.findViewById(R.id.tv_visit_sum);
        workNumText = (TextView) rootView.findViewById(R.id.tv_work_num_per);
        visitPerPersonText = (TextView) rootView.findViewById(R.id.tv_visit_per_person);
        finishPercentText = (TextView) rootView.findViewById(R.id.tv_visit_finish_percent);
        card2Layout = (RelativeLayout) rootView.findViewById(R.id.rl_card_2);
        title2Text = (TextView) rootView.findViewById(R.id.tv_title_2);
        lineChart2 = (ChartHorizontalScrollView) rootView.findViewById(R.id.lineview_card_2);
        card3Layout = (RelativeLayout) rootView.findViewById(R.id.rl_card_3);
        title3Text = (TextView) rootView.findViewById(R.id.tv_title_3);
        barChart3 = (ChartHorizontalScrollView) rootView.findViewById(R.id.barview_card_3);
        card4Layout = (RelativeLayout) rootView.findViewById(R.id.rl_card_4);
        barChart4 = (ChartHorizontalScrollView) rootView.findViewById(R.id.barview_card_4);
        card5Layout = (RelativeLayout) rootView.findViewById(R.id.rl_card_5);
        pieView5 = (PieView) rootView.findViewById(R.id.pieview_card_5);
        pieList5 = (ListViewForScrollView) rootView.findViewById(R.id.pielist_card_5);
        card6Layout = (RelativeLayout) rootView.findViewById(R.id.rl_card_6);
        pieView6 = (PieView) rootView.findViewById(R.id.pieview_card_6);
        pieList6 = (ListViewForScrollView) rootView.findViewById(R.id.pielist_card_6);
        tipText = (TextView) rootView.findViewById(R.id.tv_report_tip_1);

        rootView.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));

        // With the report guide disabled, no listeners are attached and the tip's visibility is
        // left as inflated.
        if(!AppConfig.isReportGuideDisabled()) {
            initListeners();
        }

        return rootView;
    }

    private void initListeners() {
        pieList5.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes visitTypeSeries, the list behind pieList5's adapter.
                PieSerie item = visitTypeSeries.get(position);

                if (item != null) {
                }
            }
        });

        /**首次登录提示**/
        tipText.setVisibility(UserSession.isReportTipClosed()?View.GONE:View.VISIBLE);
        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The closed state is saved in UserSession, so later views hide the tip from the
                // start.
                UserSession.setReportTipClosed(true);
                tipText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void loadData(HashMap<String, Object> resultData, ReportSift sift) {
        if (sift != null) {
            ArrayList<ReportSettings> submitDataList;
            BarChartData barChartData;

            //卡片1的显示
            submitDataList = (ArrayList<ReportSettings>) resultData.get("MAIN");
            if (submitDataList != null && submitDataList.size() > 0) {
                // Row 0 is read as the summary. An empty list shows blanks.
                // EmployeeId holds the visit total, EndDate the per-person average and Status the
                // plan completion percent.
                ReportSettings data = submitDataList.get(0);
                visitSumText.setText(data.getEmployeeId()); //拜访总数
                visitPerPersonText.setText(data.getEndDate()); //人均拜访次数
                // Status is parsed to a float and then formatted as a percent for display.
                float percent = NumberUtil.toFloat(data.getStatus());
                String percentStr = NumberUtil.formatPercent(percent);
                finishPercentText.setText(percentStr); //计划完成率
            } else if (submitDataList != null) {
                visitSumText.setText("");
                visitPerPersonText.setText("");
                finishPercentText.setText("");
            }

            //卡片2是否显示
            if ("昨日".equals(sift.time)) {
                workNumText.setText("人均拜访");
                title3Text.setText("人均拜访排名");
                card2Layout.setVisibility(View.GONE);
            } else {
                barChartData = ((BarChartData) resultData.get("PERDAYAVERAGEV"));
                if (barChartData != null) {
                    // A missing trend entry clears the chart, so the previous load's data does not
                    // stay on screen.
                    lineChart2.setChartData(barChartData, 0);
                } else {
                    lineChart2.clearChart();
                }

                workNumText.setText("日人均拜访");
                // The trend title depends on mode: per-person wording in department mode, plain
                // per-day wording otherwise.
                if(sift.isDept){
                    title2Text.setText("日人均拜访");
                }else{
                    title2Text.setText("日拜访");
                }

                title3Text.setText("日人均拜访排名");
                card2Layout.setVisibility(View.VISIBLE);
            }

            //排名, 组织架构以下显示
            if (sift.isDept) {
                barChartData = (BarChartData) resultData.get("PERDAYRANKING");
                BarChartData secondBarChartData = (BarChartData) resultData.get("PLANFINISHRATE");
                if (barChartData != null) {
                    barChart3.setChartData(barChartData, 0);
                } else {
                    barChart3.clearChart();
                }

                if (secondBarChartData != null) {
                    barChart4.setChartData(secondBarChartData, 0);
                } else {
                    barChart4.clearChart();
                }

                //拜访客户占比
                ArrayList<Object> compositionList = (ArrayList<Object>) resultData.get("VISITRATECOMPOSITION");
                if (compositionList != null && compositionList.size() > 0) {
                    // The list must hold at least three elements in this order: legend series,
                    // then pie slices, then the PieData.
                    ArrayList<PieSerie> compositionSubList = (ArrayList<PieSerie>) compositionList.get(0);
                    ArrayList<PieSlice> mainData = (ArrayList<PieSlice>) compositionList.get(1);

                    compositionData = (PieData) compositionList.get(2);
                    compositionSeries = compositionSubList;
                    // A new adapter is made on every load. It holds compositionSeries itself, so
                    // clearing that list below empties the legend.
                    compositionAdapter = new PieSerieAdapter(compositionSeries);
                    pieList6.setAdapter(compositionAdapter);

                    if (mainData != null && mainData.size() > 0) {
                        pieView6.setMainDate(mainData);
                    } else {
                        pieView6.showEmptyState();
                    }

                    pieView6.refresh();
                } else {
                    pieView6.showEmptyState();
                    // The adapter check also guards the clear, since compositionSeries stays null
                    // until some data has been shown.
                    if (compositionAdapter != null) {
                        compositionSeries.clear();
                        compositionAdapter.notifyDataSetChanged();
                    }
                }

                card3Layout.setVisibility(View.VISIBLE);
                card4Layout.setVisibility(View.VISIBLE);
                card6Layout.setVisibility(View.VISIBLE);
            } else {
                card3Layout.setVisibility(View.GONE);
                card4Layout.setVisibility(View.GONE);
                card6Layout.setVisibility(View.GONE);
            }

            //拜访类型占比
            ArrayList<Object> visitTypeList = (ArrayList<Object>) resultData.get("VISITTYPE");

            // The visit-type card is filled in both modes, using the same three-element layout as
            // the composition entry.
            if (visitTypeList != null && visitTypeList.size() > 0) {
                ArrayList<PieSerie> visitType = (ArrayList<PieSerie>) visitTypeList.get(0);
                ArrayList<PieSlice> mainData = (ArrayList<PieSlice>) visitTypeList.get(1);
                visitTypeData = (PieData) visitTypeList.get(2);
                visitTypeSeries = visitType;
                visitTypeAdapter = new PieSerieAdapter(visitTypeSeries);
                pieList5.setAdapter(visitTypeAdapter);
                pieList5.requestLayout();

                if (mainData != null && mainData.size() > 0) {
                    pieView5.setMainDate(mainData);
                } else {
                    pieView5.showEmptyState();
                }
                pieView5.refresh();
            } else {
                pieView5.showEmptyState();
                if (visitTypeAdapter != null) {
                    // Empties the list shared with the adapter, so notifyDataSetChanged shows an
                    // empty legend.
                    visitTypeSeries.clear();
                    visitTypeAdapter.notifyDataSetChanged();
                }
            }
        }

        //去原点
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * Legend adapter over the series list it is given. It keeps that list itself, so later changes
     * to it show after notifyDataSetChanged.
     */
    private class PieSerieAdapter extends BaseAdapter {

        private ArrayList<PieSerie> series;

        public PieSerieAdapter(ArrayList<PieSerie> series) {
            this.series = series;
        }

        @Override
        public int getCount() {
            return series.size();
        }

        @Override
        public Object getItem(int position) {
            return getSerie(position);
        }

        public PieSerie getSerie(int position) {
            return series.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PieItemHolder holder = null;
            // Inflates and tags a holder only for a new row; recycled rows reuse the views stored
            // in their tag.
            if (convertView == null) {
                holder = new PieItemHolder();
                convertView = View.inflate(getActivity(), R.layout.report_pie_list_item, null);
                holder.point = (PieListPoint) convertView.findViewById(R.id.pie_item_point);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_name);
                holder.sumText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_sum);
                holder.percentText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_percent);
                convertView.setTag(holder);
            } else {
                holder = (PieItemHolder) convertView.getTag();
            }

            PieSerie serie = series.get(position);
            if (serie != null) {
                holder.point.setColor(serie.getColor());
                holder.nameText.setText(serie.getName());
                // The count is cast to a whole number with 人 appended; the percent is shown as
                // stored with a % sign.
                holder.sumText.setText(((int) serie.getNum()) + "人");
                holder.percentText.setText(serie.getPercent() + "%");
            }

            return convertView;
        }
    }

    static class PieItemHolder {
        PieListPoint point;
        TextView nameText;
        TextView sumText;
        TextView percentText;
    }
}
