/*
 * Draws a pie chart of customer-visit series in a scroll view, with a legend list beneath it and
 * an average-visit label. The host calls showPieData with series, slices and a PieData; the
 * fragment stores them, updates the average text, installs a new legend adapter over the series,
 * passes the slices to the pie view, scrolls to the top and refreshes the pie. Outside restricted
 * mode, tapping a legend row hands that series to the host CustomVisitPieActivity through
 * loadBySerie. The lifecycle overrides forward visibility changes to VdsAgent after calling super.
 */
package com.talnodex.report.module.customer;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.CustomVisitPieActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.report.view.ListViewForScrollView;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * Class: 客户拜访饼图及图例列表
 */
@Instrumented
public class CustomerVisitBarFragment extends Fragment {

    private ArrayList<PieSerie> series;
    private ListViewForScrollView legendList;
    private PieView pieView;
    private PieData pieData;
    private PieSerieAdapter adapter;

    private ScrollView scrollView;
    private TextView averageView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customervisit_pie, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.sv_main);
        averageView = (TextView) view.findViewById(R.id.tv_customer_sum);
        pieView = (PieView) view.findViewById(R.id.pie_view_ss);
        legendList = (ListViewForScrollView) view.findViewById(R.id.pie_list);
        // In restricted mode no item listener is set, so tapping a legend row does nothing.
        if(!AppConfig.isRestrictedMode()) {
            setupItemClick();
        }
        return view;
    }

    private void setupItemClick() {
        legendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Legend positions map one-to-one onto the series list, because the adapter's
                // count is series.size().
                PieSerie serie = series.get(position);
                if(serie != null) {
                    // The host must be a CustomVisitPieActivity or this cast throws.
                    CustomVisitPieActivity activity = (CustomVisitPieActivity) getActivity();
                    activity.loadBySerie(serie);
                }
            }
        });
    }

    /**
     * Must run after onCreateView, because every view field it touches is assigned there.
     */
    public void showPieData(ArrayList<PieSerie> series, ArrayList<PieSlice> slices,
                            PieData pieData) {
        // pieData has to be set before updateAverageVisit, which reads it.
        this.pieData = pieData;
        updateAverageVisit();

        this.series = series;
        // A new adapter is built on each call; it reads the series field, so that field is
        // assigned just before.
        adapter = new PieSerieAdapter();
        legendList.setAdapter(adapter);
        legendList.requestLayout();
        pieView.setMainDate(slices);
        // Each new data set scrolls the page back to its top.
        scrollView.smoothScrollTo(0, 0);
        pieView.refresh();
    }

    /**
     * A null or empty average leaves the label's previous text in place; pieData must not be null
     * here.
     */
    public void updateAverageVisit() {
        String ave = pieData.getAverageVisit();
        if(!TextUtils.isEmpty(ave)) {
            averageView.setText(ave);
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

    private class PieSerieAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getSerie(i);
        }

        @Override
        public int getCount() {
            // Needs series to be non-null; the adapter is only created in showPieData after series
            // is assigned.
            return series.size();
        }

        public PieSerie getSerie(int position) {
            return series.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            PieItemHolder holder;

            // New rows cache their four child views in a holder stored as the tag, and recycled
            // rows read that holder back, so findViewById runs only once per row view.
            if(null == convertView) {
                holder = new PieItemHolder();
                view = View.inflate(getActivity(),
                        R.layout.report_pie_list_item, null);
                holder.point = (PieListPoint) view.findViewById(R.id.pie_item_point);
                holder.nameView = (TextView) view.findViewById(R.id.tv_customer_item_level_name);
                holder.countView = (TextView) view.findViewById(R.id.tv_customer_item_level_sum);
                holder.percentView = (TextView) view.findViewById(R.id.tv_customer_item_level_percent);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PieItemHolder) convertView.getTag();
            }

            PieSerie serie = series.get(position);
            // A null series entry leaves a recycled row showing whatever it last displayed.
            if(serie != null) {
                holder.point.setColor(serie.getColor());
                holder.nameView.setText(serie.getName());
                // The count is cast to int before the unit suffix is appended.
                holder.countView.setText((int) serie.getNum() + "家");

                // The percent value is shown as returned, with "%" appended.
                holder.percentView.setText(serie.getPercent() + "%");
            }

            return view;
        }

    }


    /**
     * Holds one legend row's color point and its name, count and percent labels.
     */
    static class PieItemHolder {
        PieListPoint point;
        TextView nameView;
        TextView countView;
        TextView percentView;
    }

}
