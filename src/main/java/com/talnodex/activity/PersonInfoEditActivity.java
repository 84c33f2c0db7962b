/*
 * One screen edits one of three profile fields, chosen by the "flag" extra: "1" for name, "2" for
 * email, "3" for duty. It reuses the address layout and changes its title and label. initViews
 * sets the length limit and initial text for the chosen flag. Confirming with non-empty text calls
 * submitChange. Outside demo mode, submitChange checks the email format for flag "2", wraps
 * deviceId, entCode, type and content in a JSON string, and posts the callbacks through
 * messageHandler. On a non-empty success body, handleSaveResponse writes the field into the stored
 * UserInfo record and closes the screen.
 */
package com.talnodex.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.http.RequestParams;
import com.talnodex.http.HttpClient;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.UserSession;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息编辑
 */
@NickName("grzlxg")
public class PersonInfoEditActivity extends UserTrackActivity implements View.OnClickListener
{
    private TextView goBackView;
    private TextView confirmButton;
    private EditText contentEdit;
    private TextView titleText;
    private TextView personInfoText;
    /**
     * Read once in onCreate. If the extra is missing this is null: no branch in initViews matches,
     * no length limit or title is set, and confirming with empty text shows no message.
     */
    private String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personinfo_address);

        flag = getIntent().getStringExtra("flag");

        initViews();
    }

    /**
     * init views
     */
    private void initViews()
    {
        goBackView = (TextView) findViewById(R.id.go_back);
        goBackView.setOnClickListener(this);

        confirmButton = (TextView) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.info_user_address);

        titleText = (TextView) findViewById(R.id.title_text);
        personInfoText = (TextView) findViewById(R.id.person_info);

        UserInfo userInfo = new UserInfo.UserInfoBuilder(this).query(UserSession.getDeviceId(this));

        if ("1".equals(flag))
        {
            // LengthFilter cuts typed or pasted text at the limit: 15 characters for name, 25 for
            // email and 15 for duty.
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(15);
            contentEdit.setFilters(new InputFilter[] { lengthFilter });


            titleText.setText("姓名");
            personInfoText.setText("姓名");
            if (userInfo != null)
            {
                if (!TextUtils.isEmpty(userInfo.getEmpName()))
                {
                    // Filled in only when the stored value is non-empty. Unlike the address
                    // screen, the literal text "null" would be shown as it is.
                    contentEdit.setText(userInfo.getEmpName());

                }
            }
        }
        else if ("2".equals(flag))
        {
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(25);
            contentEdit.setFilters(new InputFilter[] { lengthFilter });

            titleText.setText("邮箱");
            personInfoText.setText("邮箱");
            if (userInfo != null)
            {
                if (!TextUtils.isEmpty(userInfo.getEmail()))
                {
                    contentEdit.setText(userInfo.getEmail());
                }
            }
        }
        else if ("3".equals(flag))
        {
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(15);
            contentEdit.setFilters(new InputFilter[] { lengthFilter });

            titleText.setText("职位");
            personInfoText.setText("职位");
            if (userInfo != null)
            {
                if (!TextUtils.isEmpty(userInfo.getDuty()))
                {
                    contentEdit.setText(userInfo.getDuty());
                }
            }
        }

        contentEdit.setFocusable(true);
        contentEdit.setFocusableInTouchMode(true);
        contentEdit.requestFocus();

        // The task cancels its own Timer when it runs, so the timer thread ends after the single
        // 300 ms delayed call.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timer.cancel();
                InputMethodManager imm = (InputMethodManager) contentEdit.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentEdit, 0);
            }
        }, 300);
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
            case R.id.go_back:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.confirmButton:
                UserTrackLogger.recordTitleClick("qd");
                // A value made only of spaces has non-zero length and is submitted.
                if (!TextUtils.isEmpty(contentEdit.getText().toString())) {
                    submitChange();
                }
                else if ("1".equals(flag))
                {
                    showToast("姓名不能为空");
                }
                else if ("2".equals(flag))
                {
                    showToast("邮箱不能为空");
                }
                else if ("3".equals(flag))
                {
                    showToast("职位不能为空");
                }

                break;
            default:
                break;
        }
    }

    /**
     * 判断是否是合法的电子邮箱地址
     */
    public static boolean isValidEmail(String email)
    {

        // The pattern is compiled on every call. Any exception, such as the NullPointerException
        // that Matcher creation throws for a null email, makes the result false.
        boolean flag = false;

        try
        {
            String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

            Pattern regex = Pattern.compile(check);

            Matcher matcher = regex.matcher(email);

            flag = matcher.matches();
        }
        catch (Exception e)
        {
            flag = false;
        }
        return flag;
    }
    
    private void submitChange()
    {
        // Demo mode saves at once and skips the email format check.
        if (Config.isDemo())
        {
            saveUserInfoLocally();
            showToast("保存成功");
            finish();
        }
        else
        {
            // Only email edits are checked here. A failed check shows a toast and sends nothing.
            if ("2".equals(flag) && !isValidEmail("" + contentEdit.getText()))
            {
                showToast("邮箱格式不正确");
                return;
            }

            JSONObject json = new JSONObject();
            try
            {
                json.put("deviceId", UserSession.getDeviceId(this));
                json.put("entCode", UserSession.getEntCode());
                json.put("type", flag);
                json.put("content", contentEdit.getText());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            HttpClient httpClient = SOSApplication.getAppDataHolder();
            // The server receives the whole JSON text as the single form parameter userImReqStr.
            RequestParams params = new RequestParams("userImReqStr", json.toString());

            httpClient.sendRequest(this, Config.getUpdateUserInfoUrl(), params, new ResponseHandler2()
            {

                @Override
                public boolean isDemo()
                {
                    return false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    Logger.info("PersonInfoEditActivity", "网络请求返回值:" + statusCode);
                    Message message = messageHandler.obtainMessage();
                    message.obj = responseString;
                    // network error
                    message.what = 417795;
                    // Only a toast follows a failure. The screen stays open with the typed text,
                    // so the user can try again.
                    messageHandler.sendMessage(message);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    Logger.info("PersonInfoEditActivity", "网络请求返回值:" + responseString);
                    Message message = messageHandler.obtainMessage();
                    message.obj = responseString;
                    // request succeeded
                    message.what = 417793;
                    messageHandler.sendMessage(message);
                }
            });
        }
    }

    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // request succeeded
                case 417793:
                    String messageString = (String) msg.obj;
                    handleSaveResponse(messageString);
                    break;
                // network error
                case 417795:
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                // timed out
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                // no network
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
                default:
                    break;
            }
        }
    };

    private void handleSaveResponse(String responseResult)
    {
        // Unlike the address screen, the body is not parsed. Any non-empty success body saves and
        // closes, and an empty body does nothing.
        if (!TextUtils.isEmpty(responseResult))
        {
            try
            {
                saveUserInfoLocally();
                showToast("保存成功");
                finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void saveUserInfoLocally() {
        // The record is looked up by account. When none exists, a new one is created carrying only
        // the account and the edited field.
        UserInfo.UserInfoRepository repository = new UserInfo.UserInfoBuilder(this);
        UserInfo userInfo = repository.query(UserSession.getAccount());

        if(userInfo == null) {
            userInfo = new UserInfo();
            userInfo.setAccount(UserSession.getAccount());
        }

        // Only the field chosen by flag changes. With an unmatched flag the record is saved
        // unchanged.
        if ("1".equals(flag)) {
            userInfo.setEmpName("" + contentEdit.getText());
        } else if ("2".equals(flag)) {
            userInfo.setEmail("" + contentEdit.getText());

        } else if ("3".equals(flag)) {
            userInfo.setDuty("" + contentEdit.getText());
        }

        Logger.info("PersonInfoEditActivity", "saveUserAddress for userinfo: " + userInfo);
        repository.save(userInfo);
    }

    private void showToast(String text)
    {
        // The long toast is passed to VdsAgent.showToast instead of being shown directly.
        Toast toast = Toast.makeText(PersonInfoEditActivity.this, text, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }
}
