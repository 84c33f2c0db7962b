/*
 * Collects the mailing details for a credential application and submits them. onCreate reads the
 * month from the "month" extra and prefills name, phone and address from the stored user info for
 * this device. Tapping apply disables the button and posts the fields, the device id and the month
 * to the apply URL. The callbacks forward to applyHandler, which re-enables the button and parses
 * the reply; on success the typed address is saved under the user id and PersonalCenterActivity
 * opens. responseHandler and handleAddressResponse form a second path that fills the three fields
 * from a server address reply.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.setting.PersonalCenterActivity;
import com.talnodex.util.UserSession;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类 :荣誉证书-申请证书
 */
@NickName("sqzs")
public class HonorCredentialsApplyActivity extends UserTrackActivity implements View.OnClickListener {
    private final static String TAG = "HonorCredentialsApplyActivity";
    private TextView goBackView;
    private TextView applyButton;
    private EditText addresseeEdit;
    private EditText contactEdit;
    private EditText addressEdit;
    /**
     * Month of the credential, taken from the "month" extra and sent as diplomaData; it is null
     * when the extra is absent.
     */
    private String diplomaMonth;


    /**
     * Routes 417793 with the reply body to handleAddressResponse; the other codes show fixed error
     * strings and ignore msg.obj.
     */
    private Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 417793:
                    handleAddressResponse((String)msg.obj);
                    break;
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                case 417795:
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
            }
        }
    };

    /**
     * Re-enables the apply button before dispatching any reply. This pairs with onClick, which
     * disables the button while a request is in flight; without this step the button would stay
     * dead after an error.
     */
    private Handler applyHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            applyButton.setClickable(true);
            switch (msg.what) {
                case 417793:
                    handleApplyResponse((String) msg.obj);
                    break;
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                case 417795:
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honor_credentials_apply);

        diplomaMonth = getIntent().getStringExtra("month");
        initViews();
    }


    private void initViews() {

        goBackView = (TextView)findViewById(R.id.go_back);
        goBackView.setOnClickListener(HonorCredentialsApplyActivity.this);

        applyButton = (TextView)findViewById(R.id.applyPaper);
        applyButton.setOnClickListener(HonorCredentialsApplyActivity.this);
        addresseeEdit = (EditText)findViewById(R.id.addressee);
        contactEdit = (EditText)findViewById(R.id.contact);
        addressEdit = (EditText)findViewById(R.id.address);
        // Prefills the fields from stored user info looked up by device id, so the user can
        // confirm the details instead of retyping them; when no info is found, the null check
        // skips prefilling.
        UserInfo userInfo = new UserInfo.UserInfoBuilder(this).forDevice(UserSession.getDeviceId(this));
        if (userInfo != null) {
            addresseeEdit.setText(userInfo.getEmpName());
            contactEdit.setText(userInfo.getTelphone());
            addressEdit.setText(userInfo.getConsigneeAddress());
        }
    }

    /**
     * Expects result, desc and data, with data holding a JSON object as text. getString throws on
     * a missing key. Because all three reads come before any setText, one missing key leaves every
     * field as it was, and the exception is only logged.
     */
    private void handleAddressResponse(String response) {
        Logger.info(TAG, response);
        String result = "";
        String desc = "";
        String data = "";
        try {
            JSONObject resultObject = new JSONObject(response);
            if (resultObject.has("result")) {
                result = resultObject.get("result").toString();
            }
            if (resultObject.has("desc")) {
                desc = resultObject.get("desc").toString();
            }
            if (resultObject.has("data")) {
                data = resultObject.get("data").toString();
            }
            // Any result other than "0" shows desc, which is empty when desc is absent.
            if ("0".equals(result)) {
                JSONObject dataJson = new JSONObject(data);
                String address = dataJson.getString("address");
                String address_name = dataJson.getString("address_name");
                String address_phone = dataJson.getString("address_phone");
                addresseeEdit.setText(address_name);
                contactEdit.setText(address_phone);
                addressEdit.setText(address);
            } else {
                showToast(desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
        VdsAgent.showToast(toast);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.go_back) {
            UserTrackLogger.recordTitleClick("fh");
            finish();
        }else if (v.getId() == R.id.applyPaper) {
            UserTrackLogger.recordTitleClick("qdsq");
            // The button is disabled before the request so repeated taps cannot send duplicate
            // applications; applyHandler turns it back on once any reply arrives.
            applyButton.setClickable(false);
            submitApply();
        }
    }



    /**
     * Builds the request from the field contents at tap time, with no check for empty fields. A
     * JSONException from put is only logged, and the request is still sent with whatever keys were
     * added before it.
     */
    private void submitApply() {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", UserSession.getDeviceId(this));
            params.put("address", addressEdit.getText());
            params.put("addressName", addresseeEdit.getText());
            params.put("addressPhone", contactEdit.getText());
            params.put("diplomaData",diplomaMonth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body travels as the integralReqStr form field, as in the ranking request. Success
        // forwards under 417793; failure forwards under 417795, where only the error toast is
        // shown.
        HttpClient httpClient = SOSApplication.getAppDataHolder();
        RequestParams requestParams = new RequestParams("integralReqStr", params.toString());
        httpClient.post(this, AppConfig.getApplyUrl(), requestParams, new ResponseHandler2() {
            @Override
            public boolean isDemo() {
                return false;
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                Logger.info(TAG, "网络请求返回值:" + response);
                Message msg = applyHandler.obtainMessage();
                msg.obj = response;
                msg.what = 417793;
                applyHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable e) {
                Logger.info(TAG, "网络请求返回值:" + status);
                Message msg = applyHandler.obtainMessage();
                msg.obj = response;
                msg.what = 417795;
                applyHandler.sendMessage(msg);
            }
        });
    }

    private void handleApplyResponse(String response) {
        Logger.info(TAG, response);
        String result = "";
        String desc = "";
        try {
            JSONObject resultObject = new JSONObject(response);
            if (resultObject.has("result")) {
                result = resultObject.get("result").toString();
            }
            if (resultObject.has("desc")) {
                desc = resultObject.get("desc").toString();
            }

            // On success the typed address is stored locally against the current user id.
            // FLAG_ACTIVITY_CLEAR_TOP then makes Android finish the activities stacked above a
            // running PersonalCenterActivity, this screen included, rather than piling a new copy
            // on top.
            if ("0".equals(result)) {
                UserInfo.saveUserAddress(this, UserSession.getUserId(),"" + addressEdit.getText());
                showToast("申请证书成功!");
                //此处就是添加跳转到 个人中心界面 的代码
                Intent toUserView = new Intent(HonorCredentialsApplyActivity.this, PersonalCenterActivity.class);
                toUserView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toUserView);
            } else {
                showToast(desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
