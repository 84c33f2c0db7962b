/*
 * Keeps visit routes (a name plus a comma-joined list of customer codes) in the local table
 * ixnofen_route and reports each change to the backend. Save and delete write the local table
 * first, then either send the request through OfflineUploader or, in offline mode for updates and
 * deletes, store it as an operation record with status "0". When OfflineUploader saves a request,
 * the onRequestSaved callback stores it as a record with status "-1". Reads turn cursor rows into
 * Route objects, and single-route reads also expand the customer codes into visit events through
 * VisitPlanHandler.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.AppConfig;
import com.talnodex.config.Config;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.Route;
import com.talnodex.http.RequestParams;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * 拜访路线处理器 
 * 
 */
public class RouteHandler extends CustomerService implements OfflineUploader.UploadListener {
	
	/**
	 * Built with true in the constructor and used only by queryRoute to turn customer codes into
	 * the route's event list.
	 */
	private VisitPlanHandler eventFetcher;
	

	public RouteHandler(Context context) {
		super(context);
		eventFetcher = new VisitPlanHandler(context,true);
	}
	

	/**
	 * 保存或新增一条路线
	 * 如果未传入路线编号则为新增，否则就是更新
	 */
    public void saveRoute(String routeCode,String name,final List<String> customerCodeList){
    	
		// Joins the codes with commas and no trailing comma, e.g. ["A","B","C"] becomes "A,B,C";
		// an empty list gives "".
		String customerCodes = "";
		for(int i=0; i<customerCodeList.size(); i++){
			if(i == customerCodeList.size() -1){
				customerCodes = customerCodes + customerCodeList.get(i);
			}else{
				customerCodes = customerCodes + customerCodeList.get(i) + ",";
			}
		}	
    	
		// Only name and customer codes are written, so an update leaves code and id unchanged.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("customeCode", customerCodes);
		String code = "";
		// For a new route the generated code is stored as both code and id, and the same value is
		// sent as routeCode below.
		if(routeCode == null){//新增
			code = DensityUtil.generateCode(mContext);
			values.put("code", code);
			values.put("id", code);
			mDbOperator.insert("ixnofen_route", null, values);
		}else{//更新
			mDbOperator.update("ixnofen_route", values, "code=?", new String[]{routeCode});
		}

		RequestParams params = new RequestParams();
		params.put("deviceId", UserSession.getDeviceId(mContext));
		params.put("account", UserSession.getAccount());
		if(routeCode == null){
			params.put("routeCode", code);
		}else{
			params.put("routeCode", routeCode);
		}
		params.put("customerCodes", customerCodes);
		params.put("routeName", name);
		
		// New routes are always sent at once, even in offline mode; only updates check the offline
		// flag.
		if(routeCode == null){
			//新增数据
			String addData= Config.getRouteAddUrl();
			send(addData,params,"add");
		}else{
			// In offline mode the request is not sent but kept as an operation record with status
			// "0", holding params.toString().
			if (AppConfig.isOfflineMode()) {// 判断是否可以离线编辑
				recordOperation(0, "update", params.toString(), "0");
			} else {
			//更新
			String addData= Config.getRouteUpdateUrl();
			send(addData,params,"update");
			}
		}
	}
    
    /**
	 * 向后台发送请求
	 * @param url url地址
	 */
	public void send(String url,RequestParams params,String functionType){
		// A new uploader is made per request and this handler is set as its listener, so
		// onRequestSaved receives its saved requests.
		OfflineUploader uploader = new OfflineUploader(mContext);
		uploader.setUploadListener(this);
		uploader.upload(url, functionType,params);
	}
	
    
    /**
     * 删除N条路线
     * @param routeCodeList 路线编号集合
     */
    public void deleteRoutes(List<String> routeCodeList){
		
		// A null or empty list returns before anything is deleted or sent.
		if(routeCodeList == null || (routeCodeList != null && routeCodeList.size() == 0)){
			return;
		}
		
		// Builds one placeholder per code and a comma list for the server, e.g. ["r1","r2"] gives
		// "code=? or code=?" with args {r1,r2} and routeCode "r1,r2".
		String[] values = new String[routeCodeList.size()];
		String str = "";
		String routeCodeParam = "";
		for(int i=0; i<routeCodeList.size(); i++){
			values[i]=routeCodeList.get(i);	
			if(i == routeCodeList.size() -1){
				str = str + "code=?";
			}else{
				str = str + "code=? or ";
			}
			routeCodeParam = routeCodeParam + routeCodeList.get(i);
			if((i+1) < routeCodeList.size()){
				routeCodeParam = routeCodeParam + ",";
			}
		}

		// Local rows are removed first, whether the server request is sent now or recorded for
		// later.
		mDbOperator.delete("ixnofen_route", str, values);
		
		RequestParams params = new RequestParams();
		params.put("deviceId", UserSession.getDeviceId(mContext));
		params.put("account", UserSession.getAccount());
		params.put("routeCode", routeCodeParam);
		
		if (AppConfig.isOfflineMode()) {// 判断是否可以离线编辑
			recordOperation(0, "delete", params.toString(), "0");
		} else {
			String deleteData = Config.getRouteDeleteUrl();
			send(deleteData, params, "delete");
		}
	}
    
    
    
    
    /**
	 * 异步加载路线
	 * @param code 路线编号
	 */
	public void requestRoute(final String code){
		// Runs on a new background thread, so the listener's onResult2 is called off the calling
		// thread.
		new Thread(){
			public void run() {
				Route route = queryRoute(code);
				if(mHandlerListener != null)mHandlerListener.onResult2(route);
			};
		}.start();
	}
	
	
	/**
	 * 异步加载所有路线
	 */
	public void loadRoutesAsync(){
		// Passes the whole List of routes to onResult2, from a background thread.
		new Thread(){
			public void run() {
				List<Route> routes = queryAllRoutes();
				if(mHandlerListener != null)mHandlerListener.onResult2(routes);
			};
		}.start();
	}
	
	
	/**
	 * 获取一条路线
	 * @param code  路线编号
	 */
	public Route queryRoute(String code){
		// If no row matches, the empty Route made here is the one used below.
		Route route = new Route();
		Cursor cursor = mDbOperator.query("ixnofen_route", null, "code=?", new String[]{code}, null, null, null);
		if (cursor.moveToNext()) {
			route = cursorToRoute(cursor);
		}
		
		if(cursor != null) cursor.close();
		
		//根据客户编号的集合得到拜访计划集合
		String[] customerCodes = route.getCustomeCode().split(",");
		// The stored comma string is split back into codes, the reverse of the join in saveRoute.
		List<String> customerCodeList = new ArrayList<String>();
		for(int i=0; i<customerCodes.length; i++){
			customerCodeList.add(customerCodes[i]);
		}
		route.setEventList(eventFetcher.convertToEventList(customerCodeList));

		return route;
	}
	
	
	/**
	 * 获取所有路线
	 */
	public List<Route> queryAllRoutes(){
		// Returns routes without their event lists; only queryRoute fills those.
		List<Route> routes = new ArrayList<Route>();
		Cursor cursor = mDbOperator.query("ixnofen_route", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			routes.add(cursorToRoute(cursor));
		}
		
		if(cursor != null) cursor.close();
		return routes;
	}
	
	
	/**
	 * 游标转路线实体
	 */
	private Route cursorToRoute(Cursor cursor){
		// Reads only the code, name and customeCode columns by name.
		Route route = new Route();
		route.setCode(cursor.getString(cursor.getColumnIndex("code")));
		route.setName(cursor.getString(cursor.getColumnIndex("name")));
		route.setCustomeCode(cursor.getString(cursor.getColumnIndex("customeCode")));
		return route;
	}


	/**
	 * Stores the request OfflineUploader saved, with its record id and status "-1".
	 */
	@Override
	public void onRequestSaved(int recordId, String functionType,
			String requestData) {
		recordOperation(recordId, functionType, requestData, "-1");
	}
	
	// 保存操作记录
	private void recordOperation(int recordId, String type, String reParam,
			String recordStatus) {
		// The content label is set only for add, update and delete; any other type leaves it
		// unset.
		MyOperatorRecord record = new MyOperatorRecord();
		if(type.equals("add")){
			record.setContent("新增-拜访路线");
		}else if(type.equals("update")){
			record.setContent("修改-拜访路线");
		}else if(type.equals("delete")){
			record.setContent("删除-拜访路线");
		}
		
		record.setRequestData(reParam);
		// Creation time is stored as epoch milliseconds in string form.
		record.setCreatetime((new Date()).getTime() + "");
		record.setStatus(recordStatus);
		record.setRecordsId(String.valueOf(recordId));
		record.setType("2");
		record.setFunctionType(type);
		// 保存记录到数据库
		operatorHandler.insert(record);
	}

	
}
