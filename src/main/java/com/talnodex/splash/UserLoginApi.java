/*
 * Wraps the account endpoints as POST calls through one private helper: SMS code requests, code
 * check, registration, login, password checks and resets, and logout. Each public method builds or
 * receives a JSON object and passes it with a relative path to postRequest. That helper adds the
 * path to the configured server URL and sends the JSON as a single form field. Results come back
 * only on the Handler given to the constructor, as messages whose what marks success, failure or
 * no network. Only some methods return the RequestHandle to their caller.
 */
package com.talnodex.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.util.NetworkUtil2;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginApi {
	/**
	 * Receives every result message, so it must be non-null before any request: both the offline
	 * branch and the callbacks call it without a check.
	 */
	private Handler handler;
	private Context context;

	public UserLoginApi(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	public void sendSmsCodeByVerifyCode(String account, String reqType, String isHaveCall,String verifyCode,String env) {
		JSONObject json = new JSONObject();
		try {
			json.put("account", account);
			json.put("reqType", reqType);
			json.put("verifyCode", verifyCode);
			json.put("env", env);
			// Only the exact string "1" adds sendType=sound; any other value, including null,
			// leaves the key out.
			if ("1".equals(isHaveCall)) {
				json.put("sendType", "sound");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postRequest(json,"userlogin/sendSmsCodeByVerifyCode.do");
	}
	
	public void sendSmsCode(String account, String reqType) {
		JSONObject json = new JSONObject();
		try {
			json.put("account", account);
			json.put("reqType", reqType);
			// Unlike sendSmsCodeByVerifyCode, this always asks for sound delivery.
			json.put("sendType", "sound");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postRequest(json,"userlogin/sendSmsCode.do");
	}

	public void checkSmsCode(String account, String verificationCode,String invitationCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("account", account);
			json.put("verificationCode", verificationCode);
			// With Android's JSONObject, putting a null invitationCode removes the key, so the
			// request simply omits it.
			json.put("invitationCode", invitationCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postRequest(json,"userlogin/checkSmsCode.do");
	}

	public void registerEmployeeInfo(JSONObject json) {
		postRequest(json,"userlogin/registerEmplInfo.do");
	}

	public RequestHandle login(JSONObject json) {
		return postRequest(json,"userlogin/login.do");
	}
	
	public RequestHandle checkLoginAndPassword(JSONObject json){
		return postRequest(json,"userlogin/checkLoginAndPw.do");
	}
	
	public RequestHandle resetPasswordForOldPassword(JSONObject json){
		return postRequest(json,"userlogin/resetPasswordForOldPw.do");
	}

	public RequestHandle validateLogin(JSONObject json){
		return postRequest(json,"userlogin/loginValidate.do");
	}
	
	/**
	 * resetPassword 重新设置密码
	 */
	public void resetPassword(JSONObject json) {
		postRequest(json,"userlogin/resetPassword.do");
	}
	
	/**
	 * logout 注销登录
	 */
	public void logout(JSONObject json) {
		postRequest(json,"userlogin/logout.do");
	}
	
	/**
	 * Offline, no request is made, the handler gets what GET_DATA_NONET with no obj, and null is returned.
	 * Otherwise success and failure go to the handler as GET_DATA_SUCCESS and GET_DATA_ERROR. json and handler must
	 * be non-null.
	 */
	private RequestHandle postRequest(JSONObject json,String method) {
		RequestHandle httpResult = null;
		if (NetworkUtil2.isNetworkAvailable(context)) {
			// The whole JSON becomes the string value of the one form parameter userLoginReqStr;
			// for example, login posts userLoginReqStr={...} to the server URL followed by
			// "userlogin/login.do".
			String paramsString = json.toString();
			HttpClient httpClient = SOSApplication.getAppDataHolder();
			RequestParams param = new RequestParams("userLoginReqStr", paramsString);
			Logger.log("url : ", AppConfig.getServerUrl()+method);
			httpResult = httpClient.post(context, AppConfig.getServerUrl()+method, param, new ResponseHandler2() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseObj) {
							Logger.log("Test", "网络请求返回值:"+statusCode);
							// Both callbacks put the raw response text in obj, so the receiver
							// tells the outcome by what alone.
							Message message = handler.obtainMessage();
							message.obj = responseObj;
							message.what = AccountRequestHandler.GET_DATA_SUCCESS;
							handler.sendMessage(message);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Logger.log("Test", "网络请求返回值:"+statusCode);
							Message message = handler.obtainMessage();
							message.obj = responseString;
							message.what = AccountRequestHandler.GET_DATA_ERROR;
							handler
									.sendMessage(message);
						}
						
						@Override
						public boolean isDemo() {
							return false;
						}
					});
		} else {
			Message message = handler.obtainMessage();
			message.what = AccountRequestHandler.GET_DATA_NONET;
			handler.sendMessage(message);
		}
		// Null here means no request was made, which callers of login and the other
		// handle-returning methods must allow for.
		return httpResult;
	}
}
