/*
 * Lets a user choose a new password, given the account and old password passed in as the intent
 * extras "account" and "oldPassword". xUtils applies the layout, views and click handlers from the
 * annotations, so ViewUtils.inject must run in onCreate before any field is used. nextBtnClick
 * validates the input locally, shows a progress dialog and sends a JSON request through
 * UserLoginApi, with mHandler as the callback. mHandler dismisses the dialog and routes each
 * outcome, passing parsed replies on to dealWithResponse.
 */
package com.talnodex.userdefined.setting;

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
import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.http.RequestHandle;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@NickName("xmm")
@ContentView(R.layout.activity_reset_password)
public class ResetPasswordActivity extends UserTrackActivity {

    @ViewInject(R.id.splash_input_passwords)
    private EditText inputPassword;

    @ViewInject(R.id.splash_next)
    private Button nextStepBtn;

    @ViewInject(R.id.top_right_btn)
    private Button topRightBtn;

    @ViewInject(R.id.top_left_Btn)
    private ImageView topLeftBtn;

    @ViewInject(R.id.top_activity_name)
    private TextView activityName;

    @ViewInject(R.id.show_password)
    private ImageView show_password;

    @ViewInject(R.id.account)
    private TextView accountNumText;

    @ViewInject(R.id.top_activity_call_back)
    private TextView leftBack;

    /**
     * The most recently submitted new password, kept so that dealWithResponse can store it once
     * the server accepts it.
     */
    private String password;

    private String accountParameter;

    private String passwordParameter;
    private RequestHandle requestHandle;

    /** 是否密码可见 */
    private boolean passwordVisibile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: until injection runs, every @ViewInject field is null and the @OnClick
        // methods are not bound.
        ViewUtils.inject(this);
        topRightBtn.setVisibility(View.INVISIBLE);
        activityName.setText(getResources().getString(R.string.log_in_new_password));
        Intent intent = getIntent();
        accountParameter = intent.getStringExtra("account");
        passwordParameter = intent.getStringExtra("oldPassword");
        accountNumText.setText("手机号码 " + accountParameter);
    }

    @OnClick(R.id.top_activity_call_back)
    public void backBtnClick1(View view) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    @OnClick(R.id.top_left_Btn)
    public void backBtnClick2(View view) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    /**
     * Each tap flips passwordVisibile together with the input type and the eye icon, so the three
     * always agree.
     */
    @OnClick(R.id.show_password)
    public void switchPasswordVisibility(View view) {
        // Both states need the class and variation flags; the visible-password variation turns off
        // masking.
        if (passwordVisibile) {
            inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            show_password.setImageResource(R.drawable.password_hide);
            passwordVisibile = false;
        } else {
            inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            show_password.setImageResource(R.drawable.password_show);
            passwordVisibile = true;
        }

    }

    @OnClick(R.id.splash_next)
    public void nextBtnClick(View view) {
        UserTrackLogger.recordTitleClick("wc");
        password = inputPassword.getText().toString();
        // Checks run in order. Length outside 6 to 20 gives the splash_password_need_digit toast.
        // A password equal to the raw old one gives the same-password toast. Only then does the
        // character rule apply.
        if (password.length() >= 6 && password.length() <= 20) {
            if (password.equals(passwordParameter)) {
                VdsAgent.showToast(Toast.makeText(ResetPasswordActivity.this, "新密码不能和原密码相同！", Toast.LENGTH_SHORT));
            } else {
                //密码只能为6-20位字符串，并且由字母、数字、符号中的任两种及以上组成
                String regex = "^(?![a-zA-Z]+$)(?!\\d+$)(?![!@#$%^&*]+$)[a-zA-Z\\d!@#$%^&*]+$";
                // The lookaheads reject input made only of letters, only of digits or only of
                // !@#$%^&*, and the character class allows nothing else. So "abc123" passes,
                // "abcdef" fails, and "abc 12" fails on the space.
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(password);
                if (!m.matches()) {
                    VdsAgent.showToast(Toast.makeText(ResetPasswordActivity.this, "密码强度不够，需6~20位字母数字组合", Toast.LENGTH_SHORT));
                } else{
                    // The dialog is shown before the request starts. mHandler dismisses it on
                    // whatever message comes back.
                    DialogHelper.getInstance(ResetPasswordActivity.this).show(getResources().getString(R.string.setting_password));
                    JSONObject object = new JSONObject();
                    try {
                        // The new password goes into the body as typed, while the old one goes
                        // through ImageUrlHelper.encodePassword. A JSONException is only printed,
                        // and the request is still sent with whatever fields were already set.
                        object.put("deviceId", DeviceInfo.getDeviceId(getApplicationContext()));
                        object.put("account", accountParameter);
                        object.put("password", password);
                        object.put("oldPassword", ImageUrlHelper.encodePassword(passwordParameter));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // UserLoginApi reports the outcome by posting a message to mHandler, which
                    // receives it on the main thread.
                    UserLoginApi api = new UserLoginApi(this, mHandler);
                    requestHandle = api.resetPasswordForOldPassword(object);
                }
            }
        } else {
            VdsAgent.showToast(Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.splash_password_need_digit), Toast.LENGTH_SHORT));
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This runs for every message, including codes that have no case below. The button and
            // dialog are reset before the outcome is routed.
            nextStepBtn.setEnabled(true);
            DialogHelper.getInstance(ResetPasswordActivity.this).dismiss();
            Intent intent;
            switch (msg.what) {
            case 417793: // 有效响应
                dealWithResponse((String)msg.obj);
                break;
            case 417794: // 请求超时
                showToastInfo(getResources().getString(R.string.log_in_time_out));
                break;
            case 417795: // 网络错误
                showToastInfo(getResources().getString(R.string.log_in_net_error));
                break;
            case 417796: // 无网络
                showToastInfo(getResources().getString(R.string.log_in_no_net));
                break;
            // Here msg.obj carries text that is shown directly. In the next case, LoadingActivity
            // is opened and this page closes.
            case 417799:
                showToastInfo((String)msg.obj);
                break;
            case 417798:
                intent = new Intent(ResetPasswordActivity.this, LoadingActivity.class);
                startActivity(intent);
                finish();
                break;
            }
        }
    };

    private void showToastInfo(String message) {
        VdsAgent.showToast(Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_SHORT));
    }

    /**
     * A null or empty response is ignored without any toast. Only result "0" counts as success: the
     * session keeps the new password, in the form a login stores it, and the page closes. Any other
     * result shows desc, which is empty when the field is absent. Parse errors are only printed.
     */
    private void dealWithResponse(String response) {
        JSONObject jsonObj;
        String result = "";
        String desc = "";
        if (!TextUtils.isEmpty(response)) {
            Logger.debug("", response);
            try {
                jsonObj = new JSONObject(response);
                if (jsonObj.has("result")) {
                    result = jsonObj.get("result").toString();
                }
                if (jsonObj.has("desc")) {
                    desc = jsonObj.get("desc").toString();
                }
                Logger.debug("Test", "login result: " + response);
                // result is read with toString, so a JSON number 0 and a string "0" both count as
                // success. For example, {"result":0} matches but {"result":"00"} does not.
                if ("0".equals(result)) {
                    UserSession.setPassword(ImageUrlHelper.encodePassword(password));
                    showToastInfo("重置密码成功！");
                    finish();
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

}
