/*
 * Shows the tasks the user has sent as a pull-to-refresh list with paging. WorkTaskManagerHandler
 * loads the pages and hands each result back through onResult2 as a Message, and the inner handler
 * applies it to StartTaskAdapter. A first page replaces the adapter's tasks and a further page is
 * appended; the size of each page decides whether the list offers more. onCreateView must run
 * before onActivityCreated, because initData uses the list view that initViews looks up. Tapping a
 * row opens its detail screen, and coming back from it with result data reloads from the first
 * page.
 */
package com.talnodex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.StartTaskAdapter;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.ToastUtil;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.Date;
import java.util.List;

@NickName("wfqd")
public class MyStartTaskFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		BaseHandler.HandlerListener, LoadMoreListView.OnLoadMoreListener,
		PtrFrameLayout.OnRefreshListener {
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ClassicLoadMoreListView listView;

	private WorkTaskManagerHandler taskPresenter;
	private StartTaskAdapter taskAdapter;

	/**
	 * Runs on the looper of the thread that creates the fragment, so adapter changes from
	 * presenter results happen there. Every message, including the no-network and timeout ones,
	 * first ends the pull-to-refresh spinner.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshLayout.refreshComplete();
			switch (msg.what) {
			case WorkTaskManagerHandler.GET_SEND_WORK_TASK_SUCCESS:
				List<WorkTaskModle> datas = (List<WorkTaskModle>) msg.obj;
				taskAdapter.setTasks(datas);
				taskAdapter.notifyDataSetChanged();
				updateLoadMoreState(datas.size());
				break;
			case WorkTaskManagerHandler.MORE_SEND_WORK_TASK_SUCCESS:
				List<WorkTaskModle> orderAddDatas = (List<WorkTaskModle>) msg.obj;
				taskAdapter.addTasks(orderAddDatas);
				taskAdapter.notifyDataSetChanged();
				updateLoadMoreState(orderAddDatas.size());
				break;
			case WorkTaskManagerHandler.SYNC_DATA_NONET:
				ToastUtil.showToast(activity.getApplicationContext(), "网络未连接，请检查网络设置后重试");
				break;
			case WorkTaskManagerHandler.SYNC_DATA_TIMEOUT:
				ToastUtil.showToast(activity.getApplicationContext(), "网络信号差，请稍后再试");
				break;
			}
		}
	};

	/**
	 * A page with fewer than 10 tasks is taken as the last one. A page of 7 turns load-more off,
	 * while exactly 10 leaves it on, so one more request runs; an empty page from it then turns
	 * load-more off.
	 */
	private void updateLoadMoreState(int currentPageLoadTaskNum) {
		if (currentPageLoadTaskNum < 10) {
			listView.setHasMore(false);
		} else {
			listView.setHasMore(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_worktask_layout, null);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	/**
	 * The presenter and adapter are wired before the first request, so the result message finds
	 * taskAdapter set; refreshSentTasks asks for the first page.
	 */
	private void initData() {
		taskPresenter = new WorkTaskManagerHandler(
				activity.getApplicationContext());
		taskPresenter.setHandlerListener(this);
		taskAdapter = new StartTaskAdapter(activity.getApplicationContext());
		listView.setAdapter(taskAdapter);
		taskPresenter.refreshSentTasks();
	}

	private void initViews(View view) {
		refreshLayout = (PtrClassicDefaultFrameLayout) view
				.findViewById(R.id.listview_ptr);
		listView = (ClassicLoadMoreListView) view.findViewById(R.id.listview);
		refreshLayout.setOnRefreshListener(this);
		listView.setOnMoreRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void loadMore() {
		taskPresenter.loadMoreSentTasks();

	}

	@Override
	public void onLoadMoreDone() {

	}

	@Override
	public void onRefreshDone() {

	}

	@Override
	public void onRefresh(PtrFrameLayout frame) {
		// The header is stamped with the current time, then paging is reset before the sync so the
		// presenter starts again from its first page.
		refreshLayout.setRefreshTime(NetworkUtil2
				.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
		taskPresenter.resetPageNo();
		taskPresenter.syncTasks(true);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		UserTrackLogger.recordListItemClick("lb", position);
		// position is used directly as an index into the adapter's current task list.
		openTaskDetail(taskAdapter.getTasks().get(position));
	}

	@Override
	public <T> void onResult2(T result) {
		// The presenter's result must be a Message; sending it moves the work onto the handler
		// above.
		handler.sendMessage((Message) result);
	}

	/**
	 * 加载数据
	 */
	public void reload() {
		// Before onActivityCreated has built the presenter there is nothing to reload, so the call
		// does nothing.
		if (taskPresenter != null) {
			taskPresenter.resetPageNo();
			taskPresenter.refreshSentTasks();
		}
	}

	public void openTaskDetail(WorkTaskModle model) {
		Intent intent = new Intent();
		intent.putExtra("WorkTaskCode", model.getCode());
		intent.setClass(activity, WorkTaskItemActivity.class);
		// Request code 20 is the one onActivityResult checks to decide on a reload.
		startActivityForResult(intent, 20);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a detail screen that returns result data triggers a reload; other request codes and
		// a null result leave the list as it is.
		if (requestCode == 20 && data != null) {
			reload();
		}
	}
}
