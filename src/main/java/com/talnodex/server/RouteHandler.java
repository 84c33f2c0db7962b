/*
 * Keeps visit routes in the local table "ixnofen_route", where each row holds a name and a
 * comma-joined list of customer codes. Adds, updates and deletes go to the database first. Outside
 * demo mode they are then mirrored to the server through an asynchronous UploadUtils request. Each
 * request the uploader saves comes back through onRequestSaved, which logs it as an operator
 * record. Reads return either every route or one route with its calendar events resolved through
 * PlanEventCustimerHandler. The threaded variants hand their results to mHandlerListener.
 */
package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.Route;
import com.talnodex.http.RequestParams;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 拜访路线处理类
 */
public class RouteHandler extends CustomerHandler implements UploadUtils.OnRequestSavedListener{
	/**添加路线**/
	public static final String ROUTE_ADD="add";
	/**修改路线**/
	public static final String ROUTE_UPDATE="update";
	/**删除路线**/
	public static final String ROUTE_DELETE="delete";
		
	/**
	 * Used only by queryRoute(String) to turn a route's customer codes into calendar events.
	 */
	private PlanEventCustimerHandler mPlanEventCustimerHandler;
	public RouteHandler(Context context){
		super(context);
		mPlanEventCustimerHandler = new PlanEventCustimerHandler(context);
	}
	/**
	 * 保存路线信息
	 * @param code
	 * @param cusCode
	 */
	public void saveRoute(String code,String name,List<String> cusCode){
		// Gets a generated value only on insert; on update it stays empty and the passed code is
		// used instead.
		String codes="";
		String event="";
		
		// Joins with commas and no trailing comma, e.g. ["A","B","C"] gives "A,B,C"; an empty list
		// gives "".
		for (int i = 0; i < cusCode.size(); i++) {
			if(i==cusCode.size()-1){
				event+=cusCode.get(i);
			}else{
				event+=cusCode.get(i)+",";
			}
		}
		ContentValues values=new ContentValues();
		values.put("name", name);
		values.put("customeCode", event);
		// A null code means a new route: one generated value serves as both code and id, and is
		// later sent as routeCode.
		if(code == null){
			codes=Tools.getCode(mContext);
			values.put("code", codes);
			values.put("id", codes);
			mDbOperator.insertSql("ixnofen_route", null, values);
		}else{
			mDbOperator.updateSql("ixnofen_route", values, "code=?", new String[]{code});
		}
		
		// The local write has already happened, so in demo mode the change simply stays on the
		// device.
		if(!Config.isDemo()){
			RequestParams requestParams=new RequestParams();
			requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
			requestParams.put("account", PersistentSharedConfig.AccountInfo.getAccount());
			
			if(code==null){
				requestParams.put("routeCode", codes);
			}else{
				requestParams.put("routeCode", code);
			}
			requestParams.put("customerCodes", event);
			requestParams.put("routeName", name);
			if(code==null){
				uploadRoute(Config.getRouteAddUrl(), requestParams, ROUTE_ADD);
			}else{
				uploadRoute(Config.getRouteUpdateUrl(), requestParams, ROUTE_UPDATE);
			}
		}
	}
	
	/**
	 * Registers this handler as the listener, so the function tag passed here decides the label
	 * onRequestSaved writes.
	 */
	public void uploadRoute(String httpUrl,RequestParams requestParams,String function){
		UploadUtils uploadUtils=new UploadUtils(mContext);
		uploadUtils.setOnSavedListener(this);
		uploadUtils.asyncUpload(httpUrl, function,requestParams);
	}
	
	/**
	 * 删除路线信息
	 * @param codes
	 */
	public void deleteRoute(List<String> codes){
		// A null or empty list returns without touching the database or the server.
		if(codes==null){
		}else{
			if(codes!=null&&codes.size()==0){
			}else{
				String code="";
				String s="";
				String[] values=new String[codes.size()];
				// Builds one placeholder per code, e.g. codes [A,B] give "code=? or code=?" with
				// args {A,B}, and routeCode "A,B" for the server.
				for (int i = 0; i < codes.size(); i++) {
					values[i]=codes.get(i);
					if(i==codes.size()-1){
						s+="code=?";
					}else{
						s+="code=? or ";
					}
					code+=codes.get(i);
					if(i+1<codes.size()){
						code+=",";
					}
				}
				mDbOperator.deleteSql("ixnofen_route", s, values);
				
				if(!Config.isDemo()){
					RequestParams requestParams=new RequestParams();
					requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
					requestParams.put("account", PersistentSharedConfig.AccountInfo.getAccount());
					requestParams.put("routeCode", code);
					uploadRoute(Config.getRouteDeleteUrl(), requestParams, ROUTE_DELETE);
				}
			}
		}
	}
	/**
	 * 获取路线详情
	 * @param code
	 */
	public void getRouteDetails(final String code){
		// The listener is invoked on this worker thread, not on the caller's thread.
		new Thread() {
			public void run() {
				Route p = queryRoute(code);
				if (mHandlerListener != null) {
					mHandlerListener.onHandlerListener(p);
				}
			}
		}.start();
	}

	/**
	 * 获取路线列表
	 */
	public void getRoute() {
		new Thread() {
			public void run() {
				List<Route> p = queryRoute();
				if (mHandlerListener != null) {
					mHandlerListener.onHandlerListener(p);
				}
			}
		}.start();
		
	}
	
	/**
	 * 根据路线编号查询路线实体
	 * @param code
	 * @return
	 */
	public Route queryRoute(String code) {
		Route r = new Route();
		// If no row matches, r stays a fresh Route and the customer-code split below runs on it
		// unchanged.
		Cursor cursor = mDbOperator.query("ixnofen_route", null, "code=?", new String[] { code }, null, null, null);
		if (cursor.moveToNext()) {
			r = setRouteVO(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Reverses the join in saveRoute, e.g. "A,B" becomes [A,B] for the event lookup.
		String[] selectionArgs = r.getCustomeCode().split(",");
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < selectionArgs.length; i++) {
			list.add(selectionArgs[i]);
		}
		List<CalendarEvent> cList = mPlanEventCustimerHandler.queryEventCode(list);
		r.setEventList(cList);
		return r;
	}
	
	/**
	 * 查询所有路线
	 * @return
	 */
	public List<Route> queryRoute() {
		List<Route> plist = new ArrayList<Route>();
		String selection = null;
		// A null selection with null args returns every row of the table.
		Cursor cursor = mDbOperator.query("ixnofen_route", null, selection, null, null, null, null);
		while (cursor.moveToNext()) {
			plist.add(setRouteVO(cursor));
		}
		if (cursor != null) {
			cursor.close();
		}
		return plist;
	}
	
	/**
	 * 设置路线信息VO
	 * @param cursor
	 * @return
	 */
	private Route setRouteVO(Cursor cursor) {
		// Columns are looked up by name, so the table must contain code, name and customeCode.
		Route vo = new Route();
		vo.setCode(cursor.getString(cursor.getColumnIndex("code")));
		vo.setName(cursor.getString(cursor.getColumnIndex("name")));
		vo.setCustomeCode(cursor.getString(cursor.getColumnIndex("customeCode")));
		return vo;
	}

	@Override
	public void onRequestSaved(int id, String function, String requestData) {
		MyOperatorRecord vo = new MyOperatorRecord();
		// The function tag picks the log text for add, update or delete; any other tag leaves the
		// content unset.
		if(function.equals(ROUTE_ADD)){
			vo.setContent("新增-拜访路线");
		}else if(function.equals(ROUTE_UPDATE)){
			vo.setContent("修改-拜访路线");
		}else if(function.equals(ROUTE_DELETE)){
			vo.setContent("删除-拜访路线");
		}
		vo.setRequestData(requestData);
		// Creation time is stored as epoch milliseconds in text form.
		vo.setCreatetime(String.valueOf(System.currentTimeMillis()));
		vo.setStatus("-1");
		vo.setRecordsId(String.valueOf(id));
		vo.setType("2");
		vo.setFunctionType(function);
		operatorHandler.insertOperRecords(vo);
	}
}
