/*
 * Binds other employees' daily log entries to rows with an avatar, name, content and short time,
 * and turns taps into activity starts. A tap on the avatar opens the employee's contact page, but
 * only when the employee is in the application's friend map. A tap on the content opens the
 * entry's detail screen, passing along the department filters held in static fields of
 * WorkDailyActivity. The items, inflater and context come from ListBaseAdapter.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.entity.DailyEntry;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.workdaily.WorkDailyActivity;
import com.talnodex.userdefined.workdaily.WorkDailyDetailFromListActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.util.List;

/**
 * 
 * @ClassName: WorkDailySubAdapter
 * @Description: 日志管理子列表Adapter
 */

public class WorkDailySubAdapter extends ListBaseAdapter<DailyEntry> {

	public WorkDailySubAdapter(Context context, List<DailyEntry> items) {
		super(context, items);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WorkDailySubViewHolder holder = null;
		if (convertView == null) {
			holder = new WorkDailySubViewHolder();
			convertView = inflater.inflate(R.layout.adapter_work_daily_sub,
					null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_work_daily_list);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_title);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_content);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tv_workdaily_item_mine_time);
			convertView.setTag(holder);
		} else {
			holder = (WorkDailySubViewHolder) convertView.getTag();
		}

		final DailyEntry entry = items.get(position);
		if (entry != null) {
			// Deleted users get a fixed drawable. For other users, the global image loader loads
			// the image URL at 40dp, with options that carry a default head chosen from the
			// employee code.
			if (entry.isUserDeleted()) {
				//删除用户显示默认头像图片
				holder.imageView.setImageResource(R.drawable.delete_user_head);
			} else {
				// 头像
				SOSApplication.getGlobalImageLoader().displayImage(
						ImageUrlHelper.getImageUrl(entry.getImage()),
						holder.imageView,
						ImageOptionsUtil.getOptions(DensityUtil.dip2px(context, 40F), IMHelper.getDefaultHead(entry.getEmployeeCode())));
			}
			holder.titleView.setText(entry.getEmployeeName());
			holder.contentView.setText(entry.getContent());
			holder.timeView.setText(DensityUtil.formatShortTime(entry
					.getDailyTime()));

			// 头像点击监听
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each avatar tap is logged twice, as a click and as an item click at this
					// position, before any navigation.
					UserTrackLogger.logClick("yhtx");
					UserTrackLogger.logItemClick("xslb", position);
					Intent intent = new Intent(context,
							ContactInfoActivity.class);
					IMFriend contact = SOSApplication.getInstance().getFriendMap()
							.get(entry.getEmployeeCode());
					// An employee missing from the friend map yields no login id, so nothing is
					// started, although the tap has already been logged.
					if (contact != null) {
						intent.putExtra("im_contact_id",
								contact.getLoginId());
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
						// an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});

			//日志列表项点击
			holder.contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserTrackLogger.logItemClick("xslb", position);
					Intent intent = new Intent(context,
							WorkDailyDetailFromListActivity.class);
					// The detail screen receives isSub set to true, the entry itself and its
					// position in this list.
					intent.putExtra(("isSub"), true);
					intent.putExtra(("daily"), entry);
					intent.putExtra(("position"), position);
					// The department filters are copied from WorkDailyActivity's static fields
					// only when they are non-empty, so the extras are absent rather than empty
					// when no filter is set.
					if (!TextUtils.isEmpty(WorkDailyActivity.deptCodes)) {
						intent.putExtra(("deptCodes"), new String(WorkDailyActivity.deptCodes));
					}
					if(!TextUtils.isEmpty(WorkDailyActivity.deptEmployeeCodes)){
						intent.putExtra(("deptEmployeeCodes"), new String(WorkDailyActivity.deptEmployeeCodes));
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		}

		return convertView;
	}

	static class WorkDailySubViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView contentView;
		TextView timeView;
	}
}
