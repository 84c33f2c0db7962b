/*
 * Composes a warning and issues it to computed receivers and copy recipients, in one of two modes
 * chosen by the jumpType extra: "1" for visit warnings, anything else for location warnings.
 * initView binds the views and sets up press-and-hold voice dictation. It also starts a background
 * query; the query's completion message restores the saved draft and refreshes the receiver and
 * copy labels on the UI thread. Ranges and drafts live in PreferenceHelper keys, and every
 * receiver or copy requery reads the range from there rather than from a field. Sending validates
 * the input, saves the draft, writes the warning and its reply rows locally, then hands a JSON
 * body to OfflineUploader, whose onRequestSaved callback records an operator entry.
 */
package com.talnodex.userdefined.warings;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.PointSummaryManager;
import com.talnodex.http.RequestParams;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.warings.data.VisitWaringQuery;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideHelper;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the content field for its length limit, to every clickable row and title-bar button,
 * and to OfflineUploader so onRequestSaved can log the queued upload.
 */
public class IssueWaringActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		OfflineUploader.UploadListener {

	private TextView voiceButton;
	private RelativeLayout rangeLayout;
	private LinearLayout receiverLayout;
	private RelativeLayout senderLayout;
	private LinearLayout copyLayout;
	private EditText contentEdit;
	private CheckBox requireCheck;
	private TextView rangeText;
	private TextView receiverText;
	private TextView copyText;
	private TextView receiverCountText;
	private TextView copyCountText;
	/**
	 * Launch intent, stored by initView so the loaders can read the pointType and average extras
	 * later.
	 */
	private Intent intent;
	private String pointType;
	/**
	 * Point table picked by loadLocationData from the last character of pointType and passed to
	 * PointSummaryManager for the first-run average rate.
	 */
	private String pointTable;
	private Button sendButton;
	private ArrayList<WaringItem> selectedCopies; // 抄送人检索列表
	private ArrayList<WaringItem> locationReceivers; // 定位预警接收人
	private ArrayList<WaringItem> locationCopies; // 定位预警抄送人
	private String jumpType; // 跳转判断 0：定位预警 1：拜访预警
	private IssueWaringDataManager warningDao;
	/**
	 * Result of warningDao.insertIssue from the latest send; -1 makes sendWarning report failure
	 * instead of uploading.
	 */
	private long insertResult;
	private View voiceView;
	private ImageView volumeImage;
	private LayoutInflater layoutInflater;
	private SpeechRecognizer recognizer;
	private WindowManager windowManager;
	private int result;
	/**
	 * Overlay layout for the recording window, built on the first press and reused for every later
	 * addView.
	 */
	private LayoutParams voiceWindowParams = null;
	/**
	 * Pending voice timeout. hideLoading cancels it and sets it to null, because a cancelled
	 * java.util.Timer rejects new tasks, so the next release needs a fresh Timer.
	 */
	private Timer timeoutTimer;
	private PointDao pointDao;
	/**
	 * Created during activity construction, so it runs on the main looper. The loader threads, and
	 * PointSummaryManager (which is handed this handler), can post here and have the views touched
	 * only on the UI thread. Codes 11111 to 11113 show a result alert whose confirm button
	 * finishes the activity; 11114 and 11115 end the visit and location loaders.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every code first closes the progress dialog from createProgress, including the
			// loader codes that fire once the initial query ends.
			dissmissProgress();
			switch (msg.what) {
			case 11111:
				showAlert(getString(R.string.alert_dialog_tip), getString(R.string.issue_waring_success),
						getString(R.string.alert_dialog_btn_positive), "");
				break;
			case 11112:
				showAlert(getString(R.string.alert_dialog_tip), getString(R.string.issue_waring_fail),
						getString(R.string.alert_dialog_btn_positive), "");
				break;
			case 11113:
				showAlert(getString(R.string.alert_dialog_tip), getString(R.string.alert_dialog_msg_offline),
						getString(R.string.alert_dialog_btn_positive), "");
				break;
			// Draft restore runs before refresh, so refresh overwrites the restored receiver and
			// copy labels with freshly queried names while the restored range label and content
			// stay.
			case 11114:
				restoreVisitDraft();
				refreshVisitView();
				break;
			case 11115:
				restoreLocationDraft();
				refreshLocationView();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Millisecond timestamp string set by saveWarning. It is the id of the issue row, the key on
	 * each reply row and the JSON id, so saveWarning must run before buildRequestBody.
	 */
	private String codeId;
	private VisitWaringQuery visitQuery;
	private ArrayList<WaringItem> visitReceiverList;
	private ArrayList<WaringItem> visitCopyList;
	/**
	 * Grey point type for visit mode, read from the pointType extra and defaulted to "1"; it
	 * selects the period for every visit receiver and copy query.
	 */
	private String visitPointType;

	@Override
	public void initView() {
		// Each mode shows its own first-use guide, keyed "guide24" for visits and "guide18"
		// otherwise.
		if ("1".equals(getIntent().getStringExtra("jumpType"))) {
			new GuideHelper().showGuide(this, "guide24", 24, 0);
		}
		else{
			new GuideHelper().showGuide(this, "guide18", 18, 0);
		}
		// This progress dialog is closed by dissmissProgress in messageHandler for every message.
		createProgress("请稍候…", "正在处理数据…");
		contentEdit = (EditText) findViewById(R.id.waring_content_et);
		receiverText = (TextView) findViewById(R.id.waring_receiver_tv);
		requireCheck = (CheckBox) findViewById(R.id.waring_require_cb);
		rangeText = (TextView) findViewById(R.id.waring_rote_range);
		copyText = (TextView) findViewById(R.id.waring_tv_copy);
		receiverCountText = (TextView) findViewById(R.id.issued_waring_receiver);
		copyCountText = (TextView) findViewById(R.id.issue_waring_copy_send);
		rangeLayout = (RelativeLayout) findViewById(R.id.issue_waring_range_rl);
		receiverLayout = (LinearLayout) findViewById(R.id.waring_ll_receiver);
		copyLayout = (LinearLayout) findViewById(R.id.copy_ll_send);
		senderLayout = (RelativeLayout) findViewById(R.id.issue_waring_sender_rl);
		receiverLayout.setOnClickListener(this);
		copyLayout.setOnClickListener(this);
		senderLayout.setOnClickListener(this);
		rangeText.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.top_right_btn);
		sendButton.setClickable(true);
		TextView titleText = (TextView) findViewById(R.id.top_activity_name);
		ImageView topLeftButton = (ImageView) findViewById(R.id.top_left_Btn);
		titleText.setText("下发警告");
		topLeftButton.setOnClickListener(this);
		sendButton.setText("发送");
		sendButton.setOnClickListener(this);
		contentEdit.addTextChangedListener(this);
		rangeText.setEnabled(true);
		rangeLayout.setOnClickListener(this);
		receiverText.setOnClickListener(this);
		copyText.setOnClickListener(this);

		// The SpeechUtility created with the app id below must exist before startVoiceInput
		// creates the recognizer on the first press.
		voiceButton = (TextView) findViewById(R.id.xunfei_btn);
		// 初始化语音识别
		SpeechUtility.createUtility(this, "appid=" + getString(R.string.app_id));
		// Returning true keeps this view receiving the rest of the gesture. Pressing starts
		// recognition and shows the volume overlay. Lifting or cancelling removes the overlay,
		// shows a loading dialog with a timeout and stops listening so the recognizer delivers its
		// result.
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下

					startVoiceInput();

					showVoiceWindow();

				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {// 抬起和上划
					try {
						// removeView throws if the overlay is not attached, for example when
						// addView failed, so the failure is only logged.
						windowManager.removeView(voiceView); // 去掉波浪动画
					} catch (Exception e) {
						e.printStackTrace();
					}
					showVoiceLoading(); // Loading

					if (recognizer != null) {
						recognizer.stopListening();
					}
				}
				return true;
			}
		});

		// Created before any data arrives so size, clear and loops on it never see null; the
		// refresh methods later point it at the queried copy list.
		selectedCopies = new ArrayList<WaringItem>();

		// 获取跳转类别
		intent = getIntent();
		jumpType = intent.getStringExtra("jumpType");

		// Both data helpers must exist before the loader thread starts, because the location
		// loader calls pointDao from that thread.
		warningDao = new IssueWaringDataManager(this);
		pointDao = new PointDao(this);

		// Only "1" selects visit mode; a missing or other jumpType falls back to location mode,
		// matching the checks across the class.
		if ("1".equals(jumpType)) {
			loadVisitData();
		}
		else{
			loadLocationData();
		}

	}

	private void startVoiceInput() {
		// The recognizer is created once and reused on later presses, with Mandarin Chinese
		// settings and a speech_timeout of 120000 passed to the SDK.
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createRecognizer(IssueWaringActivity.this, new InitListener() {
				public void onInit(int code) {

				}
			});
			recognizer.setParameter("language", "zh_cn");
			recognizer.setParameter("accent", "mandarin");
			recognizer.setParameter("speech_timeout", "120000");
		}
		// The status code from startListening goes into result; the listener drives the overlay
		// volume image and writes recognized text into the content field.
		result = recognizer.startListening(new RecognizerListener() {
			public void onVolumeChanged(int volume) {
				Logger.logError("error", "当前正在说话，音量大小：" + volume);

				// Maps volume to four images: 0 or less shows level 1, 1 to 10 level 2, 11 to 20
				// level 3, and above 20 level 4; for example 15 shows msc_volume_3.
				if (volume <= 0) {
					volumeImage.setImageResource(R.drawable.msc_volume_1);
				} else if (volume > 0 && volume <= 10) {
					volumeImage.setImageResource(R.drawable.msc_volume_2);
				} else if (volume > 10 && volume <= 20) {
					volumeImage.setImageResource(R.drawable.msc_volume_3);
				} else if (volume > 20) {
					volumeImage.setImageResource(R.drawable.msc_volume_4);
				}
			}

			// The raw result string is turned into text by ResultFormatter and appended, so
			// dictation adds to whatever is already typed.
			public void onResult(RecognizerResult recognizerResult, boolean isLast) {
				String rawResult = recognizerResult.getResultString();
				String recognizedText = ResultFormatter.formatResult(rawResult);
				contentEdit.append(recognizedText);
				// Moves the cursor to the end of the text after the append.
				contentEdit.setSelection(contentEdit.getSelectionEnd());
				// Closes the loading dialog and cancels the 20 second timeout so it does not
				// report a failure after a result arrived.
				hideLoading();

				if (recognizer != null) {
					recognizer.stopListening();
				}
			}

			public void onEvent(int eventType, int arg1, int arg2, String message) {
			}

			// On an SDK error the loading dialog and timeout are cleared before the failure
			// dialog, so the timeout cannot show a second failure message.
			public void onError(SpeechError error) {
				hideLoading();
				showRecognizeFailed();
			}

			public void onEndOfSpeech() {
			}

			public void onBeginOfSpeech() {
				System.out.println("开始说话");
			}
		});
	}

	/**
	 * Called on finger release; the loading dialog stays until a result, an error or the timeout
	 * clears it.
	 */
	private void showVoiceLoading() {

		DialogHelper.getInstance(IssueWaringActivity.this).showLoading(getString(R.string.workdaily_msc_loading),
				getString(R.string.common_please_later));
		scheduleVoiceTimeout();
	}

	private void scheduleVoiceTimeout() {
		// Reuses an existing Timer, so a second release before the first timeout fires adds
		// another task to the same timer.
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
		}

		// If nothing calls hideLoading within 20000 ms, this task closes the loading dialog,
		// removes the overlay and shows the recognition failure dialog.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer thread, not the main thread, so the dialog helper calls
				// are passed to the UI thread that owns the dialogs and the timer field.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						try {
							// The overlay was normally removed already on release, so this removal
							// can throw and is caught.
							windowManager.removeView(voiceView);
						} catch (Exception e) {
							e.printStackTrace();
						}

						showRecognizeFailed();
					}
				});
			}
		}, 20000L);
	}

	/**
	 * Informational dialog whose button listener does nothing, so the user stays on the screen and
	 * can type the content by hand.
	 */
	private void showRecognizeFailed() {
		DialogHelper.getInstance(IssueWaringActivity.this).showMessage("无法识别", "无法识别您的语音，建议手动输入", "确认",
				new DialogHelper.DialogButtonListener() {

					public void onDialogBottonButtonClick() {

					}
				});
	}

	private void showVoiceWindow() {

		// The window parameters, window manager, inflater and overlay view are each created on
		// first use and kept in fields for later presses.
		if (voiceWindowParams == null) {
			voiceWindowParams = new LayoutParams();
			voiceWindowParams.gravity = Gravity.CENTER;
			voiceWindowParams.type = LayoutParams.TYPE_PHONE;
			// The overlay can neither take focus nor receive touches, so the ongoing press stays
			// with the voice button below it and its release still arrives.
			voiceWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_NOT_TOUCHABLE;
			voiceWindowParams.format = PixelFormat.RGBA_8888;
			voiceWindowParams.x = 0;
			voiceWindowParams.y = 0;
			voiceWindowParams.width = LayoutParams.WRAP_CONTENT;
			voiceWindowParams.height = LayoutParams.WRAP_CONTENT;
		}
		if (windowManager == null) {
			windowManager = getWindowManager();
		}
		if (layoutInflater == null) {
			layoutInflater = getLayoutInflater();
		}

		// The translucent black background dims the screen behind the overlay; volumeImage is
		// assigned only here, on the first inflation.
		if (voiceView == null) {
			voiceView = layoutInflater.inflate(R.layout.layout_msc, null);
			voiceView.setBackgroundColor(0x4c000000); // 阴影效果
			volumeImage = (ImageView) voiceView.findViewById(R.id.tv_msc_volume);
		}

		// addView throws if the view is still attached, for example after a release whose removal
		// failed, so errors are logged and the existing overlay stays.
		try {
			windowManager.addView(voiceView, voiceWindowParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared cleanup for the result, error and timeout paths of voice input.
	 */
	private void hideLoading() {
		DialogHelper.getInstance(IssueWaringActivity.this).dismiss();
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	public void initData() {

	}

	/**
	 * 加载拜访数据
	 */
	private void loadVisitData() {

		// 拜访点和占比
		visitPointType = intent.getStringExtra("pointType");
		// The visit range is seeded from the average extra only when no range is stored yet, so a
		// range chosen earlier survives later launches.
		String pointRange = PreferenceHelper.getInstance(context).getString("visitRange");
		if (TextUtils.isEmpty(pointRange)) {
			PreferenceHelper.getInstance(context).put("visitRange",
					intent.getStringExtra("average"));
		}
		if (TextUtils.isEmpty(visitPointType)) {
			visitPointType = "1";
		}

		visitQuery = new VisitWaringQuery(this);
		// The receiver and copy queries run off the UI thread, and code 11114 hands their
		// completion to messageHandler for the view updates.
		new Thread() {

			@Override
			public void run() {
				visitReceiverList = visitQuery.getVisitReceivers(visitPointType,
						PreferenceHelper.getInstance(context).getString("visitRange"));
				visitCopyList = visitQuery.getVisitCopies(visitPointType,
						PreferenceHelper.getInstance(context).getString("visitRange"));
				messageHandler.sendEmptyMessage(11114);
			}
		}.start();
	}

	/**
	 * 加载定位预警数据
	 */
	private void loadLocationData() {
		// 灰点类型
		pointType = intent.getStringExtra("pointType");
		if (TextUtils.isEmpty(pointType)) {
			pointType = "0";
		}
		// Only the last character of pointType picks the table: 0 for today, 1 for week, anything
		// else for month; for example "2" selects the month table.
		if (pointType.endsWith("0")) {
			pointTable = "ixnofen_today_point_tb";
		}
		else if (pointType.endsWith("1")) {
			pointTable = "ixnofen_week_point_tb";
		}
		else {
			pointTable = "ixnofen_month_point_tb";
		}
		new Thread() {

			@Override
			public void run() {

				// 首次初始化灰点率，保存首次灰点率，默认开启定位预警
				if (TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString("waringRange"))) {
					PointSummaryManager psm = new PointSummaryManager(IssueWaringActivity.this, messageHandler);
					String avgRange = psm.getGrayPointSortInfo(pointTable).getIndustryAvgRate();
					PreferenceHelper.getInstance(context).put("waringRange", avgRange);
					PreferenceHelper.getInstance(context).put("waringCb", true);
				}
				// 初始化抄送人
				Logger.logDebug("IssueWaringActivity", "waring_rote_range.getText().toString():" + rangeText.getText().toString());
				// Copies are queried with the stored range; receivers are not loaded here but by
				// refreshLocationView after code 11115.
				locationCopies = pointDao.getLocationCopies(pointType, PreferenceHelper.getInstance(context)
						.getString("waringRange"));

				messageHandler.sendEmptyMessage(11115);
			}
		}.start();

	}

	@Override
	public int getLayout() {
		return R.layout.issued_waring_activity;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// VdsAgent.onClick is called first for every click, before the dispatch on view id.
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		// 发送
		case R.id.top_right_btn:
			sendWarning();
			break;
		// 返回按钮
		case R.id.top_left_Btn:
			backAlert();
			break;
		// 接收人
		case R.id.waring_ll_receiver:
		case R.id.waring_receiver_tv:
			Intent receiverIntent = new Intent(this, ReceiveActivity.class);
			// The receiver picker gets the current receiver codes, requeried by
			// collectReceiverCodes, with jumpType 1 and the period and rate behind them.
			receiverIntent.putExtra("CODES", collectReceiverCodes());
			receiverIntent.putExtra("jumpType", 1);
			if ("1".equals(jumpType)) {
				// Visit mode sends the stored range as a double, while location mode parses it as
				// an int; an empty period or range is sent as 0.
				receiverIntent.putExtra("greyTime", Integer.parseInt(TextUtils.isEmpty(visitPointType) ? "0" : visitPointType));
				receiverIntent.putExtra("greyRate", Double.parseDouble(TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString(
						"visitRange")) ? "0" : PreferenceHelper.getInstance(context).getString(
						"visitRange")));

			}
			else {
				receiverIntent.putExtra("greyTime", Integer.parseInt(TextUtils.isEmpty(pointType) ? "0" : pointType));
				receiverIntent.putExtra("greyRate", Integer.parseInt(TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString(
						"waringRange")) ? "0" : PreferenceHelper.getInstance(context).getString(
						"waringRange")));
			}
			startActivity(receiverIntent);
			break;
		case R.id.copy_ll_send:
		case R.id.issue_waring_sender_rl:
		case R.id.waring_tv_copy:
			// The copy picker gets jumpType 2, the current copy codes under CODES and the receiver
			// codes under CODE; its answer returns through request code 2002.
			Intent intent = new Intent(this, ReceiveActivity.class);
			intent.putExtra("jumpType", 2);
			intent.putExtra("CODES", collectCopyCodes());
			intent.putExtra("CODE", collectReceiverCodes());
			if ("1".equals(jumpType)) {
				intent.putExtra("greyTime", Integer.parseInt(visitPointType));
				intent.putExtra("greyRate", Double.parseDouble(TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString(
						"visitRange")) ? "0" : PreferenceHelper.getInstance(context).getString(
						"visitRange")));
			}
			else {
				intent.putExtra("greyTime", Integer.parseInt(pointType));
				intent.putExtra("greyRate", Integer.parseInt(TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString(
						"waringRange")) ? "0" : PreferenceHelper.getInstance(context).getString(
						"waringRange")));
			}
			startActivityForResult(intent, 2002);
			break;
		// 范围
		case R.id.issue_waring_range_rl:
		case R.id.waring_rote_range:
			// The range screen opens for result 2001 in both modes; only visit mode adds the
			// jumpType "1" extra.
			if ("1".equals(jumpType)) {
				Intent rangeIntent = new Intent(IssueWaringActivity.this, WaringRangeActivity.class);
				rangeIntent.putExtra("jumpType", "1");
				startActivityForResult(rangeIntent, 2001);
			}
			else{
				Intent rangeIntent = new Intent(IssueWaringActivity.this, WaringRangeActivity.class);
				startActivityForResult(rangeIntent, 2001);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取抄送人code
	 */
	private ArrayList<String> collectCopyCodes() {
		// Requeries the copies for the stored range, then returns the codes of selectedCopies, or
		// of the full query when selectedCopies is empty. For example, with no picked copies and a
		// query of A and B, the result is [A, B].
		ArrayList<String> result = new ArrayList<String>();
		if ("1".equals(jumpType)) {
			visitCopyList = visitQuery.getVisitCopies(visitPointType,
					PreferenceHelper.getInstance(context).getString("visitRange"));
			for (WaringItem item : selectedCopies.size() == 0 ? visitCopyList : selectedCopies) {
				result.add(item.getCode());
			}
		}
		else{
			locationCopies = pointDao.getLocationCopies(pointType, PreferenceHelper.getInstance(context).getString(
					"waringRange"));
		for (WaringItem item : selectedCopies.size() == 0 ? locationCopies : selectedCopies) {
			result.add(item.getCode());
		}
		}
		return result;
	}

	/**
	 * 获取接收人code
	 */
	private ArrayList<String> collectReceiverCodes() {
		ArrayList<String> result = new ArrayList<String>();
		if ("1".equals(jumpType)) {
			// Receivers are always requeried for the stored range, which also refreshes the mode's
			// receiver field as a side effect.
			visitReceiverList = visitQuery.getVisitReceivers(visitPointType,
					PreferenceHelper.getInstance(context).getString("visitRange"));
			for (WaringItem item : visitReceiverList) {
				Logger.logDebug("IssueWaringActivity", "接收人code:" + item.getCode());
				result.add(item.getCode());
			}
		}
		else{
			String range=PreferenceHelper.getInstance(context).getString("waringRange");
			locationReceivers = pointDao.getLocationReceivers(pointType, range);
		for (WaringItem item : locationReceivers) {
			result.add(item.getCode());
		}
		}
		return result;
	}

	/**
	 * 发送预警
	 */
	private void sendWarning() {
		// Content that is empty, or still equal to the workdaily_content text, counts as missing.
		if (contentEdit.getText().toString().equals("") || contentEdit.getText().toString().equals(getString(R.string.workdaily_content))) {
			Toast cont = Toast.makeText(context, "请输入警告内容", Toast.LENGTH_SHORT);
			if (!(cont instanceof Toast)){
				cont.show();
			}else{
				VdsAgent.showToast(cont);
			}
			return;
		}
		// The receiver check uses the lists already loaded, before the requery below; a null list
		// means they have not been loaded yet.
		if ("1".equals(jumpType)) {
			if (visitReceiverList == null || visitReceiverList.size() == 0) {
				Toast cont = Toast.makeText(context, "接收人不能为空", Toast.LENGTH_SHORT);
				if (!(cont instanceof Toast)){
					cont.show();
				}else{
					VdsAgent.showToast(cont);
				}
				return;
			}
		} else {
			if (locationReceivers == null || locationReceivers.size() == 0) {
				Toast cont = Toast.makeText(context, "接收人不能为空", Toast.LENGTH_SHORT);
				if (!(cont instanceof Toast)){
					cont.show();
				}else{
					VdsAgent.showToast(cont);
				}
				return;
			}
		}
		// The send button stays unclickable from here on; only initView makes it clickable, and
		// the result alerts finish the activity on confirm.
		sendButton.setClickable(false);
		DialogHelper.getInstance(IssueWaringActivity.this).showLoading("请稍候", "正在上传下发警告…");

		if ("1".equals(jumpType)) {
			// Saving the draft first keeps the current labels, content and reply flag in
			// preferences for the next opening of this mode.
			saveVisitDraft();
			// The lists are queried again after the draft is saved, so the stored receiver rows use
			// the range in preferences at send time. Copy rows, like the upload, take selectedCopies.
			visitCopyList = visitQuery.getVisitCopies(visitPointType,
					PreferenceHelper.getInstance(context).getString("visitRange"));
			visitReceiverList = visitQuery.getVisitReceivers(visitPointType,
					PreferenceHelper.getInstance(context).getString("visitRange"));
			insertResult = saveWarning();
		} else {
			saveLocationDraft();
			locationCopies = pointDao.getLocationCopies(pointType, PreferenceHelper.getInstance(context).getString(
					"waringRange"));
			String range=PreferenceHelper.getInstance(context).getString("waringRange");
			locationReceivers = pointDao.getLocationReceivers(pointType, range);
			insertResult = saveWarning();
		}
		// A -1 from insertIssue shows the failure alert and skips the upload.
		if (insertResult == -1) {
			messageHandler.sendEmptyMessage(11112);
		} else {
			// The body is wrapped as the downlinkReqStr parameter and given to OfflineUploader
			// under the issued function tag; its onRequestSaved callback logs the operator record.
			JSONObject params = buildRequestBody();
			RequestParams httpparams = new RequestParams("downlinkReqStr", params.toString());
			OfflineUploader uploader = new OfflineUploader(context);
			uploader.upload(AppConfig.getUploadUrl(), "issued", httpparams);

			// Success is shown as soon as the upload is handed off, not after a server reply.
			messageHandler.sendEmptyMessage(11111);
		}
	}

	/**
	 * ===========网络状态回调==================
	 */
	@Override
	public void onRequestSaved(int recordId, String errMsg, String payload) {
		// Called by OfflineUploader for a saved request; the operator record label depends only on
		// the current mode.
		if ("1".equals(jumpType)) {
			saveOperatorRecord("下发拜访警告", recordId, payload);
		}
		else{
			saveOperatorRecord("下发定位警告", recordId, payload);
		}
	}

	/**
	 * 添加操作记录
	 */
	private void saveOperatorRecord(String type, long recordId, String payload) {
		// The record stores the creation time in milliseconds, status "-1", type "2", the function
		// tag "issued" and the request payload, and is saved through operatorHandler.
		MyOperatorRecord record = new MyOperatorRecord();
		record.setContent(type);
		record.setCreatetime(String.valueOf(new Date().getTime()));
		record.setStatus("-1");
		record.setRecordsId(recordId + "");
		record.setType("2");
		record.setRequestData(payload);
		record.setFunctionType("issued");
		operatorHandler.save(record);
	}

	/**
	 * 保存警告内容到本地数据库
	 */
	private long saveWarning() {

		// Builds the issue row from the device id, content, send time, reply flag (1 when the
		// checkbox is ticked) and notice type 2, then adds the mode-specific title, point type and
		// stored range.
		ContentValues values = new ContentValues();
		// 设备编号
		values.put("deviceId", UserSession.getDeviceId(context));
		// 内容
		values.put("content", contentEdit.getText().toString());
		// 下发数据的时间
		values.put("renderTime", String.valueOf(System.currentTimeMillis()));
		// 是否需要回复 0为不需要回复，1为需要回复
		values.put("responseType", requireCheck.isChecked() ? "1" : "0");
		// 预警
		values.put("noticeType", "2");
		if ("1".equals(jumpType)) {
			// 类型
			values.put("titleType", "拜访警告");
			// 灰点类型
			values.put("pointType", TextUtils.isEmpty(visitPointType) ? "1" : visitPointType);
			// 拜访范围
			values.put("rateRange", PreferenceHelper.getInstance(context).getString(
					"visitRange"));
		}
		else{
			// 类型
			values.put("titleType", "定位警告");
			// 灰点类型
			values.put("pointType", TextUtils.isEmpty(pointType) ? "1" : pointType);
			// 灰点范围
			values.put("rateRange", PreferenceHelper.getInstance(context).getString("waringRange"));

		}

		codeId = String.valueOf(new Date().getTime());
		// id
		values.put("codeId", codeId);
		// This insert result is what sendWarning checks; the reply rows below are written after it
		// under the same codeId.
		long result = warningDao.insertIssue(values);
		if ("1".equals(jumpType)) {
			// Each receiver gets a reply row with isReceiver "0", and each entry of selectedCopies
			// one with "1"; for example two receivers and one copy give three rows.
			for (WaringItem item : visitReceiverList) {
				ContentValues c = new ContentValues();
				c.put("code", item.getCode());
				c.put("codeId", codeId);
				c.put("noticeType", "2");
				c.put("isReceiver", "0");
				warningDao.insertReply(c);
			}
			for (WaringItem item : selectedCopies) {
				ContentValues c = new ContentValues();
				c.put("code", item.getCode());
				c.put("codeId", codeId);
				c.put("noticeType", "2");
				c.put("isReceiver", "1");
				warningDao.insertReply(c);
			}
		}
		else{
			for (WaringItem item : locationReceivers) {
				ContentValues c = new ContentValues();
				c.put("code", item.getCode());
				c.put("codeId", codeId);
				c.put("noticeType", "2");
				c.put("isReceiver", "0");
				warningDao.insertReply(c);
			}
			for (WaringItem item : selectedCopies) {
				ContentValues c = new ContentValues();
				c.put("code", item.getCode());
				c.put("codeId", codeId);
				c.put("noticeType", "2");
				c.put("isReceiver", "1");
				warningDao.insertReply(c);
			}
		}
		return result;
	}

	/**
	 * 构造上传请求参数
	 */
	private JSONObject buildRequestBody() {
		// Picks the receiver list for the mode; copies always come from selectedCopies, the same
		// list saveWarning stored.
		return "1".equals(jumpType) ? buildPayload(visitReceiverList, selectedCopies) : buildPayload(locationReceivers, selectedCopies);
	}

	/**
	 * 构造上传的警告数据
	 */
	private JSONObject buildPayload(ArrayList<WaringItem> receiverList, ArrayList<WaringItem> copyList) {

		// A JSONException stops filling the object, and the partly built object is still logged
		// and returned.
		JSONObject json = new JSONObject();// json结构
		try {
			json.put("type", "warningSender");
			json.put("noticeType", 1);// 预警
			json.put("responseType", requireCheck.isChecked() ? 1 : 0);// 是否需要回复
			json.put("id", codeId);// 预警 id
			json.put("deviceId", UserSession.getDeviceId(context));// 设备编号
			json.put("content", contentEdit.getText().toString());// 内容
			if ("1".equals(jumpType)) {
				// The visit range is sent as a double with warningType 1, the location range as an
				// integer with warningType 0; the point type falls back to 1 when empty.
				json.put("grayRange", Double.parseDouble(PreferenceHelper.getInstance(context).getString(
						"visitRange")));// 灰点范围
				json.put("pointType", !TextUtils.isEmpty(visitPointType) ? Integer.parseInt(visitPointType) : 1);
				json.put("warningType", 1);
			} else {
				json.put("grayRange", Integer.parseInt(PreferenceHelper.getInstance(context).getString(
						"waringRange")));// 灰点范围
				json.put("pointType", !TextUtils.isEmpty(pointType) ? Integer.parseInt(pointType) : 1);
				json.put("warningType", 0);
			}
			// Receivers and copies share one data array and are told apart by isReceiver.
			json.put("data",buildReceiverJsonArray(receiverList, copyList));// 接收人和抄送人
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.logDebug("IssueWaringActivity", "上传Json: " + json.toString());
		return json;
	}

	/** 创建接收人的json数组 **/
	private JSONArray buildReceiverJsonArray(ArrayList<WaringItem> receiverList, ArrayList<WaringItem> copyList) {
		// Receivers come first with isReceiver 0, then copies with 1; with receivers A and B and
		// copy C the array is [{A,0},{B,0},{C,1}]. A JSONException drops only that one entry.
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < receiverList.size(); i++) {
			try {
				JSONObject receiverJson = new JSONObject();
				receiverJson.put("code", receiverList.get(i).getCode());
				receiverJson.put("isReceiver", 0);
				jsonArray.put(receiverJson);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (int j = 0; j < copyList.size(); j++) {
			JSONObject copyJson = new JSONObject();
			try {
				copyJson.put("code", copyList.get(j).getCode());
				copyJson.put("isReceiver", 1);
				jsonArray.put(copyJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * ========字数监听=====================
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Shows a toast on every change once the text has 500 or more characters; the text itself
		// is not cut.
		if (s != null && s.toString().length() > 499) {
			Toast cont = Toast.makeText(this, "内容长度不能超过500", Toast.LENGTH_SHORT);
			if (!(cont instanceof Toast)){
				cont.show();
			}else{
				VdsAgent.showToast(cont);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 警告范围
		if (requestCode == 2001 && data != null) {
			// The new range is read back from preferences, not from the returned intent, so data
			// only needs to be non-null.
			applyRangeResult(data);
		}
		if (requestCode == 2002 && data != null) {
			// Clearing empties the list object selectedCopies points to, which after a refresh is
			// the queried copy list itself, before the picked codes are added.
			selectedCopies.clear();
			ArrayList<String> copiesCode = data.getStringArrayListExtra("CODES");

			for (int i = 0; i < copiesCode.size(); i++) {
				WaringItem item = new WaringItem();
				item.setCode(copiesCode.get(i));
				// Names are looked up through pointDao in both modes.
				item.setName(pointDao.getNameByCode(copiesCode.get(i)));
				selectedCopies.add(item);
			}

			showCopies(selectedCopies);
		}
	}

	private void showCopies(ArrayList<WaringItem> selectedCopies) {
		// Each name gets a trailing space, so copies A and B show "A B " and the count label reads
		// 抄送(2).
		String names = "";
		String count = "";
		for (WaringItem item : selectedCopies) {
			names += item.getName() + " ";
		}
		count = "抄送(" + selectedCopies.size() + ")";
		copyCountText.setText(count);
		copyText.setText(names);
	}

	private void applyRangeResult(Intent data) {
		// Manual copy picks are dropped, and the refresh below rebuilds selectedCopies from the
		// query for the new range.
		selectedCopies.clear();
		if ("1".equals(jumpType)) {
			// Visit mode labels the range as an upper bound on total visits, and location mode as
			// a grey point rate lower bound in percent; a stored 30 gives 灰点率大于30%.
			String Range = PreferenceHelper.getInstance(context).getString("visitRange");
			rangeText.setText("拜访总数小于 " + Range);
			refreshVisitView();
		}else{
			String Range = PreferenceHelper.getInstance(context).getString("waringRange");
			rangeText.setText("灰点率大于" + Range + "%");
			refreshLocationView();
		}
	}

	/**
	 * 刷新页面显示
	 */
	private void refreshLocationView() {
		String receiverNames = "";
		String copyNames = "";

		String receiverCount = "";
		String copyCount = "";
		
		// Receivers and copies are both queried with this range and pointType; the receiver result
		// also becomes locationReceivers for the send check.
		String range=PreferenceHelper.getInstance(context).getString("waringRange");

		// 接收人
		locationReceivers = pointDao.getLocationReceivers(pointType, range);
		for (WaringItem info : locationReceivers) {
			receiverNames += info.getName() + " ";
		}
		receiverCount = "接收人(" + locationReceivers.size() + ")";
		// 抄送人
		locationCopies = pointDao.getLocationCopies(pointType, range);
		// Aliasing selectedCopies to the queried list makes every default copy go out with a send
		// unless the user picks others.
		selectedCopies = locationCopies;
		for (WaringItem info : locationCopies) {
			copyNames += info.getName() + " ";
		}
		copyCount = "抄送(" + locationCopies.size() + ")";

		receiverCountText.setText(receiverCount);
		copyCountText.setText(copyCount);

		receiverText.setText(receiverNames);
		copyText.setText(copyNames);
	}

	/**
	 * 重新生成接收人列表和标题数据
	 */
	private void refreshVisitView() {

		// 接收人
		ArrayList<WaringItem> receivers = visitQuery.getVisitReceivers(visitPointType,
				PreferenceHelper.getInstance(context).getString("visitRange"));
		// 抄送人
		ArrayList<WaringItem> copies = visitQuery.getVisitCopies(visitPointType,
				PreferenceHelper.getInstance(context).getString("visitRange"));
		// Receivers stay in a local list here, so visitReceiverList keeps the loader's or
		// collectReceiverCodes' result; copies are aliased into selectedCopies as in location
		// mode.
		selectedCopies = copies;

		String receiverNames = "";
		for (WaringItem info : receivers) {
			receiverNames += info.getName() + " ";
		}
		String copyNames = "";
		for (WaringItem info : copies) {
			copyNames += info.getName() + " ";
		}

		receiverCountText.setText("接收人(" + receivers.size() + ")");
		copyCountText.setText("抄送(" + copies.size() + ")");

		receiverText.setText(receiverNames);
		copyText.setText(copyNames);
	}

	/**
	 * 恢复上次拜访警告状态草稿
	 */
	private void restoreVisitDraft() {
		// Stored draft labels are shown first; the refresh that messageHandler runs next replaces
		// the receiver and copy labels, leaving the range label and content from here.
		String Range = PreferenceHelper.getInstance(context).getString("visitRange");
		rangeText.setText("拜访总数小于 " + Range);
		String receiver = PreferenceHelper.getInstance(context).getString("visitReceiver");

		receiverText.setText(receiver);
		String copy = PreferenceHelper.getInstance(context).getString("visitCopy");
		copyText.setText(copy);
		String content = PreferenceHelper.getInstance(context).getString("visitContent");
		// An empty saved content falls back to the visit template text.
		if ("".equals(content)) {
			contentEdit.setText(getString(R.string.app_issue_waring_content_visit));
		} else {
			contentEdit.setText(content);
		}
	}

	/**
	 * Stores the label texts, content and reply checkbox under the visit keys read by
	 * restoreVisitDraft.
	 */
	private void saveVisitDraft() {
		PreferenceHelper.getInstance(context).put("visitReceiver",
				receiverText.getText().toString());
		PreferenceHelper.getInstance(context).put("visitCopy", copyText.getText().toString());
		PreferenceHelper.getInstance(context).put("visitContent",
				contentEdit.getText().toString());
		PreferenceHelper.getInstance(context).put("visitCb", requireCheck.isChecked());
	}
	
	/**
	 * 恢复上次灰点标记信息草稿 方法说明:load数据
	 * 
	 */
	private void restoreLocationDraft() {
		// Mirrors the visit restore with the location keys and the percent label; an empty saved
		// content falls back to the location template.
		String Range = PreferenceHelper.getInstance(context)
				.getString("waringRange");
		rangeText.setText("灰点率大于" + Range + "%");
		
		String receiver = PreferenceHelper.getInstance(context)
				.getString("waringReceiver");
		
		receiverText.setText(receiver);
		
		String copy = PreferenceHelper.getInstance(context)
				.getString("waringCopy");
		copyText.setText(copy);
		String content = PreferenceHelper.getInstance(context).getString(
				"waringContent");
		if ("".equals(content)) {
			contentEdit.setText(getString(R.string.app_issue_waring_content_location));
		} else {
			contentEdit.setText(content);
		}
	}

	/**
	 * ================================ 保存草稿
	 */
	private void saveLocationDraft() {
		// Writes under the location keys; waringCb is the same key that the first-run setup in
		// loadLocationData sets to true.
		PreferenceHelper.getInstance(context).put("waringReceiver",
				receiverText.getText().toString());
		PreferenceHelper.getInstance(context).put("waringCopy",
				copyText.getText().toString());
		PreferenceHelper.getInstance(context).put("waringContent",
				contentEdit.getText().toString());
		PreferenceHelper.getInstance(context).put("waringCb", requireCheck.isChecked());
	}

	/**
	 * back事件
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through backAlert, like the title-bar back button.
		switch (keyCode) {
		// 返回键
		case KeyEvent.KEYCODE_BACK:
			backAlert();
			break;
		default:
			break;
		}
		// Returns false for every key, so this method reports no key as consumed.
		return false;
	}

	/**
	 * The negative label is not used; the single button finishes the activity, so each result
	 * alert closes the screen on confirm.
	 */
	public void showAlert(String title, String msg, String positive, String negative) {
		DialogHelper.getInstance(this).showMessage(title, msg, positive, new DialogHelper.DialogButtonListener() {

			public void onDialogBottonButtonClick() {
				finish();
			}
		});
	}


}
