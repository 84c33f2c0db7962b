/*
 * Backs the list of temporary customer visits. Each row shows the customer's name, target, visit
 * count and an optional distance, plus a start or continue button. Button presses go to an
 * IClickListener. When the visit is not in progress after that callback returns, the row's
 * customer and promotion details are written to SharedPreferences under keys prefixed with the
 * cached id. Each row's detail panel opens when its position equals expandIndex or when the item
 * itself is flagged as expanded.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.VisitCustomer;
import com.talnodex.sales.R;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;

public class TempCustomVisitAdapter extends BaseAdapter {
	/**
	 * -1 matches no position, so no row is expanded until one is set or an item has its own expand
	 * flag.
	 */
	private int expandIndex = -1;
	private LayoutInflater inflater;
	private ArrayList<VisitCustomer> list;
	private IClickListener mIClickListener = null;
	private Context mContext;

	public TempCustomVisitAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<VisitCustomer>();
		mContext = context;
	}

	public int getExpandIndex() {
		return expandIndex;
	}

	public void setmIClickListener(IClickListener mIClickListener) {
		this.mIClickListener = mIClickListener;
	}

	/**
	 * Clears the current list in place, so a list handed in through setList() is emptied too.
	 */
	public void clean(){
		if(list != null){
			list.clear();
		}
	}
	public ArrayList<VisitCustomer> getList() {
		return list;
	}

	public void setList(ArrayList<VisitCustomer> list) {
		this.list = list;
	}

	public void setExpandIndex(int expandIndex) {
		this.expandIndex = expandIndex;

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
			convertView = inflater.inflate(R.layout.adapter_tempcustomervisit, null);
			viewHolder.customerName = (TextView) convertView.findViewById(R.id.custom_name);
			viewHolder.visitStatus = (TextView) convertView.findViewById(R.id.visit_state);
			viewHolder.target = (TextView) convertView.findViewById(R.id.custom_target);
			viewHolder.visitCount = (TextView) convertView.findViewById(R.id.custom_visitcount);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.custom_distance);
			viewHolder.infoLayout = (LinearLayout) convertView.findViewById(R.id.visit_layout);
			viewHolder.customerInfo = (TextView) convertView.findViewById(R.id.custom_info);
			viewHolder.visitBtn = (Button) convertView.findViewById(R.id.visit_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		VisitCustomer vc = list.get(position);
		viewHolder.customerName.setText(vc.getCustomer().getName());
		viewHolder.target.setText("指标:" + vc.getCustomer().getTarget());
		viewHolder.visitCount.setText("累计:" + vc.getCustomer().getVisitCount());

		// Empty, "0" and null distances hide the field; INVISIBLE keeps its space so the row
		// layout stays the same, and "250" shows as 250米.
		if(!"".equals(vc.getCustomer().getDistance()) && !"0".equals(vc.getCustomer().getDistance()) && vc.getCustomer().getDistance() != null){
			viewHolder.distance.setVisibility(View.VISIBLE);
			viewHolder.distance.setText(vc.getCustomer().getDistance() + "米");
		}else{
			viewHolder.distance.setVisibility(View.INVISIBLE);
		}

		// Status "1" marks a visit in progress: the badge appears and the button reads 继续拜访; any
		// other status hides the badge.
		if (vc.getCustomer().getVisitStatus().equals("1")) {
			viewHolder.visitStatus.setText("拜访中");
			viewHolder.visitStatus.setVisibility(View.VISIBLE);
			viewHolder.visitBtn.setText("继续拜访");
		} else {
			viewHolder.visitStatus.setVisibility(View.GONE);
			viewHolder.visitBtn.setText("开始拜访");
		}
		//设置按钮开启和禁用
		viewHolder.visitBtn.setEnabled(vc.isVisit());
		// The listener is told first, and only then is the status read again, so a callback that
		// changes the status decides whether the promotion data gets stored.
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
		
		// An expanded item also updates expandIndex, so after a redraw the field holds the
		// position of the last expanded row that was drawn.
		if (expandIndex == position || vc.isExpand()) {
			expandIndex = position;
			viewHolder.infoLayout
					.setVisibility(View.VISIBLE);
		} else {
			viewHolder.infoLayout.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
	public interface IClickListener {
		public void onVisitClick(int position);

		public void onInfoClick(int position);
	}

	/**
	 * Writes five values under keys built from the cached "id", an underscore and a fixed suffix;
	 * with an id of 42 the first key is 42_v30_md_customer_name. Null values are stored as empty
	 * strings, so each read later finds a value.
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
	
	//View Holder
	class ViewHolder {
		TextView customerName;
		TextView visitStatus;
		TextView target;
		TextView visitCount;
		TextView distance;
		LinearLayout infoLayout;
		TextView customerInfo;
		Button visitBtn;
	}
}
