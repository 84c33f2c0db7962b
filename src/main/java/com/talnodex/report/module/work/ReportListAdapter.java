/*
 * Shows each RankBarItem as one horizontal bar row. On every bind it builds a fresh BarChartData
 * from the item and hands it to the row's HorizontalBarView. That data holds two labels (the name
 * and the value text), one or two values, an optional color and the item's maximum value.
 * setItems, clear and reverse all act on the held list, which is not copied, and then redraw every
 * row.
 */
package com.talnodex.report.module.work;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnodex.report.view.BarChartData;
import com.talnodex.sales.R;
import com.talnodex.widget.HorizontalBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.BarViewHolder> {

    private List<RankBarItem> items;

    public ReportListAdapter(List<RankBarItem> items) {
        this.items = items;
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_report_list_adapter, parent, false);
        return new BarViewHolder(root);
    }

    @Override
    public void onBindViewHolder(BarViewHolder holder, int position) {
        RankBarItem item = items.get(position);
        // A new chart object per bind means nothing from a previously bound item carries over into
        // a recycled row.
        BarChartData data = new BarChartData(false);
        ArrayList<String> axis = new ArrayList<String>();
        axis.add(item.getName());

        axis.add(item.getValueText());
        data.setLabels(axis);
        ArrayList<Float> mainValue = new ArrayList<Float>();
        mainValue.add(Float.valueOf(item.getValue()));

        // The values list has one entry, or two when a second value exists, in that order: main
        // value first.
        if(item.hasSecondValue()){

            mainValue.add(Float.valueOf(item.getSecondValue()));
        }
        data.setValues(mainValue);
        // A color of 0 is treated as unset, which leaves the chart data's own default color in
        // place.
        if(item.getColor() != 0){
            data.setColor(item.getColor());
        }

        data.setMaxValue(item.getMaxValue());
        holder.barView.setMainData(data);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<RankBarItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void reverse() {
        // The list is reversed in place, so for example [A, B, C] becomes [C, B, A] for the caller
        // as well.
        Collections.reverse(items);
        notifyDataSetChanged();
    }


    static class BarViewHolder extends RecyclerView.ViewHolder {
        public final HorizontalBarView barView;


        public BarViewHolder(View itemView) {
            super(itemView);
            barView = (HorizontalBarView) itemView.findViewById(R.id.hbv_item);
        }
    }
}
