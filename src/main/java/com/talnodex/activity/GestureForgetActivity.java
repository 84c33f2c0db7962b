/*
 * Confirms the user's identity with the account login password when the gesture pattern is
 * forgotten, then leads to setting a new pattern or to gesture management. The verify button runs
 * loginV40, which checks a per-account lockout kept by GesturePasswordUtil, encodes the typed
 * password and sends a login request through UserLoginApi. Results come back as messages to
 * mHandler, which re-enables the button, dispatches on msg.what and dismisses the progress dialog.
 * dealWithResponse parses the server JSON, counts failures against the account, and on success
 * clears that state and routes by the PARAM_INTENT_CODE extra.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.user.LoginUtil;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.setting.GestureManagerActivity;
import com.talnodex.util.GesturePasswordUtil;
import com.talnodex.util.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout comes from this annotation through ViewUtils.inject in onCreate; getLayout returns
 * the same id.
 */
@ContentView(R.layout.activity_gesture_forget)
@NickName("sfyz")
public class GestureForgetActivity extends BaseActivity {

    @ViewInject(R.id.top_activity_call_back)
    private TextView leftBack;

    @ViewInject(R.id.password)
    private EditText password;

    @ViewInject(R.id.top_right_btn)
    private Button topRightBtn;

    @ViewInject(R.id.top_activity_name)
    private TextView activityName;

    @ViewInject(R.id.go_back)
    private TextView go_back;

    @ViewInject(R.id.top_left_Btn)
    private ImageView topLeftBtn;


    @ViewInject(R.id.verify)
    private Button verify;


    /**
     * accountValue is captured on each attempt and reused by dealWithResponse, so failures are
     * counted against the account that sent the request.
     */
    private String accountValue, passwordValue;

    /**
     * GestureVerifyActivity sends 5 here when it was itself opened with code 5; otherwise the
     * value is -1.
     */
    private int mParamIntentCode;
    /**
     * Passed on to GestureEditActivity as GESTURE_PASSWORD_NEXT, which hands it back to the verify
     * screen.
     */
    private int mParamIntentCodeNext;

    private GesturePasswordUtil gesturePasswordUtil = new GesturePasswordUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields; the two calls after it would hit null fields if it ran
        // later.
        ViewUtils.inject(this);
        topRightBtn.setVisibility(View.INVISIBLE);
        activityName.setText("身份验证");

        mParamIntentCode = getIntent().getIntExtra("PARAM_INTENT_CODE", -1);
        mParamIntentCodeNext = getIntent().getIntExtra("GESTURE_PASSWORD_NEXT", -1);
    }

    @OnClick(R.id.top_activity_call_back)
    public void backBtnClick1(View view) {
        /** 用户点击--返回 */
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    @OnClick(R.id.go_back)
    public void backBtnClick2(View view) {
        /** 用户点击--返回 */
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    @OnClick(R.id.verify)
    public void verify(View view) {
        UserTrackLogger.recordTitleClick("xyb");
        loginV40();
    }


    private void loginV40() {

        accountValue = UserSession.getAccount();
        passwordValue = password.getText().toString();

        // The lockout is looked up by account, and no request is sent while it holds.
        if (gesturePasswordUtil.isPasswordFrozen(accountValue, this)) {
            showToastInfo("密码错误次数已达5次冻结中，请10分钟后再次尝试!");
        } else {


            // An empty password is rejected locally: no request is sent, no failure is counted and
            // the button stays enabled.
            if (TextUtils.isEmpty(passwordValue)) {
                Toast t = Toast.makeText(this, getResources().getString(R.string.log_in_input_password), Toast.LENGTH_SHORT);
                if (!(t instanceof Toast)) {
                    t.show();
                } else {
                    VdsAgent.showToast(t);
                }
                return;
            }

            // Disabled until mHandler receives any message, so a second tap cannot send a second
            // request while one is pending.
            verify.setEnabled(false);
            /* 创建并显示加载动画 */
            createProgress(getResources().getString(R.string.log_in_show_progress_tips),
                    getResources().getString(R.string.check_in_show_progress_msg));
            /* 初始化登录JSON数据 */
            JSONObject json = LoginUtil.buildLoginJson(context, accountValue, ImageUrlHelper.encodePassword(passwordValue), false);
            UserLoginApi api = new UserLoginApi(this, mHandler);
            /* 请求登录 */
            api.login(json);
        }

    }

    /**
     * Every message re-enables the verify button and, after the switch, dismisses the progress
     * dialog, including a msg.what not listed in a case.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            verify.setEnabled(true);
            switch (msg.what) {
                case 417793:
                    // The response body arrives as a String in msg.obj.
                    dealWithResponse((String) msg.obj);
                    break;
                case 417794:
                    showToastInfo(getResources().getString(R.string.log_in_time_out));
                    break;
                case 417795:
                    showToastInfo(getResources().getString(R.string.log_in_net_error));
                    break;
                case 417796:
                    showToastInfo(getResources().getString(R.string.log_in_no_net));
                    break;
                // This case opens LoadingActivity and closes this screen without going through
                // dealWithResponse.
                case 417798:
            /* 登录成功,进入LoadingActivity */
                    Intent intent = new Intent(GestureForgetActivity.this, LoadingActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 417799:
                    String msgFailure = (String) msg.obj;
                    showToastInfo(msgFailure);
                    break;
            }
            dissmissProgress();
        }
    };

    private void dealWithResponse(String response) {
        // An empty or null body returns silently: no toast and no failure counted.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        JSONObject result;
        // Defaults to "" so a response without a "result" key is treated as a failure below.
        String resultStatus = "";
        String resultDesc = "";
        try {
            result = new JSONObject(response);
            if (result.has("result")) {
                resultStatus = result.get("result").toString();
            }

            if (result.has("desc")) {
                resultDesc = result.get("desc").toString();
            }
            // 响应中含有IM密码，只记录结果码
            Logger.info("GestureForgetActivity", "login result: " + resultStatus);


            // Any status other than "0" or "1" counts as a failure. With four earlier failures the
            // count becomes 5, is stored, and the lockout message is shown; with one earlier
            // failure it becomes 2 and the server's "desc" is shown, unless the account is already
            // frozen.
            if (!"0".equals(resultStatus) && !"1".equals(resultStatus)) {
                int logFailCount = gesturePasswordUtil.getPasswordFailedCount(accountValue, this);
                logFailCount++;
                gesturePasswordUtil.recordPasswordFailure(accountValue, this, logFailCount);
                if (logFailCount < 5 && !gesturePasswordUtil.isPasswordFrozen(accountValue, this)) {
                    showToastInfo(resultDesc);
                } else {
                    showToastInfo("您输入密码错误次数已达5次，请10分钟后再次尝试");
                }
            } else {
                // Success clears the per-account failure state before routing.
                gesturePasswordUtil.resetPasswordState(accountValue, this);
                // 判断是否跳转到 手势密码管理页
                if (mParamIntentCode == 5) {
                    // Code 5 disables the gesture before opening the management screen, instead of
                    // asking for a new pattern.
                    new GesturePasswordUtil().setGestureEnabled(this, false);
                    Intent intent = new Intent(this, GestureManagerActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    //跳转到去手势密码设置页面页
                    Intent intent = new Intent(GestureForgetActivity.this, GestureEditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // from=1 makes GestureEditActivity open GestureVerifyActivity in a cleared
                    // task once the new pattern is saved.
                    intent.putExtra("from", 1);
                    intent.putExtra("GESTURE_PASSWORD_NEXT", mParamIntentCodeNext);
                    startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not valid JSON is reported with the network-error text and no failure
            // is counted.
            showToastInfo(getResources().getString(R.string.log_in_net_error));
            return;
        }
    }

    /**
     * Shows msg as a long toast through VdsAgent.showToast.
     */
    private void showToastInfo(String msg) {
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (!(t instanceof Toast)) {
            t.show();
        } else {
            VdsAgent.showToast(t);
        }
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public int getLayout() {
        return R.layout.activity_gesture_forget;
    }

}
