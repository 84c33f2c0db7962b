/*
 * Edits a customer's remark text, with push-to-talk voice input that inserts recognized text at
 * the cursor. Holding the voice button shows a volume popup, creates the speech recognizer on
 * first use, configures it and starts listening. Releasing the button dismisses the popup, stops
 * listening and shows a loading dialog while the final result arrives. recognizerListener fills
 * the edit box, drives the volume icon, and closes the loading dialog on a result or an error. The
 * done button saves a changed remark through CustomerService and returns it with result code 2137;
 * the recognizer is cancelled and released in onDestroy.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.CustomerModle;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.CustomerService;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.ResultFormatter;
import com.talnodex.widget.ClearEditText;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

@NickName("khbz")
public class CustomerRemarksActivity extends BaseActivity implements View.OnClickListener{
    private TextView leftTextView;
    private TextView titleTextView;
    private TextView rightTextView;
    private ClearEditText remarkEdit;
    public CustomerService remarkPresenter;
    /**
     * Holds the code returned by the last startListening call.
     */
    int speechCode = 0;
    public CustomerModle customer;
    private ImageButton voiceButton;
    private SpeechRecognizer recognizer;
    private PopupWindow volumePopup;
    private ImageView volumeIcon;

    /**
     * Only logs the init code reported when the recognizer is created.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int i) {
            Logger.debug("CustomerRemarksActivity","SpeechRecognizer init() code = " + i);
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running session before destroying the recognizer, then nulls the field so
		// the null checks elsewhere treat it as absent.
		if (recognizer != null) {
			recognizer.cancel();
			recognizer.destroy();
			recognizer = null;
		}
		super.onDestroy();
	}

	@Override
	public void initData() {
        customer = (CustomerModle) getIntent().getParcelableExtra("customer");
        remarkPresenter = new CustomerService(context);
        // The speech SDK is set up with the app id from resources here, so it is in place before
        // startVoiceInput creates the recognizer on the first press.
        SpeechUtility.createUtility(this, "appid=" + getString(R.string.app_id));
        // Uses remarkEdit, so initView must already have run; the stored remark becomes the
        // starting text.
        remarkEdit.setText(customer.getRemarks());
	}

	@Override
	public void initView() {
        leftTextView = (TextView)findViewById(R.id.top_left_text);
        leftTextView.setOnClickListener(this);
        leftTextView.setText("取消");
        titleTextView = (TextView)findViewById(R.id.top_activity_name);
        titleTextView.setText("备注");
        rightTextView = (TextView)findViewById(R.id.top_right_text);
        rightTextView.setText("完成");
        rightTextView.setOnClickListener(this);
        remarkEdit = (ClearEditText)findViewById(R.id.remark_edittext);
        voiceButton = (ImageButton) findViewById(R.id.xunfei_btn);
        voiceButton.setOnTouchListener(new View.OnTouchListener(){
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press starts recording and release stops it. Returning false leaves the touch
				// unconsumed, so the button's normal touch handling still runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			 UserTrackLogger.recordTitleClick("yy");
	    			 startVoiceInput();
	    		}else if (event.getAction() == MotionEvent.ACTION_UP) {
	    			 System.out.println(recognizer.isListening());
					// The loading dialog is shown only if the recognizer was still listening on
					// release, that is, if the end of speech had not already been detected.
					if (recognizer != null && recognizer.isListening()) {
						showLoadingDialog();
					}
	    			 stopVoiceInput();
	    		}
				return false;
			}
		});
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_msc, null,false);
        volumeIcon = (ImageView) view.findViewById(R.id.tv_msc_volume);
        // The popup is built once here and later only shown or dismissed; its size follows its
        // content.
        volumePopup = new PopupWindow(view);
        volumePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        volumePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public int getLayout() {
		return R.layout.activity_customer_remarks;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			 UserTrackLogger.recordTitleClick("fh");
			// Cancel leaves without setting a result.
			finish();
			break;
		case R.id.top_right_text:
			 UserTrackLogger.recordTitleClick("wc");
			// Only a changed remark is written and returned under the "remarks" key; a null stored
			// remark never equals the text, so it counts as changed. An unchanged remark finishes
			// without a result.
			if(!(remarkEdit.getText().toString().equals(customer.getRemarks()))){
				ContentValues values = new ContentValues();
				values.put("description", remarkEdit.getText().toString());
				remarkPresenter.updateCustomer(values, customer.getCode());
				Intent intent = new Intent();
				Logger.info("CustomerRemarksActivity", "remark: "+remarkEdit.getText().toString());
				intent.putExtra("remarks", remarkEdit.getText().toString());
				setResult(2137, intent);
			}
			finish();
			break;
		default:
			break;
		}
	}


	/**
     * 配置语音识别器
     */
	@SuppressLint("SdCardPath")
	public void configureSpeech() {
		// Applied before every session, so a newly created recognizer gets the same language and
		// accent settings.
		recognizer.setParameter("language", "zh_cn");
		recognizer.setParameter("accent", "mandarin");
		recognizer.setParameter("speech_timeout", "120000");
	}
	

	/**
     * 开始语音录入
     */
	private void startVoiceInput() {

        // The popup is shown only if it is not already up, so repeated presses do not stack it.
        if (null != volumePopup && !volumePopup.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.activity_workdaily, null,false); 
            VdsAgent.showAtLocation(volumePopup, voiceButton, Gravity.CENTER, 0, 0);
        }
        // The recognizer is created on the first press and reused afterwards until onDestroy.
        if (null == recognizer) {
            recognizer = SpeechRecognizer.createRecognizer(this, initListener);
        }
        configureSpeech();
        speechCode = recognizer.startListening(recognizerListener);
    }

    /**
     * 停止语音录入
     */
	private void stopVoiceInput() {
		// Each step is guarded, so calling this before any recording started does nothing.
		if (volumePopup != null && volumePopup.isShowing()) {
            volumePopup.dismiss();
        }
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    /**
     * 语音监听器
     */
	private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isFinished) {
            // Each result is formatted and inserted at the cursor rather than replacing the text,
            // so dictation adds to what was typed.
            String result = ResultFormatter.format(recognizerResult.getResultString());
            // 将录入内容插入在目标位置
            remarkEdit.getText().insert(remarkEdit.getSelectionStart(), result);
            dismissLoadingDialog();

            // Listening is stopped once a result arrives.
            if (recognizer != null)
                recognizer.stopListening();
        }
        @Override
        public void onBeginOfSpeech() {
        	System.out.println("开始说话");
        }
        @Override
        public void onError(SpeechError speechError) {
        	System.out.println(speechError.getPlainDescription(true));
            // An error closes the loading dialog and shows an alert suggesting typed input; the
            // alert's button handler is empty.
            dismissLoadingDialog();
            showRecognitionError();
        }

        @Override
        public void onEndOfSpeech() {
            System.out.println("结束说话");
        	// When the recognizer detects the end of speech, the popup is closed and the loading
        	// dialog waits for the result.
        	stopVoiceInput();
            showLoadingDialog();
        }
        @Override
        public void onEvent(int i, int i1, int i2, String s) {
        	System.out.println("eventType = " + i);
        	System.out.println("arg1 = " + i1);
        	System.out.println("arg2 = " + i2);
        	System.out.println("msg = " + s);
        }

         // 录音声音大小改变
        @SuppressWarnings("deprecation")
		@Override
        public void onVolumeChanged(int i){
        	Logger.error("error","当前正在说话，音量大小：" + i);
            // Maps the volume to one of four icons: 0 or less, 1 to 10, 11 to 20, and above 20; a
            // volume of 15 shows msc_volume_3.
            if(i<=0){
            	volumeIcon.setImageResource(R.drawable.msc_volume_1);
            }else if (i>0 && i<=10) {
            	volumeIcon.setImageResource(R.drawable.msc_volume_2);
			}else if (i>10 && i <=20) {
				volumeIcon.setImageResource(R.drawable.msc_volume_3);
			}else if (i>20) {
				volumeIcon.setImageResource(R.drawable.msc_volume_4);
			}
        }
    };


    /**
     * Shown while waiting for recognition, and dismissed on a result or an error.
     */
    private void showLoadingDialog(){
        DialogHelper
                .getInstance(this)
                .showLoading(getString(R.string.workdaily_msc_loading),
                        getString(R.string.common_please_later));
    }

    private void dismissLoadingDialog(){
        DialogHelper.getInstance(this).dismissLoading();
    }

    private void showRecognitionError(){
        DialogHelper
                .getInstance(this)
                .showAlert("无法识别",
                        "无法识别您的语音，建议手动输入",
                        "确认",
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                            }
                        });
    }
}
