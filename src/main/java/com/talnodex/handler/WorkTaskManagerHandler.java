/*
 * Manages work tasks for the signed-in employee. It pages sent and received task lists from the
 * local v43_task_manager_tb table and keeps one detail row per executor in v43_task_manager_dl_tb.
 * It also talks to the server to fetch details and to create, cancel and delete tasks. Results go
 * back to the caller as a Message whose what field is one of the int codes declared below, passed
 * to mHandlerListener.onResult2 when a listener is set. On success, HTTP callbacks write the
 * server's answer into the local tables before reporting. Detail submissions and location reports
 * are written locally first and then queued through OfflineUploader.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.TaskPerson;
import com.talnodex.dao.WorkTaskDl;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.userdefined.photomessage.PhotoMessageDao;
import com.talnodex.userdefined.photomessage.PhotoUploadTask;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.NoProguard;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the OfflineUploader listener, so a submission queued by submitDetail gets an
 * operation record through onRequestSaved.
 */
@NoProguard
public class WorkTaskManagerHandler extends BaseHandler implements OfflineUploader.UploadListener {
	/**
	 * Rows per page in both list queries; the offset is pageNo times this, so pageNo 2 starts at
	 * row 20.
	 */
	public static final int PAGE_SIZE = 10;
	/**
	 * Zero-based page index shared by the sent and received lists, read and changed only while
	 * holding this object's lock. Because both lists use the same counter, refresh a list (which
	 * resets it to 0) before loading more of it if the other list was paged in between.
	 */
	private int pageNo = 0;
	/**
	 * Used only to supply a fallback user code in getCurrentUserCode.
	 */
	private AccompanyOrgLoader mAccompanyHandler;
	public WorkTaskManagerHandler(Context context){
		super(context);
		mAccompanyHandler = new AccompanyOrgLoader(context);
	}

	/**************************发送或接收到的任务记录操作 start***********************************************************************/

	public synchronized void resetPageNo() {
		// Being synchronized, this is also called from inside the refresh threads' synchronized
		// blocks; Java monitors are reentrant, so that nesting does not block.
		pageNo = 0;
	}

	/**
	 * Fetches one task's detail rows. With a network it posts the task code and lets
	 * DetailCallback store the server's data and report. Without one it reports GET_DETAIL_LOCAL
	 * with the rows already stored, synchronously on the calling thread.
	 */
	public void loadTaskDetail(String taskCode) {
		if (NetworkUtil2.isNetworkAvailable(mContext)) {
			JSONObject json = new JSONObject();
			// A JSONException here is only printed, so the request still goes out with whatever
			// keys were put before it.
			try {
				json.put("deviceId", UserSession.getDeviceId(mContext));
				json.put("entCode", UserSession.getEntCode());
				json.put("empCode", UserSession.getEmpCode());
				json.put("code", taskCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestParams params = new RequestParams();
			// Every request in this class sends its JSON as the single form field workTaskReqStr.
			params.put("workTaskReqStr", json.toString());
			new HttpClient().post(mContext, AppConfig.getWorkTaskDetailUrl(), params, new DetailCallback(taskCode));
		} else {
			Message msg = new Message();
			msg.what = GET_DETAIL_LOCAL;
			msg.obj = getDetailsByTaskCode(taskCode);
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}
	}

	/**
	 * Runs an initial sync of the task table. On success it reloads the first page of the sent
	 * list when sent is true, or the received list otherwise. Sync failure reports
	 * SYNC_DATA_TIMEOUT, and no network reports SYNC_DATA_NONET without starting a sync.
	 */
	public void syncTasks(final boolean sent){
		if(NetworkUtil2.isNetworkAvailable(mContext)){
			DataSyncManager2 manager = new DataSyncManager2(mContext);
			manager.requestInitialSync(new String[]{"v43_task_manager_tb"}, new SyncListener(){

				@Override
				public void onSyncSuccess() {
					if (sent) {
						refreshSentTasks();
					} else {
						refreshReceivedTasks();
					}
				}

				@Override
				public void onSyncFailure() {
					Message msg = new Message();
					msg.what = SYNC_DATA_TIMEOUT;
					if (mHandlerListener != null) {
						mHandlerListener.onResult2(msg);
					}
				}});
		}else{
			Message msg = new Message();
			msg.what = SYNC_DATA_NONET;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
	}
	
	/**
	 * 刷新接收到的任务记录
	 */
	public void refreshReceivedTasks(){
		// The query runs on a new thread, so the listener is called off the caller's thread. The
		// reset and the query share one lock, so a concurrent loadMore cannot move pageNo between
		// them.
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = GET_RECEIVE_WORK_TASK_SUCCESS;
				synchronized (WorkTaskManagerHandler.this) {
					resetPageNo();
					msg.obj = queryReceivedTasks();
				}
				if(mHandlerListener != null){
					mHandlerListener.onResult2(msg);
				}
			}
		}.start();
	}

	public void loadMoreReceivedTasks(){
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MORE_RECEIVE_WORK_TASK_SUCCESS;
				synchronized (WorkTaskManagerHandler.this) {
					// Advancing before the query means the first loadMore after a refresh reads
					// pageNo 1, offset 10, rows 10 to 19. An empty list back means no more rows,
					// but pageNo stays advanced.
					pageNo++;
					msg.obj = queryReceivedTasks();
				}
				if(mHandlerListener != null){
					mHandlerListener.onResult2(msg);
				}
			}
		}.start();
	}

	/**
	 * Received tasks are rows with type '1' and status '0', lowest flow_status first, then newest
	 * plan time and creation time. Callers must hold the lock because pageNo is read here.
	 */
	private List<WorkTaskModle> queryReceivedTasks(){
		List<WorkTaskModle> workTasks = new ArrayList<WorkTaskModle>();
		String selection = "type='1' and status='0'";
		// The LIMIT/OFFSET clause rides in the orderBy argument, which relies on it being placed
		// after ORDER BY in the built SQL; with pageNo 2 this gives limit 10 offset 20.
		String orderBy = "flow_status asc,plan_time desc,createon desc limit " + PAGE_SIZE + " offset " + pageNo * PAGE_SIZE;
		Cursor cursor = mDbOperator.query("v43_task_manager_tb", null, selection, null, null, null, orderBy);
		if(cursor != null){

			while(cursor.moveToNext()){
				WorkTaskModle model = toWorkTask(cursor);
				workTasks.add(model);
			}
			cursor.close();
		}
		return workTasks;
	}


	/**
	 * 刷新已经发送的任务记录
	 */
	public void refreshSentTasks(){
		new Thread(){

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = GET_SEND_WORK_TASK_SUCCESS;
				synchronized (WorkTaskManagerHandler.this) {
					resetPageNo();
					msg.obj = querySentTasks();
				}
				if(mHandlerListener != null){
					mHandlerListener.onResult2(msg);
				}
			}
		}.start();
	}

	public void loadMoreSentTasks(){
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MORE_SEND_WORK_TASK_SUCCESS;
				synchronized (WorkTaskManagerHandler.this) {
					pageNo++;
					msg.obj = querySentTasks();
				}
				if(mHandlerListener != null){
					mHandlerListener.onResult2(msg);
				}
			}
		}.start();
	}

	/**
	 * Sent tasks are rows with type '0' and status '0', with the same order and paging as the
	 * received query; callers must hold the lock.
	 */
	private List<WorkTaskModle> querySentTasks(){
		List<WorkTaskModle> workTasks = new ArrayList<WorkTaskModle>();
		String selection = "type='0' and status='0'";
		String orderBy = "flow_status asc,plan_time desc,createon desc limit " + PAGE_SIZE + " offset " + pageNo * PAGE_SIZE;
		Cursor cursor = mDbOperator.query("v43_task_manager_tb", null, selection, null, null, null, orderBy);
		if(cursor != null){

			while(cursor.moveToNext()){
				WorkTaskModle model = toWorkTask(cursor);
				workTasks.add(model);
			}
			cursor.close();
		}
		return workTasks;
	}



	/**
	 * Returns tasks planned for dateString whose execute_emp_info text contains the current
	 * employee code, plus tasks with no executor info, whatever their type or status. An empty
	 * employee code or date returns an empty list after a debug log. A failure while reading is
	 * printed, and the rows read so far are returned.
	 */
	public List<WorkTaskModle> getTasksByDate(String dateString) {
		List<WorkTaskModle> allTaskList = new ArrayList<WorkTaskModle>();
		Cursor cursor = null;
		try {
			String executeEmpInfoStr = UserSession.getEmpCode();
			if (TextUtils.isEmpty(executeEmpInfoStr) || TextUtils.isEmpty(dateString)) {
				Logger.debug("WorkTaskManagerHandler", "empCode=" + executeEmpInfoStr
						+ " dateString=" + dateString);
				return allTaskList;
			}

			String selectStr = "(execute_emp_info like ? or execute_emp_info is null) and plan_time=?";
			// Wildcards on both sides make this a substring match against the stored executor JSON
			// text.
			String selectSelf = "%"+executeEmpInfoStr+"%";
			cursor = mDbOperator.query("v43_task_manager_tb", null,
					selectStr,
					new String[] { selectSelf, dateString }, null, null, ""); // 需要判断本人是否在执行人中，如果是在。
			if (cursor == null) {
				return allTaskList;
			}
			while (cursor.moveToNext()) {
				WorkTaskModle model = toWorkTask(cursor);
				allTaskList.add(model);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null)cursor.close();
		}
		return allTaskList;
	}

	/**
	 * Maps the current cursor row to a list model. Each named column must be in the result, since
	 * getColumnIndex gives -1 for a missing one; the queries here ask for all columns.
	 */
	private WorkTaskModle toWorkTask(Cursor cursor){
		WorkTaskModle model = new WorkTaskModle();
		model.setId(cursor.getString(cursor.getColumnIndex("id")));
		model.setCode(cursor.getString(cursor.getColumnIndex("code")));
		model.setEmployeeCode(cursor.getString(cursor.getColumnIndex("employee_code")));
		model.setEmployeeName(cursor.getString(cursor.getColumnIndex("employee_name")));
		model.setEmployeeState(cursor.getString(cursor.getColumnIndex("employee_state")));
		// Runs after the stored name is set, so a cached friend's name replaces it; with no cache
		// entry the stored name stays.
		fillEmployeeInfo(model);
		model.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		model.setTaskDescribe(cursor.getString(cursor.getColumnIndex("task_describe")));
		model.setExecuteEmpInfo(cursor.getString(cursor.getColumnIndex("execute_emp_info")));
		model.setPlanTime(cursor.getString(cursor.getColumnIndex("plan_time")));
		model.setRefCustomerCode(cursor.getString(cursor.getColumnIndex("ref_customer_code")));
		model.setRefCustomerName(cursor.getString(cursor.getColumnIndex("ref_customer_name")));
		model.setFlowStatus(cursor.getString(cursor.getColumnIndex("flow_status")));
		model.setOperatorStatus(cursor.getString(cursor.getColumnIndex("operation_status")));
		model.setTaskContent(cursor.getString(cursor.getColumnIndex("task_content")));
		model.setLocalStatus(cursor.getString(cursor.getColumnIndex("local_status")));
		return model;
	}

	/**
	 * Maps a detail row. The updateon column becomes the model's end time, and the friend cache
	 * adds only the head image.
	 */
	private WorkTaskDl toWorkTaskDl(Cursor cursor){
		WorkTaskDl model = new WorkTaskDl();
		model.setCode(cursor.getString(cursor.getColumnIndex("task_code")));
		model.setContent(cursor.getString(cursor.getColumnIndex("taskContent")));
		model.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
		model.setReport_employee_info(cursor.getString(cursor.getColumnIndex("reportEmpArr")));
		model.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
		model.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
		model.setDistance(cursor.getString(cursor.getColumnIndex("distance")));
		model.setLocationType(cursor.getString(cursor.getColumnIndex("location_type")));
		model.setPoiName(cursor.getString(cursor.getColumnIndex("poiName")));
		model.setLocDesc(cursor.getString(cursor.getColumnIndex("locDesc")));
		model.setEmpName(cursor.getString(cursor.getColumnIndex("empName")));
		model.setEmpCode(cursor.getString(cursor.getColumnIndex("empCode")));
		model.setEmpStatus(cursor.getString(cursor.getColumnIndex("empStatus")));
		model.setEndTime(cursor.getString(cursor.getColumnIndex("updateon")));
		model.setDraft(cursor.getString(cursor.getColumnIndex("draft")));
		model.setLocationImg(cursor.getString(cursor.getColumnIndex("locationPhoto")));
		model.setLocationImgDesc(cursor.getString(cursor.getColumnIndex("locationRemark")));
		fillDetailEmployee(model);
		return model;
	}

	// 从缓存中取好友信息更新详细列表的人员信息。
	private void fillDetailEmployee(WorkTaskDl dl) {
		// With no friend cache loaded yet, the row simply gets no head image.
		Map<String, IMFriend> userCodeFriends = SOSApplication.getInstance().getUserCodeFriends();
		if (null == userCodeFriends) {
			return;
		}
		IMFriend im = userCodeFriends.get(dl.getEmpCode());
		if (null != im) {
			dl.setEmpHeadurl(im.getHeadUrl());
		}
	}

	// 从缓存中取好友信息更新列表的人员信息。
	private void fillEmployeeInfo(WorkTaskModle wtm) {
		Map<String, IMFriend> userCodeFriends = SOSApplication.getInstance().getUserCodeFriends();
		if (null == userCodeFriends) {
			return;
		}
		IMFriend im = userCodeFriends.get(wtm.getEmployeeCode());
		if (null != im) {
			wtm.setEmployeeName(im.getName());
			wtm.setEmployeeHeadurl(im.getHeadUrl());
		}
	}

	/**
	 * Looks up a task by code and maps only the first matching row. A null or empty code, or no
	 * match, returns null.
	 */
	public WorkTaskModle getTaskByCode(String taskCode){
		WorkTaskModle model = null;
		if(taskCode == null || taskCode.isEmpty()){
			return model;
		}
		Cursor cursor = mDbOperator.query("v43_task_manager_tb", null, "code=?", new String[]{taskCode}, null, null, null);
		if(cursor != null){

			if(cursor.moveToFirst()){
				model = toWorkTask(cursor);
			}
			cursor.close();
		}
		return model;
	}


	/**
	 * 数据库中获取任务详情列表，作为任务详情信息显示在activity上。
	 * @param taskCode
	 * @return
	 */
	public List<WorkTaskDl> getDetailsByTaskCode(String taskCode) {
		// Returns an empty list, never null, for a null or empty code or when nothing is stored.
		List<WorkTaskDl> details = new ArrayList<WorkTaskDl>();
		if(taskCode == null || taskCode.isEmpty()){
			return details;
		}
		Cursor cursor = mDbOperator.query("v43_task_manager_dl_tb", null, "task_code=?", new String[]{taskCode}, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				WorkTaskDl dl = toWorkTaskDl(cursor);
				details.add(dl);
			}
			cursor.close();
		}
		return details;
	}

	/**
	 * Returns one executor's detail row for a task, the first match by task code and employee
	 * code, or null.
	 */
	public WorkTaskDl getDetail(String taskCode, String empCode) {
		WorkTaskDl model = null;
		if(taskCode == null || taskCode.isEmpty()){
			return model;
		}
		Cursor cursor = mDbOperator.query("v43_task_manager_dl_tb", null, "task_code=? and empCode=?", new String[]{taskCode, empCode}, null, null, null);
		if(cursor != null){

			if(cursor.moveToFirst()){
				model = toWorkTaskDl(cursor);
			}
			cursor.close();
		}
		return model;
	}

	/**
	 * Upserts by id: updates the row when one with taskId exists, otherwise inserts values as
	 * given. The insert path therefore needs values to carry the id column so later lookups by id
	 * find it; CreateTaskCallback puts it.
	 */
	public void saveTask(ContentValues values, String taskId){
		Cursor c = mDbOperator.query("v43_task_manager_tb", null, "id=?", new String[]{taskId}, null, null, null);
		if(c != null && c.getCount()>0){
			mDbOperator.update("v43_task_manager_tb", values, "id=?", new String[]{taskId});
		}else{
			mDbOperator.insert("v43_task_manager_tb", null, values);
		}
		if(c != null){
			c.close();
		}
	}
	/**************************发送或接收到的任务记录操作 end***********************************************************************/
	
	/**************************下属组织及人员记录操作 start***********************************************************************/
	public String getCurrentUserCode(){

		// Falls back to the accompany loader's default when the session has no user code.
		String userCode = UserSession.getUserCode();
		if (userCode == null || userCode.isEmpty()) {
			return mAccompanyHandler.getDefaultUserCode();
		}
		return userCode;
	}
	/**
	 * Resolves a comma-separated code list through the full friend map and joins the friends' user
	 * codes with commas. Empty parts and unknown codes are dropped, and a missing map gives an
	 * empty string. For "a,,b" where only a is known, with user code U1, the result is "U1".
	 */
	public String joinUserCodes(String source) {
		String userCodes = "";
		if(source == null || source.length() <= 0){
			return userCodes;
		}
		String[] codeArray = source.split(",");
		Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
		if(friends != null){
			for(String code : codeArray){
				if(code == null || code.isEmpty()){
					continue;
				}
				IMFriend friend = friends.get(code);
				if (friend != null) {
					userCodes+=friend.getUserCode()+",";
				}
			}
		}
		// Drops the trailing comma the loop leaves after the last code.
		return (userCodes.length() > 0 ? userCodes.substring(0,userCodes.length()-1):userCodes);
	}
	/**************************下属组织及人员记录操作 end***********************************************************************/
	
	/**************************上报人记录操作 start***********************************************************************/
	public TaskPerson parsePerson(JSONObject json){
		// Keys are read in order with getString, which throws when a key is missing. The exception
		// is printed and the partly filled person is returned, so a missing status leaves every
		// field unset.
		TaskPerson person = new TaskPerson();
		try {
			person.setStatu(json.getString("status"));
			person.setName(json.getString("name"));
			String code = json.getString("code");
			Map<String, IMFriend> userCodeFriends = SOSApplication.getInstance().getUserCodeFriends();
			// Head image and login id come from the friend cache, not from the JSON.
			if (null != userCodeFriends && !TextUtils.isEmpty(code)) {
				IMFriend imFriend = userCodeFriends.get(code);
				if (null != imFriend) {
					person.setHeadUrl(imFriend.getHeadUrl());
					person.setLoginId(imFriend.getLoginId());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return person;
	}
	
	/**
	 * Turns a stored report-employee JSON array into a comma-separated code list;
	 * [{"code":"E1"},{"code":"E2"}] gives "E1,E2". Entries without a code are skipped. If the text
	 * is not a JSON array, the exception is printed and an empty string is returned.
	 */
	public String joinReportEmployeeCodes(String jsonStr){
		String codes = "";
		if(!TextUtils.isEmpty(jsonStr)){
			Gson gson = new Gson();
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for(int i = 0; i<jsonArray.length(); i++){
					ReportEmployee e = gson.fromJson(jsonArray.get(i).toString(), ReportEmployee.class);
					if(e != null && !TextUtils.isEmpty(e.getCode())){
						codes+=e.getCode()+",";
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(codes.length() >  0){
				 codes = codes.substring(0, codes.length() - 1);
			}
		}
		return codes;
	}

	/**
	 * Reverse of joinReportEmployeeCodes: each code found in the friend cache becomes an object
	 * with code, name and status "0". Empty parts and unknown codes are skipped, as is every code
	 * when the cache is missing. Returns an empty string rather than "[]" when nothing resolves.
	 */
	public String buildReportEmployees(String source) {
		String codes = "";
		if (TextUtils.isEmpty(source)) {
			return codes;
		}
		JSONArray jsonArray = new JSONArray();
		Gson gson = new Gson();
		Map<String, IMFriend> friends = SOSApplication.getInstance().getUserCodeFriends();
		String[] codeArray = source.split(",");
		try {
			for(String code : codeArray){
				if(friends == null || TextUtils.isEmpty(code)) {
					continue;
				}
				IMFriend friend = friends.get(code);
				if(friend != null){
					ReportEmployee employee = new ReportEmployee();
					employee.setCode(code);
					employee.setName(friend.getName());
					employee.setStatus("0");
					// Gson leaves null fields out by default, so phone is not written. The string
					// round trip turns Gson's output into a JSONObject the array can hold.
					String jsonString = gson.toJson(employee);
					jsonArray.put(new JSONObject(jsonString));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonArray.length() > 0){
			codes = jsonArray.toString();
		}
		return codes;
	}
	
	/**
	 * One entry of the report-employee JSON; Gson reads and writes these field names as the JSON
	 * keys, so renaming a field changes the stored format.
	 */
	@NoProguard
	public class ReportEmployee{
		private String code;
		private String name;
		private String status;// 0/1(未读/已读)
		private String phone;
		
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**************************执行人记录操作 start***********************************************************************/

	public String joinExecEmployeeCodes(String jsonStr){
		String codes = "";
		if(!TextUtils.isEmpty(jsonStr)){
			Gson gson = new Gson();
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for(int i = 0; i<jsonArray.length(); i++){
					ExecEmployee e = gson.fromJson(jsonArray.get(i).toString(), ExecEmployee.class);
					if(e != null && !TextUtils.isEmpty(e.getExecEmpCode())){
						codes+=e.getExecEmpCode()+",";
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(codes.length() >  0){
				codes = codes.substring(0, codes.length() - 1);
			}
		}
		return codes;
	}

	/**
	 * Builds the execute_emp_info JSON stored for a created task, one object per cached friend.
	 * "E1,E9" with only E1 cached gives a one-element array holding execEmpCode "E1", E1's cached
	 * name and execEmpStatus "0".
	 */
	public String buildExecEmployees(String source) {
		String codes = "";
		if (TextUtils.isEmpty(source)) {
			return codes;
		}
		JSONArray jsonArray = new JSONArray();
		Gson gson = new Gson();
		Map<String, IMFriend> friends = SOSApplication.getInstance().getUserCodeFriends();
		String[] codeArray = source.split(",");
		try {
			for(String code : codeArray){
				if(friends == null || TextUtils.isEmpty(code)) {
					continue;
				}
				IMFriend friend = friends.get(code);
				if(friend != null){
					ExecEmployee execEmployee = new ExecEmployee();
					execEmployee.setExecEmpCode(code);
					execEmployee.setExecEmpName(friend.getName());
					execEmployee.setExecEmpStatus("0");
					String jsonString = gson.toJson(execEmployee);
					jsonArray.put(new JSONObject(jsonString));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonArray.length() > 0){
			codes = jsonArray.toString();
		}
		return codes;
	}

	/**
	 * Field names match the keys saveTaskDetail writes into execute_emp_info, so rows from the
	 * server and rows built locally parse the same way.
	 */
	@NoProguard
	public class ExecEmployee{
		private String execEmpCode ;
		private String execEmpName ;
		private String execEmpPhone ;
		private String execEmpStatus ;//0/1(未读/已读)
		public String getExecEmpCode() {
			return execEmpCode;
		}
		public void setExecEmpCode(String code) {
			this.execEmpCode = code;
		}
		public void setExecEmpName(String name) {
			this.execEmpName = name;
		}
		public void setExecEmpStatus(String status) {
			this.execEmpStatus = status;
		}
	}

	/**************************执行人记录操作 end***********************************************************************/
	/**************************上报人记录操作 end***********************************************************************/


	/**************************任务消息解析操作 start***********************************************************************/
	/**
	 * 解析IM点对点交互的工作任务消息
	 * @param content
	 */
	public IMWorkMessage parseWorkTaskMessage(String content) {
		// Stays null when content is null, empty or not valid JSON. The message object is created
		// right after parsing, so a failure on a later field returns it partly filled.
		IMWorkMessage workMessage = null;
		try{
			if(null != content && !content.isEmpty()){
				JSONObject imContentJson = new JSONObject(content);
					workMessage = new IMWorkMessage();
					workMessage.setType(3);
					// Uses the current time in milliseconds when the payload has no endTime.
					long time = imContentJson.has("endTime") ? imContentJson.getLong("endTime") : new Date().getTime();
					workMessage.setTime(time);
					String userCode = imContentJson.has("employeeCode") ? imContentJson.getString("employeeCode") : "";
					// Turns the comma-separated employee codes into login ids through the
					// user-code friend cache.
					String loginIds = joinLoginIds(userCode);
					userCode = loginIds.isEmpty() ? userCode : loginIds; // before a first login's contacts: the code, which names the sender once they come
					workMessage.setUserCode(userCode);
					String title = imContentJson.has("title") ? imContentJson.getString("title") : "";
					workMessage.setTitle(title);
					String describe = imContentJson.has("taskContent") ? imContentJson.getString("taskContent") : "";
					workMessage.setContent(describe);
					// The task code becomes the message code, unlike the legacy parser, which uses
					// the batch code.
					String code = imContentJson.has("code") ? imContentJson.getString("code") : "";
					workMessage.setMessageCode(code);
			}
		}catch(Exception e){
			Logger.info("WorkTaskManagerHandler", "dealWithWorkTaskJson exception : " + Log.getStackTraceString(e));
		}
		return workMessage;
	}

	/**
	 * 解析IM点对点交互的工作任务消息（使用当前时间、任务描述和批次号）
	 * @param content
	 */
	public IMWorkMessage parseWorkTaskMessageLegacy(String content) {
		// Reads the older payload: the time is the moment of parsing, the content comes from
		// taskDescribe and the message code from taskBatchCode.
		IMWorkMessage workMessage = null;
		try{
			if(null != content && !content.isEmpty()){
				JSONObject imContentJson = new JSONObject(content);
					workMessage = new IMWorkMessage();
					workMessage.setType(3);
					long time = new Date().getTime();
					workMessage.setTime(time);
					String userCode = imContentJson.has("employeeCode") ? imContentJson.getString("employeeCode") : "";
					// No fallback here: when no code resolves to a cached friend, the user code
					// becomes an empty string.
					userCode = joinLoginIds(userCode);
					workMessage.setUserCode(userCode);
					String title = imContentJson.has("title") ? imContentJson.getString("title") : "";
					workMessage.setTitle(title);
					String describe = imContentJson.has("taskDescribe") ? imContentJson.getString("taskDescribe") : "";
					workMessage.setContent(describe);
					String code = imContentJson.has("taskBatchCode") ? imContentJson.getString("taskBatchCode") : "";
					workMessage.setMessageCode(code);
			}
		}catch(Exception e){
			Logger.info("WorkTaskManagerHandler", "dealWithWorkTaskJson exception : " + Log.getStackTraceString(e));
		}
		return workMessage;
	}

	// 将userCode改为loginId
	public String joinLoginIds(String source) {
		// Maps comma-separated user codes to login ids through the user-code friend map; "u1,u2"
		// with only u1 known, with login id L1, gives "L1". A null or empty source, or no friend
		// map, gives an empty string.
		String loginIds = "";
		if (source == null || source.length() <= 0) {
			return loginIds;
		}
		String[] codeArray = source.split(",");
		Map<String, IMFriend> friends = SOSApplication.getInstance().getUserCodeFriends();
		if (friends != null) {
			for (String code : codeArray) {
				if (code == null || code.isEmpty()) {
					continue;
				}
				IMFriend friend = friends.get(code);
				if (friend != null) {
					loginIds += friend.getLoginId() + ",";
				}
			}
		}
		return (loginIds.length() > 0 ? loginIds.substring(0, loginIds.length() - 1) : loginIds);
	}
	/**************************任务详情上传操作 start***********************************************************************/
	public void saveLocationReport(String taskCode,
			PointInfo pointInfo, String locationImg, String locationImgDesc) {
		
		//构造上传json
		JSONObject json = new JSONObject();
		// pointInfo must not be null: the first access to it throws, and that is not a
		// JSONException, so nothing is uploaded or stored.
		try {
			json.put("deviceId", UserSession.getDeviceId(mContext));
			json.put("entCode", UserSession.getEntCode());
			json.put("poiName", pointInfo.getPoiName());
			json.put("lng", pointInfo.getLongitude());
			json.put("lat", pointInfo.getLatitude());
			json.put("locDesc", pointInfo.getAddress());
			json.put("code", taskCode);
			json.put("locationPhoto", locationImg);
			json.put("locationRemark", locationImgDesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//开始上传
		RequestParams params = new RequestParams();
		params.put("workTaskReqStr", json.toString());
		OfflineUploader upload = new OfflineUploader(mContext);
		// No upload listener is set on this uploader, whereas submitDetail registers this handler
		// before uploading.
		upload.upload(AppConfig.getWorkTaskLocationUrl(), "205", params);
		
		//更新本地信息。
		ContentValues cv = new ContentValues();
		// Marks the task as having a local location report; submitDetail later moves it to "2".
		cv.put("local_status", "1");
		int index = mDbOperator.update("v43_task_manager_tb", cv,
				"code=?", new String[] { taskCode });
		Logger.info("WorkTaskManagerHandler", "update index = " + index);
		
		//存储到数据库。
		ContentValues values = new ContentValues();
		values.put("task_code", taskCode);
		values.put("updateon", new Date().getTime());
		values.put("empName", UserSession.getEmpName());
		values.put("empCode", UserSession.getEmpCode());
		values.put("empStatus", "0");
		values.put("poiName", pointInfo.getPoiName());
		values.put("locDesc", pointInfo.getAddress());
		values.put("latitude", pointInfo.getLatitude());
		values.put("longitude" , pointInfo.getLongitude());
		values.put("distance", pointInfo.getDistance());
		values.put("location_type", pointInfo.getLocationType());
		values.put("locationPhoto", locationImg);
		values.put("locationRemark", locationImgDesc);
		values.put("draft", "1");
		// Each call inserts a new draft row (draft "1", empStatus "0") for the current employee.
		// getDetail and updateDetail then find it by task code and employee code.
		long index1 = mDbOperator.insert("v43_task_manager_dl_tb", null, values);
		Logger.info("WorkTaskManagerHandler", "insert index1 = " + index1);
	}

	/**
	 * Writes the editable fields of one executor's detail row, matched by task code and employee
	 * code. It then copies the content into the main task row so list items show it. Every listed
	 * field is written, so a null getter stores NULL over the previous value.
	 */
	public void updateDetail(WorkTaskDl dl){
		ContentValues values = new ContentValues();
		values.put("updateon",new Date().getTime());
		values.put("taskContent", dl.getContent());
		values.put("photo", dl.getPhoto());// dl 中是本地地址。
		values.put("reportEmpArr", dl.getReport_employee_info());
		values.put("poiName", dl.getPoiName());
		values.put("locDesc", dl.getLocDesc());
		values.put("latitude", dl.getLatitude());
		values.put("longitude", dl.getLongitude());
		values.put("distance", dl.getDistance());
		values.put("location_type", dl.getLocationType());
		values.put("locationPhoto", dl.getLocationImg());// dl 中是本地地址。
		values.put("locationRemark", dl.getLocationImgDesc());
		values.put("draft", dl.getDraft());
		mDbOperator.update("v43_task_manager_dl_tb",values,"task_code=? and empCode=?", new String[]{dl.getCode(), dl.getEmpCode()});
		// 主表状态
		ContentValues cv = new ContentValues();
		cv.put("task_content", dl.getContent());
		mDbOperator.update("v43_task_manager_tb", cv, "code=?", new String[]{dl.getCode()});
	}

	/**
	 * Finishes an executor's report in order: saves the detail as non-draft, marks the task partly
	 * executed and locally submitted, queues the JSON upload, then records and uploads the photos.
	 * refCodes is sent as the customer code and also becomes the photo message's code.
	 */
	public void submitDetail(WorkTaskDl dl, String refCodes) {
		dl.setDraft("0");
		updateDetail(dl);
		// 更新状态
		ContentValues v = new ContentValues();
		// 0:未执行，1：部分执行，2：已完成
		v.put("flow_status", "1");
		//代表本地已经提交。
		v.put("local_status", "2");
		v.put("task_content", dl.getContent());
		mDbOperator.update("v43_task_manager_tb", v, "code=?", new String[]{dl.getCode()});
		// 用上传的方法上传。构造上传json
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", UserSession.getDeviceId(mContext));
			json.put("entCode", UserSession.getEntCode());
			json.put("poiName", dl.getPoiName());// 地址。
			json.put("lng", dl.getLongitude());// 经度。
			json.put("lat", dl.getLatitude());// 纬度。
			json.put("locDesc", dl.getLocDesc());
			json.put("code", dl.getCode());
			json.put("taskContent", dl.getContent());
			json.put("locationPhoto", dl.getLocationImg());
			json.put("locationRemark", dl.getLocationImgDesc());
			// 获取图片名字，不要路径。
			String photoOld = dl.getPhoto();
			String newPhoto = "";
			if(photoOld != null && photoOld.length() > 0){
				// Photo holds local paths joined by ';', and only the file name after the last '/'
				// is sent: "/a/x.jpg;/b/y.jpg" becomes "x.jpg;y.jpg". A path without '/' is sent
				// whole.
				String[] log = photoOld.split(";");
				for (String url : log) {
					String newUrl = url.substring(url.lastIndexOf("/") + 1, url.length());
					newPhoto += newUrl + ";";
				}
			}
			json.put("photo", newPhoto.length() > 0 ? newPhoto.substring(0, newPhoto.length() - 1) : newPhoto);
			String reportCodes = joinReportEmployeeCodes(dl.getReport_employee_info());
			json.put("reportEmployeeCode", reportCodes);// 上报人code，用逗号分隔，不要json。
			json.put("refCustomerCode", refCodes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 开始上传
		RequestParams params = new RequestParams();
		params.put("workTaskReqStr", json.toString());
		OfflineUploader upload = new OfflineUploader(mContext);
		// Registering this handler routes the uploader's saved-request callback to onRequestSaved,
		// which writes the operation record.
		upload.setUploadListener(this);
		upload.upload(AppConfig.getSubmitWorkTaskUrl(), "205", params);
		// 图片开始上传。
		if (dl.getPhoto() != null && !dl.getPhoto().isEmpty()) {
			// One photo message groups all photos of this submission, and each photo row points to
			// it through photo_msg_id.
			long photoMessageId = createPhotoMessage(refCodes);
			String[] photos = dl.getPhoto().split(";");
			for (int i = 0; i < photos.length; i++) {
				String path = photos[i];
				// Empty segments, such as one from ";;", are skipped so no record is made for a
				// blank path.
				if (path == null || path.length() <= 0) {
					continue;
				}
				String name = path.substring(path.lastIndexOf("/") + 1, path.length());
				String poiInfo = dl.getLatitude();
				// poiInfo is longitude then latitude; 116.3 and 39.9 give "116.3,39.9".
				poiInfo = dl.getLongitude() + "," + poiInfo;

				savePhotoRecord(path, name, photoMessageId, poiInfo);

			}
			// Starts uploading the photos just recorded under photoMessageId.
			PhotoUploadTask task = new PhotoUploadTask(mContext, photoMessageId, "执行工作拍照信息");
			task.uploadPhotos();
		}
	}

	public static final int INTENT_REQUEST_EDIT_CODE = 20;
	
	/**
	 * The int constants below are the Message.what values passed to onResult2, and listeners
	 * compare against them.
	 */
	public static final int GET_SEND_WORK_TASK_SUCCESS = 1;
	// 获取当前工作删除成功
	public static final int DELETE_DATA_SUCCESS = 9;
	// 取消任务成功
	public static final int CANCEL_DATA_SUCCESS = 9;
	// 更多的工作消息列表获取成功
	public static final int MORE_SEND_WORK_TASK_SUCCESS = 2;
	// 上传数据成功
	public static final int UPLOAD_DATA_SUCCESS = 7;
	// 上传数据返回时失败处理
	public static final int UPLOAD_DATA_FAILD = 8;
	// 同步数据无网络
	public static final int SYNC_DATA_NONET = 3;
	// 同步数据超时
	public static final int SYNC_DATA_TIMEOUT = 4;
	// 无网络导致上传数据失败
	public static final int UPLOAD_DATA_NONET = 5;
	// 上传任务超时
	public static final int UPLOAD_DATA_TIMEOUT = 6;
	/**
	 * Codes for the first page and for further pages of the received list.
	 */
	public static final int GET_RECEIVE_WORK_TASK_SUCCESS = 11;
	public static final int MORE_RECEIVE_WORK_TASK_SUCCESS = 12;

	/**
	 * 从本地获取数据使用，由于没有网络或者网络不通
	 */
	public static final int GET_DETAIL_LOCAL = 13;
	/**
	 * 获取网络数据成功
	 */
	public static final int GET_DETAIL_SUCCESS = 14;
	/**
	 * 获取网络数据失败，使用本地的历史记录
	 */
	public static final int GET_DETAIL_FAILD = 15;

	/**
	 * Values that match what this class writes to flow_status: "0" on create, "1" on submit, "2"
	 * after a confirmed cancel.
	 */
	public static final String TODO = "0";
	public static final String DOING = "1";
	public static final String DONE = "2";
	public static final String CANCEL = "2";

	public static final String REPORT = "1";
	public static final String NOT_REPORT = "0";

	/**
	 * Values of operation_status: CreateTaskCallback writes "0" when the creator is among the
	 * executors and "1" otherwise, and markLocalTaskDone writes "1".
	 */
	public static final String CAN_OPER = "0";
	public static final String IN_OPER = "1";

	/**
	 * Values of the detail draft column: saveLocationReport writes "1" and submitDetail writes
	 * "0".
	 */
	public static final String DRAFT = "1";
	public static final String UN_DRAFT = "0";

	
	/**********************************************任务详情的图片上传操作的回调处理 start*******************************************************************/
	private void savePhotoRecord(String picPath, String picName, long messageId, String poiInfo) {
		// Stores one photo row under a photo message, with the category fields left empty and
		// picPath kept as the local path for the upload task.
		ContentValues values = new ContentValues();
		values.put("description", "动态数据图片");
		values.put("category", "");
		values.put("categoryName", "");
		values.put("picPath", picPath);
		values.put("picName", picName);
		values.put("photo_msg_id", messageId);
		values.put("poiInfo", poiInfo);
		PhotoMessageDao messageDao = new PhotoMessageDao(mContext);
		messageDao.insertPhoto(values);
	}

	/**
	 * Creates the photo message row and returns the id from insertMessage, which savePhotoRecord
	 * stores as photo_msg_id.
	 */
	private long createPhotoMessage(String refCodes) {
		ContentValues values = new ContentValues();
		values.put("code", refCodes);
		values.put("name", "业务数据拍照");
		values.put("renderTime", DateUtil.getCurrentTime().toString());
		values.put("off_line_identification", "-1");
		PhotoMessageDao messageDao = new PhotoMessageDao(mContext);
		return messageDao.insertMessage(values);
	}

	@Override
	public void onRequestSaved(int id, String sessionId, String requestData) {
		// Receives the uploader's saved-request id and records the submission with function type
		// "205", the same type submitDetail passes to upload. The record keeps the request body
		// and the current time in milliseconds.
		MyOperatorRecord model = new MyOperatorRecord();
		model.setContent("执行工作");
		model.setRequestData(requestData);
		model.setCreatetime(String.valueOf(new Date().getTime()));
		model.setStatus("-1");
		model.setFunctionType("205");
		model.setRecordsId(String.valueOf(id));
		model.setType("2");
		operatorHandler.insertRecord(model);
	}
	/**********************************************任务详情的图片上传操作的回调处理 end*******************************************************************/	

	/**********************************************任务操作(取消，删除) start*******************************************************************/
	public void cancelTask(String taskCode, String batchCode){
		// Without a network nothing is sent and UPLOAD_DATA_NONET is reported. Local rows change
		// only after the server confirms, in OperateTaskCallback.
		if(NetworkUtil2.isNetworkAvailable(mContext)){
			JSONObject json = new JSONObject();
			try{
				json.put("deviceId", UserSession.getDeviceId(mContext));
				json.put("entCode", UserSession.getEntCode());
				json.put("code", taskCode);
				// 没有批次号时用任务code代替
				if (!TextUtils.isEmpty(batchCode)) {
					json.put("batchCode", batchCode);
				} else {
					json.put("batchCode", taskCode);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			RequestParams params = new RequestParams();
			params.put("workTaskReqStr", json.toString());
			new HttpClient().post(mContext, AppConfig.getCancelWorkTaskUrl(), params, new OperateTaskCallback(taskCode));
		}else{
			Message msg = new Message();
			msg.what = UPLOAD_DATA_NONET;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
	}

	public void deleteTask(String taskCode){
		// Same offline rule as cancelTask; the local row is removed only in DeleteTaskCallback
		// after the server answers result "0".
		if(NetworkUtil2.isNetworkAvailable(mContext)){
			JSONObject json = new JSONObject();
			try{
				json.put("deviceId", UserSession.getDeviceId(mContext));
				json.put("entCode", UserSession.getEntCode());
				json.put("code", taskCode);
			}catch(JSONException e){
				e.printStackTrace();
			}
			RequestParams params = new RequestParams();
			params.put("workTaskReqStr", json.toString());
			new HttpClient().post(mContext, AppConfig.getDeleteWorkTaskUrl(), params, new DeleteTaskCallback(taskCode));
		}else{
			Message msg = new Message();
			msg.what = UPLOAD_DATA_NONET;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
	}

	public void createTask(final String title,
			final String planTime ,
			final String refCustomerCodes,
			final String refCustomerNames,
			final String taskCode,
			final String executeEmployeeCodes,
			final String taskDescribe ) {
		// Sends the new task with the current employee as creator. The callback is built here, so
		// the row it later saves takes its createon from this moment and its executor JSON from
		// the friend cache as it is now.
		if(NetworkUtil2.isNetworkAvailable(mContext)){
			JSONObject json = new JSONObject();
			try{
				json.put("deviceId", UserSession.getDeviceId(mContext));
				json.put("entCode", UserSession.getEntCode());
				json.put("title", title);
				json.put("employeeCode", UserSession.getEmpCode());
				json.put("planTime", planTime);
				json.put("refCustomerCode", refCustomerCodes);
				json.put("code", taskCode);
				json.put("executeEmployeeCode", executeEmployeeCodes);
				json.put("taskDescribe", taskDescribe);
			}catch(JSONException e){
				e.printStackTrace();
			}
			RequestParams params = new RequestParams();
			params.put("workTaskReqStr", json.toString());
			new HttpClient().post(mContext, AppConfig.getCreateWorkTaskUrl(), params, new CreateTaskCallback(taskCode,
					title, planTime, refCustomerCodes, refCustomerNames, executeEmployeeCodes, taskDescribe));
		} else {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_NONET;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
	}
	/**********************************************任务操作(取消，删除) end*******************************************************************/	
	
	/**************************发送任务操作回调(取消，删除) start***********************************************************************/
	
	
	class DetailCallback extends ResponseHandler2{
		/**
		 * Task code the request was made for; every local read and write in this callback is keyed
		 * by it rather than by codes in the response.
		 */
		private String taskId;

		public DetailCallback(String id){
			this.taskId = id;
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable e) {
			// A failed request still yields the stored rows, reported as GET_DETAIL_FAILD.
			Message msg = new Message();
			msg.what = GET_DETAIL_FAILD;
			msg.obj = getDetailsByTaskCode(taskId);
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Message msg = new Message();
			// Starts as failed and becomes GET_DETAIL_SUCCESS only when the response's result is
			// "0". Any other answer, or text that does not parse, reports the local rows as a
			// failure.
			msg.what = GET_DETAIL_FAILD;
			if(responseString != null && !responseString.isEmpty()){
				try {
					JSONObject respJson = new JSONObject(responseString);
					if (respJson.has("result") && respJson.get("result").toString().equals("0")) {
						msg.what = GET_DETAIL_SUCCESS;
						JSONObject data = respJson.getJSONObject("data");
						saveTaskDetail(data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Read after saving, so a success returns the rows just written.
			msg.obj = getDetailsByTaskCode(taskId);
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}

		/**
		 * Writes the server's task into both tables: the main row first, then one detail row per
		 * executor. A JSONException stops the rest, so a missing execEmpArr saves nothing, while a
		 * missing execArrData saves the main row but no details.
		 */
		private void saveTaskDetail(JSONObject data) {
			try {
				ContentValues taskValues = new ContentValues();
				// 执行人信息
				JSONArray jsonArray = data.getJSONArray("execEmpArr");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject.has("code")) {
						// Renames the server's keys to the execEmp names that ExecEmployee and
						// joinExecEmployeeCodes read; {"code":"E1"} becomes {"execEmpCode":"E1"}.
						jsonObject.put("execEmpCode", jsonObject.getString("code"));
						jsonObject.remove("code");
					}
					if (jsonObject.has("name")) {
						jsonObject.put("execEmpName", jsonObject.getString("name"));
						jsonObject.remove("name");
					}
					if (jsonObject.has("status")) {
						jsonObject.put("execEmpStatus", jsonObject.getString("status"));
						jsonObject.remove("status");
					}
					if (jsonObject.has("phone")) {
						jsonObject.put("execEmpPhone", jsonObject.getString("phone"));
						jsonObject.remove("phone");
					}
				}
				taskValues.put("execute_emp_info", jsonArray.toString());

				// 任务基本信息更新。
				taskValues.put("id", data.getString("code"));
				taskValues.put("code", data.getString("code"));
				String employeeCode = data.getString("employeeCode");
				// Sets type so the row appears in querySentTasks ("0") when the current employee
				// created it, and in queryReceivedTasks ("1") otherwise.
				if (UserSession.getEmpCode().equals(employeeCode)) {
					taskValues.put("type", "0");// 发送
				} else {
					taskValues.put("type", "1");// 接收
				}
				taskValues.put("employee_code", employeeCode);
				if (data.has("employeeName")) {
					taskValues.put("employee_name", data.getString("employeeName"));
				}
				taskValues.put("employee_state", "0");
				if (data.has("title")) {
					taskValues.put("title", data.getString("title"));
				}
				if (data.has("customerCode")) {
					taskValues.put("ref_customer_code", data.getString("customerCode"));
				}
				if (data.has("customerName")) {
					taskValues.put("ref_customer_name", data.getString("customerName"));
				}
				if (data.has("planTime")) {
					taskValues.put("plan_time", data.get("planTime").toString());
				}
				if (data.has("taskDescribe")) {
					taskValues.put("task_describe", data.getString("taskDescribe"));
				}
				if (data.has("operationStatus")) {
					taskValues.put("operation_status", data.getString("operationStatus"));
				}
				if (data.has("flowStatus")) {
					taskValues.put("flow_status", data.getString("flowStatus"));
				}
				if (data.has("taskBatchCode")) {
					taskValues.put("task_batch_code", data.getString("taskBatchCode"));
				}
				if (data.has("createon")) {
					taskValues.put("createon", data.get("createon").toString());
				}
				// Both list queries select only rows with status "0".
				taskValues.put("status", "0");

				saveTaskRecord(taskValues);

				// 上报人员及位置信息
				JSONArray arrDataArray = data.getJSONArray("execArrData");
				for (int i = 0; i < arrDataArray.length(); i++) {

					JSONObject jsonObject = arrDataArray.getJSONObject(i);
					ContentValues detailValues = new ContentValues();
					// Detail rows carry the requested task code. Fields missing from a server
					// entry are stored as empty strings, except empStatus, which defaults to "0".
					detailValues.put("task_code", taskId);
					detailValues.put("reportEmpArr", jsonObject.has("reportEmpArr") ?
							jsonObject.getString("reportEmpArr") : "");
					detailValues.put("updateon", jsonObject.has("updateon") ? jsonObject.getString("updateon")
							: "");
					detailValues.put("taskContent", jsonObject.has("taskContent") ? jsonObject
							.getString("taskContent") : "");
					detailValues.put("photo", jsonObject.has("photo") ? jsonObject.getString("photo") : "");
					detailValues.put("empName", jsonObject.has("empName") ? jsonObject.getString("empName")
							: "");
					String empCode = jsonObject.has("empCode") ? jsonObject.getString("empCode") : "";
					detailValues.put("empCode", empCode);
					detailValues.put("empStatus", jsonObject.has("empStatus") ? jsonObject
							.getString("empStatus") : "0");
					detailValues.put("poiName", jsonObject.has("poiName") ? jsonObject.getString("poiName")
							: "");
					detailValues.put("locDesc", jsonObject.has("locDesc") ? jsonObject.getString("locDesc")
							: "");
					detailValues.put("locationPhoto", jsonObject.has("locationPhoto") ? jsonObject
							.getString("locationPhoto") : "");
					detailValues.put("locationRemark", jsonObject.has("locationRemark") ? jsonObject
							.getString("locationRemark") : "");
					saveExecRecord(empCode, detailValues);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Upserts the main row, matching on code.
		 */
		private void saveTaskRecord(ContentValues taskValues) {
			Cursor cursor = mDbOperator.query("v43_task_manager_tb", null, "code = ?",
					new String[] { taskId }, null, null, null);
			// 更新或者插入新的字段列表
			if (cursor != null && cursor.getCount() > 0) {
				mDbOperator.update("v43_task_manager_tb", taskValues, "code = ?",
						new String[] { taskId });
			} else {
				mDbOperator.insert("v43_task_manager_tb", null, taskValues);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		/**
		 * Upserts one executor's row by employee code and task code. An update leaves columns not
		 * in detailValues, such as coordinates and draft, as they were.
		 */
		private void saveExecRecord(String empCode, ContentValues detailValues) {
			Cursor cursor = mDbOperator.query("v43_task_manager_dl_tb", null, "empCode = ? and task_code = ?",
					new String[] { empCode, taskId }, null, null, null);
			// 更新或者插入新的字段列表
			if (cursor != null && cursor.getCount() > 0) {
				mDbOperator.update("v43_task_manager_dl_tb", detailValues, "empCode = ? and task_code = ?",
						new String[] { empCode, taskId });
			} else {
				// These keys are normally already present from saveTaskDetail; setting them again
				// keeps the inserted row findable by the same pair used in the lookup.
				detailValues.put("empCode", empCode);
				detailValues.put("task_code", taskId);
				mDbOperator.insert("v43_task_manager_dl_tb", null, detailValues);
			}

			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Handles the cancel response. A transport failure reports UPLOAD_DATA_TIMEOUT. Result "0"
	 * updates the local row and reports CANCEL_DATA_SUCCESS. Result "2" reports UPLOAD_DATA_FAILD
	 * with a message text in obj, and any other answer UPLOAD_DATA_FAILD with no text.
	 */
	class OperateTaskCallback extends ResponseHandler2{
		private String taskId;

		public OperateTaskCallback(String id){
			this.taskId = id;
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable e) {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_TIMEOUT;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_FAILD;
			if(responseString != null && !responseString.isEmpty()){
				try{
					JSONObject respJson = new JSONObject(responseString);
					if(respJson.has("result") && respJson.get("result").toString().equals("0")){
						msg.what = CANCEL_DATA_SUCCESS;
						//修改本地数据库数据，更新状态
						markLocalTaskDone();

					}else if(respJson.has("result") && respJson.get("result").toString().equals("2")){
						msg.obj = "操作失败，此任务已被执行。";
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
		private void markLocalTaskDone(){
			ContentValues c = new ContentValues();
			c.put("flow_status", "2");
			c.put("operation_status", "1");
			// Matches by id, which holds the task code for rows saved by this class.
			mDbOperator.update("v43_task_manager_tb", c,"id=?", new String[]{taskId});
		}
	}

	/**
	 * Only result "0" deletes locally and reports DELETE_DATA_SUCCESS. Other answers report
	 * UPLOAD_DATA_FAILD, and a transport failure reports UPLOAD_DATA_TIMEOUT.
	 */
	class DeleteTaskCallback extends ResponseHandler2{
		private String taskId;

		public DeleteTaskCallback(String id){
			this.taskId = id;
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable e) {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_TIMEOUT;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_FAILD;
			if(responseString != null && !responseString.isEmpty()){
				try{
					JSONObject respJson = new JSONObject(responseString);
					if(respJson.has("result") && respJson.get("result").toString().equals("0")){
						msg.what = DELETE_DATA_SUCCESS;
						//删除本地数据库数据。
						removeLocalTask();

					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
		private void removeLocalTask(){
			// Removes only the main row; the task's rows in v43_task_manager_dl_tb stay.
			mDbOperator.delete("v43_task_manager_tb", "id=?", new String[]{taskId});
		}
	}

	/**
	 * Holds the row to store for a new task and saves it only after the server accepts the task.
	 */
	class CreateTaskCallback extends ResponseHandler2{
		private String taskCode;
		/**
		 * Built once in the constructor and completed with the batch code when the server accepts.
		 */
		private ContentValues values ;

		public CreateTaskCallback(String id,  final String title,  final String planTime,
				 final String refCustomerCodes,  final String refCustomerNames,
				final String executeEmployeeCodes,  final String taskDescribe){
			taskCode = id;

			//构造本地存储。
			values = new ContentValues();
			values.put("id", taskCode);
			values.put("code", taskCode);
			values.put("title", title);
			values.put("employee_code", UserSession.getEmpCode());
			values.put("employee_name", UserSession.getEmpName());
			values.put("plan_time", planTime);
			values.put("ref_customer_code",refCustomerCodes);
			values.put("ref_customer_name", refCustomerNames);
			// execute_emp_info需要单独拼接。
			values.put("execute_emp_info", buildExecEmployees(executeEmployeeCodes));
			values.put("type", "0");
			values.put("task_describe",taskDescribe);
			values.put("flow_status", "0");
			values.put("status", "0");
			// operatorStatus根据登录人员是否是执行人员处理。
			if (executeEmployeeCodes.contains(UserSession.getEmpCode())) {
				values.put("operation_status","0");
			} else {
				values.put("operation_status","1");
			}
			values.put("createon", new Date().getTime());
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable e) {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_TIMEOUT;
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Message msg = new Message();
			msg.what = UPLOAD_DATA_FAILD;
			if(responseString != null && !responseString.isEmpty()){
				try{
					JSONObject respJson = new JSONObject(responseString);
					if(respJson.has("result") && respJson.get("result").toString().equals("0")){
						msg.what = UPLOAD_DATA_SUCCESS;
						//保存到数据库。
						if(respJson.has("batchCode")){
							// Stores the server's batch code when given, otherwise the task code,
							// the same fallback cancelTask sends.
							values.put("task_batch_code", respJson.getString("batchCode"));
						}else{
							values.put("task_batch_code", taskCode);
						}
						// Upserts by id, so creating again with the same task code overwrites the
						// earlier row.
						saveTask(values, taskCode);
					}else if(respJson.has("result") && respJson.get("result").toString().equals("2")){
						// Result "2" keeps UPLOAD_DATA_FAILD and passes this text in obj for
						// display.
						msg.obj = "编辑失败，此任务已被执行";
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			if(mHandlerListener != null){
				mHandlerListener.onResult2(msg);
			}
		}
	}

	/**************************发送任务操作回调(取消，删除) end***********************************************************************/

}
