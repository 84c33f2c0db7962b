/*
 * Form for creating or editing a work task, with a date picker, customer and executor pickers, and
 * press-and-hold voice input into the description. Intent extras decide the mode: "edit" with a
 * WorkTaskModle prefills the fields, shows the delete row and locks the executor. Confirm
 * validates title and description, then WorkTaskManagerHandler submits; its results return through
 * onResult2 as Messages that the local handler turns into dialogs. Success dialogs set
 * WorkTaskManagerActivity.needRefresh, return result 20 with the task code and finish. Voice input
 * shows a volume popup while a SpeechRecognizer listens and inserts recognized text at the
 * description cursor.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ClearEditText;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

@NickName("xzrw")
public class WorkTaskNewActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerListener {
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private ClearEditText titleEdit;
    private TextView dateText;
    private TextView executorText;
    private TextView customerText;
    private EditText contentEdit;
    private Button voiceButton;
    private LinearLayout deleteLayout;
    private WorkTaskManagerHandler presenter;
    /**
     * Set from the "edit" extra; drives the title, tracking page name, delete row visibility and
     * the executor lock in onClick.
     */
    private boolean isEdit = false;
    private DatePickerDialog datePicker = null;
    /**
     * Returned by getUserTrackPageName; switched to "bjrw" when editing.
     */
    private String pageName = "xzrw";
    /**
     * planTime holds epoch milliseconds as a decimal string, since initData parses it with
     * Long.parseLong; executorCodes is a comma-separated code list shared by the picker and
     * submitTask.
     */
    private String planTime, customerName, customerCode, executorCodes;
    /**
     * Comes from the edited task or is generated on first submit; it is also sent back in the
     * result intent.
     */
    private String taskCode;
    private SpeechRecognizer speechRecognizer;
    private PopupWindow voicePopup;
    private Timer timer;
    private ImageView volumeImage;
    int listenResult = 0;

    /**
     * Receives the Messages forwarded by onResult2; only the two success cases pass true to
     * showDialog, so only they finish the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch so the progress dialog closes even for a code no case
            // handles.
            dissmissProgress();
            switch (msg.what) {
                case WorkTaskManagerHandler.UPLOAD_DATA_NONET: //网络未连接
                    showDialog("提示", "网络未连接，请检查网络设置后重试", "确定", false);
                    break;
                case WorkTaskManagerHandler.UPLOAD_DATA_TIMEOUT:  //网络异常
                    showDialog("提示", "网络信号差，请稍后再试", "确定", false);
                    break;
                case WorkTaskManagerHandler.UPLOAD_DATA_SUCCESS:  //成功
                    showDialog("提示", "提交成功", "确定", true);
                    break;
                case WorkTaskManagerHandler.UPLOAD_DATA_FAILD: //yichang
                    String net = (String) msg.obj;
                    // Uses the error text carried in msg.obj, falling back to a generic network
                    // message when it is null or empty.
                    if (TextUtils.isEmpty(net)) {
                        net = "网络信号差，请稍后再试";
                    }
                    showDialog("提示", net, "确定", false);
                    break;
                case WorkTaskManagerHandler.DELETE_DATA_SUCCESS:
                    showDialog("提示", "删除成功", "确定", true);
                    break;
            }
        }
    };

    /**
     * With listener true, pressing the button flags the manager list for reload, returns result 20
     * with "change" set and the current taskCode, and finishes; with false the alert just closes.
     */
    public void showDialog(String title, String message, String btnText, final boolean listener) {
        DialogHelper.getInstance(this).showAlertDialog(title, message, btnText,
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        if (listener) {
                            WorkTaskManagerActivity.needRefresh = true;
                            Intent intent = new Intent();
                            intent.putExtra("change",true);
                            intent.putExtra("code",taskCode);
                            setResult(20,intent);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The utility must be created with the app id before startVoiceInput creates a recognizer.
        SpeechUtility.createUtility(this, "appid=" + getString(R.string.app_id));

        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ends any voice session and closes its popup when the screen comes back to the
        // foreground.
        stopVoiceInput();
    }

    @Override
    protected void onDestroy() {
        // Cancel, destroy, then null, so the null checks elsewhere see no recognizer afterwards.
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public String getUserTrackPageName() {
        return pageName;
    }

    @Override
    public void initData() {
        // This activity is the presenter's HandlerListener, so presenter results arrive in
        // onResult2; the views used below must already have been found by initView.
        presenter = new WorkTaskManagerHandler(context);
        presenter.setHandlerListener(this);
        titleText.setText("新增任务");

        Intent intent = getIntent();
        // The "time" extra is only a default; in edit mode the task's own plan time replaces it.
        if (intent != null) {
            planTime = intent.getStringExtra("time");
            isEdit = intent.getBooleanExtra("edit", false);
        }

        if (intent != null && isEdit) {
            WorkTaskModle workTask = intent.getParcelableExtra("WorkTaskModle");
            if (workTask != null) {
                customerName = workTask.getRefCustomerName();
                customerCode = workTask.getRefCustomerCode();
                customerText.setText(customerName != null ? customerName : "");

                titleEdit.setText(workTask.getTitle());
                // Places the cursor after the prefilled title so typing continues at its end.
                titleEdit.setSelection(titleEdit.getText().length());

                taskCode = workTask.getCode();
                planTime = workTask.getPlanTime();
                contentEdit.setText(workTask.getTaskDescribe());
                contentEdit.setSelection(workTask.getTaskDescribe().length());

                // The joined value is used twice: joinLoginIds turns it into executorCodes, and
                // getFriendNames resolves it to display names through the user-code friend map.
                String exeName = presenter.joinExecEmployeeCodes(workTask.getExecuteEmpInfo());
                executorCodes = presenter.joinLoginIds(exeName);
                executorText.setText(getFriendNames(exeName));
            }
            titleText.setText("编辑任务");
            pageName = "bjrw";
        }

        deleteLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);

        // A missing or empty plan time defaults to the current time in milliseconds, so the parse
        // below always gets a number string.
        if (planTime == null || planTime.isEmpty()) {
            planTime = NetworkUtil2.getCurrentTime() + "";
        }
        // The text is shown as yyyy-MM-dd; showDatePicker later parses this same text back.
        dateText.setText(NetworkUtil2.formatTime(Long.parseLong(planTime), "yyyy-MM-dd"));

        rightText.setText("确定");
    }

    /**
     * Splits the comma-separated codes, looks each up in the user-code friend map, and joins the
     * names found with commas; codes with no entry are skipped, and null input or a null map gives
     * "". Example: "a,b" with only "a" known gives just a's name.
     */
    private String getFriendNames(String friendsCode) {
        String friendsNames = "";
        if (friendsCode != null) {
            String[] member = friendsCode.split("\\,");
            Map<String, IMFriend> mImMap = SOSApplication.getInstance().getUserCodeFriends();
            for (String friend : member) {
                if (mImMap != null) {
                    IMFriend imFriend = mImMap.get(friend);
                    if (imFriend != null) {
                        friendsNames = friendsNames + imFriend.getName() + ",";
                    }
                }
            }
            // Drops the trailing comma left by the loop.
            if (friendsNames.length() > 0) {
                friendsNames = friendsNames.substring(0, friendsNames.length() - 1);
            }
        }
        return friendsNames;
    }

    private void initDatePicker() {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based: month 2, day 5 gives realMonth 3 and the text
                // "-03-05" after zero padding.
                int realMonth = month + 1;

                String strMonth = String.valueOf(realMonth);
                String strDate = String.valueOf(day);
                strDate = year + "-" + (realMonth < 10 ? ("0" + strMonth) : strMonth) + "-"
                        + (day < 10 ? ("0" + strDate) : strDate);
                // planTime is rebuilt from the formatted day text, so it holds the milliseconds
                // NetworkUtil2 parses for that day, not the original time of day.
                planTime = "" + NetworkUtil2.parseTime(strDate, "yyyy-MM-dd");
                dateText.setText(strDate);
                WorkTaskNewActivity.this.datePicker.dismiss();
            }
        };

        // The dialog opens on today; showDatePicker moves it to the shown date before each
        // display.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);

        datePicker = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, onDateSetListener, year, month, date);

        // Days before today cannot be picked.
        datePicker.getDatePicker().setMinDate(NetworkUtil2.getTodayMillis());
    }

    @Override
    public void initView() {
        leftText = (TextView) findViewById(R.id.top_left_text);
        rightText = (TextView) findViewById(R.id.top_right_text);
        titleText = (TextView) findViewById(R.id.top_activity_name);

        titleEdit = (ClearEditText) findViewById(R.id.cet_title);
        titleEdit.setNickName("btqc");
        dateText = (TextView) findViewById(R.id.tv_data);
        executorText = (TextView) findViewById(R.id.tv_exe_emp);
        contentEdit = (EditText) findViewById(R.id.et_content);
        voiceButton = (Button) findViewById(R.id.xunfei_btn);
        customerText = (TextView) findViewById(R.id.tv_customer);
        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The popup shows only the volume image, which onVolumeChanged swaps; the one-argument
        // PopupWindow constructor gives no size, so width and height are set to wrap the content.
        View mscView = inflater.inflate(R.layout.layout_msc, null, false);
        volumeImage = (ImageView) mscView.findViewById(R.id.tv_msc_volume);
        voicePopup = new PopupWindow(mscView);
        voicePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        voicePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        bindListeners();
        // Must run before any date click, since showDatePicker calls updateDate on this dialog.
        initDatePicker();
    }

    private void bindListeners() {
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        dateText.setOnClickListener(this);
        executorText.setOnClickListener(this);
        customerText.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        // Press starts recognition and release stops it, so the user holds the button while
        // speaking.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UserTrackLogger.recordTitleClick("yy");
                    startVoiceInput();

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    System.out.println(speechRecognizer.isListening());
                    // Shows the loading dialog only when the recognizer is still listening at
                    // release; stopVoiceInput then closes the popup and ends capture so the result
                    // arrives in onResult.
                    if (speechRecognizer != null && speechRecognizer.isListening()) {
                        showVoiceLoading();
                    }
                    stopVoiceInput();
                }
                // Returning false leaves the touch unconsumed for the button's own handling.
                return false;
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_worktask_new_layout;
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
                UserTrackLogger.recordTitleClick("qd");
                // Title is checked before description; customer and executor are optional because
                // submitTask supplies an executor.
                if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                    ToastUtil.show(context, "请输入标题");
                } else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                    ToastUtil.show(context, "请输入任务描述");
                } else {
                    showProgress("正在提交");
                    submitTask();
                }
                break;
            case R.id.tv_data:
                UserTrackLogger.recordTitleClick("sj");
                showDatePicker();
                break;
            case R.id.tv_exe_emp:
                // Editing cannot change executors; the early return also skips the click log.
                if (isEdit) {
                    ToastUtil.show(context, "编辑任务，不能修改执行人。");
                    return;
                }
                UserTrackLogger.recordTitleClick("zxr");
                Intent intent = new Intent();
                intent.setClass(this, CreateChatActivity.class);
                intent.putExtra("title", "选择员工");
                intent.putExtra("auth", true);
                // Passes the current codes to the picker; the chosen list comes back under request
                // code 2.
                intent.putExtra("mMembers", executorCodes);
                startActivityForResult(intent, 2);
                break;
            case R.id.tv_customer:
                UserTrackLogger.recordTitleClick("glkh");
                Intent it = new Intent();
                it.setClass(this, LocalDataListActivity.class);
                it.putExtra("multiselect", false);
                it.putExtra("title", "选择客户");
                it.putExtra("datatype", 1);
                // The chosen customer returns under request code 264, handled in onActivityResult.
                startActivityForResult(it, 264);
                break;
            case R.id.ll_delete:
                UserTrackLogger.recordTitleClick("scrw");
                // Deletion runs only after confirmation; the cancel button does nothing.
                DialogHelper.getInstance(this).showConfirmDialog(null, "确定删除任务？", "确定", new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        showProgress("正在提交");
                        deleteTask();
                    }
                }, "取消", new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Shows on the parent activity when one exists; dissmissProgress and isProgressShowing resolve
     * the same activity so they act on this dialog. It cannot be cancelled by the user.
     */
    public void showProgress(String message) {
        Activity tmp = this;
        // 如果parent存在，则显示在parent上；否则显示在自己上
        if (this.getParent() != null) {
            tmp = this.getParent();
        }
        DialogHelper.getInstance(tmp).showProgressDialog("请稍候...", message, null);
        DialogHelper.getInstance(tmp).setCancelable(false);
    }

    @Override
    public void dissmissProgress() {
        Activity tmp = this;
        // Dismisses only when a dialog is showing.
        if (isProgressShowing()) {
            // 如果parent存在，则关闭在parent上；否则关闭在自己上
            if (this.getParent() != null) {
                tmp = this.getParent();
            }
            DialogHelper.getInstance(tmp).dismissDialog();
        }
    }

    public boolean isProgressShowing() {
        Activity tmp = this;
        if (this.getParent() != null) {
            tmp = this.getParent();
        }
        return DialogHelper.getInstance(tmp).isShowing();
    }

    private void deleteTask() {
        // With no task code there is nothing to delete, so the progress dialog opened in onClick
        // is closed at once.
        if (taskCode == null || taskCode.isEmpty()) {
            dissmissProgress();
            return;
        }

        presenter.deleteTask(taskCode);
    }

    private void submitTask() {
        // Generated only once and kept, so a retry after failure reuses it; e.g. user id "u1" at
        // 1000 ms gives "u1_1000".
        if (taskCode == null || taskCode.isEmpty()) {
            Date now = new Date();
            taskCode = UserSession
                    .getUserId(context)
                    + "_" + now.getTime();
        }

        // When no executor was chosen the task goes to the current employee's code.
        String exeCode = presenter.joinUserCodes(executorCodes);
        if (TextUtils.isEmpty(exeCode)) {
            exeCode = UserSession.getEmployeeCode();
        }
        // A null plan time is sent as an empty string; customer code and name stay null if none
        // was picked.
        presenter.createTask(titleEdit.getText()
                .toString(), planTime == null ? "" : planTime
                , customerCode, customerName
                , taskCode, exeCode
                , contentEdit.getText().toString());
    }

    /**
     * 选择日期
     */
    private void showDatePicker() {
        // Parses the shown date back into the dialog so it reopens on the last chosen day; if
        // parsing fails the dialog keeps its date and is still shown.
        try {
            String timeStr = dateText.getText().toString();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            date = format.parse(timeStr);
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            datePicker.updateDate(year, month, day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (datePicker instanceof DatePickerDialog) {
            VdsAgent.showDialog((DatePickerDialog) datePicker);
        } else {
            datePicker.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Null data means the picker returned nothing, so the current values stay; the result code
        // is not checked.
        if (requestCode == 264 && data != null) {
            customerName = data.getStringExtra("name");
            customerCode = data.getStringExtra("code");
            customerText.setText(customerName);
        } else if (requestCode == 2 && data != null) {
            //from contact
            executorCodes = data.getStringExtra("members");
            if (executorCodes != null) {
                refreshExecutorNames();
            }
        }
    }

    /**
     * Same joining as getFriendNames but over the all-friends map; the caller ensures
     * executorCodes is non-null.
     */
    private void refreshExecutorNames() {
        String friendsNames = "";
        String[] member = executorCodes.split("\\,");
        Map<String, IMFriend> mImMap = SOSApplication.getInstance().getAllFriends();
        for (String friend : member) {
            if (mImMap != null) {
                IMFriend imFriend = mImMap.get(friend);
                if (imFriend != null) {
                    friendsNames = friendsNames + imFriend.getName() + ",";
                }
            }
        }
        if (friendsNames.length() > 0) {
            friendsNames = friendsNames.substring(0, friendsNames.length() - 1);
        }
        executorText.setText(friendsNames);
    }

    @Override
    public <T> void onResult2(T result) {
        // The presenter hands back a Message, which is forwarded to the handler so its dialogs run
        // in handleMessage.
        handler.sendMessage((Message) result);
    }

    /**
     * 初始化语音识别监听器。
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // Only logs the init code; failures here are not acted on.
            Logger.info("WorkTaskExecuteActivity", "SpeechRecognizer init() code = " + code);
        }
    };

    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            System.out.println("开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            System.out.println(error.getPlainDescription(true));

            // Closes the loading dialog before showing the error alert in its place.
            dismissVoiceDialog();
            showVoiceError();
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            System.out.println("结束说话");
            // The end of speech was detected, so capture stops and the loading dialog waits for
            // onResult.
            stopVoiceInput();
            showVoiceLoading();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, String msg) {
            System.out.println("eventType = " + eventType);
            System.out.println("arg1 = " + arg1);
            System.out.println("arg2 = " + arg2);
            System.out.println("msg = " + msg);
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            // Each callback inserts its parsed text at the selection start without removing any
            // selection, then closes the loading dialog and stops listening, whatever isLast is.
            String str = ResultFormatter.parseResult(result.getResultString());

            int cursor = contentEdit.getSelectionStart();
            contentEdit.getText().insert(cursor, str);

            dismissVoiceDialog();

            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
        }

        @Override
        public void onVolumeChanged(int volume) {
            Logger.debug("error", "当前正在说话，音量大小："
                    + volume);
            // Four bands: up to 0, 1 to 10, 11 to 20, over 20; e.g. volume 15 shows msc_volume_3.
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
    };

    private void startVoiceInput() {
        // Shows the popup centred on the window only if it is not already showing.
        if (voicePopup != null && !voicePopup.isShowing()) {
            View rootView = getWindow().getDecorView();
            if (voicePopup instanceof PopupWindow) {
                VdsAgent.showAtLocation((PopupWindow) voicePopup, rootView, Gravity.CENTER, 0, 0);
            } else {
                voicePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
        }

        // Created once and reused on later presses; onDestroy releases it.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createRecognizer(this, initListener);
        }

        // Parameters are reapplied before every listening session.
        configureRecognizer();
        listenResult = speechRecognizer.startListening(recognizerListener);
    }

    private void stopVoiceInput() {
        if (voicePopup != null && voicePopup.isShowing()) {
            voicePopup.dismiss();
        }

        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Sets language, accent and a 120000 ms (two-minute) speech timeout on an existing recognizer;
     * callers must create it first, as startVoiceInput does.
     */
    @SuppressLint("SdCardPath")
    public void configureRecognizer() {
        // 设置语言
        speechRecognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        speechRecognizer.setParameter("accent", "mandarin");
        // 设置超时时间，单位ms
        speechRecognizer.setParameter("speech_timeout", "120000");
    }

    /**
     * Shown while a recognition result is pending; dismissVoiceDialog closes it.
     */
    private void showVoiceLoading() {
        DialogHelper.getInstance(this).showLoadingDialog(getString(R.string.workdaily_msc_loading),
                getString(R.string.common_please_later));
    }

    private void dismissVoiceDialog() {
        DialogHelper.getInstance(this).dismissDialog();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Offers manual input instead; the button only closes the alert.
     */
    private void showVoiceError() {
        DialogHelper.getInstance(this).showAlertDialog("无法识别", "无法识别您的语音，建议手动输入", "确认",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
    }
}
