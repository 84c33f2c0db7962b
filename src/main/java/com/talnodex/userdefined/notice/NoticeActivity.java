/*
 * Shows the notice list with pull-to-refresh, filling it from the local notice table and fetching
 * newer notices from the server only when the user pulls. All database loads and saves are queued
 * on one private HandlerThread. Each load posts its rows to uiHandler on the main thread, which
 * assigns noticeList and hands it to the adapter. Each load also refreshes lastUpdateTime, which
 * the next request sends. Tapping a row marks it read, shows it in a dialog and re-queries the
 * table; onDestroy cancels requests and stops the worker.
 */
package com.talnodex.userdefined.notice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.notice.NoticeAdapter;
import com.talnodex.userdefined.notice.NoticeDataManager;
import com.talnodex.userdefined.notice.LocalNoticeLoader;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.GuideHelper;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout.OnRefreshListener;
import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.push.api.PushTypes.MessageStatus;
import com.ixnofen.push.api.PushTypes.MessageType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

@NickName("pz_27")
public class NoticeActivity extends BaseActivity implements OnRefreshListener {
	private ListView listView;
	private NoticeAdapter adapter;
	private PtrClassicDefaultFrameLayout refreshLayout;
	/**
	 * The list openNotice indexes by position; it is assigned only on the main thread. setNotices
	 * sorts this same object in place and keeps it, so positions here match the adapter's rows.
	 */
	private ArrayList<HashMap<String, Object>> noticeList;
	/**
	 * Produces the list for loadNotices; it is called only from the worker thread.
	 */
	private LocalNoticeLoader localLoader;
	private HandlerThread workerThread;
	private Handler workerHandler;
	/**
	 * Millisecond value of the newest stored noticeSendTime, written by each local load and sent
	 * in the next server request.
	 */
	private long lastUpdateTime;
	private HttpClient httpClient;
	private NoticeDataManager dataManager;
	/**
	 * Message codes for uiHandler. SUCCESS means the local load found rows. Failure means it
	 * returned null or an empty list. GET_NEW_ITEM means a request ended without saving and
	 * carries no list.
	 */
	private final static int SAVE_LIST_ITEM_SUCCESS = 1001;
	private final static int SAVE_LIST_ITEM_Failure = 1002;

	private final static int GET_NEW_ITEM = 1003;
	/**
	 * Runs on the main thread. Every message ends the pull-to-refresh indicator.
	 * SAVE_LIST_ITEM_Failure (an empty local list) only stores the loaded list, so the adapter keeps
	 * its current rows.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			refreshLayout.refreshComplete();
			if (msg.what != GET_NEW_ITEM) {
				// GET_NEW_ITEM is sent with sendEmptyMessage, so its obj is null; skipping the
				// assignment keeps the current list instead of clearing it.
				noticeList = (ArrayList<HashMap<String, Object>>) msg.obj;
			}
			switch (msg.what) {
				case SAVE_LIST_ITEM_SUCCESS:
					refreshLayout.finishLoading();
					adapter.setNotices(noticeList);
					adapter.notifyDataSetChanged();
					break;
				case GET_NEW_ITEM:
					// Re-applies the list the activity already holds, so a failed refresh leaves
					// the rows as they were.
					adapter.setNotices(noticeList);
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info("PublizeFragment", "onCreate");
		new GuideHelper().show(this, "guide02", 2,0);
		dataManager = new NoticeDataManager(context);
		// A null list becomes an empty one inside the adapter, so the list is blank until the
		// first load arrives.
		adapter = new NoticeAdapter(context, null);
		// listView is assigned only in initView, so that must have run before this point.
		listView.setAdapter(adapter);
		localLoader = new LocalNoticeLoader(this, context);
		httpClient = SOSApplication.getAppDataHolder();
		// A single worker looper runs posted tasks in order, so saves and loads never overlap.
		workerThread = new HandlerThread("1");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		// Startup reads only the local table; the network is first contacted from onRefresh.
		loadNotices();
	}

	/*
     * 从网络拉取公告列表
     */
	private void requestNotices() {
		String url = AppConfig.getServerUrl();
		// Passes this activity as the request's context, the same key onDestroy gives to
		// cancelRequests.
		httpClient.post(this, url, buildHeaders(), buildRequestParams(),
				new ResponseHandler2() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  String responseString) {
						Logger.warn("PublizeFragment", "网络请求返回值:" + responseString);
						try {
							JsonObject2 result = new JsonObject2(responseString);

							// Result 0 queues the save of "data" and then the reload on the same
							// worker, so the reload sees the inserted rows and picks up their
							// newest send time.
							if (result.getInt("result") == 0) {
								saveNotices(result.getJsonArray("data"));// 异步
								loadNotices();
							} else {
								// Any other result code only ends the indicator and shows the
								// server's desc text; stored rows and lastUpdateTime stay
								// unchanged.
								uiHandler.sendEmptyMessage(GET_NEW_ITEM);
								ToastUtil.show(NoticeActivity.this,
										result.optString("desc"));
							}

						} catch (JsonException e) {
							// A body that is not JSON, or that lacks "result", is handled like a
							// failed request.
							Logger.error("PublizeFragment", "解析网络请求异常", e);
							ToastUtil.show(NoticeActivity.this, "数据异常");
							uiHandler.sendEmptyMessage(GET_NEW_ITEM);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						Logger.warn("PublizeFragment", "网络请求返回值:" + statusCode);
						// Transport or HTTP failure also ends the indicator through GET_NEW_ITEM.
						uiHandler.sendEmptyMessage(GET_NEW_ITEM);
						ToastUtil.show(NoticeActivity.this, "网络异常");
					}
				});
	}

	private Header[] buildHeaders() {
		BasicHeader header = new BasicHeader("OSType", "IOS");
		return new Header[]{header};
	}

	/**
	 * Returns at once; parsing and inserting run later on the worker thread.
	 */
	private void saveNotices(final JsonArray array) {
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				dataManager.saveFromJson(array);
			}
		});
	}

	/*
     * 组织请求参数
     */
	private RequestParams buildRequestParams() {
		// The whole command travels as one JSON object under the single parameter
		// "downlinkReqStr".
		RequestParams params = new RequestParams();
		JsonObject2 commandObj = new JsonObject2();
		try {
			commandObj.put("type", "usyncPush");
			commandObj.put("deviceId", UserSession.getDeviceId(this));
			commandObj.put("entCode", UserSession.getEntCode());
			commandObj.put("lastUpdateTime", lastUpdateTime);

		} catch (JsonException e) {
			// If building the JSON fails, the toast is shown but the partly filled object is still
			// sent.
			Logger.error("PublizeFragment", "json组装异常", e);
			ToastUtil.show(this, "出错了，请重试");
		}
		params.put("downlinkReqStr", commandObj);
		return params;
	}

	/*
	 * 加载本地DB 数据
	 */
	public void loadNotices() {
		// Called at startup and from the network callback; both run on the main thread and only
		// queue the work.
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				// Loaded on the worker thread and handed to the main thread, which assigns
				// noticeList in the handler.
				ArrayList<HashMap<String, Object>> loaded = localLoader.load();
				// Re-read on every load, so after a save the next request asks from the newest
				// stored send time.
				lastUpdateTime = dataManager.getLastSendTime();
				int msgWhat = SAVE_LIST_ITEM_Failure;
				if (loaded != null && loaded.size() > 0) {
					msgWhat = SAVE_LIST_ITEM_SUCCESS;
				}
				uiHandler.obtainMessage(msgWhat, loaded).sendToTarget();
			}
		});
	}

	@Override
	public int getLayout() {
		return R.layout.activity_publize;
	}

	@Override
	public void initView() {
		TextView leftView = (TextView) findViewById(R.id.top_left_text);
		leftView.setText("工作");
		leftView.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("fh");
				doBack();
			}
		});
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("公告");
		findViewById(R.id.top_right_text).setVisibility(View.GONE);
		refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.publize_list_ptr);
		listView = (ListView) findViewById(R.id.publize_list);
		refreshLayout.setOnRefreshListener(this);
        // Seeds the "last refreshed" label with the current time, formatted as month, day, hour
        // and minute.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				openNotice(position);
			}
		});
		// The content view is shown whenever the adapter reports zero rows.
		listView.setEmptyView(findViewById(R.id.publize_content));
		// A cache colour hint of 0 makes the list's scrolling background transparent.
		listView.setCacheColorHint(0);
	}

	private void openNotice(int position) {

		// noticeList is null before the first load arrives and may be shorter than a stale
		// position, so taps outside its bounds are ignored.
		if (noticeList == null || noticeList.size() == 0 || position >= noticeList.size() || position < 0) {
			return;
		}
		HashMap<String, Object> hashMap = noticeList.get(position);
		String id = (String) hashMap.get("id");
		String code = (String) hashMap.get("code");
		String noticeTitle = (String) hashMap.get("noticeTitle");
		String noticeContent = (String) hashMap.get("noticeContent");
		String notice_type = (String) hashMap.get("noticeType");

		// The local row is updated by code.
		markAsRead(id, code, notice_type);
		// Broadcasts on the default EventBus; type 1010 is the only field set on the event.
		postRefreshEvent();

		// The dialog does not block; the list reload below runs immediately, not after "我已阅读" is
		// pressed.
		showReadDialog(noticeTitle, noticeContent);

		// A synchronous main-thread query, so the tapped row shows its new read state at once.
		noticeList = dataManager.queryNotices();//重新加载数据库
		adapter.setNotices(noticeList);
		adapter.notifyDataSetChanged();
	}

	private void postRefreshEvent() {
		EventBusObject newStatus = new EventBusObject();
		newStatus.setType(1010);
		EventBus.getDefault().post(newStatus);
	}

	private void showReadDialog(String title, String content) {
		DialogHelper.create(this).show(title, content, "我已阅读",
				new DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
						// do nothing
					}
				});
	}

	private void markAsRead(String id, String code, String notice_type) {
		// The local state, the notifier call and the IM read flag are applied for every notice
		// type; only type "notice" is also reported to the push service.
		dataManager.updateStateByCode(MessageStatus.READED.getValue(), code); // 更新公告状态

		Logger.warn("PublizeFragment", "pushApi readMessage begin");

		if (notice_type.equals("notice")) {
			PushServiceHelper.sendMessageToUser(
					context,
					UserSession.getDeviceId(context),
                    MessageType.NOTICE,
					code,
					MessageStatus.READED);
		}

		PushNotifier.notifyNewNotice(context, false);
		IMWorkMessage.setNoticeIsReadByCode(code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9001 is the result code NoticeDetailActivity sets when it closes; the list is re-read so
		// a notice read there shows as read here.
		if (resultCode == 9001) {
			noticeList = dataManager.queryNotices();
			adapter.setNotices(noticeList);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		httpClient.cancelRequests(this, true);
		// quit drops any load or save still queued on the worker.
		workerThread.quit();
	}

	@Override
	public void initData() {
	}


    /**
     * Besides returning the flag, it shows a blocking-style dialog when no network is available.
     */
    private boolean isNetworkDown() {
        boolean down = false;
        if (!NetworkUtil2.isNetworkAvailable(context)) {
            down = true;
        }

        if (down) {
            DialogHelper.create(this).show("提示", "网络连接不可用，请检查网络", "确定", null);
        }

        return down;
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // Runs on the main looper after 100 ms. When offline, the indicator is ended here because
        // no uiHandler message will follow.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserTrackLogger.recordShare("公告列表");
                if (!isNetworkDown()) {
                    refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
                    requestNotices();
                } else {
                    refreshLayout.refreshComplete();
                }
            }
        }, 100);
    }
}
