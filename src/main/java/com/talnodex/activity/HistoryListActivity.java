/*
 * Lists a customer's past visit records and opens a tapped record in DynamicDetailActivity.
 * WorkHistoryLoader fetches the records and reports back through messageHandler: its success and
 * refresh-success cases both replace the adapter's list, and its error cases show a prompt dialog.
 * Pull-to-refresh calls onRefresh, which stamps the refresh time and asks the loader again with
 * the same code. The adapter and the click handler both read histories, so that list and the
 * adapter's must change together.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.dao.WorkHistory;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.WorkHistoryLoader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

public class HistoryListActivity extends BaseActivity implements PtrFrameLayout.OnRefreshListener {

	private PtrClassicDefaultFrameLayout ptrLayout;
	private ListView listView;
	private WorkHistoryAdapter historyAdapter;
	private String queryCode;
	private WorkHistoryLoader historyLoader;
	/**
	 * Replaced together with the adapter's list on each result, so a clicked position indexes the
	 * row that is shown.
	 */
	private List<WorkHistory> histories;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog stays until messageHandler receives any message, and it is dismissed whatever
		// the outcome.
		createProgress("请稍候…", "正在获取历史拜访记录");
		initData();
	}

	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message first dismisses progress and ends the pull-to-refresh animation, so a
			// failed or unrecognised reply still releases the screen.
			dissmissProgress();
			ptrLayout.refreshComplete();
			switch (msg.what) {
			case 1048592:// 成功
				// The loader is expected to put a List<WorkHistory> in obj; the cast is unchecked.
				histories = (List<WorkHistory>) msg.obj;
				historyAdapter.setHistories(histories);
				historyAdapter.notifyDataSetChanged();
				break;
			case 1048593:// 网络超时
				// The error cases keep the current list and only show a one-button dialog with a
				// matching message.
				showPromptDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.net_timeout_tips), "确定", null);
				break;
			case 1048594:// 网络错误
				showPromptDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.net_error_tips), "确定", null);
				break;
			case 1048595:// 没有网络连接
				showPromptDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.network_unavailable), "确定", null);
				break;
			case 1048596:// 刷新成功
				histories = (List<WorkHistory>) msg.obj;
				historyAdapter.setHistories(histories);
				historyAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void initData() {
		// Every loader reply is routed to messageHandler. fetchCustomerHistory is the initial
		// load, and onRefresh later calls requestCustomerHistory; both pass queryCode.
		historyLoader = new WorkHistoryLoader(context, messageHandler);
		historyLoader.fetchCustomerHistory(queryCode);
	}

	@Override
	public void initView() {
		// The "code" extra used by both loader calls; the "name" extra below becomes the title.
		queryCode = getIntent().getStringExtra("code");
		leftImgBtn = (ImageView) findViewById(R.id.top_left_imgBtn);
		leftImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				doBack();
			}
		});
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText(getIntent().getStringExtra("name"));
		topRightBtn = (Button) findViewById(R.id.top_right_btn);
		// Hidden, and its listener does nothing beyond the analytics hook.
		topRightBtn.setVisibility(View.GONE);
		topRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
			}
		});
		// The adapter receives whatever histories holds now; messageHandler hands it the loaded
		// list later through setHistories.
		historyAdapter = new WorkHistoryAdapter(context, histories);
		ptrLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.xListView_ptr);
		listView = (ListView) findViewById(R.id.xListView);
		listView.setAdapter(historyAdapter);
		ptrLayout.setOnRefreshListener(this);
		// Shows the current time, formatted as month, day, hour and minute, as the last refresh
		// time.
		ptrLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				Logger.info("HistoryListActivity","item_click_position:"+position);
				Intent it = new Intent(HistoryListActivity.this,DynamicDetailActivity.class);
				// Reads from histories rather than the adapter, which relies on both holding the
				// same list.
				it.putExtra("code", histories.get(position).getCode());
				it.putExtra("xml", histories.get(position).getDetailXml());
				it.putExtra("moduleId", histories.get(position).getType());
				it.putExtra("titleName", "详情");
				startActivity(it);
			}
		});
	}

	@Override
	public int getLayout() {
		return R.layout.activity_history;
	}

	/**
	 * Shows a single-button dialog through the shared DialogHelper instance; the button callback
	 * does nothing further.
	 */
	public void showPromptDialog(String title, String content, String btnName, String btnCancle) {
		DialogHelper.getInstance(this).showDialog(title, content, btnName, new DialogHelper.DialogButtonListener() {
			@Override
			public void onDialogBottonButtonClick() {
			}
		});
	}

	@Override
	public void onRefresh(PtrFrameLayout frame) {
		// The time is stamped when the refresh starts; refreshComplete in messageHandler ends the
		// animation when the reply arrives.
		ptrLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
		historyLoader.requestCustomerHistory(queryCode);
	}
}
