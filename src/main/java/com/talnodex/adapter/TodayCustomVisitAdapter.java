/*
 * Backs today's visit list. Each row shows the customer's name and address, an image for temporary
 * visits, and a status badge for visits that are in progress or finished today. It shares
 * TempCustomVisitAdapter's IClickListener, expand rules and SharedPreferences keys, so both lists
 * write the same stored promotion entries. When a visit is not in progress after the listener's
 * onVisitClick returns, the row's customer and promotion details are saved for later reads.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.VisitCustomer;
import com.talnodex.sales.R;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;

/**
 * 今日拜访
 */
public class TodayCustomVisitAdapter extends BaseAdapter {
	private int expandIndex = -1;
	private LayoutInflater inflater;
	private ArrayList<VisitCustomer> list;
	/**
	 * Uses the other adapter's interface, so one listener can serve both lists.
	 */
	private TempCustomVisitAdapter.IClickListener mIClickListener = null;
	private Context mContext;

	public TodayCustomVisitAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<VisitCustomer>();
		mContext = context;
	}

	public int getExpandIndex() {
		return expandIndex;
	}

	public void setExpandIndex(int expandIndex) {
		this.expandIndex = expandIndex;
	}

	public void setmIClickListener(TempCustomVisitAdapter.IClickListener mIClickListener) {
		this.mIClickListener = mIClickListener;
	}

	public ArrayList<VisitCustomer> getList() {
		return list;
	}

	public void setList(ArrayList<VisitCustomer> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public VisitCustomer getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_todaycustomervisit, null);
			viewHolder.customerName = (TextView) convertView.findViewById(R.id.custom_name);
			viewHolder.visitStatus = (TextView) convertView.findViewById(R.id.visit_state);
			viewHolder.visitFlagImg = (ImageView) convertView.findViewById(R.id.visit_temp_image);
			viewHolder.address = (TextView) convertView.findViewById(R.id.custom_address);
			viewHolder.infoLayout = (LinearLayout) convertView.findViewById(R.id.visit_layout);
			viewHolder.customerInfo = (TextView) convertView.findViewById(R.id.custom_info);
			viewHolder.visitBtn = (Button) convertView.findViewById(R.id.visit_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		VisitCustomer vc = list.get(position);
		viewHolder.customerName.setText(vc.getCustomer().getName());
		viewHolder.address.setText(vc.getCustomer().getAddress());

		// The null check comes before equals(), so items with no flag simply hide the image.
		if (vc.getTempVisitFalg() != null && vc.getTempVisitFalg().equals("1")) {
			viewHolder.visitFlagImg.setVisibility(View.VISIBLE);
		} else {
			viewHolder.visitFlagImg.setVisibility(View.GONE);
		}
		
		
		if (vc.getCustomer().getVisitStatus().equals("1")) {
			viewHolder.visitStatus.setText("拜访中");
			viewHolder.visitStatus.setVisibility(View.VISIBLE);
			viewHolder.visitBtn.setText("继续拜访");
		} else {
			// A visit that is not in progress shows 已完成 only when its sign time, as a string,
			// equals DeviceTools.getTodayMills() written as a decimal number; a null or different
			// value hides the badge.
			if ((vc.getCustomer().getSignTIme()!= null) && vc.getCustomer().getSignTIme().equals(String.valueOf(DeviceTools.getTodayMills()))) {
				viewHolder.visitStatus.setText("已完成");
				viewHolder.visitStatus.setVisibility(View.VISIBLE);
			} else {
				viewHolder.visitStatus.setVisibility(View.GONE);
			}
			viewHolder.visitBtn.setText("开始拜访");
		}
		//设置按钮开启和禁用
		viewHolder.visitBtn.setEnabled(vc.isVisit());
		// Same order as in the temporary list: the listener runs first, and the status is read
		// after it returns.
		viewHolder.visitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIClickListener != null) {
					mIClickListener.onVisitClick(position);
					if(!getItem(position).getCustomer().getVisitStatus().equals("1")) {
						setPromtionDate(position);
					}
				}
			}
		});
		viewHolder.customerInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIClickListener != null) {
					mIClickListener.onInfoClick(position);
				}
			}
		});
		
		// Setting expandIndex here means the field ends up pointing at whichever expanded row was
		// bound last.
		if (expandIndex == position || vc.isExpand()) {
			expandIndex = position;
			viewHolder.infoLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.infoLayout.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	//View Holder
	class ViewHolder {
		TextView customerName;
		TextView visitStatus;
		ImageView visitFlagImg;
		TextView address;
		LinearLayout infoLayout;
		TextView customerInfo;
		Button visitBtn;
	}

	/**
	 * Uses the same key suffixes as TempCustomVisitAdapter, so a start from either list replaces
	 * the values the other stored.
	 */
	private void setPromtionDate(int position) {
		VisitCustomer visitCustomer = getItem(position);
		String poiName = visitCustomer.getCustomer().getName();
		String code = visitCustomer.getCustomer().getCode();
		String promotionNum = visitCustomer.getPromotionNum();
		String startTime = visitCustomer.getStartTime();
		String endTime = visitCustomer.getEndTime();
		SharedPreferenceTools spfTools = SharedPreferenceTools.getInstance(mContext);
		String key = spfTools.getCache("id") + "_" + "v30_md_customer_name";
		spfTools.setCache(key, poiName == null ? "" : poiName);
		key = spfTools.getCache("id") + "_" + "v30_md_customer_code";
		spfTools.setCache(key, code == null ? "" : code);
		key = spfTools.getCache("id") + "_" + "v30_bd_promotion_code";
		spfTools.setCache(key, promotionNum == null ? "" : promotionNum);
		key = spfTools.getCache("id") + "_" + "v30_bd_promotion_starttime";
		spfTools.setCache(key, startTime == null ? "" : startTime);
		key = spfTools.getCache("id") + "_" + "v30_bd_promotion_endtime";
		spfTools.setCache(key, endTime == null ? "" : endTime);
	}
}
