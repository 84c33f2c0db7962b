/*
 * Asks the server whether this device may use the app and, when it is approved, rebuilds the local
 * session from the answer. validate builds a JSON body holding the device id and posts it through
 * the application's shared HTTP client. It keeps the request handle so that cancel can stop the
 * request. The response callback reads result and desc: a result of 0 resets the session, stores
 * user, integral, config and IM login data, and then calls onSuccess. Any other result calls
 * onError, and transport failures go to onFailure. Result handling runs only when a listener was
 * given.
 */
package com.talnodex.userdefined.devicevalidity;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.sales.R;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.DiskCache;
import com.ixnofen.push.api.PushServiceHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceValidator {
	
	/**
	 * Holds the application context rather than the caller's, so a pending request never keeps an
	 * activity alive.
	 */
	private Context context;
	private ValidityListener listener;
	/**
	 * Handle of the latest validate request. Each call overwrites it, and cancel clears it.
	 */
	private RequestHandle request;
	
	public DeviceValidator(Context context, ValidityListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/**
	 * Builds the request body. If a put fails, the error is only printed and the body is returned
	 * without that field.
	 */
	private String buildRequestJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", DeviceInfo.getDeviceId(context));
			json.put("isSyncConfig", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * Reports a change only when a stored value exists and differs from the new one. For example,
	 * stored owner "1" and new owner "0" gives true, while an empty stored owner or department
	 * code never counts as a change.
	 */
	private boolean isAuthorityChanged(String isOwner, String dptCode) {
		String orignOwner = UserSession.getStoredOwner();
		String orignDptCode = UserSession.getStoredDptCode();
		Logger.info("TestAuthority", orignOwner+", "+isOwner+",,,"+orignDptCode+", "+dptCode);
		if (!TextUtils.isEmpty(orignOwner) && !orignOwner.equals(isOwner)) {
			Logger.info("TestAuthority", "AuthorityChanged4");
			return true;
		}
		if (!TextUtils.isEmpty(orignDptCode) && !orignDptCode.equals(dptCode)) {
			Logger.info("TestAuthority", "AuthorityChanged5");
			return true;
		}
		Logger.info("TestAuthority", "AuthorityChanged6");
		return false;
	}

	public void validate() {
		String jsonStr = buildRequestJson();
		StringEntity entity;
		try {
			// If the charset is rejected, validate returns without calling the listener, so the
			// caller gets no result at all.
			entity = new StringEntity(jsonStr, HTTP.UTF_8);
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
			return;
		}
		HttpClient httpClient = SOSApplication.getAppDataHolder();
		request = httpClient.postEntity(context, AppConfig.getValidityUrl(), entity, null, new ResponseHandler2() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseStr) {
				Logger.info("DeviceVaildity","response:"+statusCode);
				// An empty body ends here silently: no listener method is called.
				if("".equals(responseStr))return;
				try {
					JSONObject resultObj = new JSONObject(responseStr);
					// A response without "result" keeps -1 and is treated as an error. A
					// non-integer result throws and ends up as a parse error.
					int result = -1;
					Logger.debug("Test", "validate result: " + resultObj.opt("result"));
					if (resultObj.has("result")) {
						result = resultObj.getInt("result");
					}
					String desc = null;
					if (resultObj.has("desc")) {
						desc = resultObj.getString("desc");
					}
					// Without a listener, even a result of 0 leaves the session and stored data
					// untouched.
					if (listener != null) {
						if (result == 0) {
							UserSession.clearSession();
							PushServiceHelper.setPermission(context, true);
							UserSession.setLoginType(3);
							String deviceId = DeviceInfo.getDeviceId(context);
							UserSession.setDeviceId(deviceId);
							UserSession.setSessionDeviceId(deviceId);
							UserSession.setSyncFlag(false);
							// If saveUserInfo returns null, the authority check and config step
							// are skipped, but the IM and cache steps below still run.
							UserInfo userInfo = UserInfo.saveUserInfo(context, DeviceInfo.getDeviceId(context), resultObj);
							IntegralHelper.saveServerIntegral(context, resultObj);
							if(userInfo!=null){
								if(isAuthorityChanged(userInfo.getIsOwner(), userInfo.getDptCode())){
									UserSession.setOwner(true);
									// When the stored owner reads "0", a work-analysis item is put
									// at the front of the first-page report list and three
									// rank/trajectory items are appended before the list is saved.
									if("0".equals(UserSession.getStoredOwner())){
										List<ReportItem> items = FirstPageHelper.getItems();
										items.add(0,new ReportItem(
												ReportItem.TYPE_WORK_ANALYSIS, null, null, 0));
										items.add(
												(new ReportItem(
														ReportItem.TYPE_WORK_TRAJECTORY,
														null, null, 0)));
										    items.add((new ReportItem(ReportItem.TYPE_VISIT_RANK, null, null, 0)));
											items.add(new ReportItem(
													ReportItem.TYPE_NEW_CUSTOMER_RANK, null, null, 0));
										FirstPageHelper.saveItems(items, false, false);
									}
								}
								String configData = userInfo.getConfData();
								Logger.info("DeviceVaildity","configData:"+configData);
								new ConfigHandler(context).applyConfigData(configData);
							}
							// Missing IM credentials default to empty strings, which are still
							// stored and passed to loginIm.
							String imLoginId = "";
							if (resultObj.has("imLoginId")) {
								imLoginId = resultObj.getString("imLoginId");
							}
							String imLoginPwd = "";
							if (resultObj.has("imLoginPwd")) {
								imLoginPwd = resultObj.getString("imLoginPwd");
							}
							UserSession.setImLoginId(imLoginId);
							UserSession.setImLoginPwd(imLoginPwd);
							DataSyncManager.loginIm(imLoginId, imLoginPwd, context);
							DiskCache.clearCache();
							
							// onSuccess is called only after every storage step above has run, so
							// the listener sees the new session in place.
							listener.onSuccess(desc);
						} else {
							listener.onError(desc);
						}
					}
				} catch (JSONException e) {
					if (listener != null) {
						// Any JSONException raised while handling a result of 0 also lands here,
						// after part of the session may already have been rewritten.
						listener.onError(context.getResources().getString(R.string.response_parse_error));
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseStr, Throwable arg3) {
				if(listener!=null){
					listener.onFailure(statusCode, responseStr, arg3);
				}
			}
			
		});
	}
	
	/**
	 * Safe to call repeatedly or before validate, because the handle is null-checked and cleared
	 * after cancelling.
	 */
	public void cancel() {
		if (request != null) {
			request.cancel(true);
			request = null;
		}
	}
	
	public interface ValidityListener {
		void onSuccess(String desc);
		void onError(String error);
		void onFailure(int statusCode, String responseStr, Throwable arg3);
	}

	

}
