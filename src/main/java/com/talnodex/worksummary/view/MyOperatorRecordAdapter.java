/*
 * Feeds a list view with operator records, one row per record, showing a day header, time, content
 * line and a status icon with matching text colour. For each position, getView reads that record
 * and the one before it from the shared list, so a day header shows only on the first row of a run
 * of equal days. Days therefore group cleanly only when records of one day sit next to each other.
 * The content text comes from the DynamicDetailView when it offers a detail view for the record,
 * and otherwise from the record itself. In demo mode every row shows the normal status.
 */
package com.talnodex.worksummary.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.config.Config;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.sales.R;
import com.talnodex.util.DynamicDetailView;

import java.util.ArrayList;
import java.util.List;

public class MyOperatorRecordAdapter extends BaseAdapter {
	/**
	 * The backing list starts empty and the setter replaces it wholesale, so the count and every
	 * row always come from the current reference.
	 */
	private List<MyOperatorRecord> sMyOperatorRecordList;
	private LayoutInflater mInflater;

	private DynamicDetailView dynamicDetailView;
	private Context mContext;

	public MyOperatorRecordAdapter(Context context, DynamicDetailView dview) {
		this.mInflater = LayoutInflater.from(context);
		sMyOperatorRecordList = new ArrayList<MyOperatorRecord>();
		dynamicDetailView = dview;
		this.mContext = context;
	}

	public List<MyOperatorRecord> getsMyOperatorRecordList() {
		return sMyOperatorRecordList;
	}

	/**
	 * Swaps only the list reference; the list view shows the new rows once notifyDataSetChanged is
	 * called.
	 */
	public void setsMyOperatorRecordList(List<MyOperatorRecord> sMyOperatorRecordList) {
		this.sMyOperatorRecordList = sMyOperatorRecordList;
	}

	@Override
	public int getCount() {
		return sMyOperatorRecordList.size();
	}

	public Object getItem(int position) {
		return sMyOperatorRecordList.get(position);
	}

	/**
	 * Ids are just positions, so an id moves to another record when the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		// On first use the row is inflated and its child views are cached in a Holder tag;
		// recycled rows reuse that tag and skip findViewById.
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.adapter_worksummary_item, null);
			h.ll_date = (LinearLayout) convertView.findViewById(R.id.ll_tab);
			h.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			h.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			h.iv_flag = (ImageView) convertView.findViewById(R.id.iv_flag);
			h.content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		MyOperatorRecord mOperatorRecord = null;
		MyOperatorRecord mPreOperatorRecord = null;
		String preDate = null;

		mOperatorRecord = sMyOperatorRecordList.get(position);
		String date = mOperatorRecord.getTimeFormat("MM-dd");

		// Row 0 has no predecessor, so it always shows its header. Example: dates 05-01, 05-01,
		// 05-02 give headers on rows 0 and 2 only.
		if (position >= 1) {
			mPreOperatorRecord = sMyOperatorRecordList.get(position - 1);
			preDate = mPreOperatorRecord.getTimeFormat("MM-dd");
		}

		// Only show the date header when the day differs from the previous row
		if (mPreOperatorRecord != null && date.equals(preDate)) {
			h.ll_date.setVisibility(View.GONE);
		} else {
			h.ll_date.setVisibility(View.VISIBLE);
		}

		h.tv_date.setText(date);
		h.tv_time.setText(mOperatorRecord.getTimeFormat("HH:mm:ss"));

		// A non-null detail view means the record has details, so its detail name plus a fixed
		// suffix replaces the raw content.
		if (dynamicDetailView.getDetialView(mOperatorRecord) != null) {
			h.content.setText(dynamicDetailView.getDetailName(mOperatorRecord) + ", 查看详情");
		} else {
			h.content.setText(mOperatorRecord.getContent());
		}

		if(Config.isDemo())
		{
			getDrawable(h.iv_flag, R.drawable.work_summary_status_normal);
			h.content.setTextColor(mContext.getResources().getColor(R.color.work_sum_success));
		}else{
			// The status strings 0, 1 and -1 select the normal, failure and offline icon and
			// colour.
			if ("0".equals(mOperatorRecord.getStatus())) {
				getDrawable(h.iv_flag, R.drawable.work_summary_status_normal);
				h.content.setTextColor(mContext.getResources().getColor(R.color.work_sum_success));
			} else if ("1".equals(mOperatorRecord.getStatus())) {
				getDrawable(h.iv_flag, R.drawable.work_summary_failure);
				h.content.setTextColor(mContext.getResources().getColor(R.color.work_sum_faild));
			}else if ("-1".equals(mOperatorRecord.getStatus())) {
				getDrawable(h.iv_flag, R.drawable.work_summary_offline);
				h.content.setTextColor(mContext.getResources().getColor(R.color.work_sum_offline));
			}
		}

		return convertView;
	}

	private void getDrawable(ImageView imageView, int drawableId) {
		imageView.setImageResource(drawableId);
	}

	/**
	 * Holds the cached child views of one row and is stored as that row's tag.
	 */
	private class Holder {
		public LinearLayout ll_date;
		public TextView tv_date;
		public TextView tv_time;
		public ImageView iv_flag;
		public TextView content;
	}
}
