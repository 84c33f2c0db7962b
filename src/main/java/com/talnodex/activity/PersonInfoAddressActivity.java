/*
 * Lets the user edit the consignee address, filled in from the stored UserInfo record, and save
 * it. Confirming with non-empty text calls submitAddress. In demo mode it saves locally and closes
 * at once. Otherwise it sends deviceId and address to the save-address URL. The HTTP callbacks
 * post messages to messageHandler, which on success calls handleSaveResponse to save locally and
 * close, but only if the body parses as JSON. The soft keyboard is opened 300 ms after start by a
 * Timer that onDestroy cancels.
 */
package com.talnodex.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息地址
 */
@NickName("grzlxg")
public class PersonInfoAddressActivity extends UserTrackActivity implements View.OnClickListener
{
    private TextView goBackView;
    private TextView confirmButton;
    private EditText addressEdit;
    /**
     * Kept as a field so onDestroy can cancel the keyboard task if the screen closes within the
     * 300 ms delay.
     */
    private Timer keyboardTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personinfo_address);

        initViews();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling also ends the Timer's thread, which otherwise stays alive after its only task
        // has run.
        if (keyboardTimer != null)
        {
            keyboardTimer.cancel();
        }
        super.onDestroy();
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

        addressEdit = (EditText) findViewById(R.id.info_user_address);
        UserInfo userInfo = new UserInfo.UserInfoBuilder(this).query(UserSession.getDeviceId(this));
        if(userInfo != null)
        {
            // Nothing is filled in when the stored address is null, empty or the literal text
            // "null", so the field starts blank.
            if(!TextUtils.isEmpty(userInfo.getConsigneeAddress()) && !"null".equals(userInfo.getConsigneeAddress()))
            {
                addressEdit.setText(userInfo.getConsigneeAddress());
            }
        }

        // The field gets focus before the delayed showSoftInput call, which acts on the focused
        // view.
        addressEdit.setFocusable(true);
        addressEdit.setFocusableInTouchMode(true);
        addressEdit.requestFocus();

        keyboardTimer = new Timer();
        // The task runs once, 300 ms after scheduling, to give the window time to attach before
        // the keyboard is requested.
        keyboardTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) addressEdit.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(addressEdit, 0);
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
                // TextUtils.isEmpty only checks length, so an address of just spaces is accepted
                // and sent.
                if(!TextUtils.isEmpty(addressEdit.getText()))
                {
                    submitAddress();
                }
                else
                {
                    showToast("地址不能为空");
                }
                break;
            default:
                break;
        }
    }

    private void submitAddress()
    {
        // Demo mode skips the network completely, and the screen closes without waiting for
        // anything.
        if (Config.isDemo())
        {
            saveAddressLocally();
            showToast("保存成功");
            finish();
        }
        else
        {
            HttpClient httpClient = SOSApplication.getAppDataHolder();
            RequestParams params = new RequestParams("deviceId", UserSession.getDeviceId(this));
            // Concatenating with "" turns the Editable into its current String content.
            params.put("address", "" + addressEdit.getText());

            // Callbacks only build Messages and post them. All handling, including toasts and
            // finish, happens in messageHandler on the thread it was created on.
            httpClient.sendRequest(this, Config.getSaveAddressUrl(), params, new ResponseHandler2()
            {

                @Override
                public boolean isDemo()
                {
                    return false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    Logger.info("PersonInfoAddressActivity", "网络请求返回值:" + statusCode);
                    Message message = messageHandler.obtainMessage();
                    // The failure body is attached, but the network-error case only shows a toast
                    // and never reads it.
                    message.obj = responseString;
                    // network error
                    message.what = 417795;
                    messageHandler.sendMessage(message);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    Logger.info("PersonInfoAddressActivity", "网络请求返回值:" + responseString);
                    Message message = messageHandler.obtainMessage();
                    message.obj = responseString;
                    // request succeeded
                    message.what = 417793;
                    messageHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Handler() with no arguments binds to the looper of the thread that builds the activity, here
     * the main thread, so the UI work in handleMessage runs there.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // request succeeded
                case 417793:
                    String messageString = (String)msg.obj;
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
        // An empty or null body does nothing: no save, no toast, and the screen stays open.
        if (!TextUtils.isEmpty(responseResult))
        {
            try
            {
                // only saves when the response is valid JSON
                JSONObject jsonObject = new JSONObject(responseResult);

                // Reached only if the body parsed as JSON. A JSONException skips the save and the
                // toast and leaves the screen open.
                saveAddressLocally();

                showToast("保存成功");
                finish();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void saveAddressLocally()
    {
        String address = "" + addressEdit.getText();
        // The address is stored under the account from UserSession, while the prefill above read
        // the record by device id.
        UserInfo.saveUserAddress(this, UserSession.getAccount(), address);
    }

    private void showToast(String text)
    {
        Toast toast = Toast.makeText(PersonInfoAddressActivity.this, text, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }
}
