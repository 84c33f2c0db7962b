/*
 * Shows a popup with a department list beside a list of that department's members, and sends
 * report requests from it. Picking a department row stores the shared selection index and
 * refilters the members: those candidates whose parent code equals the chosen department's code.
 * Tapping a member name, a member's trajectory icon or the OK button sends a Request through a
 * service intent, reports a status number to OnCurrentStatusListener, and dismisses the popup.
 * notifyDataSetChanged swaps in new lists and refilters for the remembered selection.
 */
package com.talnodex.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.report.model.Organization;
import com.talnodex.report.model.Request;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @name :OrganizationView
 * @description :地图上面 部门选择器；
 */
public class OrganizationView extends PopupWindow { 
	/**
	 * Departments shown in the left list; a row's position is the selection index.
	 */
	private ArrayList<Organization> mOrganizations_d;
	/**
	 * Members of the selected department; this instance owns the list and refills it in place.
	 */
	private ArrayList<Organization> mOrganizations_e;
	/**
	 * All candidate members, filtered by parent code into mOrganizations_e.
	 */
	private ArrayList<Organization> mOrganizations_e_a;
	private LocationStaffListAdapter mLocationStaffListAdapter;
	private TreeViewAdapter mTreeViewAdapter;
	private ListView mListView_staff;
	private String mDay;
	/**
	 * This field is static, so all instances share one selection; each constructor overwrites it
	 * with its index argument.
	 */
	private static int index_select_default=0; 
	private View mView;
	private ListView mTreeView_group;
	private Context context;
	private OnCurrentStatusListener mOnCurrentStatusListener;
	private Button mButton_ok;
	public OrganizationView(Context context){
		
	}
	@SuppressLint("NewApi")
	public OrganizationView(Context context,int height,int width,ArrayList<Organization> mOrganizations_d,ArrayList<Organization> mOrganizations_e_a,String day,int index) {
		super(context);
		this.context=context;
		this.index_select_default=index;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created before the first refreshData call, which fills it in place.
		mOrganizations_e=new ArrayList<Organization>();
		this.mOrganizations_e_a=mOrganizations_e_a;		
		this.mOrganizations_d=mOrganizations_d;		
		this.mDay=day;
		mView=inflater.inflate(R.layout.report_location_popupview, null);
		mTreeView_group=(ListView) mView.findViewById(R.id.treeview_group);
		mTreeView_group.setCacheColorHint(0);
		mTreeViewAdapter=new TreeViewAdapter(context, mOrganizations_d);
		mTreeView_group.setAdapter(mTreeViewAdapter);
		mTreeView_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int index, long id) {
				// The index is stored before notifying so that getView highlights the newly chosen
				// row.
				index_select_default=index;
				mTreeViewAdapter.notifyDataSetChanged();
				refreshData(index);
			}
		});
		
		mListView_staff=(ListView) mView.findViewById(R.id.listview_staff);
		mLocationStaffListAdapter=new LocationStaffListAdapter(context);
		mListView_staff.setAdapter(mLocationStaffListAdapter);
		this.setContentView(mView);
		this.setWidth(width);
		this.setHeight(height);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.Report_Location_AnimRight);
		// Alpha zero makes the popup background fully transparent.
		ColorDrawable dw = new ColorDrawable(0x000000);
		this.setBackgroundDrawable(dw);
		// Dismiss when the user taps above the popup content
		mView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only an ACTION_UP above the top of pop_layout dismisses the popup; returning
				// true consumes every touch on the root view.
				int height = mView.findViewById(R.id.pop_layout).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				return true;
			}
		});
		refreshData(index_select_default);
		mTreeView_group.setSelection(index_select_default);
		mButton_ok=(Button) mView.findViewById(R.id.report_location_ok);
		mButton_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no members, the OK button does nothing.
				if (mOrganizations_e==null||mOrganizations_e.size()==0) {
					
				}else {
					Request mRequest =new Request();
					mRequest.setType(10);
					// Every member shares the selected department's code as its parent code, so
					// the first member supplies that code for the type 10 request. The listener
					// must already be set, because it is called here without a check.
					mRequest.setCode(mOrganizations_e.get(0).getparentCode());
					
					// The request travels by implicit intent action under the "REQUEST" extra; the
					// member taps below use the same pattern.
					Intent startServiceIntent=new Intent("com.ixnofen.report.ReportService");
					startServiceIntent.putExtra("REQUEST", mRequest);
					OrganizationView.this.context.startService(startServiceIntent);
					
					mOnCurrentStatusListener.OnSetCurrentStatus(3);
					dismiss();
				}
			}
		});
	}
	/**
	 * Replaces both lists and recomputes the members for the remembered selection; one out of
	 * range leaves the member list empty.
	 */
	public void notifyDataSetChanged(ArrayList<Organization> mOrganizations_d,ArrayList<Organization>mOrganizations_e_a){
		this.mOrganizations_e_a=mOrganizations_e_a;
		this.mOrganizations_d=mOrganizations_d;
		mTreeViewAdapter.setData(mOrganizations_d);
		
		refreshData(index_select_default);
	}
	/**
	 * Null departments leave the member list untouched. Null candidates empty it. Matches keep the
	 * order of mOrganizations_e_a.
	 */
	private void refreshData(int index){
		if(mOrganizations_d==null){
			return;
		}
		if (mOrganizations_e!=null) {
			mOrganizations_e.clear();
		}else {
			mOrganizations_e=new ArrayList<Organization>();
		}
		// If the candidates are null or the index is out of range, the list stays empty after the
		// clear. Example: with departments [A, B], index 1, and candidates whose parent codes are
		// A, B and B, the last two candidates are kept.
		for(int i=0;mOrganizations_e_a!=null&&index>=0&&index<mOrganizations_d.size()&&i<mOrganizations_e_a.size();i++){
			Organization mOrganization=mOrganizations_e_a.get(i);
			if(mOrganizations_d.get(index).getCode().equals(mOrganization.getparentCode())){
				mOrganizations_e.add(mOrganization);
			}
		}
		// The staff list shows the new members, and the department list moves its highlight.
		mLocationStaffListAdapter.notifyDataSetChanged();
		mTreeViewAdapter.notifyDataSetChanged();
	}
	public class LocationStaffListAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater mInflater;
		public LocationStaffListAdapter(Context context){
			this.context=context;
			this.mInflater=LayoutInflater.from(context);
		}					
		@Override
		public int getCount() {
			// Reads the outer field directly, so the refilled list appears after
			// notifyDataSetChanged.
			return mOrganizations_e.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				convertView=this.mInflater.inflate(R.layout.report_location_staff_item, null);
				viewHolder=new ViewHolder();
				viewHolder.textView_name=(TextView) convertView.findViewById(R.id.staff_name);
				viewHolder.imageview_trojectory=(ImageView) convertView.findViewById(R.id.imageview_staff_trojectory);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			// The handlers capture this copy of position and read mOrganizations_e when clicked,
			// so they use whatever the list holds at that time.
			int index=position;
			viewHolder.imageview_trojectory.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent startServiceIntent=new Intent("com.ixnofen.report.ReportService");
					Request mRequest=new Request();
					// Type 12 asks for one member's trajectory, with mDay as both the start and
					// the end date; the listener then receives 2.
					mRequest.setType(12);
					mRequest.setFromDate(mDay);
					mRequest.setToDate(mDay);
					mRequest.setCode(mOrganizations_e.get(index).getCode());
					startServiceIntent.putExtra("REQUEST", mRequest);
					context.startService(startServiceIntent);
					mOnCurrentStatusListener.OnSetCurrentStatus(2);
					dismiss();
				}
			});
			viewHolder.textView_name.setText(mOrganizations_e.get(position).getName());
			viewHolder.textView_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startServiceIntent=new Intent("com.ixnofen.report.ReportService");
					Request mRequest=new Request();
					// Type 9 asks for the member by code; the listener then receives 1.
					mRequest.setType(9);
					mRequest.setCode(mOrganizations_e.get(index).getCode());
					startServiceIntent.putExtra("REQUEST", mRequest);
					context.startService(startServiceIntent);
					
					mOnCurrentStatusListener.OnSetCurrentStatus(1);
					dismiss();
				}
			});
			return convertView;
		}
		public class ViewHolder{
			public TextView textView_name;
			public ImageView imageview_trojectory;
		}
	}
	
	class TreeViewAdapter extends BaseAdapter {

		Context context;
		List<Organization> elements;

		public TreeViewAdapter(Context context, List<Organization> elements) {
			this.context = context;
			this.elements = elements;
			inflater = LayoutInflater.from(this.context);
		}
		
		public void setData(List<Organization> elements){
			this.elements=elements;
		}

		LayoutInflater inflater = null;
		ViewHolder holder;

		@Override
		public int getCount() {
			return elements == null ? 0 : elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.report_location_group_item, null);
				holder.mLinearLayout=(RelativeLayout)convertView.findViewById(R.id.report_linearlayout_group);
				holder.icon = (ImageView) convertView.findViewById(R.id.tree_view_item_icon);
				holder.title = (TextView) convertView.findViewById(R.id.tree_view_item_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The row text is the department name followed by its member count in parentheses.
			holder.title.setText(elements.get(position).getName()+"("+elements.get(position).getDept_members()+"人)");	
			// Only the row matching the shared selection index gets the highlighted background.
			if(index_select_default==position){
				holder.mLinearLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.report_organization_staff_color_normal));
			}else{
				holder.mLinearLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.report_organization_color));
			}
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
			// Levels 0 to 4 set the left margin to 30 pixels times (level + 1), with text sizes
			// 17, 16, then 15 sp. A row at any other level keeps the icon, margin and size that
			// the reused view last had.
			if (elements.get(position).getLevel()==0) {
				holder.icon.setImageResource(R.drawable.red);
				lp.leftMargin=30;
				holder.title.setTextSize(17);
			}
			if (elements.get(position).getLevel()==1) {
				holder.icon.setImageResource(R.drawable.yellow);
				lp.leftMargin=60;
				holder.title.setTextSize(16);
			}
			if (elements.get(position).getLevel()==2) {
				holder.icon.setImageResource(R.drawable.green);
				lp.leftMargin=90;
				holder.title.setTextSize(15);
			}
			if (elements.get(position).getLevel()==3) {
				holder.icon.setImageResource(R.drawable.blue);
				lp.leftMargin=120;
				holder.title.setTextSize(15);
			}
			if (elements.get(position).getLevel()==4) {
				holder.icon.setImageResource(R.drawable.gray);
				lp.leftMargin=150;
				holder.title.setTextSize(15);
			}
			holder.title.setTextColor(context.getResources().getColor(R.color.white));
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
			RelativeLayout mLinearLayout;
		}
	}
	public OnCurrentStatusListener getmOnCurrentStatusListener() {
		return mOnCurrentStatusListener;
	}
	public void setmOnCurrentStatusListener(
			OnCurrentStatusListener mOnCurrentStatusListener) {
		this.mOnCurrentStatusListener = mOnCurrentStatusListener;
	}
	/**
	 * Receives 1 after a member-name tap, 2 after a trajectory tap and 3 after OK, each just
	 * before the popup dismisses.
	 */
	public interface OnCurrentStatusListener {
		public void OnSetCurrentStatus(int index);
	}
}
