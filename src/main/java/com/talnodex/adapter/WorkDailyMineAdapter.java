/*
 * Binds the user's own daily log entries to rows that show a date title, the content, a time and a
 * draft marker. The items, inflater and context come from ListBaseAdapter, and rows are reused
 * through a holder kept in the view tag.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.entity.DailyEntry;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;

import java.util.List;

/**
 * 
 * @ClassName: WorkDailyMineAdapter
 * @Description: 日志管理中我的日志界面的适配器
 */
public class WorkDailyMineAdapter extends ListBaseAdapter<DailyEntry> {

	public WorkDailyMineAdapter(Context context, List<DailyEntry> items) {
		super(context, items);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WorkDailyMineViewHolder holder = null;
		if (convertView == null) {
			holder = new WorkDailyMineViewHolder();
			convertView = inflater.inflate(R.layout.adapter_work_daily_mine,
					null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_title);
			holder.draftView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_caogao);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_content);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_time);
			convertView.setTag(holder);
		} else {
			holder = (WorkDailyMineViewHolder) convertView.getTag();
		}

		// Null entries are skipped, so only non-null entries get their views rewritten.
		final DailyEntry entry = items.get(position);
		if (entry != null) {
			holder.contentView.setText(entry.getContent());
			// Drafts are titled by their creation date and other entries by their daily time. The
			// time line always shows the creation time, formatted by DensityUtil.formatTime.
			if(entry.isDraft()){
				holder.titleView.setText(DensityUtil.formatDate(entry
						.getCreateTime()));
			}else{
				holder.titleView.setText(DensityUtil.formatDate(entry
						.getDailyTime()));
			}
			holder.timeView.setText(DensityUtil.formatTime(entry
					.getCreateTime()));
			// The marker is shown or hidden on every bind, because a recycled row may previously
			// have shown a draft.
			if(entry.isDraft()){
				holder.draftView.setVisibility(View.VISIBLE);
			}else{
				holder.draftView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	static class WorkDailyMineViewHolder {
		TextView titleView;
		TextView draftView;
		TextView contentView;
		TextView timeView;
	}
}
