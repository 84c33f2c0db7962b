/*
 * Shows the stored message history for one customer and lets the user add notes, either typed or
 * as voice recordings, while an attached panel starts visit check-ins. onCreate reads the customer
 * from the launching intent, builds the views, then loadMessages pages stored messages on a
 * background thread and posts list updates to the main thread through mainHandler. When local
 * pages run out or look incomplete, refreshFromServer or refreshMessageRange fetches pages of 13,
 * saveMessages stores them with continuity marks, and loadMessages runs again to show them. New
 * notes are saved locally, appended to the list and queued through OfflineUploader; loadMode stops
 * pull-to-refresh from starting a local page while a server request is pending.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.easemob.chatuidemo.widget.PasteEditText;
import com.easemob.util.VoiceRecorder;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.adapter.ConversationAdapter;
import com.talnodex.adapter.VoicePlayer;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.customwidget.widget.PerformWorkView;
import com.talnodex.dao.PointInfo;
import com.talnodex.http.HttpClient;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.http.RequestParams;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.CustomerService;
import com.talnodex.handler.VisitHandler;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.NoProguard;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.UserSession;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the click handler, the activity is the uploader's listener and the pull-to-refresh
 * listener, so the surrounding widgets and network helpers call back into it.
 */
@NickName(value = "khlt")
public class IMCustomerConversationActivity extends BaseActivity implements View.OnClickListener, OfflineUploader.UploadListener, PtrFrameLayout.OnRefreshListener {

    /**
     * Parameter name under which the JSON body is sent, both for sending a note and for fetching
     * history.
     */
    private final String requestKey = "userImReqStr";
    private ListView listView;
    private PtrClassicDefaultFrameLayout refreshLayout;
    /**
     * Messages in display order, index 0 at the top; it is read under its own lock on the loader
     * thread and mutated on the main thread.
     */
    private List<IMCustomerConversation> conversations;
    private String customerCode;
    private String customerName;
    private ConversationAdapter conversationAdapter;
    /**
     * When true, the next loadMessages skips the continuity scan and then fetches the newest page
     * from the server; initConversations sets it so the first load always asks the server.
     */
    private boolean needsRefresh;
    /**
     * Set to 2 while refreshFromServer is pending, 3 while refreshMessageRange is pending, and
     * back to 1 in their callbacks; onRefreshBegin only loads a local page when it is 1.
     */
    private int loadMode = 1;
    /**
     * Created with the activity on the main thread, so runnables posted from the loader thread
     * touch views on the UI thread.
     */
    private Handler mainHandler = new Handler();

    // segment view
    private PerformWorkView moreController;

    /**
     * EventBus calls this on the main thread while the activity is between onStart and onStop; it
     * reads the last stored message for this customer, appends it and scrolls to it.
     */
    public void onEventMainThread(final WorkEventData data) {
        IMCustomerConversation myData = new IMCustomerConversation.Dao(this).getLastMsg(customerCode);
        conversations.add(myData);
        conversationAdapter.notifyDataSetChanged();
        listView.setSelection(conversations.size() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_customer_conversation);

        // The customer code and name must be set before initViews, which shows the name and hands
        // the code to the visit panel, and initConversations needs the list view that initViews
        // finds.
        Intent intent = getIntent();
        customerCode = intent.getStringExtra("customerCode");
        customerName = intent.getStringExtra("customerName");
        initViews();
        initConversations();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only while the activity is visible, so work events that arrive after
        // onStop do not reach onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the screen lock taken when recording started, so leaving mid-recording does not
        // keep the screen on.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (VoicePlayer.playing && VoicePlayer.current != null) {
            // 停止语音播放
            VoicePlayer.current.stop();
        }
        // A recording in progress is thrown away rather than sent when the activity pauses; any
        // error here is only logged.
        try {
            // 停止录音
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Logger.info("客户会话", "停止录音异常");
        }
    }

    @Override
    protected void onResume() {
        // The visit panel is refreshed on every return, so a visit started or finished in another
        // screen shows its new state.
        PreferenceUtil.markGuideShown(this, "guide_trace_from_customer_session");
        moreController.refreshVisitState();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initViews has created the panel.
        if (moreController != null) {
            moreController.unregisterEventBus();
        }
    }

	/**
	 * Appends the JSON object in the result extra to the customer's stored contacts array, writes
	 * the array back and, unless offline mode is on, uploads it; any failure is printed and the
	 * contact is left unsaved.
	 */
	private void saveVisitResult(Intent data) {
		data.getIntExtra("pos", -1);
		data.getStringExtra("name");
		String result = data.getStringExtra("result");
		// A null or empty result leaves the contacts untouched.
		if (result != null && !result.isEmpty()) {
			CustomerService customerService;
			try {
				customerService = new CustomerService(getApplicationContext());
				JsonArray jsonArray = customerService
						.getContactsJson(customerCode);
				JsonObject jo = new JsonObject(result);
				jsonArray.add(jo);
				customerService.updateContactJson(jsonArray.toString(),
						customerCode);
				if (!AppConfig.isOfflineMode())
					customerService.uploadContacts(customerCode, jsonArray, jo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result from request 200 is only used when the child returned code 300 with data.
        if (requestCode == 200 && resultCode == 300 && data != null) {
            saveVisitResult(data);
        }

        // Request 102 is the code startLocationActivity uses, so a located check-in, with an
        // optional photo, comes back here and starts the visit.
        if (102 == requestCode && null != data) {
            //拍照获取附属信息之后才开始拜访
            PointInfo info = data.getParcelableExtra("pointInfo");
            visitImgPath = data.getStringExtra("intent_key_visit_img");
            visitImgDesc = data.getStringExtra("intent_key_visit_img_desc");
            // 设定默认值
            if (visitImgPath == null) {
                visitImgPath = "";
            }
            Long curTimeLong = NetworkUtil2.currentTime();
            String isPlan = "1";
            String planDate = null;
            // A customer in today's plan gets isPlan "0" and the current time as planDate; any
            // other customer gets "1" and a null planDate.
            if (VisitDataManager.isCustomerInPlan(curTimeLong, customerCode)) {
                isPlan = "0";
                planDate = "" + NetworkUtil2.currentTime();
            }
            VisitHandler visitHandler = new VisitHandler(getApplicationContext());
            // The visit is submitted before the visit screen opens, and both receive the same plan
            // flag and planDate.
            visitHandler.submitVisit(info, customerCode, customerName, "" + NetworkUtil2.currentTime(),
                    planDate, null, isPlan, true, null, visitImgPath, visitImgDesc);
            //跳到拜访页面
            startVisitActivity(info, isPlan, "" + NetworkUtil2.currentTime(), planDate);
        } else if (requestCode == 23 && data != null) {
            // Request 23 only continues when the result asks to use the customer's location; it
            // then opens the location screen, whose result arrives under 102.
            boolean customerLoc = data.getBooleanExtra("loc", false);

            if (customerLoc) {// 使用客户位置
                Intent intent = new Intent();
                intent.putExtra("titleName", "客户拜访");
                intent.putExtra("customerLoc", true);
                startLocationActivity(this, intent);
            }
        } else if (requestCode == 785 && null != data) {
            boolean isComplete = data.getBooleanExtra("isComplete", false);
            if (isComplete) {
                boolean complete = data.getBooleanExtra("isComplete", false);
            }
        }
    }

    /**
     * Adds the photo flag to the caller's intent and starts the location screen under request code
     * 102, which onActivityResult turns into a visit.
     */
    public void startLocationActivity(Activity context, Intent data) {
        data.putExtra("is_to_take_photo", true);
        data.setClass(context, InitiativeLocationActivity.class);
        context.startActivityForResult(data, 102);
    }

    /**
     * Starts the visit screen under request code 785, passing the image path and description kept
     * from the last 102 result; the point info is added only when present.
     */
    private void startVisitActivity(PointInfo pointInfo, String isCurrentPlan, String beginTime, String checkInLocTime) {
        Intent intent = new Intent();
        intent.putExtra("customerCode", customerCode);
        intent.putExtra("customerName", customerName);
        intent.putExtra("visitDate", beginTime);
        intent.putExtra("planDate", checkInLocTime);
        intent.putExtra("isTemp", isCurrentPlan);
        intent.putExtra("intent_key_visit_img", visitImgPath);
        intent.putExtra("intent_key_visit_img_desc", visitImgDesc);
        intent.setClass(this, CustomerVisitIngActivity.class);
        if (null != pointInfo) {
            intent.putExtra("pointInfo", pointInfo);
        }
        startActivityForResult(intent, 785);
    }

    /**
     * Finds every view and field used later; it must run before initConversations and before any
     * touch handler fires, since those use the fields set here.
     */
    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.top_activity_name);
        tvTitle.setText(customerName);
        ImageView customerIcon = (ImageView) findViewById(R.id.top_activity_icon);
        customerIcon.setVisibility(View.VISIBLE);
        customerIcon.setBackgroundResource(R.drawable.im_label_customer);
        ImageView btnDetail = (ImageView) findViewById(R.id.top_right_btn1);
        btnDetail.setVisibility(View.VISIBLE);
        btnDetail.setOnClickListener(this);
        ImageView btnSetting = (ImageView) findViewById(R.id.top_right_btn);
        btnSetting.setOnClickListener(this);
        TextView btnBack = (TextView) findViewById(R.id.top_left_text);
        btnBack.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.conversation_item_list);
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.ptr_im_customer_conversation);
        // Only pull-down is handled, and each pull loads an older page through onRefreshBegin.
        refreshLayout.setRefreshTimeVisibility(View.GONE);
        refreshLayout.setPullRefreshEnable(true);
        refreshLayout.setOnRefreshListener(this);

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Screen-dim wake lock, acquired when a recording starts and released on finger up,
        // cancel, error or pause.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        recordingContainer = findViewById(R.id.recording_container);
        messageEditText = (PasteEditText) findViewById(R.id.et_sendmessage);
        editLayout = (LinearLayout) findViewById(R.id.edittext_layout);
        moreView = findViewById(R.id.more);
        btnMore = (Button) findViewById(R.id.btn_more);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSetModeKeyboard = (Button) findViewById(R.id.btn_set_mode_keyboard);
        btnSetModeVoice = (Button) findViewById(R.id.btn_set_mode_voice);

        pressToSpeakView = findViewById(R.id.btn_press_to_speak);
        micImage = (ImageView) findViewById(R.id.mic_image);
        voiceSendHint = (TextView)findViewById(R.id.tv_voice_send_hint);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        moreContainer = (RelativeLayout) findViewById(R.id.more_container);

        // The visit panel gets the customer code before it inflates into the container, and the
        // panel starts out visible.
        moreController = new PerformWorkView(this);
        moreController.setCustomerCode(customerCode);
        moreController.inflateView(moreContainer);
        moreView.setVisibility(View.VISIBLE);
        moreContainer.setVisibility(View.VISIBLE);

        // 按住说话录音
        recordAnimDrawables = new Drawable[14];
        // Fourteen animation frames, indexed 0 to 13 by the message code voiceHandler receives
        // from the recorder.
        recordAnimDrawables[0] = getResources().getDrawable(R.drawable.record_animate_01);
        recordAnimDrawables[1] = getResources().getDrawable(R.drawable.record_animate_02);
        recordAnimDrawables[2] = getResources().getDrawable(R.drawable.record_animate_03);
        recordAnimDrawables[3] = getResources().getDrawable(R.drawable.record_animate_04);
        recordAnimDrawables[4] = getResources().getDrawable(R.drawable.record_animate_05);
        recordAnimDrawables[5] = getResources().getDrawable(R.drawable.record_animate_06);
        recordAnimDrawables[6] = getResources().getDrawable(R.drawable.record_animate_07);
        recordAnimDrawables[7] = getResources().getDrawable(R.drawable.record_animate_08);
        recordAnimDrawables[8] = getResources().getDrawable(R.drawable.record_animate_09);
        recordAnimDrawables[9] = getResources().getDrawable(R.drawable.record_animate_10);
        recordAnimDrawables[10] = getResources().getDrawable(R.drawable.record_animate_11);
        recordAnimDrawables[11] = getResources().getDrawable(R.drawable.record_animate_12);
        recordAnimDrawables[12] = getResources().getDrawable(R.drawable.record_animate_13);
        recordAnimDrawables[13] = getResources().getDrawable(R.drawable.record_animate_14);
        // The recorder reports level changes through voiceHandler, which swaps the microphone
        // frame.
        voiceRecorder = new VoiceRecorder(voiceHandler);
        pressToSpeakView.setOnTouchListener(new VoiceTouchListener());

        // Tapping the text field closes the extra panel so the keyboard has room.
        messageEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                moreView.setVisibility(View.GONE);
                moreContainer.setVisibility(View.GONE);
            }
        });
        // Swaps the plus button for the send button while the field has text, and cuts back any
        // edit that pushes the text past 1000 characters.
        messageEditText.addTextChangedListener(new TextWatcher() {

            // Position and length of the latest change, kept from onTextChanged so
            // afterTextChanged can remove exactly the inserted range.
            private int start;
            private int count;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.start = start;
                this.count = count;
                // 你可以根据输入字符的多少决定是否隐藏相应的按钮
                if (!TextUtils.isEmpty(s)) {
                    btnMore.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnMore.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 998 characters with 5 pasted at position 998 gives start 998, count 5
                // and length 1003, so the range 998 to 1003 is deleted and the cursor goes back to
                // 998.
                if (s.length() > 1000) {
                    int start = this.start;
                    Toast toast = Toast.makeText(IMCustomerConversationActivity.this, "字数超出限制", Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                    // Deleting from the Editable and then setting it back into the field also runs
                    // this watcher again, now with a length under the limit.
                    s.delete(this.start, this.start + count);
                    messageEditText.setText(s);
                    messageEditText.setSelection(start);
                }
            }
        });

        // Touching the list hides the keyboard and the extra panel; returning false lets the list
        // still scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                moreView.setVisibility(View.GONE);
                moreContainer.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Binds the list to the adapter, marks all of this customer's stored messages read, then loads
     * the newest local page; needsRefresh is set first so that load ends with a server fetch.
     */
    private void initConversations() {
        needsRefresh = true;
        if (conversations == null) {
            conversations = new ArrayList<IMCustomerConversation>();
        }
        conversationAdapter = new ConversationAdapter(this);
        conversationAdapter.setConversations(conversations);
        listView.setAdapter(conversationAdapter);
        new IMCustomerConversation.Dao(this).setAllMsgRead(customerCode);
        loadMessages(0);
    }

    /**
     * 显示键盘图标
     */
    public void setModeKeyboard(View view) {
        // Switches to text input: shows the edit row, hides the talk button, and picks plus or
        // send by whether the field already has text.
        editLayout.setVisibility(View.VISIBLE);
        moreView.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        btnSetModeVoice.setVisibility(View.VISIBLE);
        messageEditText.requestFocus();
        pressToSpeakView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(messageEditText.getText())) {
            btnMore.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        } else {
            btnMore.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 显示语音图标按钮
     */
    public void setModeVoice(View view) {
        // Switches to voice input: the keyboard and edit row go away, the hold-to-talk button
        // appears, and send is hidden because there is no typed text to send.
        hideKeyboard();
        editLayout.setVisibility(View.GONE);
        moreView.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        btnSetModeKeyboard.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
        btnMore.setVisibility(View.VISIBLE);
        pressToSpeakView.setVisibility(View.VISIBLE);
        moreContainer.setVisibility(View.VISIBLE);
    }
    private void hideKeyboard() {
        // Hiding needs the focused view's window token, so nothing happens when no view has focus.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 点击文字输入框
     */
    public void editClick(View view) {
        // Scrolls to the last row so the newest message stays in sight above the keyboard.
        listView.setSelection(listView.getCount() - 1);
        if (moreView.getVisibility() == View.VISIBLE) {
            moreView.setVisibility(View.GONE);
        }
    }

    /**
     * 点击"+"号，显示更多扩展按钮
     */
    public void more(View view) {
        // Toggles the extra panel; showing it first hides the keyboard, while hiding it leaves the
        // container as it was.
        if (moreView.getVisibility() == View.GONE) {
            hideKeyboard();
            moreView.setVisibility(View.VISIBLE);
            moreContainer.setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);
        }
    }

    private void sendFileMessage(String sendTime, String imguri) {
        File f = new File(imguri);
        // A file path that does not exist sends nothing.
        if (f.exists()) {
            sendMessage(sendTime, Collections.singletonList(imguri));
        }
    }

    /**
     * Saves a new note locally, shows it at the bottom and queues it for upload; for a voice note
     * sendTime carries the duration in seconds and files the recording path, for a text note
     * sendTime is the text and files is null.
     */
    private void sendMessage(String sendTime, List<String> files) {
        IMCustomerConversation conversation = new IMCustomerConversation();
        // Notes written here get continuity 3, which the continuity scan in loadMessages treats as
        // a gap when it reaches one in a later local page.
        conversation.setContinuous(3);
        conversation.setIsRead(true);
        conversation.setCustomerCode(customerCode);
        conversation.setContentType(0);
        conversation.setCreateon(System.currentTimeMillis());
        conversation.setType("9");
        // The id joins the device id and current milliseconds with an underscore, so the server
        // and local store can match the same note.
        conversation.setId(DeviceInfo.getDeviceId(this) + "_" + System.currentTimeMillis());
        conversation.setIsMemo(true);
        conversation.setLoginId(UserSession.getLoginId());
        conversation.setText(sendTime);
        // Paths are joined with semicolons, so two files a and b are stored as "a;b".
        if (files != null) {
            String s = "";
            for (int i = 0; i < files.size(); i++) {
                if (i == 0) {
                    s = s + files.get(i);
                } else {
                    s = s + ";" + files.get(i);
                }
            }
            conversation.setFiles(s);
            conversation.setSoundLength(sendTime);
        }
        // The note is stored before upload, so it stays in the list even if the upload is only
        // queued.
        conversation.save();
        conversations.add(conversation);
        conversationAdapter.setConversations(conversations);
        conversationAdapter.notifyDataSetChanged();
        JSONObject jo = new JSONObject();
        try {
            jo.put("loginId", conversation.getLoginId());
            jo.put("entCode", UserSession.getEntCode());
            jo.put("text", sendTime);
            jo.put("id", conversation.getId());
            jo.put("customerCode", conversation.getCustomerCode());
            // Every note from this screen is sent with isMemo 1, and soundLength is added only
            // when files are attached.
            jo.put("isMemo", 1);
            if (files != null && files.size() != 0) {
                jo.put("soundLength", sendTime);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // OfflineUploader sends the note now or keeps it for later; its save callback is
        // onRequestSaved, which does nothing here.
        String url = AppConfig.getSendUrl();
        OfflineUploader uploader = new OfflineUploader(this);
        uploader.setUploadListener(this);
        RequestParams params = new RequestParams(requestKey, jo.toString());
        // A non-empty file list switches the request to a file upload carrying the recording.
        if (files != null && files.size() != 0) {
            params.setFiles(files);
            params.setFileUpload(true);
        }
        uploader.upload(url, "common", params);
        // Updates the customer's entry in the shared conversation map with this latest note.
        CustomerConversationMap.updateCustomerConversation(conversation);
    }

    /**
     * Loads up to 10 stored messages starting offset rows back on a new thread, prepends them to
     * the list on the main thread, and falls back to the server when the local store is empty, has
     * a gap, or needsRefresh is set; offset 0 replaces the list, any other offset adds older rows.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadMessages(final int offset) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int shownCount;
                final IMCustomerConversation firstShown;
                // The size and top item are read under the list's lock, because the main thread
                // may change the list at the same time.
                synchronized (conversations) {
                    shownCount = conversations.size();
                    firstShown = shownCount != 0 ? conversations.get(0) : null;
                }
                // When paging older rows and the top shown item has continuity 4, no local query
                // is made and the pull indicator is simply closed.
                if (offset != 0 && shownCount != 0 && firstShown.getContinuous() == 4) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.refreshComplete();
                        }
                    });
                } else {
                    // Pages of 10, while server requests ask for 13.
                    final List<IMCustomerConversation> l = new IMCustomerConversation.Dao(IMCustomerConversationActivity.this).getListByCustomer(customerCode, offset, 10);
                    if (l == null || l.size() == 0) {
                        if (shownCount != 0) {
                            Logger.info("客户会话", "no more local data, get from server");
                            // No more local rows but some are shown: asks the server for the range
                            // from 0 up to the top item's createon, and that callback then pages
                            // again from the current count.
                            refreshMessageRange(0, firstShown.getCreateon());
                        } else {
                            // With nothing stored and nothing shown, the server fetch below runs.
                            needsRefresh = true;
                        }
                    } else {
                        // The scan is skipped on the first load, since refreshFromServer follows
                        // anyway; otherwise any row with continuity other than 0, 1 or 4 stops
                        // this load and asks the server for messages up to that row's createon.
                        if (!needsRefresh) {
                            for (int i = 0; i < l.size(); i++) {
                                IMCustomerConversation c = l.get(i);
                                if (c.getContinuous() != 0 &&
                                        c.getContinuous() != 1 &&
                                        c.getContinuous() != 4) {
                                    Logger.info("客户会话", "local data not continuous, get from server");
                                    refreshMessageRange(0, c.getCreateon());
                                    return;
                                }
                            }
                        }
                        // On the first page the first row of the batch updates the customer's
                        // entry in the shared conversation map.
                        if (offset == 0) {
                            CustomerConversationMap.updateCustomerConversation(l.get(0));
                        }
                        Logger.info("客户会话", "get local data success, update ui");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.refreshComplete();
                                // Each row is inserted at index 0, so the batch ends up reversed
                                // in front of existing rows: batch x, y, z ahead of shown p gives
                                // z, y, x, p.
                                synchronized (conversations) {
                                if (offset == 0) {
                                    conversations.clear();
                                }
                                for (IMCustomerConversation c : l) {
                                    conversations.add(0, c);
                                }
                                }
                                conversationAdapter.setConversations(conversations);
                                conversationAdapter.notifyDataSetChanged();
                                // Selects the last inserted row, the one just above what was shown
                                // before, so paging older rows does not jump the view to the top.
                                listView.setSelection(l.size() - 1);
                            }
                        });
                    }
                    // Cleared before the request so the reload after the server reply runs the
                    // continuity scan.
                    if (needsRefresh) {
                        Logger.info("客户会话", "refresh new data");
                        needsRefresh = false;
                        refreshFromServer();
                    }
                }
            }
        }).start();
    }

    /**
     * Callers pass a non-empty list: the first item gets continuity 1 and the last gets 4 if the
     * batch is under the page size of 13, otherwise 2; with a single item it ends as 4.
     */
    private void saveMessages(final List<IMCustomerConversation> cs) {
        cs.get(0).setContinuous(1);
        // Example: 5 rows give 1 on the first and 4 on the last; 13 rows give 1 and 2.
        if(cs.size()  < 13){
            cs.get(cs.size() - 1).setContinuous(4);
        }else{
            cs.get(cs.size() - 1).setContinuous(2);
        }
        IMCustomerConversation.Dao dao = new IMCustomerConversation.Dao(this);
        for (IMCustomerConversation c: cs) {
            c.setCustomerCode(customerCode);
            c.setIsRead(true);
            // Server rows of type 9 are stored as notes, matching the type sendMessage gives local
            // notes.
            if (c.getType().equals("9")) {
                c.setIsMemo(true);
            }
            dao.saveOrUpdate(c);
        }
    }

    /**
     * Gson fills these fields from the response JSON by name, so they must keep the names imResult
     * and imData.
     */
    @NoProguard
    class ConversationResponse {
        int imResult;
        List<IMCustomerConversation> imData;
    }
    /**
     * Fetches the newest page of 13 for this customer, saves it and reloads from offset 0; an
     * empty, failed or unsuccessful reply only closes the pull indicator.
     */
    private void refreshFromServer() {
        loadMode = 2;
        JSONObject jo = new JSONObject();
        try {
            // A createon of 0 asks for the newest page rather than one anchored at a time.
            jo.put("createon", 0);
            jo.put("loginId", UserSession.getLoginId());
            jo.put("entCode", UserSession.getEntCode());
            // 如果超过13认为有连续性
            jo.put("pageSize", String.valueOf(13));
            jo.put("handStyle", "1");
            jo.put("isMemo", "1");
            jo.put("customerCode", customerCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient client = SOSApplication.getAppDataHolder();
        RequestParams params = new RequestParams();
        params.put(requestKey, jo.toString());
        client.post(this, AppConfig.getRequestUrl(), params, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                loadMode = 1;
                // A bare "[]" reply is skipped before parsing, since it is an array and cannot be
                // read as ConversationResponse.
                if (!"[]".equals(data)) {
                    ConversationResponse response = new Gson().fromJson(data, ConversationResponse.class);
                    if (response.imResult == 0 && response.imData != null && response.imData.size() != 0) {
                        saveMessages(response.imData);
                        // Reloading from offset 0 clears and rebuilds the list from the local
                        // store, which now holds the saved page.
                        loadMessages(0);
                        Logger.info("客户会话", "refresh data from server success");
                        return;
                    }
                }
                Logger.info("客户会话", "refresh data from server success, no data");
                finishRefresh();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable thr) {
                loadMode = 1;
                Logger.info("客户会话", "refresh data from server failed");
                finishRefresh();
            }
        });
    }

    /**
     * Fetches a page of 13 messages between start and end for this customer, saves them, then
     * continues paging the local store from the current list size.
     */
    private void refreshMessageRange(long start, long end) {
        loadMode = 3;
        JSONObject jo = new JSONObject();
        try {
            jo.put("startTime", start);
            // The end is sent one greater than the given createon, so an end of 1000 becomes 1001.
            jo.put("endTime", end + 1);
            jo.put("loginId", UserSession.getLoginId());
            jo.put("entCode", UserSession.getEntCode());
            // 如果超过13认为有连续性
            jo.put("pageSize", String.valueOf(13));
            jo.put("handStyle", "1");
            jo.put("customerCode", customerCode);
            jo.put("isMemo", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient client = SOSApplication.getAppDataHolder();
        RequestParams params = new RequestParams();
        params.put(requestKey, jo.toString());
        client.post(this, AppConfig.getRequestUrl(), params, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                loadMode = 1;
                if (!"[]".equals(data)) {
                    ConversationResponse response = new Gson().fromJson(data, ConversationResponse.class);
                    if (response.imResult == 0 && response.imData != null && response.imData.size() != 0) {
                        saveMessages(response.imData);
                        // Offset is the number of rows already shown, so the next local page picks
                        // up older rows, which now include the ones just saved.
                        loadMessages(conversations.size());
                        Logger.info("客户会话", "refresh data range from server success");
                        return;
                    }
                }
                Logger.info("客户会话", "refresh data range from server success, no data");
                finishRefresh();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable thr) {
                loadMode = 1;
                Logger.info("客户会话", "refresh data range from server failed");
                finishRefresh();
            }
        });
    }

    // -----------------------------------------------click event------------------------------------------------------------------------

    @Override
    @Instrumented
    public void onClick(View view) {
        // The GrowingIO agent records the click before it is handled.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.btn_send:
                // Empty text sends nothing; otherwise the field is cleared and the text goes out
                // as a note without files.
                String message = messageEditText.getText().toString();
                if (!TextUtils.isEmpty(message)) {
                    hideKeyboard();
                    messageEditText.setText("");
                    sendMessage(message, null);
                }
                break;
            case R.id.top_left_text:
                finish();
                UserTrackLogger.recordTitleClick("fh");
                break;
            case R.id.top_right_btn:
                Intent intent = new Intent(this, IMCustomerSetActivity.class);
                intent.putExtra("customerCode", customerCode);
                intent.putExtra("customerName", customerName);
                startActivity(intent);
                UserTrackLogger.recordTitleClick("sz");
                break;
            case R.id.top_right_btn1:
                Intent detailIntent = new Intent(this, CustomerDetailActivity.class);
                detailIntent.putExtra("code", customerCode);
                startActivity(detailIntent);
                UserTrackLogger.recordTitleClick("khxq");
                break;

            default:
                break;
        }

    }

    // --------------------------------------------------------------------------- 语音录制
    // --------------------------------------------------------------------------------------

    class VoiceTouchListener implements View.OnTouchListener {

        /**
         * Press and release times in milliseconds, used to compute the duration sent with the
         * recording.
         */
        private long upTime;
        private long downTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without external storage the press is refused and the touch sequence is not
                    // taken, so no move or up event follows.
                    if (!CommonUtils.isExitsSdcard()) {
                        String st4 = getResources().getString(R.string.Send_voice_need_sdcard_support);
                        Toast toast = Toast.makeText(IMCustomerConversationActivity.this, st4, Toast.LENGTH_SHORT);
                        if (!(toast instanceof Toast)) {
                            toast.show();
                        } else {
                            VdsAgent.showToast(toast);
                        }
                        return false;
                    }

                    try {
                        v.setPressed(true);
                        voiceSendHint.setText(getResources().getString(R.string.button_unpress_to_send));
                        // The screen is kept on and any playing voice is stopped before recording
                        // starts.
                        wakeLock.acquire();
                        if (VoicePlayer.playing)
                            VoicePlayer.current.stop();
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        downTime = DateUtil.nowMillis();
                        // Returning true keeps the move and up events coming to this listener.
                        voiceRecorder.startRecording(null, customerCode, getApplicationContext());
                        return true;
                    } catch (Exception e) {
                        Logger.error("IM", Log.getStackTraceString(e));
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        if (voiceRecorder != null)
                            voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast toast = Toast.makeText(IMCustomerConversationActivity.this, R.string.recoding_fail, Toast.LENGTH_SHORT);
                        if (!(toast instanceof Toast)) {
                            toast.show();
                        } else {
                            VdsAgent.showToast(toast);
                        }
                        return false;
                    }

                case MotionEvent.ACTION_MOVE:
                    // A negative y means the finger is above the button's top edge, which switches
                    // the hint to release-to-cancel.
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    voiceSendHint.setText(getResources().getString(R.string.button_pushtotalk));
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // Releasing above the button discards the recording instead of sending it.
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        voiceRecorder.discardRecording();
                    } else {
                        String st1 = getResources().getString(R.string.Recording_without_permission);
                        String st2 = getResources().getString(R.string.The_recording_time_is_too_short);
                        String st3 = getResources().getString(R.string.send_failure_please);
                        try {
                            upTime = DateUtil.nowMillis();
                            // A positive length means a usable recording; -1011 gets the message
                            // from the Recording_without_permission string, and any other value
                            // gets the too-short message.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                // Integer division drops the remainder, so a press from 1000 to
                                // 4500 ms sends "3".
                                String sendTime = String.valueOf(((upTime - downTime)/1000));
                                sendFileMessage(sendTime, voiceRecorder.getVoiceFilePath());
                            } else if (length == -1011) {
                                Toast toast = Toast.makeText(getApplicationContext(), st1, Toast.LENGTH_SHORT);
                                if (!(toast instanceof Toast)) {
                                    toast.show();
                                } else {
                                    VdsAgent.showToast(toast);
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), st2, Toast.LENGTH_SHORT);
                                if (!(toast instanceof Toast)) {
                                    toast.show();
                                } else {
                                    VdsAgent.showToast(toast);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("IM", Log.getStackTraceString(e));
                            Toast toast = Toast.makeText(IMCustomerConversationActivity.this, st3, Toast.LENGTH_SHORT);
                            if (!(toast instanceof Toast)) {
                                toast.show();
                            } else {
                                VdsAgent.showToast(toast);
                            }
                        }
                    }
                    return true;
                // Any other action, such as a cancelled gesture, hides the overlay, releases the
                // lock and discards the recording.
                default:
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (voiceRecorder != null)
                        voiceRecorder.discardRecording();
                    return false;
            }
        }

    }

    /**
     * A pull loads the next older local page only when no server request is pending; otherwise the
     * pending request closes the indicator when it ends.
     */
    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        if (loadMode == 1) {
            loadMessages(conversations.size());
        } else {
            Logger.info("客户会话", "onRefreshBegin: refreshing new data");
        }
    }

    @Override
    public void onRequestSaved(int type, String key, String json) {
    }

    /**
     * Posts the indicator close to the main thread, since it is called from HTTP callbacks.
     */
    private void finishRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.refreshComplete();
            }
        });
    }

    /**
     * Image path and description from the last located check-in, passed on to the visit screen.
     */
    private String visitImgPath="";
    private String visitImgDesc="";
    private InputMethodManager inputMethodManager;
    private PowerManager.WakeLock wakeLock;
    private VoiceRecorder voiceRecorder;
    private PasteEditText messageEditText;
    private LinearLayout editLayout;
    private View moreView;
    private Button btnMore;
    private Button btnSend;
    private Button btnSetModeKeyboard;
    private Button btnSetModeVoice;
    private View pressToSpeakView;
    private View recordingContainer;
    private ImageView micImage;
    private TextView voiceSendHint;
    private TextView recordingHint;
    private RelativeLayout moreContainer;
    private Drawable[] recordAnimDrawables;
    /**
     * Created on the main thread with the activity, so frame changes from the recorder run on the
     * UI thread; msg.what must lie between 0 and 13.
     */
    private Handler voiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            micImage.setImageDrawable(recordAnimDrawables[msg.what]);
        }
    };

}
