/*
 * Feeds WorkExecute records to a paging list view as fixed-width cards showing the employee's
 * organization name, department path and total count. For any list size other than one, getCount
 * reports Integer.MAX_VALUE and getView maps each position back with a modulo, so the cards seem
 * to repeat endlessly. With one record a single card is shown. Names and paths come from
 * OrganizationDao lookups by employee code on each bind. Taps on a card's left and right halves
 * are logged and passed to the listener set through setListener, when one is set.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkExecuteAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<WorkExecute> workExecutes;
	private OrganizationDao organizationDao;
	private OnWorkExecuteClickListener listener;	
	
	/**
	 * Shorter screen side in pixels, measured on the first inflate and then reused for all cards.
	 */
	private int itemWidth;
	
	public WorkExecuteAdapter(Context context, LayoutInflater inflater, List<WorkExecute> workExecutes) {
		this.inflater = inflater;
		this.context = context;
		this.workExecutes = workExecutes;
		this.organizationDao = new OrganizationDao(this.context);
	}
	
	public List<WorkExecute> getWorkExecutes() {
		return workExecutes;
	}

	public void setWorkExecutes(List<WorkExecute> workExecutes) {
		this.workExecutes = workExecutes;
		// Redraws the cards with the new list; the list is held by reference, not copied.
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {  
		 // An empty list also reports Integer.MAX_VALUE; getView then inflates cards but leaves
		 // them unfilled.
		 return workExecutes.size() != 1 ? Integer.MAX_VALUE : 1; 
    }

	@Override
	public Object getItem(int position) {
		// Returns the raw position, not a record; callers needing the record must map the position
		// through the list with the same modulo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 初始化
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.location_pager_item, null);
			LinearLayout galleryItem = (LinearLayout) convertView.findViewById(R.id.gallery_item);
			if(itemWidth == 0){
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		        DisplayMetrics dm = new DisplayMetrics();
		        wm.getDefaultDisplay().getMetrics(dm);
		        // 屏幕的宽
		        int width = dm.widthPixels;
		        // 屏幕的高
		        int height = dm.heightPixels;
		        itemWidth = Math.min(width, height);
			}
	        // Cards are 87% of the shorter screen side wide and 100dp tall; on a 1080x1920 screen
	        // that is 939 pixels wide.
	        galleryItem.setLayoutParams(new LinearLayout.LayoutParams( (int) ( itemWidth * 0.87),  DensityUtil.dip2px(context, 100.0F)  ));
			holder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.textview_subtitle);
			holder.rightTextView = (TextView) convertView.findViewById(R.id.textview_right_text);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.textview_right_bottom_text);
			tvDesc.setText(R.string.report_work_execute_num);
			holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.left_ll);
			holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.right_ll);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(workExecutes.size() != 0){
			// Wraps the virtual position onto the list: with 3 records, position 7 maps to index
			// 1.
			final WorkExecute workExecute = workExecutes.get(position%workExecutes.size());
			holder.titleView.setText(this.getOrganizationName(workExecute));
			holder.subtitleView.setText(this.getDepartmentPath(workExecute));
			holder.rightTextView.setText(this.getTotalNumText(workExecute));
			// The listeners capture this card's record, so a recycled view gets fresh listeners on
			// each bind and taps always refer to the shown record.
			holder.leftLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						UserTrackLogger.recordTitleClick("ryxq");
						listener.onLeftClick(workExecute);
					}
				}
			});
			holder.rightLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						UserTrackLogger.recordTitleClick("ckgj");
						listener.onRightClick(workExecute);
					}
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		TextView rightTextView;
		LinearLayout leftLayout;
		LinearLayout rightLayout;
	}
	
	public static interface OnWorkExecuteClickListener{
		// 左侧点击事件
		void onLeftClick(WorkExecute workExecute);
		// 右侧点击事件
		void onRightClick(WorkExecute workExecute);
	}
	
	void setListener(OnWorkExecuteClickListener listener){
		this.listener = listener;
	}
	

	private String getOrganizationName(WorkExecute workExecute){
		String orgName = "";
		Organization organization = this.organizationDao.getByCode(workExecute.getEmployeeCode());
		if(organization != null){
			orgName = organization.getName();
		}
		return orgName;
	}
	
	/**
	 * 部门名称
	 */
	private String getDepartmentPath(WorkExecute workExecute){
		String path = "";
		Organization organization = this.organizationDao.getByCode(workExecute.getEmployeeCode());
		if(organization != null){
			Organization parentOrg = this.organizationDao.getByCode(organization.getParentCode());
			List<String> orgPath = new ArrayList<String>();
			while(parentOrg != null){
				orgPath.add(parentOrg.getName());
				parentOrg = new OrganizationDao(this.context).getByCode(parentOrg.getParentCode());
			}
			
			StringBuilder buff = new StringBuilder();
			buff.append("部门：");
			for(int i = orgPath.size()-1; i>=0; i--){
				if(i != orgPath.size()-1){
					buff.append("/");
				}	
				buff.append(orgPath.get(i));
			}
			
			path = buff.toString().toString();
		}
		return path;
	}
	
	private String getTotalNumText(WorkExecute workExecute){
		String numText = "0";
		if(workExecute != null){
			numText = String.valueOf(workExecute.getTotalNum());
		}
		return numText;
	}

	
}
