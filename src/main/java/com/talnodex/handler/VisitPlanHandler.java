/*
 * Manages visit plans stored in v30_visitplan_tb, where each row links a plan date to a
 * comma-separated list of customer codes, and mirrors each change to the server.
 * saveCustomerCodes, replaceCustomerCodes and updateCustomers write the local row first and then
 * post an add, update or delete request. That request goes through OfflineUploader or, for update
 * and delete in offline mode, is stored as an operator record. The asynchronous loaders run their
 * queries on new threads, so mHandlerListener.onResult2 is called off the main thread, and the
 * cursor-returning queries leave closing to the caller.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.DataCenter.DataCenter;
import com.talnodex.DataCenter.report.DataCenterReporter;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.CalendarItem;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.entity.VisitPlanEntity;
import com.talnodex.log.Logger;
import com.talnodex.http.RequestParams;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.remote.OfflineUploader.UploadListener;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VisitPlanHandler extends CustomerService implements
		UploadListener {
	public VisitPlanHandler(Context context, boolean useMemoryCache) {
		super(context);
	}

	/**
	 * Clears the cache before syncing the customer table, so the events sent afterwards are
	 * rebuilt from the database; both success and failure send a message carrying the result of
	 * loadEvents.
	 */
	public void refreshCustomers() {
		clearCache();
		syncTable("v30_md_customer", new SyncListener() {
			@Override
			public void onSyncSuccess() {
				sendMessage(2097168);
			}

			@Override
			public void onSyncFailure() {
				sendMessage(2097169);
			}
		});
	}

	/**
	 * loadEvents runs on whichever thread calls this, and it is skipped entirely when no listener
	 * is set.
	 */
	private void sendMessage(int what) {
		if (mHandlerListener != null) {
			Message message = new Message();
			message.what = what;
			message.obj = loadEvents();
			mHandlerListener.onResult2(message);
		}
	}

	private void syncTable(String table, SyncListener listener) {
		// Without a network connection no sync starts and the given SyncListener is never called;
		// the listener instead gets a message with what 2097170 and no obj.
		if (NetworkUtil2.isNetworkAvailable(mContext)) {
			DataSyncManager2 syncManager = new DataSyncManager2(mContext);
			syncManager.startIncrementalSync(table, listener);
		} else {
			Message message = new Message();
			message.what = 2097170;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(message);
			}
		}
	}

	/**
	 * The add request wraps a single plan object in a JSON array under the data key, unlike update
	 * and delete, which send flat parameters; it goes through OfflineUploader with no offline-mode
	 * check.
	 */
	private void postAddPlan(String code, String customerCodes, String date) {
		RequestParams params = new RequestParams();
		JsonArray jsonArray = new JsonArray();
		JsonObject2 object=new JsonObject2();
		try {
			params.put("deviceId", UserSession.getDeviceId(mContext));
			params.put("account", UserSession.getAccount());
			object.put("planCode",code);
			object.put("customerCodes", customerCodes);
			object.put("planName", "");
			object.put("date", date);
			jsonArray.put(object);
			params.put("data", jsonArray.toString());
		} catch (JsonException e) {
			e.printStackTrace();
		}
		// The request is sent even when building the JSON threw, carrying only the parameters put
		// before the failure.
		sendRequest(AppConfig.getAddPlanUrl(), params, "add");
	}

	private void postUpdatePlan(String code, String customerCodes) {
		RequestParams params = new RequestParams();
		params.put("deviceId", UserSession.getDeviceId(mContext));
		params.put("account", UserSession.getAccount());
		params.put("planCode", code);
		params.put("customerCodes", customerCodes);
		params.put("planName", "");
		// In offline mode the request is not sent but saved as an operator record with id 0 and
		// status 0, holding params.toString() as its data.
		if(AppConfig.isOfflineMode()){
			saveOperatorRecord(0, "update", params.toString(), "0");
		} else {
			sendRequest(AppConfig.getUpdatePlanUrl(), params, "update");
		}
	}

	private void postDeletePlan(String code, String customerCodes) {
		RequestParams params = new RequestParams();
		params.put("deviceId", UserSession.getDeviceId(mContext));
		params.put("account", UserSession.getAccount());
		params.put("planCode", code);
		params.put("customerCodes", customerCodes);
		params.put("planName", "");
		if(AppConfig.isOfflineMode()){
			saveOperatorRecord(0, "delete", params.toString(), "0");
		} else {
			sendRequest(AppConfig.getDeletePlanUrl(), params, "delete");
		}
	}

	/**
	 * A new OfflineUploader is made for each request with this handler as its listener, so
	 * onRequestSaved receives any request the uploader reports as saved.
	 */
	public void sendRequest(String url,RequestParams params,String functionType) {
		OfflineUploader mOfflineUploader = new OfflineUploader(mContext);
		mOfflineUploader.setUploadListener(this);
		mOfflineUploader.upload(url, functionType, params);
	}

	/**
	 * Merges cusCodes into the plan for this date. With stored codes "C1,C2" and cusCodes [C2,
	 * C3], C2 is already present and C3 is appended, giving "C1,C2,C3". With no stored codes, [C1,
	 * C2] is joined to "C1,C2," and the trailing comma is cut. An empty date writes nothing and
	 * sends nothing.
	 */
	public void saveCustomerCodes(String date, List<String> cusCodes) {
		String[] plans = queryPlanCodes(date);// codes=plans[1]
		String codes = plans[1];

		// 比较customerodes，若有新的cusCode，则add到codes中
		if (!TextUtils.isEmpty(codes)) {
			String[] split = codes.split(",");
			for (String cusCode : cusCodes) {
				boolean needAdd = true;
				// Matching is exact string equality against the codes stored before this call;
				// split is not refreshed as codes grows.
				for (String ss : split) {
					if (cusCode.equals(ss)) {
						needAdd = false;
						break;
					}
				}
				if (needAdd) {
					codes += "," + cusCode;
				}
			}
		} else {// 若无计划记录，则直接add cusCode至codes中
			codes = "";
			for (String cusCode : cusCodes) {
				codes += cusCode + ",";
			}
			codes = codes.substring(0, codes.length() - 1);// 去除多余逗号
		}
		Log.i("visittest", "customerCodes =" + codes);
		String id = null;
		String code = null;
		// A non-empty plan code means a row already exists for this date, so the update path is
		// taken.
		if (!TextUtils.isEmpty(plans[0])) {// 判断是否更新
			code = plans[0];
		}
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(date)) {
			values.put("planDate", date);
			values.put("customerCodes", codes);
			// A new plan uses one generated value as both code and id, inserts the row, and then
			// posts the add request with the same code, so the server and the local row share it.
			if (code == null) {
				code = DensityUtil.generateId(mContext);
				id = code;
				values.put("code", code);
				values.put("id", id);
				mDbOperator.insert("v30_visitplan_tb", null, values);
				postAddPlan(code, codes, date);
			} else {
				mDbOperator.update("v30_visitplan_tb", values, "code=?",
						new String[] { code });
				postUpdatePlan(code, codes);
			}
			
			// Runs after either path, on its own thread, so the tomorrow-without-plan reminder is
			// checked again once the plan is stored.
			notifyTomorrowPlan();
		}
	}

	/**
	 * Unlike saveCustomerCodes, the stored codes are discarded and the plan is set to exactly
	 * cusCodes: [C3] over a stored "C1,C2" leaves "C3". An empty list gives an empty codes string,
	 * which is still written.
	 */
	public void replaceCustomerCodes(String date, List<String> cusCodes) {
		String[] plans = queryPlanCodes(date);// codes=plans[1]
		String codes = "";
		for (String cusCode : cusCodes) {
			codes += cusCode + ",";
		}
		if(!TextUtils.isEmpty(codes)){
			codes = codes.substring(0, codes.length() - 1);// 去除多余逗号
		}
		Log.i("visittest", "customerCodes =" + codes);
		String id = null;
		String code = null;
		if (!TextUtils.isEmpty(plans[0])) {// 判断是否更新
			code = plans[0];
		}
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(date)) {
			values.put("planDate", date);
			values.put("customerCodes", codes);
			if (code == null) {
				code = DensityUtil.generateId(mContext);
				id = code;
				values.put("code", code);
				values.put("id", id);
				mDbOperator.insert("v30_visitplan_tb", null, values);
				postAddPlan(code, codes, date);
			} else {
				mDbOperator.update("v30_visitplan_tb", values, "code=?",
						new String[] { code });
				postUpdatePlan(code, codes);
			}

			notifyTomorrowPlan();
		}
	}
	
	/**
	 * Reads the VisitTomorrowNoPlanData remind data for the current time and calls
	 * DataCenterReporter.update only when its first key is 1; any other key does nothing.
	 */
	private void notifyTomorrowPlan() {
		new Thread(){
			public void run() {
				// 判断明天是不是没有拜访计划
				int type = DataCenter.getRemindData("VisitTomorrowNoPlanData",
						DateUtil.toMillis(Calendar.getInstance()).longValue()).keyAt(0);
				
				switch(type){
				case 1:
					DataCenterReporter.update();
					break;
					
				}
			}	
		}.start();
	}

	/**
	 * 批量拜访计划(每个计划的客户相同)
	 * 
	 * @param dates
	 * @param cusCodes
	 */
	public void saveAll(List<String> dates, List<String> cusCodes) {
		// Each date is saved through saveCustomerCodes with the same customer list, so each date
		// gets its own add or update request; a null list of dates does nothing.
		for (int i = 0; dates != null && i < dates.size(); i++) {
			saveCustomerCodes(dates.get(i), cusCodes);
		}
	}

	public void updateCustomers(String date, String code, String customerCodes, String CusCode) {
		ContentValues values = new ContentValues();
		values.put("customerCodes", customerCodes);
		// A non-empty customerCodes replaces the stored list for this plan code and posts an
		// update; an empty one deletes the plan row and posts a delete.
		if (!TextUtils.isEmpty(customerCodes)) {
			mDbOperator.update("v30_visitplan_tb", values, "code=?",
					new String[] { code });
		} else {
			mDbOperator.delete("v30_visitplan_tb", "code=?",
					new String[] { code });
		}
		if (!TextUtils.isEmpty(customerCodes)) {
			postUpdatePlan(code, customerCodes);
		} else {
			postDeletePlan(code, customerCodes);
		}
	}

	/**
	 * Builds events from refreshCustomers(2) on a new thread and delivers them in a Message with
	 * what 2097171, unlike sendEventsAsync, which passes the bare list.
	 */
	public void sendPlanEventsAsync() {
		new Thread() {
			public void run() {
				List<CalendarEvent> events = loadPlanEvents();
				Message message = new Message();
				message.obj = events;
				message.what = 2097171;

				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			}
		}.start();
	}

	public void sendEventsAsync() {
		new Thread() {
			public void run() {
				List<CalendarEvent> events = loadEvents();
				if (mHandlerListener != null) {
					// The listener receives the List<CalendarEvent> itself, not a Message.
					mHandlerListener.onResult2(events);
				}
			}
		}.start();
	}

	/**
	 * Loads the customers with these codes on a background thread and passes the
	 * List<CustomerModle> to onResult2.
	 */
	public void loadCustomers(final List<String> customerCodes) {
		new Thread() {
			public void run() {
				List<CustomerModle> customers = queryCustomers(customerCodes);
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(customers);
				}
			}
		}.start();
	}

	public void searchEventsAsync(final String keyword) {
		new Thread() {
			public void run() {
				// The keyword goes through searchEvents, so it matches the name or pinyin name as
				// a substring.
				List<CalendarEvent> events = searchEvents(keyword);
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(events);
				}
			}
		}.start();
	}


	/**
	 * Wraps each customer from listCustomers(2) in a CalendarEvent in the same order; no other
	 * event fields are set.
	 */
	public List<CalendarEvent> loadEvents() {
		List<CalendarEvent> result = null;
		List<CustomerModle> customers = listCustomers(2);
		result = new ArrayList<CalendarEvent>();
		for (CustomerModle customer : customers) {
			CalendarEvent event = new CalendarEvent();
			event.setCustomer(customer);
			result.add(event);
		}
		return result;
	}

	/**
	 * 加载有拜访计划的客户
	 */
	public List<CalendarEvent> loadPlanEvents() {
		List<CalendarEvent> result = null;
		// Same wrapping as loadEvents, but the customers come from refreshCustomers(2).
		List<CustomerModle> customers = refreshCustomers(2);
		result = new ArrayList<CalendarEvent>();
		for (CustomerModle customer : customers) {
			CalendarEvent event = new CalendarEvent();
			event.setCustomer(customer);
			result.add(event);
		}
		return result;
	}

	public List<CalendarEvent> searchEvents(String keyword) {
		List<CalendarEvent> result = null;
		// The keyword is wrapped as "%keyword%" for both name and name_py, and the results are
		// ordered by name_py.
		keyword = "%" + keyword + "%";
		List<CustomerModle> customers = searchCustomers(
				"name like ? or name_py like ?", new String[] { keyword,
						keyword }, "name_py");
		result = new ArrayList<CalendarEvent>();
		for (CustomerModle customer : customers) {
			CalendarEvent event = new CalendarEvent();
			event.setCustomer(customer);
			result.add(event);
		}
		return result;
	}

	// 返回0--code 1--customerCodes
	public String[] queryPlanCodes(String date) {
		Cursor cursor = null;
		// Both entries stay null when no plan exists for the date or the query throws; only the
		// first matching row is read.
		String[] back = new String[2];
		try {
			cursor = mDbOperator.query("v30_visitplan_tb", null, "planDate=?",
					new String[] { date }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String codes = cursor.getString(cursor
						.getColumnIndex("customerCodes"));
				back[0] = cursor.getString(cursor.getColumnIndex("code"));
				back[1] = codes;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return back;
	}

	/**
	 * Returns null when no row has this planDate; the cursor is closed whether or not building the
	 * item succeeds.
	 */
	public CalendarItem getCalendarItem(String date) {
		CalendarItem ci = null;
		Cursor cursor = null;
		try {
			cursor = mDbOperator.query("v30_visitplan_tb", null, "planDate=?",
					new String[] { date }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ci = buildCalendarItem(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ci;
	}

	public Cursor queryPlans(String startTime, String endTime) {
		Cursor cursor = null;
		try {
			// startTime and endTime are placed into the SQL unquoted, so they must be numeric text
			// comparable with planDate, which buildCalendarItem parses as epoch milliseconds. Both
			// bounds are inclusive. The caller owns the returned cursor and must close it; it is
			// null if the query threw.
			String sql = "select id,code,planDate,customerCodes from v30_visitplan_tb where planDate>="
					+ startTime + " and planDate<=" + endTime;
			cursor = mDbOperator.rawQuery(sql);

		} catch (Exception e) {
			Logger.log("Test", "query cause excepiton: "
					+ Log.getStackTraceString(e));
		}

		return cursor;
	}

	/**
	 * 查询某一时间段内的任务
	 */
	public Cursor queryTasks(String startTime, String endTime) {
		Cursor cursor = null;
		try {
			String employeeCode = UserSession.getEmployeeCode();
			// An empty employee code skips the query and returns null, as does an exception. A
			// task is kept when plan_time lies in the inclusive range and execute_emp_info
			// contains the code anywhere as a substring.
			if (!TextUtils.isEmpty(employeeCode)) {
				// 转义单引号，避免破坏SQL语句
				String sql = "select id,code,plan_time,title from v43_task_manager_tb where (plan_time>="
						+ startTime + " and plan_time<=" + endTime
						+ ") and execute_emp_info like '%" + employeeCode.replace("'", "''") + "%'";
				cursor = mDbOperator.rawQuery(sql);
			}
		} catch (Exception e) {
			Logger.log("Test", "query cause excepiton: "
					+ Log.getStackTraceString(e));
		}

		return cursor;
	}

	/**
	 * Same inclusive, unquoted range as queryPlans but over v40_sub_visit_plan, returning only
	 * planDate and employeeCodes; the caller must close the cursor.
	 */
	public Cursor querySubVisitPlans(String startTime, String endTime) {
		Cursor cursor = null;
		try {
			String sql = "select planDate,employeeCodes from v40_sub_visit_plan where planDate>="
					+ startTime + " and planDate<=" + endTime;
			cursor = mDbOperator.rawQuery(sql);

		} catch (Exception e) {
			Logger.log("Test", "query cause excepiton: "
					+ Log.getStackTraceString(e));
		}

		return cursor;
	}

	/**
	 * 当前用户的拜访计划
	 * 
	 * @param item
	 *            用来填充的item，如果为null，新建此对象
	 */
	public VisitPlanEntity fillPlan(Cursor cursor, VisitPlanEntity item) {
		// The cursor must already be on a row with code and customerCodes columns, as from
		// queryPlans; hasPlan is true only when customerCodes is non-empty.
		if (item == null) {
			item = new VisitPlanEntity();
		}
		String code = cursor.getString(cursor.getColumnIndex("code"));
		String customerCodes = cursor.getString(cursor
				.getColumnIndex("customerCodes"));

		item.setCode(code);
		item.setCustomerCodes(customerCodes);
		if (!TextUtils.isEmpty(item.getCustomerCodes())) {
			item.setHasPlan(true);
		} else {
			item.setHasPlan(false);
		}

		return item;
	}

	/**
	 * 当前用户拜访计划
	 * 
	 * @param item
	 *            用来填充的item，如果为null，新建此对象
	 */
	public void fillPlanFlag(Cursor cursor, VisitPlanEntity item) {
		if (item == null) {
			item = new VisitPlanEntity();
		}
		// Reads nothing from the cursor and only sets hasPlan to true on the passed item.
		if (!item.isHasPlan()) {
			item.setHasPlan(true);
		}
	}

	/**
	 * 指定员工的拜访计划
	 * 
	 * @param item
	 *            用来填充的item，如果为null，新建此对象
	 */
	public VisitPlanEntity fillSubPlan(Cursor cursor, VisitPlanEntity item,
			List<String> checkedEmployeeCodes) {
		if (item == null) {
			item = new VisitPlanEntity();
		}
		String date = cursor.getString(cursor.getColumnIndex("planDate"));
		String employeeCodes = cursor.getString(cursor
				.getColumnIndex("employeeCodes"));

		item.setDate(date);
		item.setEmployeeCodes(employeeCodes);
		// With no employee filter, hasPlan follows whether employeeCodes is non-empty. With a
		// filter, it is true if any checked code equals one of the stored codes: stored "E1,E2"
		// with checked [E3, E2] gives true, and checked [E3] gives false.
		if (checkedEmployeeCodes == null || checkedEmployeeCodes.size() == 0) {	// 未过滤所有员工
			if (!TextUtils.isEmpty(employeeCodes)) {
				item.setHasPlan(true);
			} else {
				item.setHasPlan(false);
			}
		}else{
			// A null employeeCodes becomes an empty array, so a filtered check on it yields false
			// rather than throwing.
			String[] split = employeeCodes == null ? new String[0] : employeeCodes.split(",");
			boolean hasChecked = false;
			for (String checkedEmployeeCode : checkedEmployeeCodes) {
				for (String employeeCode : split) {
					if (checkedEmployeeCode.equals(employeeCode)) {
						hasChecked = true;
					}
				}
			}
			item.setHasPlan(hasChecked);
		}

		return item;
	}

	private CalendarItem buildCalendarItem(Cursor cursor) {
		CalendarItem ci = new CalendarItem();
		// planDate is stored as text holding epoch milliseconds; text that is not a number makes
		// Long.parseLong throw NumberFormatException.
		ci.setDate(new Date(Long.parseLong(cursor.getString(cursor
				.getColumnIndex("planDate")))));
		ci.setCode(cursor.getString(cursor.getColumnIndex("code")));
		String cusCodes = cursor.getString(cursor
				.getColumnIndex("customerCodes"));
		// An empty or null customerCodes leaves the customer list unset; otherwise "C1,C2" becomes
		// the fixed-size list [C1, C2].
		if (!"".equals(cusCodes) && cusCodes != null) {
			ci.setCusList(Arrays.asList(cusCodes.split(",")));
		}
		return ci;
	}

	public List<CalendarEvent> convertToEvents(List<String> customerCodes) {
		// Returns null, not an empty list, for a null or empty code list; convertToEventList below
		// always builds a list and passes the codes straight to queryCustomers.
		int size = customerCodes == null ? 0 : customerCodes.size();
		if(customerCodes==null || size==0){//逻辑判定：如果customercodes没有值，直接跳过循环
			return null;
		}

			List<CalendarEvent> result = new ArrayList<CalendarEvent>();
			List<CustomerModle> customers = queryCustomers(customerCodes);
			for (CustomerModle customer : customers) {
				CalendarEvent event = new CalendarEvent();
				event.setCustomer(customer);
				result.add(event);
			}
			return result;
		}
	

	public List<CalendarEvent> convertToEventList(List<String> customerCodes) {
		List<CalendarEvent> result = new ArrayList<CalendarEvent>();
		List<CustomerModle> customers = queryCustomers(customerCodes);
		for (CustomerModle customer : customers) {
			CalendarEvent event = new CalendarEvent();
			event.setCustomer(customer);
			result.add(event);
		}
		return result;
	}

	/**
	 * Called by OfflineUploader when it saves a request. The record gets the uploader's id and
	 * status -1, unlike the status 0 used for requests stored directly in offline mode.
	 */
	@Override
	public void onRequestSaved(int id,String functionType,String data) {
		saveOperatorRecord(id, functionType, data, "-1");
	}

	private void saveOperatorRecord(int id,String functionType,String data,String status){
		MyOperatorRecord record = new MyOperatorRecord();
		// The content label is chosen by functionType; a type other than add, update or delete
		// leaves content unset, and a null functionType throws.
		if(functionType.equals("add")){
			record.setContent("新增-拜访计划");
		} else if(functionType.equals("update")){
			record.setContent("修改-拜访计划");	
		} else if(functionType.equals("delete")){
			record.setContent("删除-拜访计划");	
		}
		record.setRequestData(data);
		record.setCreatetime(String.valueOf(new Date().getTime()));
		record.setStatus(status);
		record.setRecordsId(String.valueOf(id));
		// Every record from this handler is written with type 2 and the current time in
		// milliseconds as its creation time.
		record.setType("2");
		record.setFunctionType(functionType);
		operatorHandler.insertRecord(record);
	}
}
