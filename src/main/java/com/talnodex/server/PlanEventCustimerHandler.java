/*
 * Manages visit plans stored per date in the local visit-plan table, resolves the active customers
 * each plan references, and pushes plan changes to the server. The write methods (savePlan,
 * savePlanForDateList, updatePlan) change the local table first and then, outside demo mode, hand
 * a request to UploadUtils through uploadPlan. UploadUtils calls back onRequestSaved, which logs
 * an operator record tagged with the same add, update or delete function name. Reads turn plan
 * rows into CalendarItem objects whose comma-separated customer codes become CalendarEvent
 * entries, each carrying visit statistics from mVisitInfo. The get methods and the sync methods
 * deliver their results through mHandlerListener.
 */
package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.CalendarItem;
import com.talnodex.dao.Customer;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.CustomerVisitInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.RequestParams;
import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.Tools;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanEventCustimerHandler extends CustomerHandler implements
		UploadUtils.OnRequestSavedListener {
	/**
	 * Message.what codes sent to mHandlerListener after a customer sync; the success and error
	 * messages carry the reloaded customer list in obj, while the no-network message carries
	 * nothing.
	 */
	public static final int SYNC_DATA_SUCCESS = 0x200010;	
	public static final int SYNC_DATA_ERROR = 0x200011;	
	public static final int SYNC_DATA_NONET = 0x200012;	
	
	/**
	 * Supplies the visit count and most recent visit time for each customer that setEventVO
	 * builds.
	 */
	private CustomerVisitInfoHandler mVisitInfo=null;
	public PlanEventCustimerHandler(Context context){
		super(context);
		mVisitInfo=new CustomerVisitInfoHandler(context);
		// In demo mode the plan table is seeded here, during construction, before any caller can
		// query it.
		if(Config.isDemo()){
			preSetDemoData();
		}
	}

	/**
	 * 同步客户数据,数据处理回调通过OnHandlerListener返回
	 */
	public void syncCustomer(){
		// Syncs only the customer table; either outcome reloads the local customer list, so a
		// failed sync still reports whatever rows are already stored.
		syncData("v30_md_customer", new SynchronizedListener() {

			@Override
			public void syncSuccess() {				
				processSyncResult(SYNC_DATA_SUCCESS);
				
			}

			@Override
			public void syncFailure() {				
				processSyncResult(SYNC_DATA_ERROR);
			}
		});
		
	}
	
	private void processSyncResult(int result){
		if(mHandlerListener!=null){
			Message msg=new Message();
			msg.what=result;
			// Reloads all active customers sorted by name_py, so the listener receives the current
			// table contents together with the result code.
			msg.obj=queryEvent("name_py");
			mHandlerListener.onHandlerListener(msg);
		}
	}
	
	private void syncData(String tableName,SynchronizedListener syncListener) {
		// Without a network no Synchronization is created and neither callback of syncListener
		// runs; only the no-network message is sent.
		if(DeviceTools.isNetworkAvailable(mContext)){
			Synchronization sync=new Synchronization(mContext);
			sync.syncTables(tableName, syncListener);
		}else{
			Message msg=new Message();
			msg.what=SYNC_DATA_NONET;			
			if(mHandlerListener!=null){
				mHandlerListener.onHandlerListener(msg);
			}
		}
	}
	
	/**
	 * A null code means add a plan for dateTime or merge into that day's existing plan; a non-null
	 * code means overwrite that plan's customer list.
	 */
	public void savePlan(String code,String dateTime,List<String> cusCode){
		//生成cusCode为字符串格式，便于存入数据库
		String customerCodes="";
		String planCode="";
		// Joins the new codes with commas, e.g. [A, B] becomes "A,B"; an empty list gives "".
		for(int i=0;i<cusCode.size();i++){
			if(i==cusCode.size()-1){
				customerCodes+=cusCode.get(i);
			}else{
				customerCodes=customerCodes+cusCode.get(i)+",";
			}
		}
		//如果天已经有任务，则生成cusCode加入旧任务中
		if(code==null){
			// With no code given, an existing plan for the same date absorbs the new customers:
			// its codes are appended, e.g. "A,B" plus existing C gives "A,B,C" with duplicates
			// kept, and code takes that plan's code so the row is updated instead of a second one
			// being inserted.
			CalendarItem item=queryEventForDate(dateTime);
			if(item!=null){				
				List<CalendarEvent> eventList=item.getEventList();
				String customerCode="";
				for(int i=0;i<eventList.size();i++){
					
					if(i==eventList.size()-1){
						customerCode+=eventList.get(i).getCustomer().getCode();
					}else{
						customerCode=customerCode+eventList.get(i).getCustomer().getCode()+",";
					}
				}
				customerCodes+=","+customerCode;
				code=item.getCode();
			}
		}
		ContentValues cv=new ContentValues();
		if(dateTime!=null){
			cv.put("planDate", dateTime);
		}
		cv.put("customerCodes", customerCodes);
		// A new plan uses one generated value for both code and id; planCode stays empty on the
		// update path.
		if(code==null){
			planCode=Tools.getCode(mContext);
			cv.put("code", planCode);
			cv.put("id", planCode);
			mDbOperator.insertSql("v30_visitplan_tb", null, cv);
		}else{
			mDbOperator.updateSql("v30_visitplan_tb", cv, "code=?", new String[]{code});
		}
		if(!Config.isDemo()){
			
			// Because code was replaced when an existing plan was found, a merge is sent as an
			// update carrying the full merged list, not as an add.
			if(code==null){//新增
				RequestParams requestParams = new RequestParams();
				JSONArray array=new JSONArray();
				JSONObject data=new JSONObject();
				try {
					requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
					requestParams.put("account", PersistentSharedConfig.AccountInfo.getAccount());
					data.put("planCode", planCode);
					data.put("customerCodes", customerCodes);
					data.put("planName", "");	
					data.put("date", dateTime);
					array.put(data);
					// The add endpoint takes a JSON array of plan objects in a single data
					// parameter, the same shape savePlanForDateList sends for several dates.
					requestParams.put("data", array.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				uploadPlan(Config.getVisitPlanAddUrl(),requestParams,PLAN_ADD);
			}else{
				RequestParams requestParams = new RequestParams();
				requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
				requestParams.put("account", PersistentSharedConfig.AccountInfo.getAccount());
				requestParams.put("planCode", code);
				requestParams.put("customerCodes", customerCodes);
				requestParams.put("planName", "");
				uploadPlan(Config.getVisitPlanUpdateUrl(),requestParams,PLAN_UPDATE);
			}
		}
	}
	
	/**
	 * Registers this handler as the saved listener, so onRequestSaved receives the function tag
	 * for the operator record.
	 */
	public void uploadPlan(String httpUrl, RequestParams requestParams,String function){
		UploadUtils uploadUtils=new UploadUtils(mContext);
		uploadUtils.setOnSavedListener(this);
		uploadUtils.asyncUpload(httpUrl, function, requestParams);
	}

	/**
	 * Applies the same customers to every date in the list; each date is merged into its existing
	 * plan or given a new one, as in savePlan, and all dates go out together in one add request.
	 */
	public void savePlanForDateList(List<String> dateTimeList,List<String> cusCode){
		
		JSONArray array=new JSONArray();
		for(int i=0;dateTimeList!=null&&i<dateTimeList.size();i++){
			//生成cusCode为字符串格式，便于存入数据库
			String customerCodes="";
			String code=null;
			String planCode="";
			for(int j=0;cusCode!=null&&j<cusCode.size();j++){
				if(j==cusCode.size()-1){
					customerCodes+=cusCode.get(j);
				}else{
					customerCodes=customerCodes+cusCode.get(j)+",";
				}
			}
			String dateTime=dateTimeList.get(i);
			//如果天已经有任务，则生成cusCode加入旧任务中
			
				CalendarItem item=queryEventForDate(dateTime);
				if(item!=null){				
					List<CalendarEvent> eventList=item.getEventList();
					String customerCode="";
					for(int j=0;eventList!=null&&j<eventList.size();j++){
						CustomerModle cus=eventList.get(j).getCustomer();
						// Unlike savePlan, events that have no customer are skipped when
						// collecting the existing codes.
						if(cus!=null){
							if(j==eventList.size()-1){
								customerCode+=cus.getCode();
							}else{
								customerCode=customerCode+cus.getCode()+",";
							}
						}
						
					}
					customerCodes+=","+customerCode;
					code=item.getCode();
				}
			
			ContentValues cv=new ContentValues();
			if(dateTime!=null){
				cv.put("planDate", dateTime);
			}
			cv.put("customerCodes", customerCodes);
			if(code==null){
				planCode=Tools.getCode(mContext);
				cv.put("code", planCode);
				cv.put("id", planCode);
				mDbOperator.insertSql("v30_visitplan_tb", null, cv);
			}else{
				mDbOperator.updateSql("v30_visitplan_tb", cv, "code=?", new String[]{code});
			}
			
			JSONObject data=new JSONObject();
			try {
				// Merged dates keep their existing plan code in the payload, so the server
				// receives them through the add request under that code.
				if(code==null){
					data.put("planCode", planCode);
				}else{
					data.put("planCode", code);
				}
				data.put("customerCodes", customerCodes);
				data.put("planName", "");
				data.put("date", dateTime);
				array.put(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The request is built even in demo mode but is sent only outside it.
		RequestParams requestParams = new RequestParams();
		requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
		requestParams.put("account", PersistentSharedConfig.AccountInfo.getAccount());
		requestParams.put("data", array.toString());
		if(!Config.isDemo()){
			uploadPlan(Config.getVisitPlanAddUrl(),requestParams,PLAN_ADD);
		}
	}
	
	/**
	 * A null or empty code string removes the plan both locally and on the server; otherwise the
	 * plan's customer list is replaced as a whole.
	 */
	public void updatePlan(String code,String cusCode){
		ContentValues cv=new ContentValues();
		cv.put("customerCodes", cusCode);
		if(cusCode!=null&&!"".equals(cusCode)){
			
			mDbOperator.updateSql("v30_visitplan_tb", cv, "code=?", new String[]{code});
		}else{
			mDbOperator.deleteSql("v30_visitplan_tb", "code=?", new String[]{code});
		}
		if(!Config.isDemo()){
			RequestParams requestParams = new RequestParams();
			requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
			requestParams.put("account", PersistentSharedConfig.AccountInfo.getAccount());
			requestParams.put("planCode", code);
			// Delete requests carry only deviceId, account and planCode.
			if(cusCode!=null&&!"".equals(cusCode)){
				requestParams.put("customerCodes", cusCode);
				requestParams.put("planName", "");
			}
			if(cusCode!=null&&!"".equals(cusCode)){
				uploadPlan(Config.getVisitPlanUpdateUrl(),requestParams,PLAN_UPDATE);
			}else{
				uploadPlan(Config.getVisitPlanDeleteUrl(),requestParams,PLAN_DELETE);
			}
		
		}
	}
	
	/**
	 * Function tags passed through UploadUtils and matched again in onRequestSaved to pick the
	 * record label.
	 */
	public static final String PLAN_ADD="add";
	public static final String PLAN_UPDATE="update";
	public static final String PLAN_DELETE="delete";
	
	/**
	 * 查询指定日期的所有任务信息,返回结果通过OnHandlerListener返回
	 */
	public void getPlan(final String planDate){
		 // Runs the query on a new thread, so the listener is invoked on that thread with the
		 // CalendarItem, or with null when the date has no plan.
		 new Thread(){
            public void run() {
            	CalendarItem item=queryEventForDate(planDate);
            	if(mHandlerListener!=null){
            		mHandlerListener.onHandlerListener(item);
            	}            	
            }
        }.start();
	}
	
	/**
	 * 获取所有客户,返回结果通过OnHandlerListener返回
	 */
	public void getPlanEventCustomer(final String orderby){
		
		 new Thread(){
	            public void run() {
            	List<CalendarEvent> list=queryEvent(orderby);
            	if(mHandlerListener!=null){
            		mHandlerListener.onHandlerListener(list);
            	}
            	
            }
        }.start();
		
	}
	
	/**
	 * 获取指定日期有关的客户,返回结果通过OnHandlerListener返回
	 */
	public void getPlanEventCustomerByTime(final String time){
		
		// Delivers the day's customer events, or null when no plan exists for that date.
		new Thread() {
			public void run() {
				CalendarItem item = queryEventForDate(time);
				List<CalendarEvent> list = null;
				if (item != null) {
					list = item.getEventList();
				}
				if (mHandlerListener != null) {
					mHandlerListener.onHandlerListener(list);
				}
			}
		}.start();
	}
	
	/**
	 * 关键字获取有关的客户,返回结果通过OnHandlerListener返回
	 */
	public void getPlanEventCusByKey(final String key){
		
		new Thread() {
			public void run() {
				List<CalendarEvent> list = queryEventByName(key);
				if (mHandlerListener != null) {
					mHandlerListener.onHandlerListener(list);
				}
			}
		}.start();
			
	}
	
	public List<CalendarEvent> queryEvent(String orderby){
		List<CalendarEvent> customer=new ArrayList<CalendarEvent>();
		// Only customers with status '0' are returned, in the order given by orderby.
		Cursor cursor = mDbOperator.query("v30_md_customer", null, "status='0'", null, null, null, orderby);
		while(cursor.moveToNext()){
			customer.add(setEventVO(cursor));
		}
		if(cursor!=null)
			cursor.close();
		return customer;
	}
	
	public List<CalendarEvent> queryEventByName(String name){
		List<CalendarEvent> event=new ArrayList<CalendarEvent>();
		// Matches the key as a substring of either name or name_py, e.g. "li" becomes "%li%", and
		// sorts the results by name_py.
		Cursor cursor=mDbOperator.query("v30_md_customer", null, "(name like ? or name_py like ?) and status='0'", new String[]{"%"+name+"%","%"+name+"%"}, null, null, "name_py");
		while(cursor.moveToNext()){
			event.add(setEventVO(cursor));
		}
		if(cursor!=null)
			cursor.close();
		return event;
	}
	
	/**
	 * Returns null for a null code or when no plan has that code.
	 */
	public CalendarItem queryEventForCode(String code){
		CalendarItem item=null;
		if(code!=null){
			Cursor cursor=mDbOperator.query("v30_visitplan_tb", null, "code=?", new String[]{code},null,null,null );
			if(cursor.moveToFirst()){
				item=setItemVO(cursor);
			}
			if(cursor!=null)
				cursor.close();
		}
		return item;
	}
	
	/**
	 * Returns null for a null or empty list; otherwise it builds one OR clause, e.g. two dates
	 * give "planDate=? or planDate=?", and returns one item per matching row.
	 */
	public List<CalendarItem> queryEventForDateList(List<String> dateTime){
		if(dateTime==null||(dateTime!=null&&dateTime.size()==0)){
			return null;
		}
		List<CalendarItem> item=new ArrayList<CalendarItem>();
		String[] selectionArgs=new String[dateTime.size()];
		String selection="";
		for(int i=0;i<selectionArgs.length;i++){
			selectionArgs[i]=dateTime.get(i);
			if(i==selectionArgs.length-1){
				selection+="planDate=?";
			}else{
				selection+="planDate=? or ";
			}
		}
		Cursor cursor=mDbOperator.query("v30_visitplan_tb", null, selection,selectionArgs, null, null, null);
		while(cursor.moveToNext()){
			item.add(setItemVO(cursor));
		}
		if(cursor!=null)
			cursor.close();
		return item;
	}
	
	/**
	 * Builds the item from the first row found for the date, or returns null when there is none.
	 */
	public CalendarItem queryEventForDate(String dateTime){
		CalendarItem item=null;
			Cursor cursor=mDbOperator.query("v30_visitplan_tb", null, "planDate=?", new String[]{dateTime},null,null,null);
			if(cursor.moveToFirst()){
				item=setItemVO(cursor);
			}
			if(cursor!=null)
				cursor.close();
		
		return item;
	}
	
	/**
	 * Like queryEventForDate but resolves no customers: the item gets only the raw code list,
	 * which is left unset when customerCodes is empty or null.
	 */
	public CalendarItem queryCalendarForDate(String dateTime){
		CalendarItem item=null;
			Cursor cursor=mDbOperator.query("v30_visitplan_tb", null, "planDate=?", new String[]{dateTime},null,null,null);
			if(cursor.moveToFirst()){
				item=setCalendarVO(cursor);
			}
			if(cursor!=null)
				cursor.close();
		
		return item;
	}
	
	private CalendarItem setCalendarVO(Cursor cursor){
		CalendarItem item=new CalendarItem();
		
		// planDate holds epoch milliseconds as text, as preSetDemoData writes it.
		Date date=new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("planDate"))));
		item.setDate(date);
		item.setCode(cursor.getString(cursor.getColumnIndex("code")));
		
		String customerCode=cursor.getString(cursor.getColumnIndex("customerCodes"));
		if(!"".equals(customerCode)&&customerCode!=null){
			String[] strCode=customerCode.split(",");		
			List<String> codeList=new ArrayList<String>();
			for(int i=0;i<strCode.length;i++){
				codeList.add(strCode[i]);
			}
			item.setCusList(codeList);
		}
		
		return item;
	}
	
	private CalendarItem setItemVO(Cursor cursor){
		CalendarItem item=new CalendarItem();
		List<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
		Date date=new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("planDate"))));
		item.setDate(date);
		item.setCode(cursor.getString(cursor.getColumnIndex("code")));
		// The codes are resolved through queryEventList, so codes of inactive or missing customers
		// drop out of the event list without notice.
		String[] strCode=cursor.getString(cursor.getColumnIndex("customerCodes")).split(",");		
		List<String> codeList=new ArrayList<String>();
		for(int i=0;i<strCode.length;i++){
			codeList.add(strCode[i]);
		}
		eventList=queryEventList(codeList);
		item.setEventList(eventList);
		return item;
	}
	
	
	/**
	 * Returns null for null or empty input; for codes [A, B] the selection is "(code=? or code=?)
	 * and status='0'", and the parentheses keep the status filter applied to every code.
	 */
	public List<CalendarEvent> queryEventList(List<String> codeList){
		if(codeList==null||codeList.size()==0){
			return null;
		}
		
		List<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
		String[] selectionArgs=new String[codeList.size()];
		String selection="(";
		for(int i=0;i<selectionArgs.length;i++){
			selectionArgs[i]=codeList.get(i);
			if(i==selectionArgs.length-1){
				selection+="code=?"; 
			}else{
				selection+="code=? or ";
			}
		}
		selection+=") and status='0'";
		Cursor cursor=mDbOperator.query("v30_md_customer", null, selection, selectionArgs,null,null,null);		
		while (cursor.moveToNext()) {
			eventList.add(setEventVO(cursor));
		}
		if(cursor!=null)
			cursor.close();
		
		return eventList;
	}

	/**
	 * Seeds demo plans only if the table already holds at least 26 plans: the customer-code
	 * strings of the 26 most recent plans are reused for new plans on days 1 to 24 of the current
	 * month.
	 */
	private void preSetDemoData() {		
		//获取最后的26条拜访计划
		List<String> list=new ArrayList<String>();
		Cursor cursor=mDbOperator.query("v30_visitplan_tb", null, null, null, null, null, "planDate desc");    	
    	if(cursor.getCount()<26){
    		cursor.close();
    	}else{
    		int index=0;
    		while(cursor.moveToNext()){
    			list.add(cursor.getString(cursor.getColumnIndex("customerCodes")));
    			index++;
    			if(index>=26){
    				break;
    			}
    		}
    		if (cursor != null)
				cursor.close();

			java.util.Date date = new java.util.Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Midnight on the first of the current month is day 1, and each later plan falls one
			// day after the previous one.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long time = calendar.getTime().getTime();
			for (int i = 1; i < 25; i++) {
				ContentValues cv = new ContentValues();
				// id, code and planDate share this millisecond value, so an existing row for the
				// day is found by id and left unchanged; the largest offset, 23 days, is
				// 1,987,200,000 ms, which fits in an int.
				long id = time + 24 * 60 * 60 * 1000 * (i - 1);
				cv.put("id", id);
				cv.put("code", id);
				cv.put("planDate", id);
				// Day i takes list entry i, so entries 1 through 24 are used.
				cv.put("customerCodes", list.get(i));
				Cursor c = mDbOperator.query("v30_visitplan_tb", null, "id=?",
						new String[] { id + "" }, null, null, null);
				if (c != null && c.getCount() > 0) {
					c.close();
					continue;
				}
				if (c != null)
					c.close();
				mDbOperator.insertSql("v30_visitplan_tb", null, cv);
			}		
			
    	}
    	
	}
	
	/**
	 * Builds the same OR-of-codes selection as queryEventList, but returns an empty list instead
	 * of null when nothing matches.
	 */
	public List<CalendarEvent> queryEventCode(List<String> codeList){
		List<CalendarEvent> event=new ArrayList<CalendarEvent>();
		String[] selectionArgs=new String[codeList.size()];
		String selection="(";
		for(int i=0;i<selectionArgs.length;i++){
			selectionArgs[i]=codeList.get(i);
			if(i==selectionArgs.length-1){
				selection+="code=?"; 
			}else{
				selection+="code=? or ";
			}
		}
		selection+=") and status='0'";
		Cursor cursor=mDbOperator.query("v30_md_customer", null, selection, selectionArgs,null,null,null);
		
		while(cursor.moveToNext()){
			event.add(setEventVO(cursor));
		}
		if(cursor!=null)
			cursor.close();
		return event;
	}
	
	
	private CalendarEvent setEventVO(Cursor cursor){
		CalendarEvent event=new CalendarEvent();
		CustomerModle customer=new CustomerModle();
		customer.setName(cursor.getString(cursor.getColumnIndex("name")));
		customer.setTarget(cursor.getString(cursor.getColumnIndex("target")));
		customer.setCode(cursor.getString(cursor.getColumnIndex("code")));
		// Customers with no visit record get a count of 0 and an empty recent-visit time.
		CustomerVisitInfo info=getCustomerVisitInfo(cursor.getString(cursor.getColumnIndex("code")));
		if(info==null){
			customer.setVisitCount(0);
			customer.setRecentlyVisitTime("");
		}else{
			customer.setVisitCount(info.getVisitCount());
			customer.setRecentlyVisitTime(info.getRecentlyVisitTime());
		}
		event.setCustomer(customer);
		return event;
	}
	
	private CustomerVisitInfo getCustomerVisitInfo(String code){
		return mVisitInfo.queryVisitInfoByCode(code);
	}
	
    /**
	 * 请求保存回调方法
	 * 
	 * @param id
	 *            请求id
	 * @param function
	 *            请求方法
	 * @param requestData
	 *            请求数据
	 */
    @Override
    public void onRequestSaved(int id, String function, String requestData) {
    	// Stores the saved request as an operator record with status "-1", type "2", the request
    	// id and the request data; the content label depends on the function, and an unmatched
    	// function leaves it unset.
    	MyOperatorRecord vo=new MyOperatorRecord();
		if (function.equals(PLAN_ADD)) {
			vo.setContent("新增-拜访计划");
		}else if(function.equals(PLAN_UPDATE)){
			vo.setContent("修改-拜访计划");
		}else if(function.equals(PLAN_DELETE)){
			vo.setContent("删除-拜访计划");
		}
		vo.setRequestData(requestData);
		vo.setCreatetime(String.valueOf(System.currentTimeMillis()));
		vo.setStatus("-1");
		vo.setRecordsId(String.valueOf(id));
		vo.setType("2");
		vo.setFunctionType(function);
		
		operatorHandler.insertOperRecords(vo);
	}
}
