/*
 * Second registration step: gathers name, company, industry and email, then registers the account
 * with the account number, verification code and password carried over from the password screen.
 * Fields are prefilled from AccountPrefs, and checkInfo writes each accepted value back there
 * before sending the request through UserLoginApi. The reply reaches mHandler, and
 * dealWithResponse chooses the next screen. On success, it marks the session logged in, saves a
 * UserInfo, opens GestureEditActivity and clears AccountPrefs. Any other result sends the user
 * back to GetVerifyCodeActivity. The industry value comes from a single-choice dialog that reports
 * back through onSelect.
 */
package com.talnodex.user.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.activity.GestureEditActivity;
import com.talnodex.config.account.AccountPrefs;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.user.UserInfo;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.talnodex.splash.AccountRequestHandler;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 补全个人资料界面
 */
@ContentView(R.layout.splash_self_information)
public class SettingSelfInformationActivity extends Activity implements DialogHelper.OnItemSelectListener {

    @ViewInject(R.id.info_name)
    private EditText info_name;

    @ViewInject(R.id.info_company)
    private EditText info_company;

    @ViewInject(R.id.info_industry)
    private TextView info_industry;

    @ViewInject(R.id.info_email)
    private TextView info_email;

    @ViewInject(R.id.splash_info_next)
    private Button splash_info_next;

    /**
     * Industry labels shown in the choice dialog; positions reported by onSelect index into this
     * list.
     */
    private List<String> list;

    /**
     * Selected industry position, passed to the dialog as the preselected item so reopening it
     * shows the last choice.
     */
    private int indexPosition = 0;

    /*
     * 验证码字符串
     */
    private String identifyCode;

    /*
     * 密码字符串
     */
    private String password;

    /*
     * 帐号字符串
     */
    private String accountNumber;

    /**
     * Created with no explicit Looper, so it binds to the thread that constructs the activity.
     * Every message first re-enables the next button and dismisses the progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            splash_info_next.setEnabled(true);
            DialogHelper.getInstance(SettingSelfInformationActivity.this).dismissProgress();
            switch (msg.what) {
                case AccountRequestHandler.GET_DATA_SUCCESS: // 请求成功
                    String contentStr = (String) msg.obj;
                    dealWithResponse(contentStr);
                    break;
                case AccountRequestHandler.GET_DATA_TIMEOUT: // 超时
                    showToastInfo(getResources().getString(R.string.log_in_time_out));
                    break;
                case AccountRequestHandler.GET_DATA_ERROR: // 网络错误
                    showToastInfo(getResources().getString(R.string.log_in_net_error));
                    break;
                case AccountRequestHandler.GET_DATA_NONET: // 无网络
                    showToastInfo(getResources().getString(R.string.log_in_no_net));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must precede initView and initIntent, which both touch injected views; the
        // industry list is built last because it is only read once the dialog opens.
        ViewUtils.inject(this);
        initView();
        initIntent();
        initData();
    }

    public void initData() {
        list = new ArrayList<String>();
        list.add(getResources().getString(R.string.self_info_type_1));
        list.add(getResources().getString(R.string.self_info_type_2));
        list.add(getResources().getString(R.string.self_info_type_3));
        list.add(getResources().getString(R.string.self_info_type_4));
        list.add(getResources().getString(R.string.self_info_type_5));
    }

    public void initView() {
        findViewById(R.id.top_left_Btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.top_activity_call_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.top_right_btn).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.top_activity_name)).setText(getResources().getString(
                R.string.splash_self_info));
    }

    private void initIntent() {
        Intent intent = getIntent();
        this.accountNumber = intent.getStringExtra("ACCOUNT_NUMBER");
        this.identifyCode = intent.getStringExtra("IDENTIFY_CODE");
        this.password = intent.getStringExtra("PASSWORD");

        // AccountPrefs is cleared only after a successful registration, so values saved by
        // checkInfo during a failed attempt reappear here the next time the screen opens.
        info_name.setText(AccountPrefs.getName());
        info_company.setText(AccountPrefs.getCompany());
        info_industry.setText(AccountPrefs.getIndustry());
        info_email.setText(AccountPrefs.getEmail());
    }

    /*
     * 下一步，检查信息并提交到服务器注册
     */
    @OnClick(R.id.splash_info_next)
    public void nextBtnClick(View v) {
        Logger.info("Test", "to checkInfo");
        checkInfo();
    }

    @OnClick(R.id.info_industry)
    public void onIndustryInfoClick(View v) {
        showIndustry();
    }

    /*
     * 显示行业列表
     */
    private void showIndustry() {
        // Uses the parent activity as the dialog host when this screen is embedded in one.
        DialogHelper.getInstance(getParent() != null ? getParent() : this).showSingleChoice(
                getResources().getString(R.string.self_info_type), indexPosition, list, this);
    }

    private void checkInfo() {
        // Name and company are required and are checked in order; the first blank one shows a
        // toast and stops. Each field that passes is saved at once, so with name "Li" and a blank
        // company, "Li" is still stored in AccountPrefs.
        if (TextUtils.isEmpty(info_name.getText().toString().trim())) {
            showInfo(getResources().getString(R.string.splash_check_name));
            return;
        } else {
            AccountPrefs.setName(info_name.getText().toString().trim());
        }

        if (TextUtils.isEmpty(info_company.getText().toString().trim())) {
            showInfo(getResources().getString(R.string.splash_check_company));
            return;
        } else {
            AccountPrefs.setCompany(info_company.getText().toString().trim());
        }

        // Industry is optional and is stored only when something was chosen.
        if (!TextUtils.isEmpty(info_industry.getText().toString().trim())) {
            AccountPrefs.setIndustry(info_industry.getText().toString().trim());
        }

        String email = info_email.getText().toString().trim();
        // Email is optional; a blank value skips validation, but a non-blank one must pass
        // ImageUrlHelper.isValidEmail before anything is sent.
        if (!TextUtils.isEmpty(email)) {
            if (!ImageUrlHelper.isValidEmail(email)) {
                showInfo(getResources().getString(R.string.splash_check_emial_tips));
                return;
            }
            AccountPrefs.setEmail(email);
        }

        // Disabled until mHandler receives a reply, preventing duplicate registration requests.
        splash_info_next.setEnabled(false);
        DialogHelper.getInstance(this).showTitledProgress(
                this.getResources().getString(R.string.log_in_show_progress_tips),
                this.getResources().getString(R.string.check_in_show_progress_msg));
        UserLoginApi netService = new UserLoginApi(this, mHandler);
        netService.registerEmployeeInfo(getJson());
    }

    /**
     * Builds the registration payload. Name, company and email are sent untrimmed, while the
     * industry label is trimmed and sent as "apkType", and "sysType" is fixed at "0". If a put
     * fails, the object is returned with whatever was added before it.
     */
    private JSONObject getJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("account", accountNumber);
            object.put("password", ImageUrlHelper.encodePassword(password));
            object.put("deviceId", DeviceInfo.getDeviceId(this));
            object.put("verificationCode", identifyCode);
            object.put("name", info_name.getText().toString());
            object.put("entName", info_company.getText().toString());
            object.put("email", info_email.getText().toString());
            object.put("apkType", info_industry.getText().toString().trim());
            object.put("sysType", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private void showInfo(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        if (!(toast instanceof Toast)) {
            toast.show();
        } else {
            VdsAgent.showToast((Toast) toast);
        }
    }

    /**
     * NEW_TASK with CLEAR_TOP closes the activities above an existing GetVerifyCodeActivity, this
     * one included, and flag 0 puts that screen back on the registration path.
     */
    private void registerFail() {
        Intent intent = new Intent(SettingSelfInformationActivity.this, GetVerifyCodeActivity.class);
        intent.putExtra("SKIP_ACTIVITY_FLAG", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Persists only the account, name and company of the newly registered user through
     * UserInfo.UserInfoBuilder.
     */
    private void saveUserInfo() {
        UserInfo info = new UserInfo();
        info.setAccount(accountNumber);
        info.setEmpName(info_name.getText().toString());
        info.setEntName(info_company.getText().toString());
        new UserInfo.UserInfoBuilder(this).save(info);
    }

    /**
     * Parses the registration reply. "result" defaults to -1, so a reply without it counts as
     * failure, and the "desc" text is toasted for both outcomes. getInt accepts a number or
     * numeric string; a non-numeric value throws JSONException and also leads to registerFail.
     * Empty content does nothing beyond what mHandler already did.
     */
    private void dealWithResponse(String contentStr) {
        if (!TextUtils.isEmpty(contentStr)) {
            int result = -1;
            String desc = "";
            try {
                JSONObject object = new JSONObject(contentStr);
                if (object.has("result")) {
                    result = object.getInt("result");
                }

                if (object.has("desc")) {
                    desc = object.get("desc").toString();
                }
                showInfo(desc);
                if (result == 0) // 注册成功
                {
                    // Login status and user info are stored before the gesture screen opens, and
                    // AccountPrefs is cleared only afterwards, so a successful registration leaves
                    // no prefilled fields behind.
                    UserSession.setLoginStatus(1);
                    saveUserInfo();
                    Intent intent = new Intent(SettingSelfInformationActivity.this, GestureEditActivity.class);
                    intent.putExtra("from", 4);
                    startActivity(intent);
                    Logger.info("Test", "账号:" + accountNumber);
                    AccountPrefs.clear();
                } else {
                    registerFail();
                }
            } catch (JSONException e) // 注册失败，跳转到验证码界面
            {
                registerFail();
                Logger.error("Test", "exception:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Network-level messages from mHandler use this long-duration toast, while validation and
     * server messages go through the short showInfo.
     */
    private void showToastInfo(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        if (!(toast instanceof Toast)) {
            toast.show();
        } else {
            VdsAgent.showToast((Toast) toast);
        }
    }

    @Override
    public void onSelect(int position) {
        indexPosition = position;
        info_industry.setText(list.get(indexPosition));
    }
}
