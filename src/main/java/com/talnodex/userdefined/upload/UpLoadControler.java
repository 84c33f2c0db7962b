/*
 * Builds upload request bodies: a JSON string for a table row, made by a helper chosen by table
 * and id, or an existing JSON request with a visit code added.
 */
package com.talnodex.userdefined.upload;

import android.content.Context;

import com.talnodex.userdefined.uphelper.JsonHelperFactory;
import com.talnodex.userdefined.uphelper.UpHelper;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.ixnofen.logapi.tools.log.LogApi;

public class UpLoadControler {
	public static final String TAG = "UpLoadControler";
	
	public static String uploadString(String table, long _id, Context context) {
		UpHelper helper = JsonHelperFactory.create(table, _id);
		// The helper is given a new UploadDataManager on each call.
		String messageBody = helper.makeJson(new UploadDataManager(context));
		LogApi.getInstance("talnodex/log/").info(TAG, "uploadString:" + messageBody);
		return messageBody;
	}
	
	/**
	 * 处理拜访请求数据
	 * @param requestData 请求数据
	 * @param visitCode 拜访ID
	 */
	public static String dealVisitRequestData(String requestData, String visitCode) {
		JSONObject requestDataJSON;
		try {
			requestDataJSON = new JSONObject(requestData);
			// Only a nested data object gets visit_code, e.g. {"data":{"a":1}} with V1 becomes
			// {"data":{"a":1,"visit_code":"V1"}}; without data the JSON is re-serialized with no
			// key added.
			if (requestDataJSON.has("data")) {
				JSONObject data = requestDataJSON.getJSONObject("data");
				data.put("visit_code", visitCode);
				requestDataJSON.put("data", data);
			}
			requestData = requestDataJSON.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing fails, the original string is returned as it came.
		return requestData;
	}
}
