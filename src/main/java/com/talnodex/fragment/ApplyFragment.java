/*
 * Shows a pull-to-refresh list of ApplyBean records that loads more rows at the end, and opens
 * ApproveDetailActivity for a tapped row. A pull waits 100 ms, stamps the refresh time and calls
 * notifyChanged on the ApplyDataCleaner. Rows are replaced only when EventBus delivers type 1001
 * or 1002: loadData then fetches the first page on a worker thread and hands it back to the main
 * thread. Scrolling to the end calls onLoadMore, which appends the next page and skips records
 * already present. applyList, the adapter's items and the load-more flag are the shared state, and
 * every page size passes through updateHasMore.
 */
package com.talnodex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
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
public class ApplyFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener,
	PtrFrameLayout.OnRefreshListener{
	private ClassicLoadMoreListView listView;//列表
	private ApplyAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Created lazily by loadData or refreshData, so one of those must have run before onLoadMore
	 * uses it.
	 */
	private ApplyDataCleaner dataManager;
	/**
	 * Holds the latest first page; the adapter receives this same list reference through setItems,
	 * so rows appended by addItems also land in it.
	 */
	private List<ApplyBean> applyList;
	private PtrClassicDefaultFrameLayout refreshLayout;
	
	/**
	 * Optional observer told about a tapped row before the detail screen starts; stays null unless
	 * setOnApplyClickListener is called.
	 */
	private OnApplyClickListener applyClickListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Paired with the unregister in onDestroy; reload events reach onEventMainThread for as
		// long as the fragment exists.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		this.inflater = inflater;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.apply_approve_layout, container, false);
		listView =  (ClassicLoadMoreListView) view.findViewById(R.id.lv_apply);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnMoreRefreshListener(this);
		// applyList is normally still null here, so the adapter shows zero rows until loadData
		// calls setItems.
		adapter = new ApplyAdapter(this.inflater,applyList);
		listView.setAdapter(adapter);
		refreshLayout = (PtrClassicDefaultFrameLayout) view.findViewById(R.id.apply_refresh_widget);
		refreshLayout.setOnRefreshListener(this);
		// The current time is turned into a millisecond string before formatting, the same input
		// form used after each pull.
		refreshLayout.setRefreshTime(NetworkUtil2.formatTime((new Date().getTime()) + "", "yyyy-MM-dd HH:mm:ss") );
		// No page has loaded yet, so load-more starts disabled.
		updateHasMore(0);
		return view;
	}
	
	private void loadData(){
		if(dataManager == null){
			dataManager = new ApplyDataCleaner(getActivity());
		}
		// reloadFirstPage runs off the main thread; only the adapter and widget updates are posted
		// back, because views may be touched only on the main thread.
		new Thread(){
			public void run() {
				// Passes true; ApproveFragment passes false to the same data source.
				applyList = dataManager.reloadFirstPage(true);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.setItems(applyList);
						// A null result counts as an empty page, which turns load-more off.
						updateHasMore(applyList != null ? applyList.size() : 0);
						adapter.notifyDataSetChanged();
						// Ends the pull-to-refresh animation whether or not any rows came back.
						refreshLayout.refreshComplete();
					}
				});
			};
		}.start();
		
	}
	
	/**
	 * Fragment has no runOnUiThread, so this posts to a Handler on the main looper; the runnable
	 * runs later, not inline, even when already on the main thread.
	 */
	private void runOnUiThread(Runnable r){
		new Handler(Looper.getMainLooper()).post(r);
	}
	
	private void refreshData(){
		if(dataManager==null){
			dataManager = new ApplyDataCleaner(getActivity());
		}
		// Does not change the rows itself; they change only when onEventMainThread receives type
		// 1001 or 1002 and runs loadData.
		dataManager.notifyChanged();
	}
	
	/**
	 * 列表加载更多事件回调方法
	 */
	@Override
	public void onLoadMore() {
		// Unlike loadData this runs on the calling thread; it passes true, as loadData does.
		List<ApplyBean> items = dataManager.loadNextPage(true);
		// The size of the new page, not the total row count, decides whether more can be loaded.
		updateHasMore(items != null ? items.size() : 0);
		// 更新列表数据
		adapter.addItems(items);
	}
	
	@Override
	public void onReload() {
	}

	@Override
	public void onLoadFailed() {
	}
	
	private void updateHasMore(int itemSize) {
		// Fewer than 10 rows is taken as the last page: 7 rows disables load-more, 10 or more
		// keeps it on, and 0 (null results included) disables it.
		if (itemSize < 10) {
			listView.setHasMore(false);
		}else{
			listView.setHasMore(true);
		}
	}
	
	@Override
	public void onDestroy() {
		// Must match the register in onCreate, otherwise EventBus keeps a reference to this
		// fragment.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Instrumented
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
			// The position indexes the adapter list directly, and getItemId returns the same
			// position.
			ApplyBean apply = (ApplyBean) adapter.getItem(position);
			// The listener is notified first; the detail screen then opens regardless of what it
			// does.
			if (applyClickListener != null) {
				applyClickListener.onApplyClick(apply);
			}
			
			Intent intent = new Intent(getActivity(), ApproveDetailActivity.class);
			Bundle b = new Bundle();
			// The record travels nested: a Bundle holds it under "value", and that Bundle is the
			// "obj" extra. "fromActivity" is "apply" here and "approve" in ApproveFragment.
			b.putParcelable("value", apply);
			intent.putExtra("obj", b);
			intent.putExtra("fromActivity", "apply");
			startActivity(intent);
		}
	};
	
	private class ApplyAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private List<ApplyBean> items;
		/**
		 * Indexed by type minus one, as typeNames is, so every type value needs an entry in both.
		 */
		private int[] icons = new int[]{
			R.drawable.work_approval_leave,
			R.drawable.work_approval_businesstravel,
			R.drawable.work_approval_out,
			R.drawable.work_approval_general
		};
		
		/**
		 * Read when the adapter is built, which happens in onCreateView while the fragment is
		 * attached to its activity.
		 */
		String[] typeNames = getActivity().getResources().getStringArray(R.array.approve_detail_adapter);
		
		public ApplyAdapter(LayoutInflater inflater,List<ApplyBean> items) {
			this.inflater = inflater;
			this.items = items;
		}
		
		public void setItems(List<ApplyBean> items){
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// A null list, the state before the first load, shows as zero rows.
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
		public View getView(int position,  View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder stored in their tag, which skips the findViewById
			// lookups.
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
			ApplyBean apply = (ApplyBean) getItem(position);
			// flow_state and type are decimal strings; trim drops surrounding spaces before
			// parsing, and non-numeric text throws NumberFormatException.
			int flow_state = Integer.parseInt(apply.getFlow_state().trim());
			holder.summaryView.setText(getStateText(flow_state,apply));
			// Type "3" gives index 2: the work_approval_out icon and the third type name. A type
			// outside 1 to 4 falls outside the icons array.
			holder.icon.setImageResource(icons[Integer.parseInt(apply.getType().trim()) - 1]);
			holder.titleView.setText(typeNames[Integer.parseInt(apply.getType().trim()) - 1]);
			
			holder.timeView.setText(NetworkUtil2.formatTime(apply.getCreateon(), "MM月dd日 HH:mm"));
			// Both branches set visibility because a recycled row may carry state from another
			// position. With three rows, row 0 shows the top and bottom lines, row 1 only the
			// bottom line, and row 2 the bottom divider instead.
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
			// dataManager.containsCode checks each new record against the rows already present, so
			// a record repeated across pages is shown once; items must be non-null and modifiable.
			for (ApplyBean apply : list) {
				if (!dataManager.containsCode(items, apply)) {
					items.add(apply);
				}
			}
			// One redraw after the whole page is merged.
			notifyDataSetChanged();
		}
		
		/**
		 * Chooses the summary from flow_state. -1 and 2 each map to a fixed string. 1 maps to
		 * apply_refuse_tips if any approver's state is "-1", else to apply_agree_tips. Any other
		 * value names the first approver with no state yet.
		 */
		private String getStateText(int flow_state, ApplyBean apply) {
			String result = "";
			boolean isRefused = false;
			if (flow_state == -1) {
				result =  getResources().getString(R.string.apply_cancle_tips);
			}else if(flow_state == 1){
				// This branch expects getList to be non-null.
				ArrayList<ApproveBean> listApprover = apply.getList();
				for (int i = 0; i < listApprover.size(); i++) {
					// Calling equals on the literal keeps a null approver state from throwing.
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
				// 找到第一个还没有审批的审批人
				ArrayList<ApproveBean> listApprover = apply.getList();
				
				apply.getFlowEmpInfo();
				if (listApprover != null) {
					for (int i = 0; i < listApprover.size(); i++) {
						ApproveBean temp = listApprover.get(i);
						// An empty or null state marks an approver who has not acted. For approver
						// states "1", "", "" the text is apply_waitting_tips plus the second
						// approver's name plus "审批".
						if (TextUtils.isEmpty(temp.getState())) {
							result = getResources().getString(R.string.apply_waitting_tips) + temp.getName() + "审批";
							break;
						}
					}
				}
			}
			// Stays empty when the last branch finds no approver without a state, or when the list
			// is null.
			return result;
			
		}
	}
	
	/**
	 * Caches a row's child views in the row tag; being static, it holds no reference to the
	 * fragment.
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
		// Handler() binds to the calling thread's looper, the main thread for this callback; the
		// time stamp and data request run 100 ms after the pull starts.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLayout.setRefreshTime(NetworkUtil2.formatTime((new Date().getTime()) + "", "yyyy-MM-dd HH:mm:ss") );
				
				refreshData();
			}
		}, 100);
		
	}
	
	//刷新列表
	public void onEventMainThread(EventBusObject event) {
		// Types 1001 and 1002 reload the first page, 3002 only stops the refresh animation, and
		// other types are ignored. The method name makes EventBus deliver these on the main
		// thread.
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
	 * Lets a host learn which record was tapped; it cannot stop the detail screen from opening.
	 */
	public interface OnApplyClickListener {
		void onApplyClick(ApplyBean apply);
	}
	
	public void setOnApplyClickListener(OnApplyClickListener listener) {
		applyClickListener = listener;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// This hook and those that follow call the framework first, then report the same event to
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
	public void onResume() {
		super.onResume();
		VdsAgent.onFragmentResume(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}

}
