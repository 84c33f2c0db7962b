/*
 * Builds the location summary chart page from a map of precomputed report data and the current
 * filter. loadData picks which cards to show: card1 with today's counts or card4 with a gray-point
 * trend, depending on sift.time. Card2 shows a gray-point ranking only for a department filter,
 * and card3 shows a pie plus rate labels from the first PERLOCATIONRATE row. Each card is either
 * filled or reset to placeholders, so a reload does not keep data from the previous filter. After
 * binding, a posted task scrolls back to the top and starts the pie animation.
 */
package com.talnodex.report.module.location;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnodex.dao.SummaryTable;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 时点统计/统计图
 */
@NickName("随时定位统计图")
public class LocationSumBarFragment extends BaseReportFragment {

    private ScrollView scrollView;

    /**
     * Card1 and card4 are mutually exclusive: loadData always makes one visible and hides the
     * other.
     */
    private RelativeLayout card1;
    private TextView redPointNum;
    private TextView bluePointNum;
    private TextView grayPointNum;

    private RelativeLayout card2;
    private ChartHorizontalScrollView barChart;

    /**
     * Card3 is never hidden here; it shows either the pie or its empty state.
     */
    private RelativeLayout card3;
    private PieView pieView;
    private TextView redRateText;
    private TextView blueRateText;
    private TextView grayRateText;

    private RelativeLayout card4;
    private ChartHorizontalScrollView card4Chart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locationsum_bar, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.sv_main);

        card1 = (RelativeLayout) view.findViewById(R.id.rl_card_1);
        redPointNum = (TextView) view.findViewById(R.id.tv_redpoint_num);
        bluePointNum = (TextView) view.findViewById(R.id.tv_bluepoint_num);
        grayPointNum = (TextView) view.findViewById(R.id.tv_graypoint_num);

        card2 = (RelativeLayout) view.findViewById(R.id.rl_card_2);
        barChart = (ChartHorizontalScrollView) view.findViewById(R.id.location_bar);

        card3 = (RelativeLayout) view.findViewById(R.id.rl_card_3);
        pieView = (PieView) view.findViewById(R.id.pie_location);
        redRateText = (TextView) view.findViewById(R.id.tv_point_red);
        blueRateText = (TextView) view.findViewById(R.id.tv_point_blue);
        grayRateText = (TextView) view.findViewById(R.id.tv_point_gray);

        card4 = (RelativeLayout) view.findViewById(R.id.rl_card_4);
        card4Chart = (ChartHorizontalScrollView) view.findViewById(R.id.openview_card_4);

        view.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));

        return view;
    }

    /**
     * Each map value is cast to the type its key is expected to hold, so a value of another type
     * under the same key throws ClassCastException.
     */
    @Override
    public void loadData(HashMap<String, Object> catchData, ReportSift sift) {
        if ("今日".equals(sift.time)) {
            // TITLE must be an int array of exactly three counts in red, blue, gray order. Any
            // other length, or a missing entry, shows "--" in all three labels.
            int[] values = (int[]) catchData.get("TITLE");
            if (values != null && values.length == 3) {
                redPointNum.setText("" + values[0]);
                bluePointNum.setText("" + values[1]);
                grayPointNum.setText("" + values[2]);
            } else {
                redPointNum.setText("--");
                bluePointNum.setText("--");
                grayPointNum.setText("--");
            }
            card1.setVisibility(View.VISIBLE);
            card4.setVisibility(View.GONE);
        } else {
            BarChartData grayData = (BarChartData) catchData.get("GRAYTREND");
            if (grayData != null) {
                card4Chart.setChartData(grayData, 0);
            } else {
                card4Chart.clearChart();
            }

            card4.setVisibility(View.VISIBLE);
            card1.setVisibility(View.GONE);
        }

        // The ranking card is shown only when sift.isDept is set; otherwise it stays hidden.
        if(sift.isDept) {
            BarChartData barData = (BarChartData) catchData.get("GRAYRANKING");
            if (barData != null) {
                barChart.setChartData(barData, 0);
            } else {
                barChart.clearChart();
            }
            card2.setVisibility(View.VISIBLE);
        } else {
            card2.setVisibility(View.GONE);
        }

        if (pieView != null) {
            // Only the first row is used. Its rates are strings, shown as text and also parsed to
            // floats for the slice sizes.
            ArrayList<SummaryTable> items = (ArrayList<SummaryTable>) catchData.get("PERLOCATIONRATE");
            if (items != null && items.size() > 0) {
                SummaryTable table = items.get(0);
                redRateText.setText("红点率:" + table.getRedPoint() + "%");
                blueRateText.setText("蓝点率:" + table.getBluePoint() + "%");
                grayRateText.setText("灰点率:" + table.getGrayPoint() + "%");

                ArrayList<PieSlice> pieSlices = new ArrayList<PieSlice>();
                // Slices are added in red, blue, gray order with matching chart colors. For
                // example, rates "40", "35" and "25" give slices of 40, 35 and 25.
                pieSlices.add(new PieSlice(parseRate(table.getRedPoint()), getResources().getColor(R.color.report_location_chart_red)));
                pieSlices.add(new PieSlice(parseRate(table.getBluePoint()), getResources().getColor(R.color.report_location_chart_blue)));
                pieSlices.add(new PieSlice(parseRate(table.getGrayPoint()), getResources().getColor(R.color.report_location_chart_gray)));

                pieView.setMainDate(pieSlices);
            } else {
                pieView.showEmptyState();
                redRateText.setText("红点率:--%");
                blueRateText.setText("蓝点率:--%");
                grayRateText.setText("灰点率:--%");
            }
        }

        // Posting runs the scroll and the animation on a later turn of the UI thread, after the
        // views changed above have been queued for layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
                pieView.startAnimation();
            }
        });
    }

    /**
     * Turns a rate string into a float, falling back to 0 when it is not a number. For example,
     * "12.5" gives 12.5f and "--" gives 0f, so a bad value shows as an empty slice instead of
     * failing the pie.
     */
    private float parseRate(String rate) {
        float rateFloat = 0f;
        try {
            rateFloat = Float.parseFloat(rate);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return rateFloat;
    }
}
