/*
 * Shows the promotion list with pull-to-refresh, a state filter and a detail popup. initData reads
 * local rows through PromotionsLoader, posts 1001 to show them, then starts a background sync. The
 * handler reacts to message codes: 1048592 brings a new list, 9437200 or 9437201 a detail result
 * or failure, and 1048593 to 1048595 network errors. Picking a state in the filter reloads the
 * list from the loader. Tapping an item opens a progress dialog and asks OrderDetailLoader for
 * details, which are shown only while that dialog is still up.
 */
package com.talnodex.userdefined.promotion.apply;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.PromotionDynamicActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.echo.EchoDataParser;
import com.talnodex.userdefined.order.OrderDetailLoader;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 促销列表页
 */
@NickName("pz_55")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PromotionsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PtrFrameLayout.OnRefreshListener {

	private RelativeLayout rootLayout;
	private TextView emptyTipsView;
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ListView listView;
	private ArrayList<HashMap<String, Object>> promotions;
	private PromotionsLoader loader;
	private TextView filterView;
	private String[] states = null;
	private PromotionsAdapter adapter;
	private OrderDetailLoader orderHandler;

	/**
	 * Created as a field of the activity, so it is bound to the main looper and every message is
	 * handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A sync still running when the screen is left answers after it: the answer is dropped.
			if (isFinishing()) {
				return;
			}
			refreshLayout.c_();
			switch (msg.what) {
			// Only this case attaches the adapter to the list view, so nothing is listed until
			// 1001 arrives.
			case 1001:
				dissmissProgress();
				adapter.setItems(promotions);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (promotions.size() == 0) {
					emptyTipsView.setVisibility(View.VISIBLE);
				} else {
					emptyTipsView.setVisibility(View.GONE);
				}

				break;
			case 9437200:
				// The detail is shown only if the loading dialog opened in onItemClick is still
				// showing; otherwise the result is dropped.
				if (DialogHelper.getInstance(PromotionsActivity.this).isShowing()) {
					dismissDialog();
					showDetail("促销详情", (String) msg.obj);
				}
				break;
			case 9437201:
				if (DialogHelper.getInstance(PromotionsActivity.this).isShowing()) {
					dismissDialog();
					showDetail("促销详情", "数据加载失败");
				}
				break;
			case 1048592:
				// Replaces the list with the synced one; refreshView then updates the adapter and
				// the filter choices.
				promotions = (ArrayList<HashMap<String, Object>>) msg.obj;
				refreshView();
				break;
			case 1048593:
				showMessageWithButton("提示",
						"网络信号差，请稍后再试", "确定");
				break;
			case 1048594:
				showMessageWithButton("提示",
						"连接服务器超时，请重试", "确定");
				break;
			case 1048595:
				showMessageWithButton("提示",
						"网络未连接，请检查网络设置后重试", "确定");
				break;
			}
		}
	};

	/**
	 * Runs after a sync: the filter states are read again and the label is reset to all data,
	 * because the new list is unfiltered.
	 */
	private void refreshView() {
		// 获取促销状态
		states = loader.getPromotionCodes();
		showPromotions();
		filterView.setText("全部数据");
	}

	/** Shows promotions in the list, with the empty tip when there are none. */
	private void showPromotions() {
		adapter.setItems(promotions);
		adapter.notifyDataSetChanged();
		if (promotions.size() == 0) {
			emptyTipsView.setVisibility(View.VISIBLE);
		} else {
			emptyTipsView.setVisibility(View.GONE);
		}
	}

	public void openApplyPage() {
		Intent intent = new Intent();
		intent.setClass(this, PromotionDynamicActivity.class);
		// These extras tell the dynamic form screen which module to render and what to title it.
		intent.putExtra("moduleid", "51");
		intent.putExtra("modulesid", "31");
		intent.putExtra("titleName", "促销申请");
		intent.putExtra("btnName", "提交");
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createProgress("请稍候…", "正在获取促销数据…");
		createIng();
	}

	@Override
	protected void onResume() {
		super.onResume();
		rootLayout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.common_backgroud));
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before the window goes away.
		dissmissProgress();
		super.onDestroy();
	}

	private void loadLocalData() {
		// Reads on the calling thread, then posts 1001 so the first display goes through the same
		// handler path as later updates.
		promotions = loader.loadPromotions();
		states = loader.getPromotionCodes();
		handler.sendEmptyMessage(1001);
	}

	public void syncFromServer() {
		// Each call starts a new thread, so a pull-to-refresh during a running sync starts a
		// second one.
		new Thread() {
			@Override
			public void run() {
				loader.fetchPromotions();
			}
		}.start();
	}

	@Override
	public int getLayout() {
		return R.layout.promotions_layout;
	}

	@Override
	public void initView() {
		rootLayout = (RelativeLayout) findViewById(R.id.promotions_layout);
		emptyTipsView = (TextView) findViewById(R.id.promotions_text_tips);
		refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.promotions_listview_ptr);
		listView = (ListView) findViewById(R.id.promotions_listview);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setRefreshTime(new PromotionsDataManager(this)
				.getLastUpdateTime());
		// The loader gets the handler so that sync results come back as the messages handled
		// above.
		loader = new PromotionsLoader(context, this, handler);
		filterView = (TextView) findViewById(R.id.query_promtion_state);
		filterView.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("sx");

				// The options are the states read by the last loadLocalData or refreshView.
				DialogHelper.getInstance(PromotionsActivity.this).showListDialog("请选择", 0, Arrays.asList(states),
						new DialogHelper.OnItemSelectListener() {
							@Override
							public void onSelect(final int index) {
								UserTrackLogger.recordTitleClick("sx_"
										+ states[index]);
								filterView.setText(states[index]);
								// "全部数据" is the first entry from the states list, and an empty
								// filter asks for every promotion.
								if (states[index].equals("全部数据")) {
									promotions = loader.loadOrders("");
								} else {
									promotions = loader
											.loadOrders(states[index]);
								}
								// The adapter is updated whenever the filter returns a list, even an empty one.
								if (promotions != null) {
									showPromotions();
								}
							}
						});
			}
		});
		listView.setOnItemClickListener(this);
		orderHandler = new OrderDetailLoader(this, handler);
	}

	@Override
	public void initData() {
		// Starts with an empty list so the adapter has a list before local data is loaded.
		promotions = new ArrayList<HashMap<String, Object>>();
		adapter = new PromotionsAdapter(context, promotions);
		loadLocalData();
		syncFromServer();
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Ignores taps when the list is empty or the position is outside the current list.
		if (promotions == null || promotions.size() == 0
				|| position >= promotions.size() || position < 0) {
			return;
		}
		UserTrackLogger.recordListItemClick("lb", position);
		String promotionNum = (String) promotions.get(position).get(
				"promotionNum");
		Logger.info("PromotionsActivity", "促销编号:" + promotionNum);
		showMessage("请稍等", "正在加载...");
		// The answer comes back to the handler as 9437200 on success or 9437201 on failure.
		orderHandler.requestDetail("promotionDetail", promotionNum);
	}

	public void showMessage(String title, String msg) {
		DialogHelper.getInstance(this).showProgress(title, msg);
	}

	public void dismissDialog() {
		DialogHelper.getInstance(this).dismissProgress();
	}

	private void showDetail(String title, String xmlStr) {
		EchoDataParser parser = new EchoDataParser(handler, this);
		// Parses the XML reply into rows with "lable" and "content" keys for the dialog text.
		ArrayList<HashMap<String, String>> detail = parser.buildDisplayList(parser.parseXml(xmlStr));
		showDetailDialog(title, detail);
	}

	private void showDetailDialog(String title, ArrayList<HashMap<String, String>> detail) {
		String contents = "";
		// An empty or unparsed detail shows a retry hint instead.
		if (detail == null || detail.size() == 0) {
			contents = "当前没有获取到详情数据,请重试";
		} else {
			for (int i = 0; i < detail.size(); i++) {
				String lable = detail.get(i).get("lable");
				String name = detail.get(i).get("content");
				// A row with lable "A" and content "1" adds the line "A : 1".
				contents += lable + " : " + name + "\n";
			}
		}
		DialogHelper.getInstance(this).showAlert(title, contents, "知道了", new DialogHelper.DialogButtonListener() {
			@Override
			public void onDialogBottonButtonClick() {
			}
		});
	}

	public void showMessageWithButton(String title, String msg, String button) {
		// Skips the alert when the activity is finishing.
		if (!isFinishing())
			DialogHelper.getInstance(this).showAlert(title, msg, button, new DialogHelper.DialogButtonListener() {
				@Override
				public void onDialogBottonButtonClick() {
				}
			});
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		UserTrackLogger.recordShare("促销列表");
		// The refresh-time label is updated before the new sync starts.
		refreshLayout.setRefreshTime(new PromotionsDataManager(this)
				.getLastUpdateTime());
		syncFromServer();
	}
}
