/*
 * Manages one customer's plans in the local v40_customer_detail_plan table, syncs them from the
 * server, and removes the customer from regular visit plans in v30_visitplan_tb. When the network
 * is up, refreshPlans posts to the server; PlanSyncCallback then saves each returned plan through
 * savePlan, re-reads the plans with getPlans, and reports the date-sorted list. When offline, the
 * stored list is reported directly. Results reach the HandlerListener as Message objects whose
 * what is 276, 277, 278 or 279 and whose obj is a list. Most queries are scoped by the
 * customerCode field, so it must be set before use.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CustomerPlan;
import com.talnodex.dao.VisitPlan;
import com.talnodex.http.ApiParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerPlanDao extends BaseHandler {

	/**
	 * Created only by the two-argument constructor. updateVisitPlanCustomers calls it, so that
	 * method needs an instance built with that constructor.
	 */
	private VisitPlanHandler visitPlanDao;
	/**
	 * The customer that plan queries and writes are scoped to. The two-argument constructor leaves
	 * it null until setCustomerCode is called.
	 */
	private String customerCode;

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public CustomerPlanDao(Context context, HandlerListener listening,
			String customerCode) {
		super(context, listening);
		this.customerCode = customerCode;
	}

	public CustomerPlanDao(Context context, HandlerListener listener) {
		super(context, listener);
		visitPlanDao = new VisitPlanHandler(context, true);
	}

	/** 从服务器端同步计划 */
	public void refreshPlans() {
		// Online, the result arrives later through PlanSyncCallback. Offline, the stored plans are
		// reported at once on the calling thread.
		if (NetworkUtil2.isNetworkAvailable(mContext)) {
			ApiParams params = new ApiParams();
			params.put("deviceId", UserSession.getDeviceId(mContext));
			params.put("entCode", UserSession.getEntCode());
			params.put("customerCode", customerCode);
			SOSApplication.getAppDataHolder().post(mContext,
					AppConfig.getCustomerPlanUrl(), params,
					new PlanSyncCallback());
		} else {
			Message message = new Message();
			List<CustomerPlan> list = getPlans();
			// Offline, what is 277 when stored plans exist and 279 when the list is empty; obj
			// carries the list either way.
			if (list != null && list.size() != 0) {
				message.what = 277;
			} else {
				message.what = 279;
			}
			message.obj = list;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(message);
			}
		}
	}

	/** 加入/修改拓展计划保存数据 */
	public void savePlan(String taskCode, String type, String customerCode,
			String employeeCode, String planDate, long updateon,
			ContentValues contentValues) {
		String where;
		String[] whereArgs;
		// Type "0" rows are matched by customer, employee and plan date, so saving again for the
		// same employee and day reuses one row. Any other type is matched by customer and task
		// code: a type "1" plan for task T12 on customer C1 matches the C1/T12 row whatever its
		// date.
		if (type.equals("0")) {
			where = "customerCode=? and employeeCode=? and planDate=? and type='0'";
			whereArgs = new String[] { customerCode, employeeCode, planDate };
		} else {
			where = "customerCode=? and taskCode=? and type='1'";
			whereArgs = new String[] { customerCode, taskCode };
		}
		Cursor cursor = mDbOperator.query(
				"v40_customer_detail_plan", null, where, whereArgs,
				null, null, null);
		if (cursor != null) {
			// Only the first matching row is considered.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				String dbId = cursor.getString(cursor
						.getColumnIndex("id"));
				long update = cursor.getLong(cursor
						.getColumnIndex("updateon"));
				// An existing row is overwritten only when the incoming updateon is strictly
				// newer. A server copy stamped 1000 does not replace a local edit stamped 2000,
				// and an equal stamp leaves the row unchanged.
				if (update < updateon) {
					mDbOperator.update("v40_customer_detail_plan",
							contentValues, "id=?", new String[] { dbId });
				}
			} else {
				mDbOperator.insert("v40_customer_detail_plan", null,
						contentValues);
			}
			// Nothing is written when the query returns a null cursor.
			cursor.close();
		}
	}

	/**
	 * 加入计划
	 */
	public void addPlanDates(List<String> planDates) {
		// Each date gets its own current-time stamp and goes through savePlan as a type "0" plan
		// for the logged-in employee. A date that employee has already planned updates the
		// existing row when its stored updateon is older, instead of adding a duplicate.
		for (String date : planDates) {
			long time = new Date().getTime();
			ContentValues values = new ContentValues();
			values.put("customerCode", customerCode);
			values.put("planDate", date);
			values.put("isCancel", "0");
			values.put("updateon", time);
			values.put("employeeCode",
					UserSession.getEmployeeCode());
			values.put("employeeName", UserSession.getEmpName());
			values.put("type", "0");
			savePlan("", "0", customerCode, UserSession.getEmployeeCode(),
					date, time, values);
		}
	}

	/** 从本地数据库搜索 */
	public List<CustomerPlan> getPlans() {
		List<CustomerPlan> plans = new ArrayList<CustomerPlan>();
		// Selects active plans for customerCode: type "0" plans dated today or later, and type "1"
		// task plans whose taskStatus is not "2". Cancelled rows (isCancel "1") are excluded from
		// both, and results are ordered by planDate ascending. The date bound is passed as the
		// string form of NetworkUtil2.getToday().
		Cursor cursor = mDbOperator
				.query("v40_customer_detail_plan",
						null,
						"(planDate >= ? and type='0' and isCancel='0' and customerCode = ?) or (isCancel='0' and customerCode = ? and type='1' and taskStatus <> '2')",
						new String[] { "" + NetworkUtil2.getToday(),
								customerCode, customerCode }, null, null,
						"planDate asc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomerPlan plan = new CustomerPlan();
				plan.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				plan.setPlanDate(cursor.getLong(cursor
						.getColumnIndex("planDate")));
				plan.setEmployeeName(cursor.getString(cursor
						.getColumnIndex("employeeName")));
				plan.setEmployeeDept(cursor.getString(cursor
						.getColumnIndex("deptName")));
				String employeeCode = cursor.getString(cursor
						.getColumnIndex("employeeCode"));
				plan.setEmployeeCode(employeeCode);
				// A plan is marked as own when its employee matches the session employee. Stored
				// rows need a non-null employeeCode, because equals is called on it.
				if (employeeCode.equals(UserSession
						.getEmployeeCode())) {
					plan.setOwn(true);
				} else {
					plan.setOwn(false);
				}
				plan.setUpdateon(cursor.getLong(cursor
						.getColumnIndex("updateon")));
				plan.setType(cursor.getString(cursor
						.getColumnIndex("type")));
				plan.setCreateEmployeeCode(cursor.getString(cursor
						.getColumnIndex("createEmployeeCode")));
				plan.setTaskCode(cursor.getString(cursor
						.getColumnIndex("taskCode")));
				plan.setTaskTitle(cursor.getString(cursor
						.getColumnIndex("taskTitle")));
				plan.setTaskStatus(cursor.getString(cursor
						.getColumnIndex("taskStatus")));
				plan.setCancelState(cursor.getString(cursor
						.getColumnIndex("cancelState")));
				plans.add(plan);
			}
			cursor.close();
		}
		return plans;
	}

	/**
	 * A raw Comparator that casts both arguments to CustomerPlan and orders them by planDate
	 * ascending. It compares explicitly rather than subtracting the two longs, which could
	 * overflow.
	 */
	class PlanDateComparator implements Comparator {

		public int compare(Object lhs, Object rhs) {
			return compareByDate((CustomerPlan) lhs, (CustomerPlan) rhs);
		}

		public int compareByDate(CustomerPlan plan1, CustomerPlan plan2) {
			if (plan1.getPlanDate() > plan2.getPlanDate())
				return 1;
			else if (plan1.getPlanDate() < plan2.getPlanDate())
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Receives the server response to refreshPlans. Each of its paths ends by calling onResult2
	 * when a listener is set.
	 */
	class PlanSyncCallback extends ResponseHandler2 {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String errorResponse, Throwable e) {
			// On failure, the plans already stored locally are still reported, with what set to
			// 278.
			Message message = new Message();
			message.what = 278;
			List<CustomerPlan> list = getPlans();
			message.obj = list;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(message);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String response) {
			parseResponse(response);
		}

		private void parseResponse(String response) {
			Message message = new Message();
			// Defaults to 279, so a non-zero result, missing data or a JSON error all report 279
			// with no obj.
			message.what = 279;
			try {
				JSONObject responseJson = new JSONObject(response);
				if (responseJson.has("result")
						&& responseJson.getString("result").equals("0")) {
					// data is first checked through its string form. An empty string skips both
					// the delete and the save.
					if (!responseJson.get("data").toString().isEmpty()) {
						JSONArray planJsonArray = responseJson
								.getJSONArray("data");
						// When the server returns an empty array, every local plan row for this
						// customer is deleted.
						if (planJsonArray.length() == 0) {
							message.what = 279;
							mDbOperator
									.delete("v40_customer_detail_plan",
											"customerCode=?",
											new String[] { customerCode });
						} else {
							// Non-empty data is merged into the table and the reported list is
							// re-read from it. obj therefore reflects all matching local rows,
							// including ones absent from the response, rather than the raw JSON.
							message.obj = loadSortedPlans(planJsonArray);
							message.what = 277;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(message);
			}
		}

		/**
		 * Each element is parsed and saved on its own. A JSONException on one plan is logged and
		 * the loop moves on to the next.
		 */
		private void savePlansFromJson(JSONArray plans) {
			for (int i = 0; i < plans.length(); i++) {
				try {
					JSONObject plan = plans.getJSONObject(i);
					String planDate = getJsonString("planDate", plan);
					String employeeCode = getJsonString("employeeCode", plan);
					String employeeName = getJsonString("employeeName", plan);
					String deptName = getJsonString("deptName", plan);
					String type = getJsonString("type", plan);
					String createon = getJsonString("createon", plan);
					String createEmployeeCode = getJsonString(
							"createEmployeeCode", plan);
					String taskCode = getJsonString("taskCode", plan);
					String taskTitle = getJsonString("taskTitle", plan);
					String taskStatus = getJsonString("taskStatus", plan);
					String cancelState = getJsonString("cancelState", plan);
					// A plan without updateon gets 0, so it can insert a new row but never
					// replaces a stored row whose updateon is non-negative.
					long updateon = 0;
					if (plan.has("updateon")) {
						updateon = plan.getLong("updateon");
					}
					ContentValues values = new ContentValues();
					// customerCode comes from this DAO, not from the JSON, and isCancel is set to
					// "0" for every server plan.
					values.put("customerCode", customerCode);
					values.put("planDate", planDate);
					values.put("isCancel", "0");
					values.put("updateon", updateon);
					values.put("employeeCode", employeeCode);
					values.put("employeeName", employeeName);
					values.put("deptName", deptName);
					values.put("type", type);
					values.put("createon", createon);
					values.put("createEmployeeCode",
							createEmployeeCode);
					values.put("taskCode", taskCode);
					values.put("taskTitle", taskTitle);
					values.put("taskStatus", taskStatus);
					values.put("cancelState", cancelState);
					savePlan(taskCode, type, customerCode, employeeCode,
							planDate, updateon, values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns the value as a string, or the empty string when the key is empty, absent or
		 * unreadable.
		 */
		private String getJsonString(String key, JSONObject jsonObject) {
			String value = "";
			if (TextUtils.isEmpty(key) || TextUtils.isEmpty(jsonObject.toString()))
				return value;
			if(jsonObject == null)
				return value;
			try {
				if (jsonObject.has(key))
					value = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return value;
		}

		/**
		 * 加载计划（先保存到数据库后从数据库中查询计划）
		 */
		private List<CustomerPlan> loadSortedPlans(JSONArray plansJsonArray) {
			savePlansFromJson(plansJsonArray);
			List<CustomerPlan> plans = getPlans();
			// Collections.sort is stable, so plans with equal dates keep the order the query
			// returned.
			Collections.sort(plans, new PlanDateComparator());
			return plans;
		}
	}

	/** 更新我的任务状态 */
	public void updateTaskStatus(String taskStatus, String id) {
		// Moves updateon to now, so a later server copy with an older stamp will not overwrite
		// this status in savePlan.
		ContentValues contentValues = new ContentValues();
		contentValues.put("taskStatus", taskStatus);
		contentValues.put("updateon", new Date().getTime());
		mDbOperator.update("v40_customer_detail_plan",
				contentValues, "id=?", new String[] { id });
	}

	/** 取消计划 */
	public void cancelPlan(String id) {
		// Marks the row cancelled instead of deleting it. getPlans then leaves it out, and the
		// fresh updateon protects it in savePlan.
		ContentValues contentValues = new ContentValues();
		contentValues.put("updateon", new Date().getTime());
		contentValues.put("isCancel", "1");
		mDbOperator.update("v40_customer_detail_plan",
				contentValues, "id=?", new String[] { id });
	}

	/** 从该日期的常规计划中移除当前客户 */
	public void updateVisitPlanCustomers(CustomerPlan plan) {
		// planDate is matched as the decimal string of the plan's long date, and only the first
		// regular plan for that date is changed.
		String planDate = plan.getPlanDate() + "";
		Cursor cursor = mDbOperator.query("v30_visitplan_tb", null,
				"planDate = ?", new String[] { planDate },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String planId = cursor.getString(cursor
						.getColumnIndex("code"));
				String customerCodes = cursor.getString(cursor
						.getColumnIndex("customerCodes"));
				// Splits the comma list and sorts each code into either the kept list or the
				// removed list. For example, customerCodes "A,B,C" with customerCode B gives
				// newCustomerCodes "A,C" and cancelCustomerCodes "B".
				List<String> customerCodeList = Arrays.asList(customerCodes
						.split(","));
				String newCustomerCodes = "", cancelCustomerCodes = "";
				for (int i = 0; i < customerCodeList.size(); i++) {
					if (customerCodeList.get(i).equals(customerCode)) {
						cancelCustomerCodes += customerCodeList.get(i) + ",";
					} else {
						if (!TextUtils.isEmpty(newCustomerCodes))
							newCustomerCodes += ",";
						newCustomerCodes += customerCodeList.get(i);
					}
				}
				// Removes the trailing comma that each appended removed code leaves behind.
				if (!TextUtils.isEmpty(cancelCustomerCodes))
					cancelCustomerCodes = cancelCustomerCodes.substring(0,
							cancelCustomerCodes.length() - 1);
				// Both lists are passed on even when the customer was not in the plan and the
				// removed list is empty.
				visitPlanDao.updateCustomers(planDate, planId,
						newCustomerCodes, cancelCustomerCodes);
			}
			cursor.close();
		}
	}

	/** 加载常规计划 */
	public void loadVisitPlans() {
		// Runs the query on a new thread, so onResult2 with what 276 is called from that thread,
		// not from the caller's.
		new Thread() {
			@Override
			public void run() {
				List<VisitPlan> list = new ArrayList<VisitPlan>();
				// Wrapping customerCodes in commas and matching ",code," finds the customer
				// anywhere in the list without partial hits. For code 12, ",3,12,5," matches but
				// ",3,123,5," does not. Only plans dated strictly after today are returned, newest
				// first.
				Cursor cursor = mDbOperator
						.query("v30_visitplan_tb",
								null,
								"(',' || customerCodes || ',') like ? and planDate > ?",
								new String[] { "%," + customerCode + ",%",
										NetworkUtil2.getToday() + "" }, null,
								null, "planDate desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						VisitPlan visitPlan = new VisitPlan();
						visitPlan.setCode(cursor.getString(cursor
								.getColumnIndex("code")));
						visitPlan.setPlanData(cursor.getString(cursor
								.getColumnIndex("planDate")));
						visitPlan.setCheckState(false);
						list.add(visitPlan);
					}
					cursor.close();
				}
				Message message = new Message();
				message.what = 276;
				message.obj = list;
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			}
		}.start();
	}

	/** 更新常规计划 */
	public void removeFromVisitPlans(List<String> planCodes) {
		// Removes customerCode from each named regular plan. A plan left with no customers is
		// deleted rather than stored with an empty list.
		for (String planCode : planCodes) {
			Cursor cursor = mDbOperator.query("v30_visitplan_tb",
					null, "code=?", new String[] { planCode }, null, null, null);
			if (cursor != null) {
				// A plan code with no row leaves customerCodes empty, which leads to the delete
				// branch for that code.
				String customerCodes = "";
				if (cursor.moveToFirst()) {
					customerCodes = cursor.getString(cursor
							.getColumnIndex("customerCodes"));
				}
				cursor.close();
				List<String> newCustomerCodeList = Arrays.asList(customerCodes
						.split(","));
				String newCustomerCodes = "";
				// For "A,B" and customer B the result is "A" and the row is updated. For "B" alone
				// the result is empty and the row is deleted.
				for (int i = 0; i < newCustomerCodeList.size(); i++) {
					if (!newCustomerCodeList.get(i).equals(customerCode)) {
						if (!TextUtils.isEmpty(newCustomerCodes))
							newCustomerCodes += ",";
						newCustomerCodes += newCustomerCodeList.get(i);
					}
				}
				if (!TextUtils.isEmpty(newCustomerCodes)) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("customerCodes",
							newCustomerCodes);
					mDbOperator.update("v30_visitplan_tb",
							contentValues, "code=?", new String[] { planCode });
				} else {
					mDbOperator.delete("v30_visitplan_tb", "code=?",
							new String[] { planCode });
				}
			}
		}
	}

}
