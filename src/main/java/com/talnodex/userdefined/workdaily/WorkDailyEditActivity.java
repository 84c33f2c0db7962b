/*
 * Lets the user write or voice-dictate a work daily and submit it. The text is kept as a draft in
 * the user session on every pause and is reloaded when the screen is opened for editing. Holding
 * the voice button shows a volume popup and streams speech to the recognizer, whose results are
 * inserted at the cursor. A progress dialog with a 20-second timeout covers the wait for a result.
 * Submitting after confirmation first writes the entry to the local table, then hands the row to
 * an uploader that can keep the request offline, and reports the outcome through a message
 * handler.
 */
package com.talnodex.userdefined.workdaily;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.http.RequestParams;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.remote.OfflineUploader.UploadListener;
import com.talnodex.sales.R;
import com.talnodex.userdefined.upload.UpLoadControler;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.UserSession;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@NickName("xjrb")
public class WorkDailyEditActivity extends UserTrackActivity implements View.OnClickListener,UploadListener {
	private TextView topLeftText, topRightText,titleText;
	private EditText contentEdit;
	private WorkDailyDataManager dataManager;
	/**
	 * Chooses the title and whether the saved draft is loaded.
	 */
	private boolean isNew;
	
	/**
	 * Null unless operator records are enabled in the app config; saveOperatorRecord skips writing
	 * when it is null.
	 */
	public OperatorRecordDao recordManager = null;
	
	private Button voiceButton;
	private ImageView volumeImage;
	private SpeechRecognizer speechRecognizer;
	private PopupWindow popupWindow;
	/**
	 * Runs the voice-result timeout; it is null when no timeout is pending.
	 */
	private Timer  timer ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_daily_edit);
		// The speech utility is created with the app id before any recognizer is built in
		// startVoiceInput.
		SpeechUtility.createUtility(WorkDailyEditActivity.this, "appid=" + getString(R.string.app_id));
		// Views must exist before initData fills the title and draft and before initListeners
		// binds to them.
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		topRightText = (TextView) findViewById(R.id.top_right_text);
		titleText = (TextView) findViewById(R.id.top_activity_name);
		contentEdit = (EditText) findViewById(R.id.workdaily_content);
		voiceButton = (Button) findViewById(R.id.xunfei_btn);
		
		// The popup's layout holds the volume image that onVolumeChanged swaps as the speaker's
		// level changes.
		View layout = LayoutInflater.from(this).inflate(R.layout.layout_msc,null, false);
		volumeImage = (ImageView) layout.findViewById(R.id.tv_msc_volume);
		popupWindow = new PopupWindow(layout);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}

	private void initData() {
		if(AppConfig.isOperatorRecordEnabled()){
			recordManager = new OperatorRecordDao(this);
		}
		// Defaults to true, so the draft is loaded only when the caller passes isNew=false.
		isNew = getIntent().getBooleanExtra("isNew", true);
		if (isNew) {
			titleText.setText("新建日报");
		} else {
			titleText.setText("编辑日报");
			contentEdit.setText(loadDraft());
		}
		
		topLeftText.setText("返回");
		dataManager = new WorkDailyDataManager(this, this);
	}

	private void initListeners() {
		topLeftText.setOnClickListener(this);
		topRightText.setOnClickListener(this);
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts listening; returning false leaves the touch unconsumed, so the
				// button still handles it itself.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					UserTrackLogger.recordTitleClick("yy");
					startVoiceInput();
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					System.out.println(speechRecognizer.isListening());
					// If the recognizer is still listening at release, a result may still arrive,
					// so the loading dialog and its timeout are shown before listening stops.
					if (speechRecognizer != null && speechRecognizer.isListening()) {
						showVoiceLoading();
					}
					stopVoiceInput();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning to the screen closes any popup and stops any listening left over from before
		// the pause.
		stopVoiceInput();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, including the one after finish(), which is why clearDraft empties
		// the text box first.
		saveDraft();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so no dialog, voice timeout or recognizer tied to this activity outlives it.
		cancelLoading();
		if (speechRecognizer != null) {
			speechRecognizer.destroy();
		}
		super.onDestroy();
	}

	private void saveDraft() {
		if (contentEdit != null) {
			UserSession.saveWorkDailyDraft(contentEdit.getText().toString());
			UserSession.saveWorkDailyDraftTime(DensityUtil.getTimestamp()+ "");
		}
	}

	private String loadDraft() {
		String content = "";
		try {
			content = UserSession.getWorkDailyDraft();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			UserTrackLogger.recordTitleClick("fh");
			finish();
			break;
		case R.id.top_right_text:
			UserTrackLogger.recordTitleClick("tj");
			showSubmitDialog();
			break;
		}
	}

	private void showSubmitDialog() {
		DialogHelper.getInstance(WorkDailyEditActivity.this).showConfirmDialog(
				getString(R.string.friendly_tips_title),
				getString(R.string.submit_tips_msg),
				getString(R.string.friendly_ok), new DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
						submit();
					}
				}, getString(R.string.friendly_cancle), new DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
	}

	// ---------- voice
	private InitListener initListener = new InitListener() {
		@Override
		public void onInit(int arg0) {
			Logger.debug("WorkDailyEditActivity","SpeechRecognizer init() code = " + arg0);
		}
	};

	private RecognizerListener recognizerListener = new RecognizerListener() {
		@Override
		public void onResult(RecognizerResult result, boolean arg1) {
			// 处理语音识别结果
			String res = result.getResultString();
			String text = ResultFormatter.parseResult(res);
			// Inserted at the selection start, so dictated text goes where the cursor is instead
			// of replacing the box.
			contentEdit.getText().insert(contentEdit.getSelectionStart(), text);
			// A result ends the wait, so the dialog and its timeout are cancelled and listening is
			// stopped.
			cancelLoading();
			if (null != speechRecognizer) {
				speechRecognizer.stopListening();
			}
		}

		@Override
		public void onError(SpeechError arg0) {
			System.out.println(arg0.getPlainDescription(true));
			cancelLoading();
			showRecognizeFailed();
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, String arg3) {
			System.out.println("eventType = " + arg0);
			System.out.println("arg1 = " + arg1);
			System.out.println("arg2 = " + arg2);
			System.out.println("msg = " + arg3);
		}

		@Override
		public void onEndOfSpeech() {
			System.out.println("结束说话");
			// When the recognizer detects the end of speech, the popup closes and the loading
			// dialog waits for the final result.
			stopVoiceInput();
			showVoiceLoading();
		}

		@Override
		public void onBeginOfSpeech() {
			System.out.println("开始说话");
		}

		@Override
		public void onVolumeChanged(int v) {
			Logger.info("error", "当前正在说话，音量大小：" + v);
			// Maps the level to one of four images: 0 or less shows level 1, 1 to 10 level 2, 11
			// to 20 level 3, and above 20 level 4; a level of 15 picks msc_volume_3.
			if(v<=0){
				volumeImage.setImageResource(R.drawable.msc_volume_1);
			}else if(v>0&&v<=10){
				volumeImage.setImageResource(R.drawable.msc_volume_2);
			}else if(v>10&&v<=20){
				volumeImage.setImageResource(R.drawable.msc_volume_3);
			}else if(v>20){
				volumeImage.setImageResource(R.drawable.msc_volume_4);
			}
		}

	};

	private void startVoiceInput() {
		if(this.popupWindow != null && !this.popupWindow.isShowing()){
			View parent = getWindow().getDecorView();
			if(popupWindow instanceof PopupWindow)
				VdsAgent.showAtLocation(popupWindow, parent, Gravity.CENTER, 0, 0);
			else
				popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
		
		// The recognizer is created once and reused; onDestroy releases it.
		if (speechRecognizer == null) {
			speechRecognizer = SpeechRecognizer.createRecognizer(this, initListener);
		}
		// Parameters are set again before each session.
		configureRecognizer();
		recognizeCode = speechRecognizer.startListening(recognizerListener);
	}

	private void stopVoiceInput() {
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		if (speechRecognizer != null) {
			speechRecognizer.stopListening();
		}
	}

	@SuppressLint("SdCardPath")
	public void configureRecognizer() {
		speechRecognizer.setParameter("language", "zh_cn");
		speechRecognizer.setParameter("accent", "mandarin");
		// Passes 120000 ms, two minutes, as the speech timeout for Mandarin Chinese input.
		speechRecognizer.setParameter("speech_timeout", "120000");
	}
	
	/**
	 * Holds the code returned by the last startListening call.
	 */
	int recognizeCode = 0;
	
	private void showVoiceLoading() {
		DialogHelper.getInstance(this).showProgressDialog(getString(R.string.workdaily_msc_loading), getString(R.string.common_please_later));
		// Each call adds a task to the same timer, so a second call before cancelLoading schedules
		// a second timeout; cancelLoading cancels both.
		startTimeout();
	}

	private void cancelLoading() {
		DialogHelper.getInstance(this).dismissDialog();
		if (timer != null) {
			timer.cancel();
			// Cleared so the next startTimeout builds a fresh Timer, since scheduling on a
			// cancelled one throws IllegalStateException.
			timer = null;
		}
	}

	private void showRecognizeFailed() {
		DialogHelper.getInstance(this).showAlertDialog("无法识别", "无法识别您的语音，建议手动输入", "确认", new DialogButtonListener() {
			@Override
			public void onDialogBottonButtonClick() {
			}
		});
	}

	private void startTimeout() {
		if (timer == null) {
			timer = new Timer();
		}
		// If no result or error has cancelled it within 20000 ms, the loading dialog is dismissed
		// and the failure alert is shown.
		timer.schedule(new TimerTask() {
			public void run() {
				// The task runs on the timer thread, so the dialog helpers are passed to the UI
				// thread that owns them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelLoading();
						showRecognizeFailed();
					}
				});
			}
		}, 20000);
	}

	// ------------------------------------------------

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every outcome first closes the progress dialog and re-enables the submit button that
			// submitWorkDaily disabled.
			DialogHelper.getInstance(WorkDailyEditActivity.this).dismissDialog();
			topRightText.setEnabled(true);
			switch (msg.what) {
			// 11111 is the success message; its OK button clears the draft and closes the screen.
			case 11111:
				DialogHelper.getInstance(WorkDailyEditActivity.this).showAlertDialog(null, getString(R.string.alert_dialog_msg_success), getString(R.string.alert_dialog_btn_positive),
						new DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
								// Clearing before finish() means the onPause that follows saves an
								// empty draft instead of the submitted text.
								clearDraft();
								finish();
							}
						});
				break;
			// 11112 is sent when the local insert returns -1.
			case 11112:
				DialogHelper.getInstance(WorkDailyEditActivity.this).showAlertDialog(getString(R.string.alert_dialog_tip), getString(R.string.alert_dialog_msg_fail),
						getString(R.string.alert_dialog_btn_positive), new DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
			// 11113 shows the network failure text.
			case 11113:
				DialogHelper.getInstance(WorkDailyEditActivity.this).showAlertDialog(getString(R.string.alert_dialog_tip), getString(R.string.alert_dialog_msg_failnet),
						getString(R.string.alert_dialog_btn_positive), new DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;

			}
		};
	};

	public void submit() {
		submitWorkDaily();
	}

	private void submitWorkDaily() {
		// Empty text, or text equal to the workdaily_content string resource, counts as nothing
		// entered.
		if (contentEdit.getText().toString().equals("")|| contentEdit.getText().toString().equals(getString(R.string.workdaily_content))) {
			Toast toast = Toast.makeText(this, "请输入工作日报……", Toast.LENGTH_SHORT);
			if(toast instanceof Toast)
				VdsAgent.showToast(toast);
			else 
				toast.show();
		} else {
			// The submit button ignores taps until the handler re-enables it.
			topRightText.setEnabled(false);
			DialogHelper.getInstance(WorkDailyEditActivity.this).showProgressDialog("请稍候", "正在上传工作日报…");
			ContentValues cv = new ContentValues();
			cv.put("deviceId", UserSession.getDeviceId(WorkDailyEditActivity.this));
			cv.put("content", contentEdit.getText().toString());
			cv.put("renderTime", DateUtil.getCurrentDateTime());
			// The entry is stored locally first, and the upload string is built from its row id.
			Long rowId = dataManager.insertData(cv);
			if(rowId.longValue() == -1){
				handler.sendEmptyMessage(11112);
			}else {
				String value = UpLoadControler.uploadString("ixnofen_workdaily_tb",rowId,this);
				RequestParams params = new RequestParams(
						"uplinkStr",value) ;
				// Marked to be saved offline, so the uploader may keep the request and report it
				// through onRequestSaved.
				params.setSaveOffline(true);
				OfflineUploader uploader = new OfflineUploader(this);
				uploader.setUploadListener(this);
				uploader.upload(AppConfig.getUrl("daily"), "53", params);
				// Success is posted right after the upload is started, without waiting for the
				// upload's own result.
				handler.sendEmptyMessage(11111);
			}
		}
	}

	@Override
	public void onRequestSaved(int operatorId, String url, String requestData) {
		// Called when the uploader stores the request; the operator id and request data go into an
		// operator record.
		saveOperatorRecord("提交日报", operatorId,requestData);
		
	}
	
	/**
	 * 保存工作记录
	 * 
	 * @param content
	 * @param operatorId
	 * @param requestData
	 */
	private void saveOperatorRecord(String content, long operatorId,String requestData) {
		MyOperatorRecord myOperatorRecord = new MyOperatorRecord();
		myOperatorRecord.setContent(content);
		myOperatorRecord.setCreatetime(String.valueOf(new Date().getTime()));
		// Each record is written with status "-1", type "2" and function type "53", the same code
		// passed to the uploader.
		myOperatorRecord.setStatus("-1");
		myOperatorRecord.setRequestData(requestData);
		myOperatorRecord.setRecordsId(String.valueOf(operatorId));
		myOperatorRecord.setType("2");
		myOperatorRecord.setFunctionType("53");
		if(recordManager != null){
			recordManager.insert(myOperatorRecord);
		}
	}
	
	private void clearDraft() {
		try {
			if(contentEdit != null) contentEdit.setText("");
			UserSession.saveWorkDailyDraft("");
			UserSession.saveWorkDailyDraftTime("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
