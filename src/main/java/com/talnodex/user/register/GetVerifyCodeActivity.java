/*
 * Runs the phone-verification screen for three flows chosen by the SKIP_ACTIVITY_FLAG extra:
 * password reset (1), experience (2) and registration (any other value). The user enters a phone
 * number and the characters from a server image, asks for an SMS or voice code, then submits the
 * received code for checking. Each image load uses a fresh random token, and the same token goes
 * with the code request so the server can pair the two. Replies to code requests arrive on
 * mHandler, which also runs the resend countdown and fills in codes taken from incoming SMS.
 * Replies to the code check arrive on smsCodeCheckHandler, which opens the password or experience
 * page on success.
 */
package com.talnodex.user.register;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.activity.InvitationCodeDescActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.account.AccountPrefs;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.util.RandomUtils;
import com.talnodex.util.UserSession;
import com.talnodex.widget.MenuDialog;
import com.talnodex.widget.MyVideoView;
import com.talnodex.splash.AccountRequestHandler;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 获取验证码界面，分为三种情况，一种是修改密码，一种是注册，一种是体验。
 */

@NickName("hqyzm")
@ContentView(R.layout.splash_register)
public class GetVerifyCodeActivity extends UserTrackActivity implements View.OnFocusChangeListener {

    /**
     * Extra key for the phone number sent to the password-setting page; startSettingPwdActivity
     * also puts the same number under ACCOUNT_NUMBER.
     */
    public static final String INTENT_NUMBER = "intentNumber";
    /**
     * These values equal the item positions in mReceiveMethods, so the dialog's clicked position
     * can be stored straight into mReceiveMethod.
     */
    private static final int RECEIVE_BY_SMS = 0;
    private static final int RECEIVE_BY_PHONE = 1;
    @ViewInject(R.id.top_activity_name)
    private TextView activityName;
    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.top_left_Btn)
    private ImageView topLeftBtn;
    @ViewInject(R.id.top_activity_call_back)
    private TextView leftBack;
    @ViewInject(R.id.top_right_btn)
    private Button topRightBtn;
    @ViewInject(R.id.viewflow)
    private ViewFlow mViewFlow;
    @ViewInject(R.id.playimg)
    private ImageView playimg;
    @ViewInject(R.id.videoPlayer)
    private MyVideoView videoPlayer;
    @ViewInject(R.id.register_tel_numbers)
    private EditText telNumber;
    @ViewInject(R.id.register_identifying_tv)
    private TextView timeView;
    @ViewInject(R.id.scrollView1)
    private ScrollView scrollView;
    @ViewInject(R.id.register_input_numbers)
    private EditText verifyCodeInput;
    @ViewInject(R.id.tv_request_verify_code)
    Button tvRequestVerifyCode;
    @ViewInject(R.id.viewpagerlayout)
    private RelativeLayout viewpagerlayout;
    @ViewInject(R.id.titlelayout)
    private RelativeLayout titlelayout;
    @ViewInject(R.id.splash_next)
    private Button nextStepBtn;
    @ViewInject(R.id.tv_voice_verify_code)
    private TextView tvVoiceVerifyCode;
    @ViewInject(R.id.tv_verify_code)
    TextView tvVerifyCode;
    @ViewInject(R.id.invitation_code_img)
    private ImageView invitationCodeImg;
    @ViewInject(R.id.register_invitation_code_tv)
    private EditText registerInvitationCode;
    @ViewInject(R.id.et_img_verify_code)
    EditText etImgVerifyCode;
    @ViewInject(R.id.iv_img_verify_code)
    ImageView ivImgVerifyCode;
    @ViewInject(R.id.invitation_code_layout)
    private RelativeLayout invitation_code_layout;
    /**
     * Captured when the code check is sent, then forwarded to the experience page if the check
     * succeeds.
     */
    private String invitationCode;
    /**
     * Registered in onCreate and unregistered in onDestroy; it is set to null there so
     * unregistering cannot happen twice.
     */
    private SmsReceiver mReceiver;
    /**
     * Seconds left before the request button is enabled again; reset to WATI_SEONCDS after each
     * successful send.
     */
    private int mLeftSecond = WATI_SEONCDS;
    /**
     * Label prefix for the countdown text; both request methods load it before sending, so it is
     * set before the first tick reads it.
     */
    private String mIdentityInfo;

    /**
     * Message id for one countdown tick; it must not equal any response code or SMS message id
     * handled in the same switch.
     */
    private static final int IDENTIFYING_WAIT_FOR_NEXT_TIME = 393232;
    private static final int WATI_SEONCDS = 60;
    private static final int DELAYMILLIS = 1000;
    private String getVerifyCodeResult = "-1";
    /**
     * Rebuilt for every SMS body that arrives, and given mHandler.
     */
    private VerifyCodeParser mSmsContentFetcher;

    private String mImgVerifyCode;//图片验证码
    /**
     * Random 15-character token, renewed on each image refresh; it goes into the image URL and
     * into the code request so the server can match the typed image code to the image shown.
     */
    private String mImgVerifyCodeToken;
    /**
     * True after each image refresh and false after a successful code send; tryRefreshVerifyCode
     * reloads the image only when this is false.
     */
    private boolean mIsVerifyCodeValid;
    /**
     * Chosen in onCreate from mSrcFlag and returned by getUserTrackPageName.
     */
    private String user_track_page_id;
    /**
     * Handles countdown ticks, replies to code requests, and codes delivered by the SMS receiver.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case IDENTIFYING_WAIT_FOR_NEXT_TIME:
                    // Each tick decrements before drawing, so after a reset to 60 the label shows
                    // (59) first and (0) last, and the tick after that restores the label and
                    // enables the button.
                    if (mLeftSecond > 0) {
                        mLeftSecond--;
                        tvRequestVerifyCode.setText(mIdentityInfo + "(" + mLeftSecond + ")");
                        mHandler.sendEmptyMessageDelayed(IDENTIFYING_WAIT_FOR_NEXT_TIME, DELAYMILLIS);
                    } else {
                        tvRequestVerifyCode.setText(getResources().getString(
                                R.string.splash_identifying));//倒计时结束，恢复获取验证码按钮
                        tvRequestVerifyCode.setEnabled(true);
                    }
                    break;
                // Response codes GET_DATA_SUCCESS to GET_DATA_NONET are also handled by smsCodeCheckHandler, so both switches
                // must use the same values.
                case AccountRequestHandler.GET_DATA_SUCCESS:
                    Logger.e("zm", "AccountRequestHandler.GET_DATA_SUCCESS");

                    // The reply body arrives as a JSON string in obj.
                    dealWithResponse((String) msg.obj);
                    break;

                case AccountRequestHandler.GET_DATA_TIMEOUT:
                    showToastInfo(getResources().getString(
                            R.string.log_in_time_out));
                    break;

                case AccountRequestHandler.GET_DATA_ERROR:
                    showToastInfo(getResources().getString(
                            R.string.log_in_net_error));
                    break;

                case AccountRequestHandler.GET_DATA_NONET:
                    showToastInfo(getResources().getString(
                            R.string.log_in_no_net));
                    break;
                // The SMS body comes in as obj, and only the extracted code is written to the
                // input. Case GET_SMS_INFO_DATA below carries text that is used as is.
                case SmsReceiver.MSG_SMS_BODY:
                    String verifyCode = (String) msg.obj;
                    // Writes only the code that extractVerifyCode returns into the code field.
                    mSmsContentFetcher = new VerifyCodeParser(GetVerifyCodeActivity.this, mHandler);
                    String code = mSmsContentFetcher.extractVerifyCode(verifyCode);
                    verifyCodeInput.setText(code);
                    break;
                case SmsContentFetcher.GET_SMS_INFO_DATA:
                    String smsContent = (String) msg.obj;
                    verifyCodeInput.setText(smsContent);
                    break;
            }
        }
    };
    /**
     * Kept separate from mHandler so that a successful code check is parsed by
     * dealWithSmsCodeCheckResponse and does not start the resend countdown.
     */
    private Handler smsCodeCheckHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Runs before the switch, so any message, including an unhandled what, re-enables the
            // button that checkInputData disabled.
            nextStepBtn.setEnabled(true);
            switch (msg.what) {

                case AccountRequestHandler.GET_DATA_SUCCESS:
                    Logger.e("zm", "AccountRequestHandler.GET_DATA_SUCCESS");

                    dealWithSmsCodeCheckResponse((String) msg.obj);
                    break;

                case AccountRequestHandler.GET_DATA_TIMEOUT:
                    showToastInfo(getResources().getString(
                            R.string.log_in_time_out));
                    break;

                case AccountRequestHandler.GET_DATA_ERROR:
                    showToastInfo(getResources().getString(
                            R.string.log_in_net_error));
                    break;

                case AccountRequestHandler.GET_DATA_NONET:
                    showToastInfo(getResources().getString(
                            R.string.log_in_no_net));
                    break;
            }
        }

    };
    /**
     * Order must match RECEIVE_BY_SMS (0) and RECEIVE_BY_PHONE (1), because the selected index is
     * used both as the method and as the label lookup.
     */
    private int mReceiveMethods[] = new int[]{R.string.tongguoduanxinjieshou, R.string.tongguodianhuajieshou};
    private int mReceiveMethod = RECEIVE_BY_SMS;
    /**
     * Defaults to 0 (registration) when the extra is absent.
     */
    private int mSrcFlag;

    @Override
    public String getUserTrackPageName() {
        return user_track_page_id;
    }

    /**
     * Handles replies to both SMS and voice code requests; an empty body is ignored and parse
     * errors are only printed, so the user sees no message in those cases.
     */
    private void dealWithResponse(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            String result = "";
            String desc = "";
            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.has("result")) {
                    // toString lets a numeric 0 and the string "0" both match the comparisons
                    // below.
                    result = json.get("result").toString();
                }
                if (json.has("desc")) {
                    desc = json.get("desc").toString();
                }
                if ("0".equals(result)) {
                    // 成功
                    mHandler.removeMessages(IDENTIFYING_WAIT_FOR_NEXT_TIME);
                    mHandler.sendEmptyMessage(IDENTIFYING_WAIT_FOR_NEXT_TIME); // 启动倒计时
                    tvRequestVerifyCode.setEnabled(false);
                    // sendEmptyMessage only posts the tick, so this reset runs before the first
                    // tick on the main thread.
                    mLeftSecond = WATI_SEONCDS;
                    // After this, changing the receive method forces a new image code through
                    // tryRefreshVerifyCode.
                    mIsVerifyCodeValid = false ;// 发送成功   拿到短信和图片验证码都失效
                    showToastInfo(desc);
                } else if ("1".equals(result)) {
                    getVerifyCodeResult = result;
                    showToastInfo(desc);
                } else {
                    // Falls back to a fixed failure text when the server sends no desc.
                    showToastInfo(TextUtils.isEmpty(desc) ? "操作失败" : desc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same parsing as dealWithResponse, but a "0" result moves on to the next page and any other
     * result only shows desc.
     */
    private void dealWithSmsCodeCheckResponse(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            String result = "";
            String desc = "";
            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.has("result")) {
                    result = json.get("result").toString();
                }
                if (json.has("desc")) {
                    desc = json.get("desc").toString();
                }
                if ("0".equals(result)) {
                    // 成功
                    checkSmsCodeSuccessAndSkipTo();
                } else {
                    showToastInfo(desc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the background video each time the screen returns to the foreground.
        videoPlayer.start();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // Prefills the number that checkSmsCodeSuccessAndSkipTo saved on an earlier successful
        // check.
        telNumber.setText(AccountPrefs.getPhoneNumber());//设置电话号码

        topRightBtn.setVisibility(View.INVISIBLE);
        mSrcFlag = getIntent().getIntExtra("SKIP_ACTIVITY_FLAG", 0);
        if (mSrcFlag == 1) { //修改密码
            activityName.setText(getResources().getString(R.string.log_in_find_password));
            leftBack.setText(getResources().getString(R.string.splash_login_nospace));
            viewpagerlayout.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            invitation_code_layout.setVisibility(View.GONE);

            user_track_page_id = "wjmm";
        } else {
            activityName.setText(getResources().getString(R.string.splash_experience));
            leftBack.setText(getResources().getString(R.string.splash_back));

            user_track_page_id = "tydl";
        }
        // Only the reset flow shows the title bar; the other flows hide it and keep the banner and
        // video area instead.
        if (mSrcFlag != 1) {
            titlelayout.setVisibility(View.GONE);
        }

        // The adapter starts at position 0; the indicator dots follow the flow's position.
        mViewFlow.setAdapter(new BannerAdapter(this), 0);
        CircleFlowIndicator indicator = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        mViewFlow.setFlowIndicator(indicator);


        // Restarting on completion makes the video loop.
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoPlayer.start();
            }
        });
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });


        // Points the player at a raw resource in this package by a fixed numeric resource id.
        String uriPath = "android.resource://" + this.getPackageName() + "/2131558404";
        videoPlayer.setVideoURI(Uri.parse(uriPath));//设置视频源
        videoPlayer.setVideoScaleMode(1);//设置缩放模式
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error, the static image replaces the video.
                playimg.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        mReceiver = new SmsReceiver(mHandler);// 创建短信接收者，用于解析短信和验证码
        IntentFilter intentFilter = new IntentFilter();
        // Priority 999 places this receiver early among receivers of the ordered SMS broadcast.
        intentFilter.setPriority(999);
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mReceiver, intentFilter);

        // Shows the keyboard for the phone field after 300 ms; the task cancels its own timer so
        // the timer thread ends after one run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) telNumber
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(telNumber, 0);
            }

        };
        timer.schedule(task, 300);


        // All three inputs share onFocusChange, so whichever gains focus first collapses the
        // banner.
        telNumber.setOnFocusChangeListener(this);
        verifyCodeInput.setOnFocusChangeListener(this);
        registerInvitationCode.setOnFocusChangeListener(this);
        tvVoiceVerifyCode.setText("收不到验证码?试试语音验证");
        tvVoiceVerifyCode.setTextColor(getResources().getColor(R.color.main_red));
        tvVoiceVerifyCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线

        // Loads the first image code on open; a throwaway View satisfies the click-method
        // signature, and this call also records the refresh click event.
        refreshImgVerifyCode(new View(this));
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);// 注销短信接收
            mReceiver = null;
        }
        super.onDestroy();
    }

    @OnClick(R.id.back)
    public void backBtnClick(View view) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    @OnClick(R.id.top_left_Btn)
    public void backBtnClick1(View view) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    @OnClick(R.id.top_activity_call_back)
    public void backBtnClick2(View view) {
        UserTrackLogger.recordTitleClick("fh");

        finish();
    }



    // 校验验证信息并跳转到下一页
    @OnClick(R.id.splash_next)
    public void nextBtnClick(View view) {//校验验证信息，跳转到下一页
        // Both checks and the network request happen in checkInputData.
        UserTrackLogger.recordTitleClick("xyb");
        checkInputData();
    }

    @OnClick(R.id.tv_request_verify_code)
    public void verifyCodeBtnClick(View view) {// 发送验证信息
        UserTrackLogger.recordTitleClick("hqyzm");
        // A code request needs a valid phone number and a non-empty image code; checkAccountInput
        // also stores that image code for syncIdentifying.
        if (checkAccountInput()) {
            syncIdentifying();
        }
    }

    @OnClick(R.id.tv_voice_verify_code)
    public void voiceVerifyCodeonClick(View view) {// 语音验证码
        LogUtils.i("voiceVerifyCodeonClick");
        if (checkAccountInput()) {
            // 设置不能点击，让文字变灰色
            tvVoiceVerifyCode.setOnClickListener(null);
            tvVoiceVerifyCode.setText("请接听红圈营销的来电");
            tvVoiceVerifyCode.setTextColor(Color.parseColor("#CADAEC"));

            // 发起语音请求
            String accountNumber = telNumber.getText().toString().trim();
            syncVoiceIdentifying(accountNumber);
        }
    }

    @OnClick(R.id.invitation_code_img)
    public void invitationCodeImgClick(View view) {
        UserTrackLogger.recordTitleClick("bz");

        Intent intent = new Intent(this, InvitationCodeDescActivity.class);
        // The value 1 tells the description page which caller opened it.
        intent.putExtra("class", 1);
        startActivity(intent);
    }

    @OnClick(R.id.iv_img_verify_code)
    public void refreshImgVerifyCode(View view) {
        UserTrackLogger.recordTitleClick("hqtpyzm");

        // A new token is made before loading, so the typed code is always checked against the
        // image that is currently shown.
        mImgVerifyCodeToken = RandomUtils.randomString(15); // 生成token
        etImgVerifyCode.setText("");//清空图片输入框
        loadImageVerifyCode(this, mImgVerifyCodeToken, ivImgVerifyCode);//加载图片验证码
        // Marks the new image code as unused so that changing the receive method does not reload
        // it again.
        mIsVerifyCodeValid = true;// 两个验证码都刷新
    }

    private void tryRefreshVerifyCode() {
        // Reloads only after a code was sent with the current image, because the server-side
        // pairing is spent by then.
        if (!mIsVerifyCodeValid)
            refreshImgVerifyCode(new View(this));
    }

    @OnClick(R.id.tv_verify_code)
    public void showReceiveMethodDialog(View none) {
        MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setItems(mReceiveMethods).setOnMenuClickListener(new MenuDialog.MenuClickListener() {
            @Override
            public void onMenuClick(String text, int position) {
                // Choosing the item that is already active does nothing, so the image code is
                // kept.
                if (position != mReceiveMethod) {
                    mReceiveMethod = position;
                    tvVerifyCode.setText(mReceiveMethods[mReceiveMethod]);
                    tryRefreshVerifyCode(); // 切换时，图形验证码要失效过期
                }
            }
        }).show();
    }

    /**
     * 方法功能：检查输入的账号是否有效
     */
    private boolean checkAccountInput() {
        // Checks in order: phone present, phone valid, then image code present, and shows a toast
        // for the first one that fails. The image code is read only after the phone passes both
        // checks.
        boolean valid = false;
        String telNumberStr = telNumber.getText().toString();

        // 检测输入的电话
        if (TextUtils.isEmpty(telNumberStr)) {
            showToastInfo(getResources().getString(R.string.splash_tel_number));
        } else if (!ImageUrlHelper.isValidPhoneNumber(telNumberStr)) {
            showToastInfo(getResources().getString(
                    R.string.splash_tel_number_error));
        } else {
            // 检测图片验证码
            mImgVerifyCode = getImgVerifyCode();
            if (TextUtils.isEmpty(mImgVerifyCode)) {
                showToastInfo(getResources().getString(R.string.qingshurutupianyanzhengma));
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private String getImgVerifyCode() {
        return etImgVerifyCode.getText().toString().trim();
    }

    private void showToastInfo(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        if (!(toast instanceof Toast)) {

            toast.show();
        }else{
            VdsAgent.showToast(toast);
        }

    }

    private void syncIdentifying() { //发送短信验证码
        mIdentityInfo = getResources().getString(
                R.string.splash_reget_identifying);

        UserLoginApi userLoginApi = new UserLoginApi(this, mHandler);
        String type;
        // Maps mSrcFlag to the request type: 1 to resetpw, 2 to isExp, any other value to
        // register.
        if (mSrcFlag == 1) { // 修改密码
            type = "resetpw";
        } else if (mSrcFlag == 2) {// 体验
            type = "isExp";
        } else {
            type = "register";
        }

        VerifyCodeType verifyCodeType;
        if (mReceiveMethod == RECEIVE_BY_SMS) {
            verifyCodeType = VerifyCodeType.SMS; // 短信方式
        } else {
            verifyCodeType = VerifyCodeType.VOICE; // 语音方式
        }

        // Sends phone, flow type, delivery type, image code and its token; the reply goes to
        // mHandler and then to dealWithResponse.
        userLoginApi.sendSmsCodeByVerifyCode(telNumber.getText().toString(), type, verifyCodeType.getType(), mImgVerifyCode, mImgVerifyCodeToken);
    }

    /**
     * Unlike syncIdentifying, this sends only the phone and flow type with no image code or token.
     * Its reply also goes to mHandler, so a success starts the same countdown on the request
     * button.
     */
    private void syncVoiceIdentifying(String accountNumber) {
        mIdentityInfo = getResources().getString(
                R.string.splash_reget_identifying);
        UserLoginApi userLoginApi = new UserLoginApi(this, mHandler);
        String type;
        if (mSrcFlag == 1) { // 修改密码
            type = "resetpw";
        } else if (mSrcFlag == 2) {// 体验
            type = "isExp";
        } else {
            type = "register";
        }
        userLoginApi.sendSmsCode(accountNumber, type);
    }

    /**
     * Also requires a valid phone and image code, then checks the SMS code field. An empty code
     * shows an inline message in timeView instead of a toast.
     */
    private void checkInputData() {//校验验证信息，跳转到下一页
        if (checkAccountInput()) {
            String identifyNumber = verifyCodeInput.getText().toString();

            //验证码输入是不为空
            if (TextUtils.isEmpty(identifyNumber)) {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(getResources().getString(R.string.log_in_identify_no_null));
            } else {
                timeView.setVisibility(View.INVISIBLE);
                // Stays disabled until smsCodeCheckHandler gets a reply.
                nextStepBtn.setEnabled(false);
                // The reply goes to smsCodeCheckHandler, which re-enables the next button.
                UserLoginApi userLoginApi = new UserLoginApi(this, smsCodeCheckHandler);
                // Stored in a field so startExperiencePage can forward it after the asynchronous
                // check succeeds.
                invitationCode = registerInvitationCode.getText().toString();
                // 校验短信验证码
                userLoginApi.checkSmsCode(telNumber.getText().toString(), identifyNumber, invitationCode);

            }
        }
    }

    private void checkSmsCodeSuccessAndSkipTo() {

        //保存注册手机号
        AccountPrefs.savePhoneNumber(telNumber.getText().toString());

        // Any flag other than 1, including the default registration value 0, leads to the
        // experience page. This screen is not finished, so Back returns to it.
        if (mSrcFlag == 1) { // 1 修改密码 2 体验
            // 跳转到设置密码页
            startSettingPwdActivity();
        } else {
            // 跳转到体验页
            startExperiencePage();
        }
    }

    private void startExperiencePage() {
        // Saves the account as the logged-in one before opening the experience page.
        UserSession.saveAccount(telNumber.getText().toString()); // 记住登陆的账号

        Intent intent = new Intent(this, ExperienceStartPage.class);
        intent.putExtra("invitationCode", invitationCode);
        startActivity(intent);
    }

    private void startSettingPwdActivity() {
        Intent intent = new Intent(this, SettingPasswordActivity.class);
        // The flag is passed on so the next page knows which flow it belongs to, together with the
        // verified code as typed.
        intent.putExtra(INTENT_NUMBER, telNumber.getText().toString());
        intent.putExtra("SKIP_ACTIVITY_FLAG", mSrcFlag);
        intent.putExtra("ACCOUNT_NUMBER", telNumber.getText().toString());
        intent.putExtra("IDENTIFY_CODE", verifyCodeInput.getText().toString());
        startActivity(intent);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The slideUp guard makes the collapse and video hiding happen only once for this screen.
        if (hasFocus && !slideUp) {
            contentSlideUp();
            slideUp = true;

            videoPlayer.setVisibility(View.GONE);
        }
    }

    private boolean slideUp = false;

    /**
     * Animates the banner height from its full value to 0 over 500 ms; for example, with a height
     * of 600 px, a value of 0.5 gives 300 px, and the banner ends at 0 px.
     */
    private void contentSlideUp() {
        // The height is read once before the animation, because each update shrinks the live
        // layout height.
        final int height = viewpagerlayout.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);

        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = viewpagerlayout.getLayoutParams();
                layoutParams.height = (int) (currentValue * height);
                viewpagerlayout.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.start();
    }

    private void loadImageVerifyCode(Activity activity, String mTimeStamp,
                                     ImageView draweeView) {

        // For example, token abc becomes {"env":"abc"}, which is URL-encoded into the
        // userLoginReqStr query value.
        Map<String, String> map = new HashMap<String, String>();
        map.put("env", mTimeStamp);
        String jsonStr = new Gson().toJson(map);
        jsonStr = URLEncoder.encode(jsonStr);
        String url = AppConfig.getServerUrl() + "userlogin/getVerifyCodeImg.do?userLoginReqStr=" + jsonStr;

        SOSApplication.getGlobalImageLoader().displayImage(url, draweeView
                , getDisplayImageOptions());
    }

    /**
     * Memory and disk caching are off so that each new token URL is fetched fresh; the refresh
     * icon shows while loading, for an empty URI and on failure.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        return
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_refresh)
                        .showImageForEmptyUri(R.drawable.icon_refresh)
                        .showImageOnFail(R.drawable.icon_refresh).cacheInMemory(false)
                        .cacheOnDisc(false).bitmapConfig(Bitmap.Config.ARGB_8888)
                        .considerExifParams(true).build();
    }

    /**
     * Supplies the three banner pages; bannerImages and bannerColors are parallel arrays and must
     * stay the same length.
     */
    private class BannerAdapter extends BaseAdapter {
        private final int[] bannerImages = new int[]{
                R.drawable.experience_banner_1,
                R.drawable.experience_banner_2,
                R.drawable.experience_banner_3
        };

        private final int[] bannerColors = new int[]{
                Color.parseColor("#50a2ff"),
                Color.parseColor("#66d0f0"),
                Color.parseColor("#8055ff")
        };

        private LayoutInflater inflater;

        public BannerAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return bannerImages.length;
        }

        @Override
        public Object getItem(int position) {
            // The modulo keeps any position inside the arrays; for example, position 4 maps to
            // index 1.
            return position % bannerImages.length;
        }

        @Override
        public long getItemId(int position) {
            return position % bannerImages.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled page view when one is given and inflates a new one only when none
            // is supplied.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.viewflow_image_item,
                        null);
            }

            LinearLayout rootLayout = (LinearLayout) convertView
                    .findViewById(R.id.rootLayout);

            // Each page gets the background color at the same index as its image, so page 0 pairs
            // banner_1 with the first color.
            rootLayout.setBackgroundColor(bannerColors[position
                    % bannerColors.length]);

            ImageView imgView = (ImageView) convertView
                    .findViewById(R.id.imgView);
            imgView.setImageResource(bannerImages[position
                    % bannerImages.length]);

            return convertView;
        }
    }
}
