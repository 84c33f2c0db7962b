/*
 * Extracts a verification code from a server response by parsing it as JSON and reading the code
 * field of the first entry in its data array.
 */
package com.talnodex.user.register;

import android.text.TextUtils;

import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

public class AnalyzeJson {

	private final static String FIELD_DATA = "data";

	private final static String FIELD_VERIFICATION_CODE = "verificationCode";

	/**
	 * 
	 * 功能描述：获取服务器端返回结果中验证码信息
	 * 
	 * @return 验证码
	 */
	public String getIdentityCode(String result) {
		// Empty or null input, no data array, no code field or a JSONException all leave this
		// default, so callers get an empty string instead of null; only element 0 of the array is
		// ever examined.
		String code = "";
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has(FIELD_DATA)) {
					JSONArray dataArray = resultObj.getJSONArray(FIELD_DATA);
					JSONObject codeObj = dataArray.getJSONObject((0));
					if (codeObj.has(FIELD_VERIFICATION_CODE))
						code = codeObj.get(FIELD_VERIFICATION_CODE).toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return code;

	}

}
