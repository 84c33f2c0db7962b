/*
 * Lists point-award records grouped by date; each row shows its time, content and awarded points.
 * The date bar appears only on the first row of each date. records is the list given to the
 * constructor, and addRecords grows it in place.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.entity.IntegralItem;
import com.talnodex.sales.R;

import java.util.List;

/**
 * 积分记录适配器
 */
public class IntegralRecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<IntegralItem> records;
    private Context context;

    public IntegralRecordAdapter(Context context, List<IntegralItem> records) {
        this.inflater = LayoutInflater.from(context);
        this.records = records;
        this.context = context;
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_integral_record_item, null);
            holder.tabLayout = (LinearLayout) convertView.findViewById(R.id.ll_tab);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.integralText = (TextView) convertView.findViewById(R.id.integral_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 填入数据
        IntegralItem record = records.get(position);

        // 比较上一条日期来确定是否显示日期那一栏
        IntegralItem prevRecord = null;
        // The date bar shows on the first row and wherever the date differs from the row above, so
        // for dates A, A, B it appears on rows 0 and 2. record.getDate() must not be null, since
        // equals is called on it.
        String date = null;
        if (position >= 1) {
            prevRecord = records.get(position - 1);
            date = prevRecord.getDate();
        }
        if (prevRecord == null || !record.getDate().equals(date)) {
            holder.tabLayout.setVisibility(View.VISIBLE);
        } else {
            holder.tabLayout.setVisibility(View.GONE);
        }
        // The date text is set even when the bar is hidden, so a recycled row never keeps another
        // record's date.
        holder.dateText.setText(record.getDate());

        holder.timeText.setText(record.getTime());
        holder.contentText.setText(record.getContent());
        holder.integralText.setText("奖励积分:" + record.getIntegral());

        return convertView;
    }


    private class ViewHolder {
        public LinearLayout tabLayout;
        public TextView dateText;
        public TextView timeText;
        public TextView contentText;
        public TextView integralText;
    }

    /**
     * Appends to the constructor's list itself, which must be non-null and modifiable. The view
     * updates only after notifyDataSetChanged.
     */
    public void addRecords(List<IntegralItem> list) {
        records.addAll(list);
    }
}
