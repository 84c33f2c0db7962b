/*
 * Sends account requests (SMS code, registration, login, password reset, logout, profile sync and
 * profile upload) as POSTs and reports each outcome to the caller's Handler as a Message. Every
 * public method passes its JSON and a fixed relative path to syncRequest. syncRequest appends that
 * path to Config.getMobileUrl() and sends the JSON under the parameter name userLoginReqStr.
 * Success posts GET_DATA_SUCCESS with the response text in obj, and failure posts GET_DATA_ERROR.
 * With no network it posts GET_DATA_NONET and sends nothing. Only syncLogin returns the
 * RequestHandle, which is null when offline.
 */
package com.talnodex.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.util.DeviceTools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequestHandler {
    protected static final String TAG = "UploadDataHandler";
    /**
     * Of these codes, syncRequest posts only GET_DATA_SUCCESS, GET_DATA_ERROR and GET_DATA_NONET
     * as Message.what.
     */
    public static final int GET_DATA_SUCCESS = 0x66001;
    public static final int GET_DATA_TIMEOUT = 0x66002;
    public static final int GET_DATA_ERROR = 0x66003;
    public static final int GET_DATA_NONET = 0x66004;
    public static final int GET_DATA_IDENTIFY_ERROR = 0x66005;
    public static final int LOGIN_V30_SUCCESS = 0x66006;
    public static final int LOGIN_V30_FAIURE = 0x66007;
    public static final int USER_CANCEL = 0x66008;

    /**
     * These paths are joined to Config.getMobileUrl() by plain string concatenation, so any
     * separator between the two must come from the base URL.
     */
    public static final String USER_SMS_CODE = "userlogin/sendSmsCode.do";
    public static final String USER_REGISTER = "userlogin/registerEmplInfo.do";
    public static final String USER_LOG_IN = "userlogin/login.do";
    public static final String USER_RESET_PASSWORD = "userlogin/resetPassword.do";
    public static final String USER_LOG_OUT = "userlogin/logout.do";
    public static final String SYNC_SELF_INFO = "userlogin/syncEmplInfo.do";
    public static final String USER_UPLOAD_EMPLINFO = "userlogin/uploadEmplInfo.do";

    private Context mContext;
    private Handler mHandler;

    public AccountRequestHandler(Context context, Handler handler){
        this.mContext = context;
        this.mHandler = handler;
    }

    /**
     * Builds {"account": phoneNum}; a JSONException from put is only printed, and the request is
     * still sent with whatever the object holds.
     */
    public void syncIdentifyCode(String phoneNum){
        JSONObject json = new JSONObject();
        try {
            json.put("account", phoneNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        syncRequest(json, USER_SMS_CODE);
    }

    public void syncRegister(JSONObject json){
        syncRequest(json, USER_REGISTER);
    }

    /**
     * Returns syncRequest's handle, which is null when no network was available at call time.
     */
    public RequestHandle syncLogin(JSONObject json){
        return syncRequest(json, USER_LOG_IN);
    }

    public void syncResetPassword(JSONObject json){
        syncRequest(json, USER_RESET_PASSWORD);
    }

    public void syncLogout(JSONObject json){
        syncRequest(json, USER_LOG_OUT);
    }

    public void syncSelfInfo(JSONObject json){
        syncRequest(json, SYNC_SELF_INFO);
    }

    public void syncResetEmplInfo(JSONObject json){
        syncRequest(json, USER_UPLOAD_EMPLINFO);
    }

    /**
     * Either starts one asynchronous POST or, when offline, posts GET_DATA_NONET at once. In both
     * cases the outcome arrives only through mHandler, so the return value says nothing about
     * success.
     */
    private RequestHandle syncRequest(JSONObject json, final String url){
        RequestHandle requestHandle = null;
        if (DeviceTools.isNetworkAvailable(mContext)) {
            // The request body may carry credentials, so only the target is logged
            Log.i("Test", Config.getMobileUrl() + url);
            // All requests share the application-wide client rather than creating one per call.
            AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
            RequestParams params = new RequestParams("userLoginReqStr", json);
            requestHandle = client.post(mContext, Config.getMobileUrl() + url, params, new TalnodexHttpResponseHandler() {
                @Override
                public boolean isDemo() {
                    return false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.i("Test", "网络请求返回值:" + statusCode);
                    // obtainMessage binds the Message to mHandler, so sendMessage delivers it on
                    // that Handler's thread, not on the HTTP callback's thread.
                    Message msg = mHandler.obtainMessage();
                    msg.obj = responseString;
                    msg.what = GET_DATA_SUCCESS;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.i("Test", "网络请求返回值:" + statusCode);
                    Message msg = mHandler.obtainMessage();
                    // The error body is passed through as given, so the receiver must tell failure
                    // from success by what, not by obj.
                    msg.obj = responseString;
                    msg.what = GET_DATA_ERROR;
                    mHandler.sendMessage(msg);
                }
            });
        } else {
            // obj stays null here, so a receiver must check what before reading obj.
            Message msg = mHandler.obtainMessage();
            msg.what = GET_DATA_NONET;
            mHandler.sendMessage(msg);
        }
        return requestHandle;
    }
}
