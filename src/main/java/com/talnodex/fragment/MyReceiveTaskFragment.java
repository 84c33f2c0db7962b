/*
 * Lists received work tasks page by page. initData builds the presenter and adapter once the
 * activity exists and asks for the first page. Pull-to-refresh and reload start again from page
 * one, and reaching the end of the list asks for the next page. The presenter answers through
 * onResult2 with a Message, which the handler turns into a replaced or extended task list and a
 * load-more flag; returning from a task with result data reloads the list.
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
import com.talnodex.adapter.ReceiveTaskAdapter;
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

/**
 * The work tasks sent to me, newest first, with pull-to-refresh and paging; a tap opens the task.
 */
@NickName("wjsd")
public class MyReceiveTaskFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		BaseHandler.HandlerListener, LoadMoreListView.OnLoadMoreListener,
		PtrFrameLayout.OnRefreshListener {
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ClassicLoadMoreListView listView;

	private WorkTaskManagerHandler taskPresenter;
	private ReceiveTaskAdapter taskAdapter;

	/**
	 * Created on the main thread, so its messages run there and may touch the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Called for every answer, success or failure alike, so the pull-to-refresh spinner
			// always stops.
			refreshLayout.refreshComplete();
			switch (msg.what) {
			// A first page replaces the adapter's tasks; a further page, in the next case, is
			// appended below them.
			case WorkTaskManagerHandler.GET_RECEIVE_WORK_TASK_SUCCESS:
				List<WorkTaskModle> datas = (List<WorkTaskModle>) msg.obj;
				taskAdapter.setTasks(datas);
				taskAdapter.notifyDataSetChanged();
				updateLoadMoreState(datas.size());
				break;
			case WorkTaskManagerHandler.MORE_RECEIVE_WORK_TASK_SUCCESS:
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
	 * A page of fewer than 10 tasks counts as the last one: 7 tasks turns load-more off, while 10
	 * keeps it on. A full final page therefore costs one more request, and that request returns
	 * fewer than 10.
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
		// Runs after onCreateView, so listView already exists when the adapter is set on it.
		initData();
	}

	private void initData() {
		taskPresenter = new WorkTaskManagerHandler(
				activity.getApplicationContext());
		taskPresenter.setHandlerListener(this);
		taskAdapter = new ReceiveTaskAdapter(activity.getApplicationContext());
		listView.setAdapter(taskAdapter);
		taskPresenter.refreshReceivedTasks();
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
		taskPresenter.loadMoreReceivedTasks();

	}

	@Override
	public void onLoadMoreDone() {

	}

	@Override
	public void onRefreshDone() {

	}

	@Override
	public void onRefresh(PtrFrameLayout frame) {
		// Shows the time of this refresh as the refresh header's text.
		refreshLayout.setRefreshTime(NetworkUtil2
				.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
		// Restarts paging at the first page before the sync.
		taskPresenter.resetPageNo();
		taskPresenter.syncTasks(false);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		UserTrackLogger.recordListItemClick("lb", position);
		// The click position indexes the adapter's task list directly.
		openTaskDetail(taskAdapter.getTasks().get(position));
	}

	@Override
	public <T> void onResult2(T result) {
		// The result is cast to a Message and sent to handler, which processes it on the main
		// thread.
		handler.sendMessage((Message) result);
	}

	public void reload() {
		// Null until onActivityCreated has run, so a reload before then does nothing.
		if (taskPresenter != null) {
			taskPresenter.resetPageNo();
			taskPresenter.refreshReceivedTasks();
		}
	}

	public void openTaskDetail(WorkTaskModle model) {
		Intent intent = new Intent();
		intent.putExtra("WorkTaskCode", model.getCode());
		intent.setClass(activity, WorkTaskItemActivity.class);
		// Request code 20 is the one onActivityResult matches.
		startActivityForResult(intent, 20);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A task screen that finishes without result data leaves the list as it is; with data, the
		// list is reloaded from the first page.
		if (requestCode == 20 && data != null) {
			reload();
		}
	}
}
