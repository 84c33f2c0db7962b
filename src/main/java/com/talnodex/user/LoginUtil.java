/*
 * Builds the login JSON and starts the two login checks. The V40 check posts the account and
 * password stored in UserSession through UserLoginApi, which reports to the given Handler. The V30
 * check runs a DeviceValidator that reports to its listener.
 */
package com.talnodex.user;

import android.content.Context;
import android.os.Handler;

import com.talnodex.http.RequestHandle;
import com.talnodex.log.Logger;
import com.talnodex.splash.UserLoginApi;
import com.talnodex.userdefined.devicevalidity.DeviceValidator;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 登录工具类
 * 
 */
public class LoginUtil {

	/**
	 * Returns the object even if a put fails; it then holds only the fields added before the
	 * failure. isSyncConfig is added only when withSyncConfig is true.
	 */
	public static JSONObject buildLoginJson(Context context, String account, String psd, boolean withSyncConfig) {
		JSONObject loginJson = new JSONObject();
		try {
			loginJson.put("account", account);
			loginJson.put("password", psd);
			loginJson.put("deviceId", DeviceInfo.getDeviceId(context));
			if (withSyncConfig) {
				loginJson.put("isSyncConfig", "1");
			}
			// 日志中不输出密码
			JSONObject logJson = new JSONObject(loginJson.toString());
			logJson.remove("password");
			Logger.debug("LoginUtil", "V40 Login Json:" + logJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginJson;
	}

	public static RequestHandle validateV40Login(Context context, Handler handler) {
		Logger.debug("LoginUtil", "loginV40Validate");
		String account = UserSession.getAccount();
		String psd = UserSession.getPassword();
		// Always requests the sync config, using the credentials in UserSession.
		JSONObject loginJson = buildLoginJson(context, account, psd, true);
		UserLoginApi userLoginApi = new UserLoginApi(context, handler);
		return userLoginApi.validateLogin(loginJson);
	}

	public static DeviceValidator loginV30(Context context, DeviceValidator.ValidityListener listener) {
		DeviceValidator deviceValidator = new DeviceValidator(context, listener);
		Logger.debug("LoginUtil", "loginV30");
		// validate is called before returning, so the caller gets a validator that is already
		// running.
		deviceValidator.validate();
		return deviceValidator;
	}
}
