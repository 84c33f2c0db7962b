/*
 * Handles the server's reply to one queued upload request and updates local tables from it. On
 * success it parses the body. A result of -990, or a body that is not JSON, takes the request
 * offline and saves it for a later upload. Otherwise function-specific work runs (deleting the
 * install marker, inserting a customer, or updating a work plan), and then the operation status is
 * recorded. On failure it drops the matching work-plan record and records the operation as failed.
 * handleOperatorStatus is the last step on every path and writes the outcome under the request id.
 */
package com.talnodex.uploader.responsehandlers;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.current.utils.SOSLog;
import com.talnodex.dao.WorkPlanItem;
import com.talnodex.entity.RequestInfo;
import com.talnodex.server.MyOperatorRecordHandler;
import com.talnodex.server.WPlanHandler;
import com.talnodex.uploader.AbstractOfflineResponseHandler;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.ixnofen.sosconfig.SOSGlobalConfigEntity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

public class NormalResponseHandler extends AbstractOfflineResponseHandler {

	private static final String TAG = "NormalResponseHandler";

	/**
	 * Both handlers are built in the constructor from the same context and reused for every
	 * callback.
	 */
	private MyOperatorRecordHandler myOperatorHandler = null;

	private WPlanHandler mWPlanHandler = null;

	public NormalResponseHandler(Context context, RequestInfo requestInfo) {
		super(context, requestInfo);
		myOperatorHandler = new MyOperatorRecordHandler(context);
		mWPlanHandler = new WPlanHandler(context);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			String responseString, RequestInfo requestInfo) {

		try {
			// A body that is not JSON throws JSONException, which sends the request to
			// keepForNextUpload below.
			JSONObject respon = new JSONObject(responseString);
			/**
			 * 判断是否存在result，如果存在然后判断==是否-990，如果有表示没上传成功，下线下次上传
			 * */
			if (respon.has("result") && respon.getInt("result") == -990) {
				keepForNextUpload(requestInfo);
			} else {
				/** 处理成功响应并更新操作记录状态 **/
				handleServiceSuccess(requestInfo, respon);
				handleOperatorStatus(requestInfo, respon, "");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			keepForNextUpload(requestInfo);
		}
	}

	/** Takes the request offline so it is uploaded again, and marks its operation failed. */
	private void keepForNextUpload(RequestInfo requestInfo) {
		// Only a request still at 0 is switched to 1; a request that is already offline keeps 1
		// and is saved again as it is.
		if (requestInfo.getOffline() == 0)
			requestInfo.setOffline(1);// 表示使之下线,下次上传
		mRequestDao.saveRequestInfo(requestInfo);
		// With null json, handleOperatorStatus writes status "1" for any function and uses this
		// text as the description.
		handleOperatorStatus(requestInfo, null, "网络不给力，上传失败");
	}

	/**
	 * 处理服务器成功响应的结果，
	 * */
	private void handleServiceSuccess(RequestInfo requestInfo, JSONObject respon) {
		try {
			String functionType = requestInfo.getFunction();
			if (functionType.equals("install")) {
				// 删除文件
				File file_del = new File(Environment.getExternalStorageDirectory()
						+ "/tsclient/installState");
				// The result of delete is ignored, so a missing file is not treated as an error
				// here.
				file_del.delete();
			} else if (functionType.equals("44") || functionType.equals("10")
					|| functionType.equals("11")) {
				// 将返回的客户信息存到客户表中
				dealWithSuccessCustomer(respon, functionType);

			} else if (contains(functionType)) {
				// Any function id that equals some work-plan item's new content counts as a
				// work-plan upload; because this test comes last, install, 44, 10 and 11 never
				// reach it.
				dealWithWorkPlan(requestInfo, respon);
			}
		} catch (Exception e) {
			SOSLog.i(TAG,
					"[NormalRespnse] handleServiceSuccess exception : "
							+ Log.getStackTraceString(e),
					SOSGlobalConfigEntity.logFlag);
		}
	}

	private void dealWithSuccessCustomer(JSONObject respon, String functionType) {
		try {
			JSONObject json = new JSONObject(respon);
			if (json.has("data")) {
				JSONObject jsonObj = json.getJSONObject("data");
				@SuppressWarnings("unchecked")
				Iterator<String> keys = jsonObj.keys();
				ContentValues cv = new ContentValues();
				// Each key under data becomes a column of the inserted row, with its value
				// converted to a string.
				while (keys.hasNext()) {
					String type = keys.next();
					String value = jsonObj.get(type).toString();
					cv.put(type, value);
				}
				// Function 10 tags the row as cus and 11 as dis, both with zero sowAmount and
				// fatAmount; 44 inserts the server fields alone. Keys put here overwrite
				// same-named keys copied from data.
				if (functionType.equals("10")) {
					cv.put("type", "cus");
					cv.put("sowAmount", "0");
					cv.put("fatAmount", "0");
				} else if (functionType.equals("11")) {
					cv.put("type", "dis");
					cv.put("sowAmount", "0");
					cv.put("fatAmount", "0");
				}

				long d = DbOperator.getInstance(mContext).insertSql(
						"v30_md_customer", null, cv);
				Log.i(TAG, "新增界面插入数据库中的id:" + d);
			}
		} catch (Exception e) {
			SOSLog.i(TAG,
					"[NormalRespnse] dealWithSuccessCustomer exception : "
							+ e.toString(), SOSGlobalConfigEntity.logFlag);
		}
	}

	private boolean contains(String functionType) {
		List<WorkPlanItem> itemList = mWPlanHandler.getWorkPlanItems();
		// Scans the work-plan items on every call and returns true at the first item whose new
		// content equals the function id.
		for (WorkPlanItem item : itemList) {
			if (item.getNew_content().equals(functionType)) {
				return true;
			}
		}
		return false;
	}

	private void dealWithWorkPlan(RequestInfo requestInfo, JSONObject respon) {
		try {
			// A result other than "0" (for example "1" or "-1") deletes the work-plan record keyed
			// by the request id; a missing result or "0" counts as success.
			if (respon.has("result")
					&& !respon.get("result").toString().equals("0")) { // 上传失败
				// 删除工作计划中的记录
				mWPlanHandler.deleteWorkPlan(String.valueOf(requestInfo.getId()));
			} else {
				dealWithSuccessWorkPlan(respon, String.valueOf(requestInfo.getId()));
			}
		} catch (JSONException e) {
			SOSLog.i(TAG,
					"[NormalRespnse] dealWithWorkPlan json exception : "
							+ e.toString(), SOSGlobalConfigEntity.logFlag);
		}
	}

	private void dealWithSuccessWorkPlan(JSONObject respon, String records) {
		try {
			if (respon.has("data")) {
				JSONObject jsonObj = respon.getJSONObject("data");
				if (jsonObj.has("actionType")) {
					// actionType is removed so it is not written as a column of v30_bd_workplan.
					jsonObj.remove("actionType");
				}
				Iterator<String> keys = jsonObj.keys();
				ContentValues cv = new ContentValues();
				while (keys.hasNext()) {
					String type = keys.next();
					String value = jsonObj.getString(type);
					cv.put(type, value);
				}
				// The workplan row is matched on its records column, which holds the request id;
				// for example, request 12 updates the row where records='12'.
				int i = DbOperator.getInstance(mContext).updateSql(
						"v30_bd_workplan", cv,
						"records=?", new String[] { records });
				System.out.println(i + "");
			}
		} catch (JSONException e) {
			SOSLog.i(TAG,
					"[NormalRespnse] dealWithSuccessWorkPlan json exception : "
							+ e.toString(), SOSGlobalConfigEntity.logFlag);
		}
	}

	private void handleOperatorStatus(RequestInfo requestInfo, JSONObject json, String defaultDesc) {
		try {
			// For most functions result 0 writes status "0" and any other value writes "1"; for
			// 33, 53 and 54 this is inverted, and result 1 writes "0". The defaults (1, or 0 for
			// 33/53/54) mean a missing result always yields "1": function 10 with null json keeps
			// 1 and writes "1", while function 33 keeps 0 and also writes "1".
			int result = 1;
			String desc = defaultDesc;

			// 功能33、53、54的默认结果与其他功能相反
			if (!requestInfo.getFunction().equals("33") && !requestInfo.getFunction().equals("53") && !requestInfo.getFunction().equals("54")) {
				result = 1;
			} else {
				result = 0;
			}

			// 服务器返回的result和desc优先于默认值
			if (json != null) {
				// A malformed result or desc is logged, and the values read so far are kept, so a
				// status is still written.
				try {
					if (json.has("result")) {
						result = json.getInt("result");
					}
					if (json.has("desc")) {
						desc = json.getString("desc");
					}
				} catch (JSONException e) {
					SOSLog.i(TAG, "[NormalRespnse] handleOperatorStatus json exception : " + Log.getStackTraceString(e), SOSGlobalConfigEntity.logFlag);
				}
			}

			if (!requestInfo.getFunction().equals("33") && !requestInfo.getFunction().equals("53") && !requestInfo.getFunction().equals("54")) {
				if (result == 0) {
					myOperatorHandler.updateOperRecords(String.valueOf(requestInfo.getId()), "0", desc);
				} else {
					myOperatorHandler.updateOperRecords(String.valueOf(requestInfo.getId()), "1", desc);
				}
			} else {
				if (result == 1) {
					myOperatorHandler.updateOperRecords(String.valueOf(requestInfo.getId()), "0", desc);
				} else {
					myOperatorHandler.updateOperRecords(String.valueOf(requestInfo.getId()), "1", desc);
				}
			}
		} catch (Exception e) {
			SOSLog.i(TAG, "[NormalRespnse] handleOperatorStatus exception : " + e.toString(), SOSGlobalConfigEntity.logFlag);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,	String responseString, RequestInfo requestInfo, Throwable throwable) {
		// Work-plan cleanup runs before the status write, and each step catches its own
		// exceptions, so a failure in one does not skip the other.
		handlerServiceError(requestInfo, responseString);
		handleOperatorStatus(requestInfo, null, "网络不给力，上传失败");
	}

	private void handlerServiceError(RequestInfo requestInfo, String respon) {
		try {
			// Uses the same work-plan match as onSuccess, so only work-plan functions lose their
			// record on failure.
			if (contains(requestInfo.getFunction())) {
				// 删除工作计划中的记录
				mWPlanHandler.deleteWorkPlan(String.valueOf(requestInfo.getId()));
			}
		} catch (Exception e) {
			SOSLog.i(TAG, "[NormalRespnse] handlerServiceError exception : " + e.toString(), SOSGlobalConfigEntity.logFlag);
		}
	}
}
