/*
 * Collects a new password for the account passed in by intent, then either hands it to the profile
 * screen or submits a password reset, depending on the SKIP_ACTIVITY_FLAG extra. The next button
 * runs a 6 to 20 character length check before choosing the path. The reset path disables the
 * button, shows a progress dialog and sends a JSON request through UserLoginApi with mHandler.
 * PasswordHandler receives the outcome as a Message. It restores the button and dialog, then
 * either parses the server reply in dealWithResponse or shows a network error toast.
 */
package com.talnodex.user.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.util.DeviceInfo;
import com.talnodex.splash.AccountRequestHandler;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *
填写密码界面
 */
@NickName("szmm")
@ContentView(R.layout.splash_setting_password_activity)
public class SettingPasswordActivity extends UserTrackActivity {

    @ViewInject(R.id.top_activity_name)
    private TextView activityName;

    @ViewInject(R.id.top_activity_call_back)
    private TextView leftBack;

    @ViewInject(R.id.top_left_Btn)
    private ImageView topLeftBtn;

    @ViewInject(R.id.top_right_btn)
    private Button topRightBtn;

    @ViewInject(R.id.splash_account_number)
    private TextView accountNumText;

    @ViewInject(R.id.splash_password_next)
    private Button splash_password_next;

    @ViewInject(R.id.show_password)
    private ImageView show_password;

    @ViewInject(R.id.splash_input_passwords)
    private EditText passwordInput;

    /**
     * A value of 0 means new registration; any other value takes the reset path in
     * checkPasswordAndJumpActivity.
     */
    private int srcFlag; // 重置密码标记

    /**
     * Starts false because the field begins in hidden-password mode; switchPasswordVisibility
     * flips it together with the input type and icon.
     */
    private boolean passwordVisibile = false;

    private String accountNumber;

    private String identifyCode; // 验证码

    /**
     * Passed to UserLoginApi so the reset result comes back as a Message to PasswordHandler.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything can trigger resetPasswordCommit, which hands this handler to
        // UserLoginApi.
        mHandler = new PasswordHandler(this);
        // Fills the @ViewInject fields and binds the @OnClick methods; it must run before
        // initIntent, which writes into those views.
        ViewUtils.inject(this);
        initIntent();
        initView();
    }

    private void initIntent() {
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, so a bare launch follows the registration path.
        srcFlag = intent.getIntExtra("SKIP_ACTIVITY_FLAG", 0);
        identifyCode = intent.getStringExtra("IDENTIFY_CODE");
        accountNumber = intent.getStringExtra("ACCOUNT_NUMBER");

        accountNumText.setText(accountNumber);
        activityName.setText(getResources().getString(R.string.splash_setting_password));
        leftBack.setText(getResources().getString(R.string.splash_back));
        // Only flag 1 relabels the button; other non-zero flags still reset the password but keep
        // the default label.
        if (1 == srcFlag) {
            splash_password_next.setText(getResources().getString(R.string.reset_password_commit));
        }
    }

    private void initView() {
        topRightBtn.setVisibility(View.INVISIBLE);
    }

    @OnClick(R.id.top_activity_call_back)
    public void backBtnClick(View v) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    /*
     * 跳转到下一个activity
     */
    @OnClick(R.id.splash_password_next)
    public void next(View v) {
        UserTrackLogger.recordTitleClick("xyb");
        checkPasswordAndJumpActivity();
    }

    /*
     * 显示或者隐藏密码
     */
    @OnClick(R.id.show_password)
    public void switchPasswordVisibility(View v) {
        // Swapping between the password and visible-password input variations shows or masks the
        // typed characters without clearing them.
        if (passwordVisibile) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            show_password.setImageResource(R.drawable.password_hide);
            passwordVisibile = false;
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            show_password.setImageResource(R.drawable.password_show);
            passwordVisibile = true;
        }
    }

    /*
     * 检查密码并跳转到下一个activity
     */
    private void checkPasswordAndJumpActivity() {
        Logger.info("TestPassword", "checkPasswordAndJumpActivity");
        String inputPassword = passwordInput.getText().toString();
        // Bounds are inclusive, so 6 and 20 characters pass while 5 or 21 fail; character content
        // is not checked.
        if ((inputPassword.length() < 6) || (inputPassword.length() > 20)) // 密码不符合规范时
        {
            Toast toast = Toast.makeText(SettingPasswordActivity.this, getResources().getString(R.string.splash_password_need_digit),
                    Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast((Toast) toast);
            }
        } else // 符合规范时
        {
            if (srcFlag == 0) // 跳转到完善资料界面
            {
                startSettingActivity();
            } else {
                resetPasswordCommit();
            }
        }

    }

    /*
     * 重置密码提交
     */
    private void resetPasswordCommit() {
        // Disabled so repeated taps cannot send duplicate resets; PasswordHandler re-enables it
        // when any reply message arrives.
        splash_password_next.setEnabled(false);
        DialogHelper.getInstance(this).showProgress(
                SettingPasswordActivity.this.getResources().getString(R.string.setting_password));
        JSONObject object = new JSONObject();
        try {
            String deviceId = DeviceInfo.getDeviceId(getApplicationContext());
            object.put("deviceId", deviceId);
            object.put("account", accountNumber);
            object.put("password", ImageUrlHelper.encodePassword(passwordInput.getText().toString()));
            object.put("verificationCode", identifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns at once; the result arrives later on mHandler.
        new UserLoginApi(this, mHandler).resetPassword(object);
    }

    /*
     * 跳转到完善资料界面
     */
    private void startSettingActivity() {
        Intent intent = new Intent(SettingPasswordActivity.this, SettingSelfInformationActivity.class);
        intent.putExtra("ACCOUNT_NUMBER", accountNumber);
        intent.putExtra("IDENTIFY_CODE", identifyCode);
        // The plain password is forwarded; SettingSelfInformationActivity encodes it when it
        // builds its request.
        intent.putExtra("PASSWORD", passwordInput.getText().toString());
        startActivity(intent);
    }

    /*
     * 按一定样式显示提示信息
     */
    private void showToastInfo(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        if (!(toast instanceof Toast)) {
            toast.show();
        } else {
            VdsAgent.showToast((Toast) toast);
        }
    }

    /**
     * Parses the reset reply. Results "0" and "1" both open LoginActivity with a success toast,
     * and any other result shows a failure toast. Empty content, a missing "result" key or
     * unparsable JSON produce no visible response.
     */
    private void dealWithResponse(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                if (object.has("result")) {
                    // Using toString lets a numeric 0 and the string "0" both match the
                    // comparisons below.
                    String resultStr = object.get("result").toString();
                    if ("0".equals(resultStr)) // 重置成功
                    {
                        startActivity(new Intent(SettingPasswordActivity.this, LoginActivity.class));
                        showToastInfo("密码修改成功");
                    } else if ("1".equals(resultStr))
                    {
                        startActivity(new Intent(SettingPasswordActivity.this, LoginActivity.class));
                        showToastInfo("密码修改成功");
                    } else {
                        // 其它原因，提示验证失败
                        showToastInfo("验证失败");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void enableConfirmButton() {
        splash_password_next.setEnabled(true);
    }

    /**
     * Holds the activity weakly so a pending reply does not keep a finished screen in memory; if
     * the activity is already collected, the message is dropped.
     */
    private static class PasswordHandler extends Handler {
        private WeakReference<SettingPasswordActivity> activityRef;

        public PasswordHandler(SettingPasswordActivity activity) {
            activityRef = new WeakReference<SettingPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingPasswordActivity activity = activityRef.get();
            if (activity != null) {
                // Runs before the switch, so every message, including an unrecognised what value,
                // restores the button and removes the progress dialog.
                activity.enableConfirmButton();
                DialogHelper.getInstance(activity).dismissProgress();
                switch (msg.what) {
                    case AccountRequestHandler.GET_DATA_SUCCESS: // 请求成功
                        activity.dealWithResponse((String) msg.obj);
                        break;
                    case AccountRequestHandler.GET_DATA_TIMEOUT: // 超时
                        activity.showToastInfo(activity.getResources().getString(R.string.log_in_time_out));
                        break;
                    case AccountRequestHandler.GET_DATA_ERROR: // 网络错误
                        activity.showToastInfo(activity.getResources().getString(R.string.log_in_net_error));
                        break;
                    case AccountRequestHandler.GET_DATA_NONET: // 无网络
                        activity.showToastInfo(activity.getResources().getString(R.string.log_in_no_net));
                        break;
                }
            }
        }
    }

}
