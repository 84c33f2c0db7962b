/*
 * Shows the gray-point rate for a company and its industry as two percent labels, plus a trend bar
 * chart. onCreateView binds the three views, and showGrayData fills them from one BarChartData, so
 * showGrayData must be called only after the view exists. The lifecycle overrides call the
 * superclass first and then report the same event to VdsAgent.
 */
package com.talnodex.report.module.location;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.SummaryTable;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * 灰点统计/趋势图
 */
@Instrumented
public class LocationGrayBarFragment extends Fragment {

    private TextView companyGrayText;//公司顶层灰点率文字
    private TextView industryGrayText;//行业顶层灰点率文字
    private ChartHorizontalScrollView barChart;//灰点率趋势图

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locationgray_bar, container, false);

        companyGrayText = (TextView) view.findViewById(R.id.tv_graypoint_company);
        industryGrayText = (TextView) view.findViewById(R.id.tv_graypoint_industry);
        barChart = (ChartHorizontalScrollView) view.findViewById(R.id.location_bar);

        return view;
    }

    /**
     * Takes the first bar item as the company rate and the second as the industry rate. For
     * example, items with values 12 and 30 show "12%" and "30%", while a list with one item leaves
     * the industry label at "---%". barChartData must not be null.
     */
    public void showGrayData(BarChartData barChartData, ArrayList<SummaryTable> items) {
        // Both labels are reset first, so a call with fewer items never leaves values from an
        // earlier call on screen.
        companyGrayText.setText("---%");
        industryGrayText.setText("---%");
        ArrayList<GrayBarItem> barItems = barChartData.getBarItems();
        if (barItems != null && barItems.size() > 0) {
            if (barItems.get(0) != null) {
                companyGrayText.setText(barItems.get(0).getValue() + "%");
            }
            if (barItems.size() > 1 && barItems.get(1) != null) {
                industryGrayText.setText(barItems.get(1).getValue() + "%");
            }
        }
        // The chart is drawn from the same data whose items fed the labels above.
        if (barChart != null) {
            barChart.setChartData(barChartData, 0);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
