/*
 * Shows visit history records as rows with a MM-dd date, an HH:mm time, the employee name, a
 * category label and a content area built from the record's request content. The list is supplied
 * by setmVisitHistory and grown page by page with addVisitHistory. After each load the caller
 * calls updateView, which ends the pull-to-refresh and decides from the last record's preId
 * whether more can be loaded. Rows cache their views in a ViewHolder stored in the view tag, and
 * one shared DynamicDetailView builds the photo and detail content on every bind.
 */
package com.talnodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.dao.VisitHisRecords;
import com.talnodex.sales.R;
import com.talnodex.util.CardDetailView;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.DynamicDetailView;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;

import java.util.List;

/**
 * @Description : 拜访活动历史记录
 */
public class VisitInfoHistoryAdapter extends BaseAdapter {
	/**
	 * Held by reference and not created by the constructor, so setmVisitHistory has to run before
	 * getCount, getView or addVisitHistory are used.
	 */
	private List<VisitHisRecords> mVisitHistorys;
	public LayoutInflater inflater;
	/**
	 * Built once in the constructor and shared by every row for photo and detail content.
	 */
	private DynamicDetailView mDynamicDetailView;
	
	public VisitInfoHistoryAdapter(Context context, Activity act) {
		inflater = LayoutInflater.from(context);
		mDynamicDetailView = new DynamicDetailView(context, act);
	}

	public List<VisitHisRecords> getmVisitHistory() {
		return mVisitHistorys;
	}

	public void setmVisitHistory(List<VisitHisRecords> mVisitHistorys) {
		this.mVisitHistorys = mVisitHistorys;
	}
	
	/**
	 * Appends into the list given to setmVisitHistory, so the caller's own list object grows as
	 * well.
	 */
	public void addVisitHistory(List<VisitHisRecords> mVisitHistorys) {
		this.mVisitHistorys.addAll(mVisitHistorys);
	}

	@Override
	public int getCount() { // 获得客户拜访历史记录个数
		return mVisitHistorys.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisitHistorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Gives "0" on an empty list so updateView keeps load-more on; with records it gives the last
	 * record's preId, and a null or empty one turns load-more off.
	 */
	public String getLastPreId(){
		return getCount() > 0 ? mVisitHistorys.get(getCount() -1 ).getPreId() : "0" ;
	}
	
	/**
	 * Gives an empty string when there are no records.
	 */
	public String getLastId(){
		return getCount() > 0 ? mVisitHistorys.get(getCount() -1 ).getId() : "" ;
	}
	
	/**
	 * Ends the pull-to-refresh and turns load-more on unless the last record has no preId. The adapter is redrawn only when
	 * updateAdapter is true.
	 */
	public void updateView(PtrClassicDefaultFrameLayout ptr,ClassicLoadMoreListView listview,boolean updateAdapter){
		ptr.refreshComplete();
		// Reset to true on each call so an earlier false is cleared, leaving the preId check below
		// as the only thing that turns it off.
		listview.setHasMore(true);
		if(updateAdapter){
			notifyDataSetChanged();
		}
		
		if(TextUtils.isEmpty(getLastPreId())){
			listview.setHasMore(false);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		VisitHisRecords visitHistory = mVisitHistorys.get(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = (View) inflater.inflate(
					R.layout.adapter_visit_history, null);

			viewHolder.historyDate = (TextView) convertView
					.findViewById(R.id.history_date);
			viewHolder.historyCategory = (TextView) convertView
					.findViewById(R.id.history_category_type);
			viewHolder.historyEmployeeName = (TextView) convertView
					.findViewById(R.id.history_employee);
			viewHolder.historyTime = (TextView) convertView
					.findViewById(R.id.history_time);
			viewHolder.historyContent = (LinearLayout) convertView
					.findViewById(R.id.history_content);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Date and time both come from the same createon value in two formats.
		String historyDate = DeviceTools.format(visitHistory.getCreateon(), "MM-dd");
		String historyTime = DeviceTools
				.format(visitHistory.getCreateon(),"HH:mm");
		viewHolder.historyDate.setText(historyDate);
		viewHolder.historyTime.setText(historyTime);
		
		
		// Used only for the photo and detail views; the plain visit text view is added without
		// these params.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// A recycled row still holds the previous record's content, so it is cleared before
		// exactly one new content view is added.
		viewHolder.historyContent.removeAllViews();
		// Category codes: 0 visit text, 1 photo, 2 order, 3 promotion, 4 a label read from the
		// content; any other code leaves the name and category text as the reused view last had
		// them and the content area empty.
		switch (visitHistory.getCategory()) {
		case 1: // 拍照
			viewHolder.historyEmployeeName.setText(visitHistory.getEmployeeName() + " \u2022 ");
			viewHolder.historyCategory.setText("拍照");
			viewHolder.historyContent.addView(mDynamicDetailView.getPhotoView(visitHistory.getReqContent()), params);
			break;
		case 0: // 拜访
			viewHolder.historyEmployeeName.setText(visitHistory.getEmployeeName() + " \u2022 ");
			viewHolder.historyCategory.setText("拜访");
			// Inflated fresh on each bind rather than cached in the ViewHolder, since the content
			// area is emptied every time.
			View view = inflater.inflate(R.layout.adapter_visit_history_text, null);
			TextView tv  = ((TextView)view.findViewById(R.id.visit_address));
			tv.setText(visitHistory.getReqContent());
			viewHolder.historyContent.addView(view);
			break;
			
		case 2: // 订单
			viewHolder.historyEmployeeName.setText(visitHistory.getEmployeeName() + " \u2022 ");
			viewHolder.historyCategory.setText("订单");
			viewHolder.historyContent.addView(mDynamicDetailView.getXmlDetailView(visitHistory.getReqContent()),params);
			break;
			
		case 3: // 促销
			viewHolder.historyEmployeeName.setText(visitHistory.getEmployeeName() + " \u2022 ");
			viewHolder.historyCategory.setText("促销");
			viewHolder.historyContent.addView(mDynamicDetailView.getXmlDetailView(visitHistory.getReqContent()), params);
			break;
			
		case 4:
			viewHolder.historyEmployeeName.setText(visitHistory.getEmployeeName() + " \u2022 ");
			// For code 4 the label is read from the request content instead of being a fixed
			// string.
			viewHolder.historyCategory.setText(CardDetailView.getXmlName(visitHistory.getReqContent()));
			viewHolder.historyContent.addView(mDynamicDetailView.getXmlDetailView(visitHistory.getReqContent()), params);
			break;
		default:
			break;
		}
		
		return convertView;
	}

	/**
	 * Holds the row's child views, looked up once when the row is first inflated.
	 */
	class ViewHolder {
		TextView historyDate;
		TextView historyCategory;
		TextView historyEmployeeName;
		TextView historyTime;
		LinearLayout historyContent;
	}
}
