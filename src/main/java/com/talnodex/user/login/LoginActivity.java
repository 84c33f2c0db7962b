/*
 * Drives phone-and-password sign-in and a separate device check for the v3.0 edition. A login
 * click checks the per-phone freeze state and the inputs, shows a progress dialog, and sends the
 * request through UserLoginApi. Replies come back to loginHandler as messages. handleLoginResult
 * then sorts the reply three ways: a formal user has session, config, authority, IM and reminder
 * data stored before the main page opens; an experience user goes to the experience start page;
 * anything else counts as a failed password attempt. The device check goes through
 * DeviceValidator, and LoginCallback posts its outcome to the same handler.
 */
package com.talnodex.user.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.common.ExitManager;
import com.talnodex.log.Logger;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.http.RequestHandle;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.sales.R;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.user.LoginUtil;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ExperienceStartPage;
import com.talnodex.user.register.GetVerifyCodeActivity;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.devicevalidity.DeviceValidator;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.GesturePasswordUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.DiskCache;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.splash.AccountRequestHandler;
import com.ixnofen.push.api.PushServiceHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
@NickName("dl")
public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private EditText telEdit;
    private EditText passwordEdit;
    private ImageView telClearImage;

    private Button loginButton;

    /**
     * Set in onCreate from the "isFromWelCome" extra, defaulting to false. When it is false, both
     * the back text and the back key exit the whole app through ExitManager instead of just
     * closing this page.
     */
    private boolean fromWelcome;

    /**
     * Captured on each login click and read later by the asynchronous reply handling and
     * LoginCallback, so these hold the values of the most recent attempt.
     */
    private String phone;
    private String password;

    /**
     * Handle of the running login request. Only the USER_CANCEL message, posted by the progress
     * dialog's back key, cancels it.
     */
    private RequestHandle loginTask;

    /**
     * Tracks failed password counts and the freeze state per phone number; doLogin checks it, and
     * handleLoginResult resets or increments it.
     */
    private GesturePasswordUtil passwordLockHelper = new GesturePasswordUtil();

    @Override
    public void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromWelcome = getIntent().getBooleanExtra("isFromWelCome", false);
    }

    @Override
    public void initView() {
        leftText = (TextView) findViewById(R.id.top_left_text);
        rightText = (TextView) findViewById(R.id.top_right_text);
        titleText = (TextView) findViewById(R.id.top_activity_name);

        leftText.setText(getResources().getString(R.string.register_back));

        rightText.setVisibility(View.GONE);
        titleText.setText(getResources().getString(R.string.login));

        telEdit = (EditText) findViewById(R.id.log_in_tel);
        passwordEdit = (EditText) findViewById(R.id.log_in_passwords);
        telClearImage = (ImageView) findViewById(R.id.log_in_tel_del);
        telClearImage.setOnClickListener(this);

        // 开始登陆
        loginButton = (Button) findViewById(R.id.log_in_btn);
        TextView forgetPasswordButton = (TextView) findViewById(R.id.log_in_forget_password);
        TextView mCheckV30 = (TextView) findViewById(R.id.log_in_check_v30);
        leftText.setOnClickListener(this);

        rightText.setOnClickListener(this);

        loginButton.setOnClickListener(this);

        // 跳转到忘记密码页面
        forgetPasswordButton.setOnClickListener(this);

        telEdit.addTextChangedListener(this);

        // 如果已经登录的用户是手机号登录，再次登录则默认填充手机号码
        if (UserSession.isPhoneLogin()) {
            String phoneNum = UserSession.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNum)) {
                telEdit.setText(phoneNum);
            }
        }

        telEdit.setFocusable(true);
        telEdit.setFocusableInTouchMode(true);
        telEdit.requestFocus();
        // The keyboard is requested 300 ms later from a one-shot Timer thread rather than at once.
        // The task cancels its Timer, so the thread ends after it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                InputMethodManager inputManager =
                        (InputMethodManager) telEdit.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(telEdit, 0);
            }
        }, 300);

        // v3.0检测
        mCheckV30.setOnClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.splash_log_in_activity;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果用户按下返回键 说明用户要退出应用
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!fromWelcome) {
                ExitManager.getInstance().exitApp();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                UserTrackLogger.recordTitleClick("fh");
                goBack();
                break;
            case R.id.top_right_text:
                UserTrackLogger.recordTitleClick("zc");
                openRegister();
                break;
            case R.id.log_in_btn:
                UserTrackLogger.recordTitleClick("dl");
                doLogin();
                break;
            case R.id.log_in_tel_del:
                UserTrackLogger.recordTitleClick("qkdlzh");
                // Clears the stored session phone number as well as the field, so a later visit is
                // not prefilled. This is the only place the clear icon is hidden again.
                telEdit.setText("");
                UserSession.setPhoneNumber("");
                telClearImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.log_in_forget_password:
                UserTrackLogger.recordTitleClick("wjmm");
                toResetPassword();
                break;
            case R.id.log_in_check_v30:
                startCheckV30();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // 强制关闭所有弹窗
        DialogHelper.getInstance(this).dismissAll();
        super.onDestroy();
    }

    /**
     * Same rule as the back key: outside the welcome flow the whole app exits, otherwise only this
     * page closes.
     */
    private void goBack() {
        if (!fromWelcome) {
            ExitManager.getInstance().exitApp();
        } else {
            this.finish();
        }
    }

    private void openRegister() {
        // The same activity serves both registration and password reset; flag 0 here, while
        // toResetPassword passes 1 together with title texts.
        Intent intent = new Intent(this, GetVerifyCodeActivity.class);
        intent.putExtra("SKIP_ACTIVITY_FLAG", 0);
        startActivity(intent);
    }

    // 登录处理
    private void doLogin() {
        // The freeze check runs before the empty-input checks, so a frozen number is refused even
        // before the password is looked at.
        phone = telEdit.getText().toString();
        password = passwordEdit.getText().toString();

        // 检查是否锁定
        if (passwordLockHelper.isPasswordFrozen(phone, this)) {
            showToast("密码错误次数已达5次冻结中，请10分钟后再次尝试!");
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            showToast(getResources().getString(R.string.splash_tel_number));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showToast(getResources().getString(R.string.log_in_input_password));
            return;
        }

        // Disabled to block duplicate submits; loginHandler re-enables it as its first step for
        // every message it receives, whatever the outcome.
        loginButton.setEnabled(false);
        final Dialog progressDialog = DialogHelper.getInstance(this)
                .showProgressDialog(getResources().getString(R.string.log_in_show_progress_tips),
                        getResources().getString(R.string.log_in_show_progress_msg));
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back posts USER_CANCEL and dismisses. Any other key returns true and is
                // consumed, so the dialog ignores it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    loginHandler.sendEmptyMessage(AccountRequestHandler.USER_CANCEL);
                    progressDialog.dismiss();
                    return false;
                }
                return true;
            }
        });

        // The password is sent only in its encoded form, and the formal-user branch stores that
        // same encoded value in UserSession.
        JSONObject loginData = LoginUtil.buildLoginJson(this, phone,
                ImageUrlHelper.encodePassword(password), true);
        UserLoginApi loginApi = new UserLoginApi(this, loginHandler);
        // Kept so the USER_CANCEL branch of loginHandler can cancel the request when the dialog's
        // back key is pressed.
        loginTask = loginApi.login(loginData);
    }

    private void startCheckV30() {
        // The progress shown here is closed by loginHandler's dissmissProgress once LoginCallback
        // posts any result.
        createProgress(getResources().getString(R.string.log_in_show_progress_tips),
                getResources().getString(R.string.log_in_show_progress_msg));
        DeviceValidator validator = new DeviceValidator(getApplicationContext(), new LoginCallback());
        validator.validate();
    }

    private void toResetPassword() {
        // 跳转到获取手机验证码界面
        Logger.info("Test", "toResetPassword");
        Intent intent = new Intent();
        intent.setClass(this, GetVerifyCodeActivity.class);
        intent.putExtra("SKIP_ACTIVITY_FLAG", 1);
        intent.putExtra("SKIP_ACTIVITY_NAME",
                getResources().getString(R.string.log_in_find_password));
        intent.putExtra("SKIP_ACTIVITY_TOP_NAME",
                getResources().getString(R.string.splash_login));
        startActivity(intent);
    }

    /**
     * Returns true when the stored owner flag or department code is non-empty and differs from the
     * new one; an empty stored value counts as unchanged. For example, stored "1" against new "0"
     * gives true, while stored "" against any value falls through to the dept check. It must run
     * before the new values are written to UserSession.
     */
    private boolean checkAuthorityChanged(String isOwner, String dptCode) {
        boolean result = true;
        String pastIsOwner = UserSession.getIsOwner();
        String pastDptCode = UserSession.getDptCode();
        Logger.debug("TestAuthority",
                pastIsOwner + ", " + isOwner + ",,," + pastDptCode + ", " + dptCode);
        if (!TextUtils.isEmpty(pastIsOwner) && !pastIsOwner.equals(isOwner)) {
            Logger.debug("TestAuthority", "AuthorityChanged4");
        } else if (!TextUtils.isEmpty(pastDptCode) && !pastDptCode.equals(dptCode)) {
            Logger.debug("TestAuthority", "AuthorityChanged5");
        } else {
            Logger.debug("TestAuthority", "AuthorityChanged6");
            result = false;
        }
        return result;
    }

    /**
     * Runs on the main thread for both the login request and the device check. After its switch it
     * dismisses the progress at the end of each message.
     */
    private Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            loginButton.setEnabled(true);
            switch (msg.what) {
                case AccountRequestHandler.GET_DATA_SUCCESS:

                    handleLoginResult((String)msg.obj);

                    break;
                case AccountRequestHandler.GET_DATA_ERROR:
                    showToast(getResources().getString(
                            R.string.log_in_net_error));
                    break;
                case AccountRequestHandler.GET_DATA_TIMEOUT:
                    showToast(getResources().getString(
                            R.string.log_in_time_out));
                    break;
                case AccountRequestHandler.USER_CANCEL:
                    showToast(getResources().getString(
                            R.string.log_in_cancel));
                    // Cancels the request stored by doLogin, so a reply that arrives late is not
                    // processed.
                    loginTask.cancel(true);
                    break;
                case AccountRequestHandler.GET_DATA_NONET:
                    showToast(getResources().getString(
                            R.string.log_in_no_net));
                    break;
                case AccountRequestHandler.LOGIN_V30_SUCCESS:
                    // Device check passed: go straight to the loading page and close login.
                    Intent intent = new Intent(LoginActivity.this, LoadingActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case AccountRequestHandler.LOGIN_V30_FAIURE:
                    String errorStr = (String) msg.obj;
                    showToast(errorStr);
                    break;
                default:
                    break;
            }
            dissmissProgress();
        }
    };

    /**
     * A "result" of "0" means a formal user and "1" an experience user. Anything else, including a
     * missing field, counts as one failed password attempt. An empty response ends with no toast;
     * a reply that cannot be read shows the network error toast.
     */
    private void handleLoginResult(String jsonResult) {
        // A null or empty reply returns silently; the button has already been re-enabled by the
        // handler.
        if (TextUtils.isEmpty(jsonResult)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonResult);
            String result = "";
            String desc = "";
            if (obj.has("result")) {
                // Using toString means both a numeric 0 and the string "0" match the checks below.
                result = obj.get("result").toString();
            }

            if (obj.has("desc")) {
                desc = obj.get("desc").toString();
            }

            // 响应中含有IM密码，只记录结果码
            Logger.info("Test", "login result: " + result);

            if ("0".equals(result)) {
                // 正式用户
                List<ReportItem> list;

                // The old session is cleared first so no field from a previous account survives.
                // The failed-attempt count for this phone is reset before the new user data is
                // written.
                UserSession.clearSession();
                passwordLockHelper.resetPasswordState(phone, LoginActivity.this);

                UserSession.setUserType(2);
                UserSession.setAccount(phone);
                UserSession.setPassword(ImageUrlHelper.encodePassword(password));
                UserSession.setPhoneNumber(phone);
                UserSession.setFormalUser(true);

                UserInfo userInfo = UserInfo.saveUserInfo(LoginActivity.this, phone, obj);
                // If saveUserInfo returns null, the config update, authority check and owner/dept
                // storage are all skipped, but login still continues.
                if(userInfo != null) {
                    ConfigHandler confHandler = new ConfigHandler(getApplicationContext());
                    confHandler.applyConfigData(userInfo.getConfData());
                }
                IntegralHelper.saveServerIntegral(LoginActivity.this, obj);

                PushServiceHelper.setPermission(LoginActivity.this, true);

                //检查是不是权限变化了
                if (userInfo != null && checkAuthorityChanged(userInfo.getIsOwner(), userInfo.getDptCode())) {
                    UserSession.setAuthorityChanged(true);

                    // This reads the stored owner flag before it is overwritten below, so the
                    // report list is rebuilt only when the previously stored flag is "0".
                    if ("0".equals(UserSession.getIsOwner())) {
                        list = FirstPageHelper.getReportItems();
                        // Work analysis goes in front of the saved first-page reports, and
                        // trajectory, visit rank and new-customer rank are appended after them.
                        list.add(0, new ReportItem(ReportItem.TYPE_WORK_ANALYSIS, null, null, 0));
                        list.add(new ReportItem(ReportItem.TYPE_WORK_TRAJECTORY, null, null, 0));
                        list.add(new ReportItem(ReportItem.TYPE_VISIT_RANK, null, null, 0));
                        list.add(new ReportItem(ReportItem.TYPE_NEW_CUSTOMER_RANK, null, null, 0));

                        FirstPageHelper.saveReportItems(list, false, false);
                    }
                }

                if (userInfo != null) {
                    UserSession.setIsOwner(userInfo.getIsOwner());
                    UserSession.setDptCode(userInfo.getDptCode());

                    UserTrackLogger.recordEventWithValue(userInfo.getEntCode(),  userInfo.getAccount(), "dl", phone);
                }

                String imLoginId = "";
                String imLoginPwd = "";
                // Missing IM fields are stored as empty strings, and the IM login is attempted
                // with them anyway.
                if (obj.has("imLoginId")) {
                    imLoginId = obj.getString("imLoginId");
                }
                if (obj.has("imLoginPwd")) {
                    imLoginPwd = obj.getString("imLoginPwd");
                }
                UserSession.setImLoginId(imLoginId);
                UserSession.setImLoginPwd(imLoginPwd);
                DataSyncManager.loginIm(imLoginId, imLoginPwd, context);

                // The disk cache is cleared before the next page opens, so it cannot show data
                // from another account.
                DiskCache.clearCache();

                enterMainPage();
                setupAttendanceReminder();
            } else if ("1".equals(result)) {
                // 演示用户
                UserSession.clearSession();
                passwordLockHelper.resetPasswordState(phone, LoginActivity.this);

                UserSession.setExperienceAccount(phone);
                UserSession.setExperiencePhone(phone);
                UserSession.setFormalUser(false);
                DiskCache.clearCache();
                UserTrackLogger.recordEventWithValue("演示版", phone, "dl", phone);
                // Unlike the formal branch, this page is not finished here, so it stays on the
                // back stack under the experience page.
                openExperienceStart();
            } else {
                // 密码错误
                UserTrackLogger.recordAction("",phone, "dl");

                // The count is the stored value plus one. For example, a stored 4 becomes 5, which
                // fails the under-5 test and shows the 10-minute lock message instead of the
                // server's desc. A freeze reported by the helper also shows that message
                // regardless of the count.
                int passwordFailedCount = passwordLockHelper
                        .getPasswordFailedCount(phone, LoginActivity.this) + 1;
                passwordLockHelper.recordPasswordFailure(phone, LoginActivity.this,
                        passwordFailedCount);
                if (passwordFailedCount < 5
                        && !passwordLockHelper.isPasswordFrozen(phone, LoginActivity.this)) {
                    showToast(desc);
                } else {
                    showToast("您输入密码错误次数已达5次，请10分钟后再次尝试");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.log_in_net_error));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设定考勤的提醒的数据初始化
    private void setupAttendanceReminder() {
        // If the reminder flag reads false it is set to true, so the "remind" extra sent below
        // carries the flag's value after that step.
        if (!PreferenceHelper.getInstance(context).getBoolean(
                "need_to_remind_attandence_boolean")) {
            PreferenceHelper.getInstance(context).putBoolean(
                    "need_to_remind_attandence_boolean", true);
        }
        String attendance_goto_work_time = PreferenceHelper.getInstance(context)
                .getString("attendance_goto_work_time");
        // Null and empty values are both replaced by the default "5"; existing values are left
        // unchanged.
        if (attendance_goto_work_time == null
                || attendance_goto_work_time.isEmpty()) {
            PreferenceHelper.getInstance(context).putString(
                    "attendance_goto_work_time",
                    "5");
        }
        String attendance_gooff_work_time = PreferenceHelper.getInstance(context)
                .getString("attendance_gooff_work_time");
        if (attendance_gooff_work_time == null
                || attendance_gooff_work_time.isEmpty()) {
            PreferenceHelper.getInstance(context).putString(
                    "attendance_gooff_work_time",
                    "5");
        }
        Intent remindAttendanceService = new Intent(
                "com.talnodex.SET_REMIND_ATTENDANCE_ACTION");
        remindAttendanceService.putExtra("remind", PreferenceHelper.getInstance(context)
                .getBoolean("need_to_remind_attandence_boolean"));
        // Setting the package makes the service intent explicit to this app.
        remindAttendanceService.setPackage(context.getPackageName());
        context.startService(remindAttendanceService);
    }

    private void openExperienceStart() {

        Intent intent = new Intent(this, ExperienceStartPage.class);
        this.startActivity(intent);
    }

    private void enterMainPage() {
        GesturePasswordUtil gesturePasswordUtil = new GesturePasswordUtil();
        // With gesture lock on, the user is sent through GestureVerifyActivity with request code 3
        // and next-step code 10 instead of directly to loading. The login page is finished in both
        // cases.
        if (!gesturePasswordUtil.isGestureEnabled(this)) {
            startActivity(new Intent(this, LoadingActivity.class));
        } else {
            Intent intent = new Intent(this, GestureVerifyActivity.class);
            intent.putExtra("PARAM_INTENT_CODE", 3);
            intent.putExtra("GESTURE_PASSWORD_NEXT", 10);
            startActivity(intent);
        }
        finish();
    }

    private void showToast(String log) {
        Toast toast = Toast.makeText(this, log, Toast.LENGTH_LONG);
        if (toast instanceof Toast)
        {
            VdsAgent.showToast(toast);
        }else
        {
            toast.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String tel = s.toString();
        // The clear icon appears once the text reaches 11 characters; shorter text never hides it
        // here.
        if (!TextUtils.isEmpty(tel) && tel.length() >= 11) {
            telClearImage.setVisibility(View.VISIBLE);
        }
    }

    // v3.0检测的回调
    private class LoginCallback implements DeviceValidator.ValidityListener {
        @Override
        public void onSuccess(String message) {
            // Records the tracking event with the device id and the last entered phone, then
            // forwards the validator's message as the message object.
            UserTrackLogger.recordEventWithValue("",DeviceInfo.getDeviceId((Context) LoginActivity.this),"dl", phone);

            Message msg = loginHandler.obtainMessage();
            msg.what = 417798;
            msg.obj = message;
            loginHandler.sendMessage(msg);
        }

        @Override
        public void onFailure(int statusCode, String message, Throwable error) {
            // No payload is attached; the handler still re-enables the button and dismisses the
            // progress.
            loginHandler.sendEmptyMessage(417795);
        }

        @Override
        public void onError(String error) {
            // 检测V3.0没有通过
            UserTrackLogger.recordAction("",DeviceInfo.getDeviceId((Context) LoginActivity.this),"dl");
            // Push permission is turned off and the user type is set to 0 before the error text is
            // posted for display.
            PushServiceHelper.setPermission(LoginActivity.this, false);
            UserSession.setUserType(0);

            Message msg = loginHandler.obtainMessage();
            msg.what = 417799;
            msg.obj = error;
            loginHandler.sendMessage(msg);
        }
    }
}
