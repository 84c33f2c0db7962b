/*
 * Interprets replies to stored uploads. It updates an operator record's status for every request.
 * When the function code matches a work plan item, it also saves the returned work plan fields or
 * deletes that work plan. The boolean from handleResponse drives the base class, which deletes the
 * stored request on true and flags it offline on false. Both the success and failure paths key
 * their database updates on the request id.
 */
package com.talnodex.upload.handler;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.dao.WorkPlanItem;
import com.talnodex.entity.RequestInfo;
import com.talnodex.log.Logger;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.handler.WorkPlanManager;
import com.talnodex.remote.AbstractOfflineResponseHandler;
import com.talnodex.sales.R;
import com.talnodex.util.storage.DbHelper;

import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalResponseHandler extends AbstractOfflineResponseHandler {

	private OperatorRecordDao workPlanStatusDao = null;

	private WorkPlanManager workPlanItemDao = null;

	private Context context2;
	public NormalResponseHandler(Context context, RequestInfo requestInfo) {
		super(context, requestInfo);
		this.context2=context;
		workPlanStatusDao = new OperatorRecordDao(context);
		workPlanItemDao = new WorkPlanManager(context);
	}

	@Override
	public boolean handleResponse(int statusCode, Header[] headers, String responseString,
			RequestInfo requestInfo) {
		// Returns false for an empty response or a result of -990 or -99, which keeps the request
		// for retry. Any other JSON reply, and even an unparseable one, returns true, so the
		// stored request is deleted.
		boolean handled = false;
		Logger.info("NormalResponseHandler", "离线上传服务器  onSuccess:" + responseString);
		try {
			if (!TextUtils.isEmpty(responseString)) {
				Logger.info("NormalResponseHandler", "离线上传服务器成功返回:"
						+ responseString + ", requestInfo=" + requestInfo);
				JSONObject json = new JSONObject(responseString);
				if (json.has("result")) {
					int result = json.getInt("result");
					if (result == -990 || result == -99) {
						updateOperatorStatus(requestInfo, null,
								context2.getString(R.string.network_exception));
						// Leaves before the work plan step; with no JSON passed,
						// updateOperatorStatus writes status "1" with the network error text.
						return handled;
					}
				}
				dispatchSuccess(requestInfo, json);
				updateOperatorStatus(requestInfo, json, "");
				handled = true;
			}
		} catch (JSONException e) {
			Logger.info("NormalResponseHandler", responseString + ", "
					+ Log.getStackTraceString(e));
			// A malformed body still counts as handled, so it is dropped rather than retried.
			handled = true;
		}
		return handled;
	}

	private void dispatchSuccess(RequestInfo requestInfo, JSONObject result) {
		try {
			String function = requestInfo.getFunction();
			if (isWorkPlanFunction(function)) {
				handleWorkPlanResult(requestInfo, result);
			}
		} catch (Exception e) {
			Logger.info("NormalResponseHandler",
					"handleServiceSuccess exception : "
							+ Log.getStackTraceString(e));
		}
	}

	private boolean isWorkPlanFunction(String function) {
		// Loads every work plan item on each call and matches the function code against their
		// new_content values.
		List<WorkPlanItem> workPlanList = workPlanItemDao.getAllPlanItems();
		boolean validFunction = false;
		for (WorkPlanItem workPlanItem : workPlanList) {
			if (workPlanItem.getNew_content().equals(function)) {
				validFunction = true;
				break;
			}
		}
		return validFunction;
	}

	private void handleWorkPlanResult(RequestInfo requestInfo,
			JSONObject responseInfo) {
		try {
			// Saves when the reply has no result key or its result is "0", and deletes otherwise.
			// For example, {"result":0,"data":{...}} saves, while {"result":5} deletes the plan
			// whose records equals this request's id.
			if (!(responseInfo.has("result")
					&& !responseInfo.get("result").toString().equals("0"))) {
				saveWorkPlanData(responseInfo, String.valueOf(requestInfo
						.getId()));
			} else {
				workPlanItemDao.deleteWorkPlanByRecords(String
						.valueOf(requestInfo.getId()));
			}
		} catch (JSONException e) {
			Logger.info(
					"NormalResponseHandler",
					"[NormalRespnse] dealWithWorkPlan json exception : "
							+ e.toString());
		}
	}

	private void saveWorkPlanData(JSONObject responseInfo, String records) {
		try {
			if (responseInfo.has("data")) {
				JSONObject dataObject = responseInfo.getJSONObject("data");
				if (dataObject.has("actionType")) {
					// actionType is dropped so it is not written as a column. Every other key is
					// copied as a string, so {"status":2} becomes status='2'.
					dataObject.remove("actionType");
				}

				Iterator<String> iterator = dataObject.keys();
				ContentValues values = new ContentValues();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = dataObject.getString(key);
					values.put(key, value);
				}

				// Only rows whose records value equals the request id are updated.
				DbHelper.getInstance(context2).update("v30_bd_workplan",
						values, "records=?", new String[] { records });
			}
		} catch (JSONException e) {
			Logger.info(
					"NormalResponseHandler",
					"[NormalRespnse] dealWithSuccessWorkPlan json exception : "
							+ e.toString());
		}
	}

	private void updateOperatorStatus(RequestInfo requestInfo,
			JSONObject responseInfo, String desc) {
		try {
			// functions 33, 53, 54 and 203 count result 1 as success, all others result 0
			int result = 1;
			if (requestInfo.getFunction().equals("33")
					|| requestInfo.getFunction().equals("53")
					|| requestInfo.getFunction().equals("54")
					|| requestInfo.getFunction().equals("203") ) {
				result = 0;
			}

			// Reply fields override the defaults. With a null reply, the four listed functions
			// keep 0 and the others keep 1, so either way status "1" is written with the passed
			// text.
			if (responseInfo != null) {
				try {
					if (responseInfo.has("result")) {
						result = responseInfo.getInt("result");
					}
					if (responseInfo.has("desc")) {
						desc = responseInfo.getString("desc");
					}
				} catch (JSONException e) {
					Logger.info(
							"NormalResponseHandler",
							"[NormalRespnse] handleOperatorStatus json exception : "
									+ Log.getStackTraceString(e));
				}
			}

			// Status "0" is written only when result equals its group's success value; any other
			// value writes "1".
			if (requestInfo.getFunction().equals("33")
					|| requestInfo.getFunction().equals("53")
					|| requestInfo.getFunction().equals("54")
					|| requestInfo.getFunction().equals("203")) {
				if (result == 1) {
					workPlanStatusDao.updateStatus(
							String.valueOf(requestInfo.getId()), "0", desc);
				} else {
					workPlanStatusDao.updateStatus(
							String.valueOf(requestInfo.getId()), "1", desc);
				}
			} else {
				if (result == 0) {
					workPlanStatusDao.updateStatus(String.valueOf(requestInfo
							.getId()), "0", desc);
				} else {
					workPlanStatusDao.updateStatus(String.valueOf(requestInfo.getId()), "1", desc);
				}
			}

		} catch (Exception e) {
			Logger.info(
					"NormalResponseHandler",
					"[NormalRespnse] handleOperatorStatus exception : "
							+ e.toString());
		}
	}

	@Override
	public void handleFailure(int statusCode, Header[] headers, String responseString,
			RequestInfo requestInfo, Throwable error) {
		Logger.error("NormalResponseHandler", "离线上传请求失败:" + responseString
				+ ", requestInfo=" + requestInfo);
		// The work plan is removed before the status update, both keyed on the request id. The
		// base class has already flagged the request offline if it was not yet flagged.
		handleServiceError(requestInfo, responseString);
		updateOperatorStatus(requestInfo, null,
				context2.getString(R.string.network_ungelivable));
	}

	private void handleServiceError(RequestInfo requestInfo, String errmsg) {
		try {
			String function = requestInfo.getFunction();
			if (isWorkPlanFunction(function)) {
				workPlanItemDao.deleteWorkPlanByRecords(String.valueOf(requestInfo.getId()));
			 
			}
		} catch (Exception e) {
			Logger.info("NormalResponseHandler",
					"[NormalRespnse] handlerServiceError exception : "
							+ e.toString());
		}
	}
}
