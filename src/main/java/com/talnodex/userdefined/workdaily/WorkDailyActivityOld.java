/*
 * Runs a two-tab work daily report screen: one tab lists saved reports and the other edits a new
 * one, typed or dictated by holding a voice button. A submit inserts the text into local storage,
 * then passes an upload string built from the new row id to OfflineUploader, whose saved-request
 * callback writes an operation log entry. A private Handler is the hub, because list refresh,
 * load-more and submit outcomes all post messages to it. Before acting on any message it closes
 * the open DialogHelper dialog and re-enables the submit button. The draft text lives in
 * preferences: it is loaded in initView, saved in onDestroy and cleared after a confirmed submit.
 */
package com.talnodex.userdefined.workdaily;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.http.RequestParams;
import com.talnodex.sales.R;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.upload.UpLoadControler;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideHelper;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 工作日报活动：包含工作日报列表、写日报界面，
 * 写日报功能、获取日报列表功能、获取以前历史日报功能
 */
@Deprecated
public class WorkDailyActivityOld extends BaseActivity implements
		View.OnClickListener, OfflineUploader.UploadListener, LoadMoreListView.OnLoadMoreListener,
		PtrFrameLayout.OnRefreshListener {
	private TextView rightText;
	/**
	 * Used only for inserts on submit, while list queries create their own WorkDailyDataManager
	 * instances.
	 */
	private WorkDailyDataManager dailyDao;
	
	private EditText contentEdit;					//日报内容输入框
	
	
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ClassicLoadMoreListView listView;				
	private RelativeLayout listPanel;
	private RelativeLayout writePanel;
	
	private TextView writeTab;
	private TextView listTab;
	
	private ImageView writeBg;
	private ImageView listBg;
	
	
	private TextView titleView;
	private RelativeLayout writeButton;
	private RelativeLayout listButton;
	private LayoutInflater inflater;
	private WorkDailyAdapter adapter;
	private Button voiceButton;

	/**
	 * Created the first time the voice button is pressed, reused after that, and destroyed in
	 * onDestroy.
	 */
	private SpeechRecognizer recognizer;

	private PopupWindow volumePopup;
	/**
	 * Null whenever no voice timeout is pending, because cancelVoiceInput cancels the timer and
	 * drops it.
	 */
	private Timer timer;

	private ImageView volumeIcon;
	

	/**
	 * Same instance the adapter holds. Refreshed rows are added at the front and older rows at the
	 * end, so the first and last rows act as query anchors.
	 */
	private ArrayList<HashMap<String, String>> dailyList = new ArrayList<HashMap<String, String>>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GuideHelper().showGuide(this, "guide07", 7, 0);
		// The speech utility has to be set up before startVoiceInput creates a recognizer. The app
		// id comes from a string resource.
		SpeechUtility.createUtility(this, "appid=" + getString(R.string.app_id));
		dailyDao = new WorkDailyDataManager(context, this);
	}

	/**
	 * 设置语音识别参数
	 */
	@SuppressLint("SdCardPath")
	public void setRecognizerParams() {

		// Applied again before every startListening, so each voice session uses these settings.
		recognizer.setParameter("language", "zh_cn");
		recognizer.setParameter("accent", "mandarin");
		recognizer.setParameter("speech_timeout", "120000");
	}

	@Override
	public void initView() {

		TextView leftText = (TextView) findViewById(R.id.top_left_text);
		refreshLayout = (PtrClassicDefaultFrameLayout)findViewById(R.id.lv_workdaily_ptr);
		listView = (ClassicLoadMoreListView) findViewById(R.id.lv_workdaily);
		listTab = (TextView) findViewById(R.id.tv_list_workdaily);
		writeTab = (TextView) findViewById(R.id.tv_write_workdaily);
		listPanel = (RelativeLayout) findViewById(R.id.rl_list);
		writePanel = (RelativeLayout) findViewById(R.id.rl_write);
		writeButton = (RelativeLayout) findViewById(R.id.rl_write_workdaily);
		listButton = (RelativeLayout) findViewById(R.id.rl_lv_workdaily);
		listBg = (ImageView) findViewById(R.id.iv_list_bg);
		writeBg = (ImageView) findViewById(R.id.iv_write_bg);

		inflater = getLayoutInflater();
		// The adapter reads dailyList directly, so the Handler only calls notifyDataSetChanged
		// after it changes the list.
		adapter = new WorkDailyAdapter(dailyList, inflater);
		listView.setAdapter(adapter);
		refreshLayout.setOnRefreshListener(this);
		listView.setOnMoreRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (dailyList == null || dailyList.size() ==0 || position >= dailyList.size()){
					
				}else{
					// Each row map must contain renderTime, renderTime2 and content, or toString
					// throws on the missing value. The title joins the two time parts.
					String title = dailyList.get(position).get("renderTime").toString()+dailyList.get(position).get("renderTime2").toString()+" 工作日报";
					String contentString = dailyList.get(position).get("content").toString();
					showMessageDialog(contentString, title);
				}
			}
		});

		writeButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		leftText.setText("工作");
		leftText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		//语音输入按钮
		voiceButton = (Button) findViewById(R.id.xunfei_btn);
		voiceButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Push-to-talk: a press starts recognition and shows the volume popup. A release
				// stops listening, and if a session was still running it first shows the
				// recognizing dialog with its timeout.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					startVoiceInput();
				}else if(arg1.getAction() == MotionEvent.ACTION_UP){
					System.out.println(recognizer.isListening());
					if (recognizer != null && recognizer.isListening()) {
						showVoiceLoading();
					}
					stopVoiceInput();
				}
				// Returning false leaves the touch unconsumed, so the button keeps its normal
				// touch handling.
				return false;
			}
		});

		//标题
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("工作日报");
		//提交按钮
		rightText = (TextView) findViewById(R.id.top_right_text);
		rightText.setText("提交");
		rightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitAlert();
			}
		});

		//日报内容输入框
		contentEdit = (EditText) findViewById(R.id.workdaily_content);
		// Restores unsent text saved by onDestroy and places the cursor at its end.
		String temp = loadDraft();
		if (!TextUtils.isEmpty(temp)) {
			contentEdit.setText(temp);
			contentEdit.setSelection(temp.length());
		}

		

		//日报标题
		titleView = (TextView) findViewById(R.id.workdaily_title);

		LayoutInflater inflaterLayout = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup content is inflated once and reused for every voice session, and
		// onVolumeChanged swaps the icon inside it.
		View voiceView = inflaterLayout.inflate(R.layout.layout_msc, null, false);

		volumeIcon = (ImageView) voiceView.findViewById(R.id.tv_msc_volume);
		volumePopup = new PopupWindow(voiceView);
		volumePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		volumePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 责任链调用
	 */
	@Override
	public void submitOk() {
		// Base-class callback that starts the actual submit.
		submitDaily();
	}

	/**
	 * 提交到服务器
	 */
	private void submitDaily() {
		// Empty text, or text equal to the workdaily_content string resource, is refused with a
		// toast instead of being saved.
		if (!contentEdit.getText().toString().equals("") &&
				!contentEdit.getText().toString().equals(getString(R.string.workdaily_content))) {
			// Disabled to block a second submit. Every Handler message turns it back on.
			rightText.setEnabled(false);
			DialogHelper.getInstance(this).showProgress("请稍候", "正在上传工作日报…");
			ContentValues addValues = new ContentValues();
			addValues.put("deviceId", UserSession.getDeviceId(context));
			addValues.put("content", contentEdit.getText().toString());
			addValues.put("renderTime", DateUtil.getCurrentTime());
			// A row id of -1 means the local insert failed, which is reported as message 11112.
			// Any other id keys the upload string for that row.
			Long insertResult = dailyDao.insertData(addValues);
			if (insertResult == -1) {
				handler.sendEmptyMessage(11112);
			} else {

				String uplinkstr = UpLoadControler.uploadString(
						"ixnofen_workdaily_tb", insertResult, context);
				RequestParams params = new RequestParams("uplinkStr", uplinkstr);
				// Offline mode is enabled and this activity is the listener, so onRequestSaved
				// receives the id and data of a saved request.
				params.setOfflineEnabled(true);
				OfflineUploader uploader = new OfflineUploader(context);
				uploader.setUploadListener(this);
				uploader.upload(AppConfig.getUrl("daily"),
						"53", params);

				// Message 11111 shows the success dialog. Its button switches to the list tab,
				// which reloads the list, and then clears the draft.
				handler.sendEmptyMessage(11111);
			}
		} else {
			Toast.makeText(context, "请输入工作日报……", Toast.LENGTH_SHORT).show();
		}
	}

	//记录操作日志
	private void recordOperation(String content, long recordsId, String requestData) {
		// Stores a log record with status -1, type 2 and function code 53, the same code passed to
		// the upload.
		MyOperatorRecord record = new MyOperatorRecord();
		record.setContent(content);
		record.setCreatetime(String.valueOf(new Date().getTime()));
		record.setStatus("-1");
		record.setRequestData(requestData);
		record.setRecordsId(String.valueOf(recordsId));
		record.setType("2");
		record.setFunctionType("53");
		operatorHandler.insert(record);
	}

	//显示日报内容对话框
	private void showMessageDialog(String content, String title) {
		DialogHelper.getInstance(this).showAlert(title, content, "好的",
				new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
	}


	/**
	 * Bound to the thread that creates the activity. Codes 1114 and 1115 update the list, and
	 * codes 11111 to 11113 report submit outcomes in dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogHelper.getInstance(WorkDailyActivityOld.this).dismiss();
			rightText.setEnabled(true);
			switch (msg.what) {
			case 1114:
				refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
				refreshLayout.refreshComplete();
				// When the list is null, dailyList stays unchanged but the pull-to-refresh
				// animation still ends.
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> arrayList = (ArrayList<HashMap<String, String>>) msg.obj;
					// New rows go in at the front, so with a non-empty list the first row's _id
					// remains the anchor that the next refresh passes to queryData.
					dailyList.addAll(0, arrayList);
					adapter.notifyDataSetChanged();
				}
				break;
			case 1115:
				// Null from loadMoreDaily, which is also what an empty list produces because no
				// query runs, is treated as the end of the data.
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> arrayList = (ArrayList<HashMap<String, String>>) msg.obj;
					dailyList.addAll(arrayList);
					adapter.notifyDataSetChanged();
					listView.loadMoreComplete();
				}else {
					listView.noMoreData();
				}
				break;
			case 11111:
				DialogHelper.getInstance(WorkDailyActivityOld.this).showAlert(null,
						getString(R.string.alert_dialog_msg_success),
						getString(R.string.alert_dialog_btn_positive),
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
								listButton.performClick();
								clearDraft();
							}
						});
				break;
			case 11112:
				DialogHelper.getInstance(WorkDailyActivityOld.this)
						.showAlert(getString(R.string.alert_dialog_tip),
								getString(R.string.alert_dialog_msg_fail),
								getString(R.string.alert_dialog_btn_positive),
								new DialogHelper.DialogButtonListener() {
									@Override
									public void onDialogBottonButtonClick() {
									}
								});
				break;
			case 11113:
				DialogHelper.getInstance(WorkDailyActivityOld.this)
						.showAlert(getString(R.string.alert_dialog_tip),
								getString(R.string.alert_dialog_msg_failnet),
								getString(R.string.alert_dialog_btn_positive),
								new DialogHelper.DialogButtonListener() {
									@Override
									public void onDialogBottonButtonClick() {
									}
								});
				break;
			}
		}

	};


	private RecognizerListener recognizerListener = new RecognizerListener() {

		// 获取语音结果时调用     
		@Override
		public void onResult(RecognizerResult recognizerResult, boolean isLast) {
			 // Inserts the parsed text at the cursor, then closes the dialog, cancels the timeout
			 // and stops listening, so one result ends the session.
			 String result = ResultFormatter.parseResult(recognizerResult.getResultString());
			 contentEdit.getText().insert(contentEdit.getSelectionStart(), result);
			 
			cancelVoiceInput();
			if (recognizer !=null) {
				recognizer.stopListening();
			}
		}
		// 开始录音时调用
		@Override
		public void onBeginOfSpeech() {
			System.out.println("开始说话");	
		}
		// 发生错误时调用
		@Override
		public void onError(SpeechError speechError) {
			System.out.println(speechError.getPlainDescription(true));
			// Clears the dialog and the timeout first, so the failure alert does not overlap them
			// or get triggered a second time by the timer.
			cancelVoiceInput();
			showRecognizeFailed();
		}
		// 停止录音时调用
		@Override
		public void onEndOfSpeech() {
			System.out.println("结束说话");	
			// When the recognizer detects the end of speech on its own, this closes the popup and
			// shows the recognizing dialog, the same as releasing the button.
			stopVoiceInput();
			showVoiceLoading();
		}
		// 事件回调
		@Override
		public void onEvent(int eventType, int arg1, int arg2, String msg) {
			System.out.println("eventType = " + eventType);
			System.out.println("arg1 = " + arg1);
			System.out.println("arg2 = " + arg2);
			System.out.println("msg = " + msg);
		}
		// 音量发生更改时调用
		@Override
		public void onVolumeChanged(int arg0) {

			Logger.debug("error", "当前正在说话，音量大小：" + arg0);
			// 四个音量等级：0及以下、1-10、11-20、20以上
			if (arg0 <= 0) {
				volumeIcon.setImageResource(R.drawable.msc_volume_1);
			} else if (arg0 > 0 && arg0 <= 10) {
				volumeIcon.setImageResource(R.drawable.msc_volume_2);
			} else if (arg0 > 10 && arg0 <= 20) {
				volumeIcon.setImageResource(R.drawable.msc_volume_3);
			} else if (arg0 > 20) {
				volumeIcon.setImageResource(R.drawable.msc_volume_4);
			}

		}

	};
	//初始化监听器
	private InitListener initListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Logger.info("WorkDailyActivity", "SpeechRecognizer init() code = " + code);
		}

	};

	//开始监听语音输入
	int listenCode = 0;
	@SuppressWarnings("deprecation")
	private void startVoiceInput() {
		// The popup is shown only when it is not already visible, so a repeated press does not
		// show it twice.
		if (volumePopup != null && !volumePopup.isShowing()) {
			View parent = getWindow().getDecorView();
			volumePopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}

		// The recognizer is created once, but its parameters are applied again before every
		// session.
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createRecognizer(WorkDailyActivityOld.this, initListener);
		}
		setRecognizerParams();
		listenCode = recognizer.startListening(recognizerListener);
	}

	//结束监听语音输入
	private void stopVoiceInput() {
		// Each step is guarded, so onResume and the touch handler can call this when no session is
		// running.
		if (volumePopup != null && volumePopup.isShowing()) {
			volumePopup.dismiss();
		}

		if (recognizer != null) {
			recognizer.stopListening();
		}
	}

	//设置超时时间计时器
	private void scheduleVoiceTimeout() {
		// A cancelled Timer cannot schedule new tasks, so a fresh one is made after
		// cancelVoiceInput has nulled it. If no result arrives within 20 * 1000 ms, the task
		// cancels the session and shows the failure alert.
		if (timer == null) {
			timer = new Timer();
		}
		
		// Runs on the Timer's own thread, so the cancel and failure dialogs are passed to the UI
		// thread that owns them.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelVoiceInput();
						showRecognizeFailed();
					}
				});
			}
		}, 20 * 1000);

	}

	//显示语音识别中加载框
	private void showVoiceLoading() {
		DialogHelper.getInstance(WorkDailyActivityOld.this).showProgress(getString(R.string.workdaily_msc_loading), getString(R.string.common_please_later));
		// Both button release and onEndOfSpeech call this. Every task on the shared timer is
		// dropped together by cancelVoiceInput.
		scheduleVoiceTimeout();
	}

	//取消音频识别
	private void cancelVoiceInput() {
		// Dismisses whatever DialogHelper dialog is open, not only the recognizing one.
		DialogHelper.getInstance(WorkDailyActivityOld.this).dismiss();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	//显示识别失败提示框
	private void showRecognizeFailed() {
		DialogHelper.getInstance(WorkDailyActivityOld.this)
		.showAlert("无法识别",
						"无法识别您的语音，建议手动输入",
						"确认",
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}
						});
	}

	@Override
	public int getLayout() {
		return R.layout.activity_workdaily;
	}

	@Override
	protected void onDestroy() {
		// Saves the draft before teardown so unsent text survives leaving the screen. The dialog,
		// the voice timeout and the recognizer are released with the screen.
		saveDraft();
		cancelVoiceInput();
		if (recognizer != null) {
			recognizer.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void initData() {
	}

	@Override
	protected void onResume() {
		// Returning to the screen closes any leftover volume popup and stops listening.
		stopVoiceInput();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_lv_workdaily:
			showListTab();
			break;
		case R.id.rl_write_workdaily:
			showWriteTab();
			break;
		default:
			break;
		}
	}

	//显示日报列表
	private void showListTab() {
		listPanel.setVisibility(View.VISIBLE);
		writePanel.setVisibility(View.GONE);
		writeTab.setTextColor(getResources().getColor(R.color.tabbar_text_nor));
		listTab.setTextColor(getResources().getColor(
				R.color.tabbar_text_select));

		listBg.setImageResource(R.drawable.tab_host_bottom_click);
		writeBg.setImageResource(R.drawable.tab_host_bottom_noraml);

		// Opening the list tab always reloads the list. The submit button is hidden because it
		// only applies to writing.
		refreshList();
		rightText.setVisibility(View.GONE);
	}
	
	public void refreshList(){
		ArrayList<HashMap<String, String>> list = null;
		// With rows loaded, the first row's _id is passed together with false, and with no rows an
		// empty id is used. The query runs on the calling thread, and its result reaches the
		// Handler as message 1114.
		if (dailyList.size()>0) {
			list = new WorkDailyDataManager(this, this).queryData(dailyList.get(0).get("_id"),false);
			
		}else{
			
			list = new WorkDailyDataManager(this, this).queryData("",false);
		}
		Message msg = handler.obtainMessage();
		msg.what = 1114;
		msg.obj = list;
		handler.sendMessage(msg);
	}
	
	private void loadMoreDaily() {
		ArrayList<HashMap<String, String>> list = null;
		// Older rows are queried from the last row's _id with true. An empty list sends null,
		// which the Handler reports as no more data.
		if (dailyList.size() > 0) {
			list = new WorkDailyDataManager(this, this).queryData(dailyList.get(dailyList.size() - 1).get("_id"), true);
		}
		
		Message msg = handler.obtainMessage();
		msg.what = 1115;
		msg.obj = list;
		handler.sendMessage(msg);
	}

	//显示写日报
	private void showWriteTab() {
		
		listPanel.setVisibility(View.GONE);
		writePanel.setVisibility(View.VISIBLE);
		writeTab.setTextColor(getResources().getColor(
				R.color.tabbar_text_select));
		listTab.setTextColor(getResources().getColor(R.color.tabbar_text_nor));

		listBg.setImageResource(R.drawable.tab_host_bottom_noraml);
		writeBg.setImageResource(R.drawable.tab_host_bottom_click);

		// The submit button is visible only on the write tab.
		rightText.setVisibility(View.VISIBLE);
	}

	//检查网络
	private void checkNetwork() {
		// Only shows a warning; onRefresh still reloads from local storage afterwards.
		if (!NetworkUtil2.isNetworkAvailable(context)) {
			DialogHelper.getInstance(this)
					.showAlert("提示", "网络连接不可用，请检查网络", "确定", null);
		}
	}

	@Override
	public void backAlert() {
		// Non-empty text goes through the base class's back handling. An empty editor closes the
		// screen at once.
		if (contentEdit != null
				&& !contentEdit.getText().toString().equals("")) {
			
			super.backAlert();
		} else {
			finish();
		}
	}

	@Override
	public void onPageCleared() {
		
	}

	@Override
	public void onRequestSaved(int recordsId, String result,
			String requestDatas) {
		// Receives the saved request's id and data from OfflineUploader and records them as a
		// submit log entry.
		recordOperation("提交日报", recordsId, requestDatas);
		
	}

	@Override
	public void onRefresh(PtrFrameLayout frame) {
		checkNetwork();
		refreshList();
	}

	@Override
	public void onLoadMore() {
		loadMoreDaily();
	}

	@Override
	public void onListIdle() {
	}
	
	private void saveDraft(){
		try {
			// An editor that was never created saves an empty draft. Exceptions from preferences
			// are printed and ignored.
			String draft = contentEdit != null ? contentEdit.getText().toString() : "";
			PreferenceHelper.getInstance(this).putString("work_daily_temp_text", draft);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private String loadDraft(){
		String result = "";
		try {
			// On failure the empty default is returned, which initView treats as having no draft.
			result = PreferenceHelper.getInstance(this).getString("work_daily_temp_text");
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	private void clearDraft(){
		try {
			if (contentEdit != null) {
				// Clears both the editor and the stored draft, so the later save in onDestroy
				// writes an empty draft.
				contentEdit.setText("");
			}
			PreferenceHelper.getInstance(this).putString("work_daily_temp_text", "");
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
}
