/*
 * Lists ApplyBean records for the approve side, using the same load flow as ApplyFragment:
 * pull-to-refresh, EventBus-triggered reload and paging. Here every data call passes false to
 * ApplyDataCleaner. A pull waits 100 ms, then calls notifyChanged. Events 1001 and 1002 run
 * loadData, which fetches the first page on a worker thread and swaps it into the adapter on the
 * main thread. onLoadMore appends later pages without duplicates. Rows join the employee name to
 * the type name, draw state 0 in red, and show a plain waiting text instead of naming the next
 * approver.
 */
package com.talnodex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ApproveDetailActivity;
import com.talnodex.handler.ApplyDataCleaner;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApproveBean;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Instrumented
public class ApproveFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener,PtrFrameLayout.OnRefreshListener{
	private ClassicLoadMoreListView listView;
	private ApproveAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Shared with the adapter after setItems, so rows appended by addItems also appear here.
	 */
	private List<ApplyBean> applyList;
	private PtrClassicDefaultFrameLayout refreshLayout;
	/**
	 * Created in onCreate; onResume and onRefreshBegin create it again only if it is null, so it
	 * exists before loadData or onLoadMore use it.
	 */
	private ApplyDataCleaner dataManager;
	private OnApproveClickListener approveClickListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (dataManager == null) {
			dataManager = new ApplyDataCleaner(getActivity());
		}
		// Paired with the unregister in onDestroy; events arrive for as long as the fragment
		// exists.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.apply_approve_layout, container, false);
		listView = (ClassicLoadMoreListView) view.findViewById(R.id.lv_apply);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnMoreRefreshListener(this);
		// applyList is normally null at this point, so the list starts empty until the first
		// reload event.
		adapter = new ApproveAdapter(this.inflater,applyList);
		listView.setAdapter(adapter);
		refreshLayout = (PtrClassicDefaultFrameLayout) view.findViewById(R.id.apply_refresh_widget);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setRefreshTime(NetworkUtil2.formatTime((new Date().getTime()) + "", "yyyy-MM-dd HH:mm:ss") );
		// Load-more starts disabled because no page has arrived.
		updateHasMore(0);
		return view;
	}
	
	
	@Override
	public void onResume() {
		// Here VdsAgent is told before super.onResume, the reverse order of the other hooks.
		VdsAgent.onFragmentResume(this);
		super.onResume();
		if (dataManager == null) {
			dataManager = new ApplyDataCleaner(getActivity());
		}
	}
	/**
	 * Posts to the main looper because Fragment offers no runOnUiThread; the runnable always runs
	 * later, never inline.
	 */
	private void runOnUiThread(Runnable r){
		new Handler(Looper.getMainLooper()).post(r);
	}
	
	private void loadData(){
		// The first-page fetch runs off the main thread; the adapter and refresh widget are
		// updated only in the posted runnable.
		new Thread(){
			public void run() {
				// false selects the same data source that ApplyFragment queries with true.
				applyList = dataManager.reloadFirstPage(false);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						adapter.setItems(applyList);
						// A null page counts as zero rows and disables load-more.
						updateHasMore(applyList != null ? applyList.size() : 0);
						adapter.notifyDataSetChanged();
						// Stops the refresh animation even when no rows came back.
						refreshLayout.refreshComplete();
					}
				});
			};
		}.start();
	}
	
	
	/**
	 * 列表加载更多事件回调方法
	 */
	@Override
	public void onLoadMore() {
		// 获取下一页数据
		List<ApplyBean> items = dataManager.loadNextPage(false);
		// The flag depends on this page's size only, not on the total row count.
		updateHasMore(items != null ? items.size() : 0);
		// 更新列表数据
		if (items != null) {
			adapter.addItems(items);
		}
	}
	
	@Override
	public void onReload() {
	}

	@Override
	public void onLoadFailed() {
	}
	
	private void updateHasMore(int itemSize) {
		// Fewer than 10 rows marks the last page: 9 disables load-more, 10 keeps it on.
		if (itemSize < 10) {
			listView.setHasMore(false);
		}else{
			listView.setHasMore(true);
		}
	}
	
	@Override
	public void onDestroy() {
		// Must match the register in onCreate so EventBus stops holding this fragment.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Instrumented
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
			ApplyBean approve = (ApplyBean) adapter.getItem(position);
			// The listener is notified first; the detail screen opens whether or not one is set.
			if (approveClickListener != null) {
				approveClickListener.onApproveClick(approve);
			}
			
			Intent intent = new Intent(getActivity(), ApproveDetailActivity.class);
			Bundle b = new Bundle();
			// The record is nested in a Bundle under "value", sent as "obj"; "fromActivity" is
			// "approve" here and "apply" in ApplyFragment.
			b.putParcelable("value", approve);
			intent.putExtra("obj", b);
			intent.putExtra("fromActivity", "approve");
			startActivity(intent);
		}
	};
	
	
	private class ApproveAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private List<ApplyBean> items;
		/**
		 * Indexed by type minus one, as typeNames is, so each type value needs an entry in both.
		 */
		private int[]icons = new int[]{
			R.drawable.work_approval_leave,
			R.drawable.work_approval_businesstravel,
			R.drawable.work_approval_out,
			R.drawable.work_approval_general
		};
		
		/**
		 * Loaded when the adapter is constructed in onCreateView, while getActivity is non-null.
		 */
		String[] typeNames = getActivity().getResources().getStringArray(R.array.approve_detail_adapter);
				
		
		
		public ApproveAdapter(LayoutInflater inflater,List<ApplyBean> items) {
			this.inflater = inflater;
			this.items = items;
		}
		
		public void setItems(List<ApplyBean> items){
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// Zero rows while no page has been set.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder from their tag instead of looking up the child
			// views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_aa_list, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.aa_img);
				holder.titleView = (TextView) convertView.findViewById(R.id.aa_title);
				holder.summaryView = (TextView) convertView.findViewById(R.id.aa_summary);
				holder.timeView = (TextView) convertView.findViewById(R.id.aa_time);
				holder.bottomLineView = (TextView) convertView.findViewById(R.id.apply_item_bottom_line);
				holder.topLineView = (LinearLayout) convertView.findViewById(R.id.apply_item_top_line);
				holder.bottomDivider = convertView.findViewById(R.id.apply_bottom_line);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// update data
			ApplyBean approve = (ApplyBean) getItem(position);
			// flow_state must be a decimal string after trimming, or parseInt throws
			// NumberFormatException.
			int flow_state = Integer.parseInt(approve.getFlow_state().trim());
			holder.summaryView.setText(getStateText(flow_state, approve));
			// State 0 is the only one drawn in main_red; all others, -1, 1 and 2 included, use
			// text_hit. Both branches set a color because recycled rows keep the previous one.
			if (flow_state == 0) {
				holder.summaryView.setTextColor(ContextCompat.getColor(getActivity(), R.color.main_red));
			}else{
				holder.summaryView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hit));
			}
			
			
			// Type "2" maps to index 1, the work_approval_businesstravel icon; values outside 1 to
			// 4 fall outside the array.
			holder.icon.setImageResource(icons[Integer.parseInt(approve.getType().trim()) - 1]);
			
			// Falls back to getName when getEmployeeName is null or empty. Employee name "A" with
			// type "1" gives "A的" followed by typeNames[0].
			String empName = approve.getEmployeeName();
			if (TextUtils.isEmpty(empName)) {
				empName = approve.getName();
			}
			holder.titleView.setText(empName+"的"+typeNames[Integer.parseInt(approve.getType().trim()) - 1]);
			
			holder.timeView.setText(NetworkUtil2.formatTime(approve.getCreateon(), "MM月dd日 HH:mm"));
			// Visibility is set on both branches because rows are recycled: the last row swaps its
			// bottom line for the divider, and only row 0 shows the top line.
			if (position == getCount() -1 ) {
				holder.bottomLineView.setVisibility(View.GONE);
				holder.bottomDivider.setVisibility(View.VISIBLE);
			}else{
				holder.bottomLineView.setVisibility(View.VISIBLE);
				holder.bottomDivider.setVisibility(View.GONE);	
			}
			if (position == 0) {
				holder.topLineView.setVisibility(View.VISIBLE);
			}else{
				holder.topLineView.setVisibility(View.GONE);
			}
			return convertView;
		}
		/**
		 * 向列表中添加数据，只添加列表中还没有的数据。
		 * @param list
		 */
		public void addItems(List<ApplyBean> list) {
			// containsCode compares each new record with the rows already shown, so overlap
			// between pages appears once; items must be non-null and modifiable.
			for (ApplyBean apply : list) {
				if (!dataManager.containsCode(items, apply)) {
					items.add(apply);
				}
			}
			// Redraws once after the whole page is merged.
			notifyDataSetChanged();
		}
		
		/**
		 * Maps flow_state to summary text. -1 and 2 get fixed strings. 1 becomes apply_refuse_tips
		 * when any approver's state is "-1", otherwise apply_agree_tips. Every other value gets
		 * apply_wait_tips.
		 */
		private String getStateText(int flow_state, ApplyBean apply) {
			String result = "";
			boolean isRefused = false;
			if (flow_state == -1) {
				result =  getResources().getString(R.string.apply_cancle_tips);
			}else if(flow_state == 1){
				// 是否有拒绝的
				ArrayList<ApproveBean> listApprover = apply.getList();
				// Expects getList to be non-null for state 1.
				for (int i = 0; i < listApprover.size(); i++) {
					// Putting the literal first keeps a null approver state from throwing.
					if ("-1".equals(listApprover.get(i).getState())) {
						isRefused = true;
						break;
					}
				}
				if (isRefused) {
					result = getResources().getString(R.string.apply_refuse_tips);
				}else{
					result = getResources().getString(R.string.apply_agree_tips);
				}
			}else if (flow_state == 2) {
				result =  getResources().getString(R.string.apply_cancel_tips);
			}else{
				// Unlike ApplyFragment, no approver name is looked up; state 0, which getView
				// colors red, lands here.
				result = getResources().getString(R.string.apply_wait_tips);
			}
			return result;
			
		}
	}
	
	/**
	 * Caches a row's child views in the row tag; static, so it keeps no reference to the fragment.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView bottomLineView;
		public TextView titleView;
		public TextView summaryView;
		public TextView timeView;
		public LinearLayout topLineView;
		public View bottomDivider;
	}
	
	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// Handler() uses the calling thread's looper, the main thread for this callback, and
		// delays the work by 100 ms.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLayout.setRefreshTime(NetworkUtil2.formatTime((new Date().getTime()) + "", "yyyy-MM-dd HH:mm:ss") );
				// Guards against a null data source before the change notice.
				if (dataManager == null) {
					dataManager = new ApplyDataCleaner(getActivity());
				}
				dataManager.notifyChanged();
			}
		}, 100);
		
	}
	
	//刷新列表
	public void onEventMainThread(EventBusObject event) {
		// 1001 and 1002 reload the first page, 3002 only ends the refresh animation, and anything
		// else is ignored; EventBus delivers this method on the main thread because of its name.
		switch (event.getType()) {
			case 1001:
			case 1002:
				loadData();
				break;
			case 3002:
				refreshLayout.refreshComplete();
				break;
		}
	};
	
	/**
	 * Lets a host learn which record was tapped; the detail screen opens regardless.
	 */
	public interface OnApproveClickListener {
		void onApproveClick(ApplyBean apply);
	}
	
	public void setOnApproveClickListener(OnApproveClickListener listener) {
		approveClickListener = listener;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// This hook and the two below call the framework first, then report the same event to
		// VdsAgent.
		super.onHiddenChanged(hidden);
		VdsAgent.onFragmentHiddenChanged(this, hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		VdsAgent.onFragmentPause(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}
	
}
