/*
 * Synchronizes local SQLite tables and IM (EaseMob) account data with a server, and prunes old
 * rows and their attached files. Each request method builds a JSON string, sends it through the
 * shared global AsyncHttpClient, and keeps the returned RequestHandle so cancelAllSync can cancel
 * it. An inner handler parses the reply and writes rows through SyncDbTools. It then reports
 * success or failure to the ISync listener, or to a SynchronizedListener, tagged with the caller's
 * syncType. The isCancelled flag is checked before and after most sends and at the start of every
 * response callback. Call finish only once no callback will still write through syncTools.
 */
package com.talnodex.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.report.firstpage.ReportUtil;
import com.talnodex.service.AutoLoginImService;
import com.talnodex.util.DateTool;
import com.talnodex.util.TabSignTool;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.ixnofen.logapi.tools.log.LogApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Once cancelAllSync runs, the instance stays cancelled, because nothing here clears the flag. The
 * request methods then return null or do nothing, and pending callbacks drop their results, so a
 * new instance is needed to sync again.
 */
public class AutoSynczation {
	private static final String TAG = "AutoSynczation";
	/** 同步<分页显示>条目 */
	private static final int PAGE_SIZE = 1000;

	/**
	 * Owned by this instance; every handler writes through it, and finish closes it.
	 */
	private SyncDbTools syncTools;
	/**
	 * May be null; each report to it is guarded, so syncs started without a listener run silently.
	 */
	private ISync iSync;
	private Context context;
	/**
	 * Set only by cancelAllSync.
	 */
	private boolean isCancelled;
	
	/**
	 * Handles are added when a request is issued, and removed only by cancelRequest or
	 * cancelAllSync, not when a request completes.
	 */
	private List<RequestHandle> requestHandleList;

	public AutoSynczation(Context context) {
		// With no listener, init, type, config, page and IM syncs still write data but report to
		// no one.
		this(context, null);
	}

	public AutoSynczation(Context context, final ISync afterEvent) {
		super();
		this.context = context;
		syncTools = new SyncDbTools(context);
		iSync = afterEvent;
		requestHandleList = new ArrayList<RequestHandle>();
	}

	public void updateTableRecords(String tablename, int status) {
		// Delegates straight to SyncDbTools, which interprets the status value.
		syncTools.updateTablename(tablename, status);
	}
	
	public void cancelAllSync(){
		// The flag is set before cancelling so that any callback arriving during or after the loop
		// returns early.
		isCancelled = true;
		if(requestHandleList != null) {
			Log.i("Test", "to cancel all sync request");
			for(RequestHandle handle : requestHandleList) {
				// Each tracked handle gets cancel(false), whether or not its request has already
				// finished.
				handle.cancel(false);
			}
			Log.i("Test", "all sync request canceled");
			requestHandleList.clear();
		}
	}
	
	public void cancelRequest(RequestHandle handle) {
		// The handle must not be null, since it is dereferenced before removal.
		handle.cancel(false);
		requestHandleList.remove(handle);
	}

	/**
	 * 系统配置表数据同步请求
	 */
	public RequestHandle initalConfig(final String syncType) {
		// When already cancelled, returns null without building or sending anything.
		if(isCancelled) return null;
		JSONObject jsonobj = getConfigSync();
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		RequestParams params = new RequestParams("downlinkReqStr", jsonobj.toString());
		RequestHandle handle = asyncHttpClient.get(context,Config.getDownlinkUrl()
				, params ,new InitConfigResponseHandler(syncType));
		// If cancelAllSync ran while get was issuing the request, the handle is neither tracked
		// nor returned, and the caller sees null.
		if(isCancelled) return null;
		if(handle != null) requestHandleList.add(handle); 
		return handle;
	}
	
	/**
	 * 取得系统配置表的JSONObject 对象
	 */
	private JSONObject getConfigSync() {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("type", "config");
			// Sends the config table's stored time, so the server can reply with changes made
			// after that point.
			jsonobj.put("lastUpdateTime", syncTools.queryUpdateTime("ixnofen_config_tb"));
			jsonobj.put("deviceId", PersistentSharedConfig.getUserId(context));
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned and sent.
			e.printStackTrace();
		}
		return jsonobj;
	}

	/**
	 * IM信息同步
	 */
	public RequestHandle initalSyncIM(final String syncType) {
		// Unlike the downlink requests, this one is a POST to the IM sync URL, with the JSON
		// carried in the userImReqStr parameter.
		if(isCancelled) return null;
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("loginId",PersistentSharedConfig.getUserId(context));
			jsonObj.put("entCode",PersistentSharedConfig.AccountInfo.getEntCode());
			Log.i("Test", "sync im request: userImReqStr=" + jsonObj.toString());
			RequestParams params = new RequestParams("userImReqStr", jsonObj.toString());
			RequestHandle handle = asyncHttpClient.post(context, Config.getImSyncUrl(),params, new IMSyncResponseHandler(syncType));
			if(isCancelled) return null;
			if(handle != null) requestHandleList.add(handle);
			return handle;
		} catch (JSONException e) {
			Log.i("Test", "initalSyncIM exception: "+Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * 报表数据库初始化
	 */
	public RequestHandle initalSyncReport(final String syncType) {
		if(isCancelled) return null;

		RequestHandle request = null;
		// Asks ReportUtil which tables still need their initial sync; the rest of the method
		// depends on whether that list is empty.
		List<String> tableNames = ReportUtil.getNeedSyncTables(context,  ReportUtil.ReportSyncType.INIT_SYNC);
		if(tableNames.size() > 0) {
			// The sync_report_data flag is cleared while the sync runs and set back to true only
			// by syncSuccess, so a failed or cancelled sync leaves it false.
			SharedPreferenceTools.getInstance(context).setBoolean("sync_report_data", false);
			String[] sortedTables = new String[tableNames.size()];
			// The list order is kept in the array, and initalPart adds the tables to the request
			// in that order.
			tableNames.toArray(sortedTables);
			request = initalPart(sortedTables, new SynchronizedListener() {
				@Override
				public void syncSuccess() {
					SharedPreferenceTools.getInstance(context).setBoolean("sync_report_data", true);
					if(iSync != null) iSync.SyncResult(true, syncType);
				}
				@Override
				public void syncFailure() {
					if(iSync != null) iSync.SyncResult(false, syncType);
				}
			});
		} else {
			// With nothing to sync, the flag becomes true at once, null is returned, and ISync is
			// never called.
			SharedPreferenceTools.getInstance(context).setBoolean("sync_report_data", true);
		}
		return request;
	}

	/**
	 * 同步表格
	 * @param syncType 同步标志，用来区分同时进行的同步
	 * @param tableName 需要同步的表格
	 */
	public RequestHandle typeSync(final String syncType, final String tableName) {
		if(isCancelled) return null;
		JSONObject jsonobj = new JSONObject();
		// queryType maps the local table name to the server's type string. The same pair is passed
		// to the handler, so the reply is written into that one table.
		final String type = syncTools.queryType(tableName);
		try {
			jsonobj.put("type", type);
			jsonobj.put("deviceId", PersistentSharedConfig.getUserId(context));
			jsonobj.put("lastUpdateTime", syncTools.queryUpdateTime(tableName));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Request shape: type, deviceId and lastUpdateTime, sent as downlinkReqStr.
		Log.i("Test", "typeSync: "+jsonobj.toString());
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		RequestParams params = new RequestParams("downlinkReqStr", jsonobj.toString());
		RequestHandle handle = asyncHttpClient.get(context,Config.getDownlinkUrl(), params, new TypeSyncResponseHandler(syncType, tableName, type));
		if(isCancelled) return null;
		if(handle != null) requestHandleList.add(handle);
		return handle;
	}

	/**
	 * 基础数据同步
	 */
	public RequestHandle initalSync(final String syncType) {
		if(isCancelled) return null;
		// SyncDbTools builds this whole request; the reply is written by the untargeted
		// exeSyncTable overload.
		JSONObject jsonobj = syncTools.getInitalSync();
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		Log.i("Test", "syncBase: "+jsonobj.toString());
		System.out.println("1111111111111111111111"+asyncHttpClient.toString());
		RequestParams params = new RequestParams("downlinkReqStr", jsonobj.toString());
		RequestHandle handle = asyncHttpClient.get(context, Config.getDownlinkUrl(), params, new InitSyncResponseHandler(syncType));
		if(isCancelled) return null;
		if(handle != null) requestHandleList.add(handle);
		return handle;
	}

	/**
	 * 部分数据初始化<br>
	 * 传入需要数据初始化的表名，返回不同的初始化参数。
	 */
	public RequestHandle initalPart(String[] tablenames, SynchronizedListener syncResult) {
		// Bundles several tables into one "initial" request.
		if(isCancelled) return null;
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("type", "initial");
			jsonobj.put("deviceId", PersistentSharedConfig.getUserId(context));
			// lastUpdateTime is a nested object keyed by each table's type. For tables a and b
			// with types x and y, it carries {x: time of a, y: time of b}. It is put as a string,
			// not as an object.
			JSONObject jsonObject = new JSONObject();
			for (int i = 0; i < tablenames.length; i++) {
				jsonObject.put(syncTools.queryType(tablenames[i]), syncTools.queryUpdateTime(tablenames[i]));
			}
			jsonobj.put("lastUpdateTime", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		RequestParams params = new RequestParams("downlinkReqStr", jsonobj.toString());
		// Results go to the given SynchronizedListener rather than to iSync, and a null listener
		// is allowed.
		RequestHandle handle = asyncHttpClient.get(context, Config.getDownlinkUrl(), params, new SyncResponseHandler(syncResult));
		if(isCancelled) return null;
		if(handle != null) requestHandleList.add(handle);
		return handle;
	}

	/**
	 * 同步获取服务器时间
	 * @param responseHandler 请求的响应处理
	 */
	public void syncServiceTime(TalnodexHttpResponseHandler responseHandler) {
		// Asks for type "time" with an empty lastUpdateTime; the caller's handler receives the raw
		// reply.
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("type", "time");
			jsonobj.put("lastUpdateTime", "");
			jsonobj.put("deviceId", PersistentSharedConfig.getUserId(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		RequestParams params = new RequestParams("downlinkReqStr", jsonobj.toString());
		// Unlike the other requests there is no cancellation check before sending, so this request
		// goes out even when cancelled; only the tracking of its handle is skipped.
		RequestHandle handle = asyncHttpClient.get(context,Config.getDownlinkUrl(), params, responseHandler);
		if(isCancelled) return;
		if(handle != null) requestHandleList.add(handle);
	}
	
	/**
	 * 采用分页方式同步
	 */
	public void syncByPage(final String tablename, final String syncType){
		// Drives a paged full fetch. Each page's handler writes its rows and then calls this
		// method again.
		if(isCancelled) return;
		JSONObject jsonobj = new JSONObject();
		final String type = syncTools.queryType(tablename);
		// nextId is read from getCustomerLastId whatever tablename is, and is read again on every
		// page, so each request starts after the rows already written.
		long lastId = syncTools.getCustomerLastId();
		try {
			jsonobj.put("type", type);
			jsonobj.put("deviceId", PersistentSharedConfig.getUserId(context));
			// An empty timestamp asks for all rows from nextId rather than only changes.
			jsonobj.put("lastUpdateTime", ""); //不带时间戳
			jsonobj.put("pageSize", PAGE_SIZE);
			jsonobj.put("nextId", lastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, jsonobj.toString());
		AsyncHttpClient asyncHttpClient = SOSApplication.getGlobalHttpClient();
		RequestParams params = new RequestParams("downlinkReqStr", jsonobj.toString());
		RequestHandle handle = asyncHttpClient.get(context,Config.getDownlinkUrl(), params,
				new SyncByPageResponseHandler(syncType, tablename, type));
		if(isCancelled) return;
		if(handle != null) requestHandleList.add(handle);
		
	}
	
	/**
	 * 删除指定表里的数据
	 */
	public void clearTableDate(String tablename,String type,int inval ,String colnum,String time) {
		// Deletes rows whose time column is at least inval units older than time, where type is
		// the strftime format. With '%J' (Julian day) and inval 7, rows 7 or more days before time
		// are removed. Only type and time are quoted as literals; tablename and colnum are placed
		// in the SQL as raw names. The "+ 0" turns strftime's text result into a number before
		// comparing.
		String sql = "delete from " + tablename + " where "
				+ "(strftime(" + DatabaseUtils.sqlEscapeString(type) + ",datetime("+colnum+"))" + " + 0) "+"<= "
				+ "(strftime("+DatabaseUtils.sqlEscapeString(type)+",datetime("+DatabaseUtils.sqlEscapeString(time)+"))" + " - " + inval +")";
		syncTools.executeSql(sql);
	}
	
	/**
     * 清除整个表的数据和附件
     * tablename:表明类型
     * type: 查询方式 
     * inval：时间间隔天数
     * colnum：时间字段
     * time ：比较时间
     * filePath ：File写入数据字段
     */
	public void clearTableAndFile(String tablename,String type,int inval ,String colnum,String time,String filePath) {

		// Reads the file path column of the same rows first, because the paths are lost once the
		// rows are deleted.
		String sqls = "select "+filePath+" from "+tablename+" where "
				+ "(strftime(" + DatabaseUtils.sqlEscapeString(type) + ",datetime("+colnum+"))" + " + 0) "+"<= "
				+ "(strftime("+DatabaseUtils.sqlEscapeString(type)+",datetime("+DatabaseUtils.sqlEscapeString(time)+"))" + " - " + inval +")";
		Cursor cursor = syncTools.querySql(sqls);
		if(cursor != null && cursor.getCount() > 0){
			while (cursor.moveToNext()) {
				// Each path must be non-null, since new File throws on null. Entries that are not
				// regular files, such as directories or missing paths, are skipped.
				String filepath = cursor.getString(cursor.getColumnIndex(filePath));
				File file = new File(filepath);
				if(file.isFile())
				file.delete();
			}
		}
		// The cursor is closed before the delete runs on the same table.
		if(cursor != null) cursor.close();
		
		// Uses the same condition as the select above, so the rows whose files were removed are
		// the ones deleted.
		String sql = "delete from " + tablename + " where "
				+ "(strftime(" + DatabaseUtils.sqlEscapeString(type) + ",datetime("+colnum+"))" + " + 0) "+"<= "
				+ "(strftime("+DatabaseUtils.sqlEscapeString(type)+",datetime("+DatabaseUtils.sqlEscapeString(time)+"))" + " - " + inval +")";
		syncTools.executeSql(sql);
	}
	
	/**
     * 清除主表的数据以及从表中关联的记录和附件
     * 
     * tablename:主表
     * tablenamedl:从表
     * type: 查询方式 
     * inval：时间间隔天数
     * colnum：时间字段
     * time ：比较时间
     * foreignKey ：主从关联的关键字段
     * filePath ：File写入数据字段
     */
    public void clearTablesAndFile(String tablename ,String tablenamedl,String type,int inval ,String foreignkey ,String colnum,String time,String filePath) {

        // Selects every column because each matching master row's _id is needed, so the master
        // table must have an _id column.
        String sqlmessage = "select * from "+tablename+" where "
       + "(strftime(" + DatabaseUtils.sqlEscapeString(type) + ",datetime("+colnum+"))" + " + 0) "+"<= "
       + "(strftime("+DatabaseUtils.sqlEscapeString(type)+",datetime("+DatabaseUtils.sqlEscapeString(time)+"))" + " - " + inval +")";
       Cursor cursormessage = syncTools.querySql(sqlmessage);

      if(null != cursormessage && cursormessage.getCount() > 0){
          while(cursormessage.moveToNext()){
              
                String id = cursormessage.getString(cursormessage.getColumnIndex("_id"));            
                // The id is quoted as a string literal and matched against the detail table's
                // foreign key column.
                String sqls = "select "+ filePath+" from "+ tablenamedl +" where "+ foreignkey + "="+DatabaseUtils.sqlEscapeString(id) ;
                Cursor cursor = syncTools.querySql(sqls);
                
                if(cursor != null && cursor.getCount() > 0){
                    while (cursor.moveToNext()) {
                    	String filepath = cursor.getString(cursor.getColumnIndex(filePath));
                        File file = new File(filepath);
                        if(file.isFile())
                        file.delete();
                    }
                    cursor.close();
                    // Detail rows are deleted only when the detail query returned rows; otherwise
                    // the cursor is just closed.
                    String sql = "delete from "+ tablenamedl + " where "+ foreignkey + "="+DatabaseUtils.sqlEscapeString(id) ;
                    syncTools.executeSql(sql);
                } else if (cursor != null) {
                    cursor.close();
                }
          }
      }
      if (cursormessage != null) {
		cursormessage.close();
      }
      // The master rows go last, after every detail row and file tied to them has been handled and
      // the master cursor is closed.
      String sql = "delete from " + tablename + " where "
        + "(strftime(" + DatabaseUtils.sqlEscapeString(type) + ",datetime("+colnum+"))" + " + 0) "+"<= "
      + "(strftime("+DatabaseUtils.sqlEscapeString(type)+",datetime("+DatabaseUtils.sqlEscapeString(time)+"))" + " - " + inval +")";
    	LogApi.getInstance("talnodex/log/").info(TAG,"clearTablesAndFile sql = " + sql);
    	syncTools.executeSql(sql);
    }
	
	/**
	 * 清理客户表中 status 为 1 且最后更新时间早于60天前的记录
	 */
	public void clearCustomer() {
		// The reference time is this table's stored sync time, not the device clock. Long.valueOf
		// throws NumberFormatException if that value is not numeric.
		String time = syncTools.queryUpdateTime("v30_md_customer");
		String lastUpdateDate = DateTool.getCurrentTime(Long.valueOf(time).longValue());
    	String selectSql = "select poi_id from " + "v30_md_customer" + " where "
        + "status = '1' and (strftime('%s',datetime(lastupdateon))+0) <="
      + " (strftime('%s',datetime('"+lastUpdateDate+"')) - 60 * 24 * 60 * 60)";
    	// With '%s' both sides are epoch seconds, and 60 * 24 * 60 * 60 = 5,184,000 seconds, which
    	// is 60 days. Only rows with status '1' are removed.
    	String sql = "delete from " + "v30_md_customer" + " where "
    	        + "status = '1' and (strftime('%s',datetime(lastupdateon))+0) <="
    	      + " (strftime('%s',datetime('"+lastUpdateDate+"')) - 60 * 24 * 60 * 60)";
    	LogApi.getInstance("talnodex/log/").info(TAG,"clearCustomer sql = " + sql);
    	syncTools.executeSql(sql);
	}
	
	public void finish() {
		// After this, handlers that are still pending would write through a closed helper, so call
		// it once all syncs have reported.
		if(syncTools != null) syncTools.close();
	}

	/**
	 * IM登录
	 */
	public static void loginIm(String loginId, final String passwordStr,
			final Context context) {
		Log.i("IM", "id: " + loginId);
		// Static and independent of any instance state; its outcome is reported only through the
		// com.talnodex.login.im broadcast.
		EMChatManager.getInstance().login(loginId, passwordStr, new EMCallBack() {
			@Override
			public void onError(int errCode, String arg1) {
				Log.i("IM", "------login im fail------");
				// For any error code other than -1006 and -1005, AutoLoginImService is started. A
				// failure broadcast follows in every case.
				if (errCode != -1006 && errCode != -1005) {
					Intent intent = new Intent(context, AutoLoginImService.class);
					context.startService(intent);
				}
				Intent intent = new Intent("com.talnodex.login.im");
				intent.putExtra("success", 0);
				context.sendBroadcast(intent);
			}
			@Override
			public void onProgress(int arg0, String arg1) {
				Log.i("IM", "------login im progress------");
			}
			@Override
			public void onSuccess() {
				try {
					Log.i("IM", "------login im success------");
					// Loads local groups and conversations, then fetches groups from the server
					// and stores each one locally. The server fetch can throw EaseMobException,
					// which is caught below.
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
					List<EMGroup> groupList = EMGroupManager.getInstance()
							.getGroupsFromServer();
					for (EMGroup group : groupList) {
						EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					}
					// Only when some conversation has unread messages is the tab badge broadcast
					// sent.
					if (TabSignTool.haveUnReadMsgInConversitions()) {
						TabSignTool.sendBroadForTabSign(context,
								"com.talnodex.im.TABBAR_SHOW_ACTION");
					}
					Log.i("IM", "-------load im data success-------");
					Intent intent = new Intent("com.talnodex.login.im");
					intent.putExtra("success", 1);
					// Sticky, so receivers registered later still get the success. If group
					// loading throws, a broadcast with success 0 is sent instead.
					context.sendStickyBroadcast(intent);
				} catch (EaseMobException ee) {
					Log.i("IM", "-------load im data exception-------" + Log.getStackTraceString(ee));
					Intent intent = new Intent("com.talnodex.login.im");
					// The failure broadcast is not sticky, unlike the success one.
					intent.putExtra("success", 0);
					context.sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * Replaces the local IM groups and friends wholesale, then stores IM credentials and per-user
	 * module settings.
	 */
	private final class IMSyncResponseHandler extends TalnodexHttpResponseHandler {
		private String syncType;
		public IMSyncResponseHandler(String syncType) {
			this.syncType = syncType;
		}
		@Override
		@SuppressLint("NewApi")
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if(isCancelled) return;
			try {
				IMGroup.GroupDao gdao = new IMGroup.GroupDao(context);
				// Both tables are emptied before the reply is parsed, so a parse error afterwards
				// leaves them empty.
				gdao.deleteAllGroups();
				IMFriend.IMFriendDao dao = new IMFriend.IMFriendDao(context);
				dao.deleteAllFriends();

				Log.i("Test", "sync im: "+responseString);
				JSONObject jsonObj = new JSONObject(responseString);

				JSONArray friends = null;
				JSONArray groups = null;
				// A missing friends or groups key becomes an empty array.
				if (jsonObj.has("friends"))
					friends = jsonObj.getJSONArray("friends");
				else
					friends = new JSONArray();

				if (jsonObj.has("groups"))
					groups = jsonObj.getJSONArray("groups");
				else
					groups = new JSONArray();

				String pwdStr = "";
				if (jsonObj.has("selfPwd"))
					pwdStr = jsonObj.getString("selfPwd");

				// If the reply has no selfLoginId, the app's user id is used as the IM login id.
				String selfId = "";
				if (jsonObj.has("selfLoginId"))
					selfId = jsonObj.getString("selfLoginId");
				else
					selfId = PersistentSharedConfig.getUserId(context);

				PersistentSharedConfig.AccountInfo.setImLoginId(selfId);
				PersistentSharedConfig.AccountInfo.setImPassword(pwdStr);
				Log.i("Test", "sync im group: "+groups.length()+", friends: "+friends.length());

				Map<String, IMGroup> groupMap = null;
				// An empty list leaves the map null, and that null is still passed to
				// SOSApplication.
				if (groups != null && groups.length() != 0)
					groupMap = new IMGroup.GroupDao(context).saveGroupJsonArray(groups);
				SOSApplication.getInstance().setGroups(groupMap);

				Map<String, IMFriend> friendMap = null;
				if (friends != null && friends.length() != 0)
					friendMap = new IMFriend.IMFriendDao(context).saveFriendJson(friends);
				SOSApplication.getInstance().setAllFriends(friendMap);

				// 信息分享模块IDS
				String circleShareModuleIds;
				if (jsonObj.has("circleShareModuleIds"))
					circleShareModuleIds = jsonObj.getString("circleShareModuleIds");
				else
					circleShareModuleIds = "";

				// Cache keys are prefixed with the user id; for user u1 the key is "u1_ModulesId",
				// and a missing field stores an empty string.
				SharedPreferenceTools.getInstance(context).setCache(PersistentSharedConfig.getUserId(context)+ "_" + "ModulesId", circleShareModuleIds);
				String circleNoDisplayModuleIds ;
				if (jsonObj.has("circleNoDisplayModuleIds"))
					circleNoDisplayModuleIds = jsonObj.getString("circleNoDisplayModuleIds");
				else
					circleNoDisplayModuleIds = "";

				// 不显示模块IDS
				SharedPreferenceTools pf = SharedPreferenceTools.getInstance(context);
				pf.setCache(PersistentSharedConfig.getUserId(context) + "_"+ "NoDisplayModulesId", circleNoDisplayModuleIds);

				//保存上一個登錄狀態
				SharedPreferenceTools.getInstance(context).setCache("last_login_suc_account",
						PersistentSharedConfig.getUserId(context));

				//保存登录用户的角色身份
				String selfAuthType = "";
				// A missing selfAuthType is stored as an empty string.
				if (jsonObj.has("selfAuthType"))
					selfAuthType = jsonObj.getString("selfAuthType");
				pf.setCache(PersistentSharedConfig.getUserId(context) + "_"+ "selfAuthType", selfAuthType);

				Log.i("Test", "sync im: parse freinds info success");
				if(iSync != null) iSync.SyncResult(true, syncType);
			} catch (JSONException e) {
				Log.i("Test", "sync im exception: "+Log.getStackTraceString(e));
				e.printStackTrace();
				if(iSync != null) iSync.SyncResult(false, syncType);
			} catch (Exception e) {
				Log.i("Test", "sync im exception: "+Log.getStackTraceString(e));
				e.printStackTrace();
				if(iSync != null) iSync.SyncResult(false, syncType);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// The failure is logged even when cancelled; only the report to ISync is skipped.
			Log.i("Test", "sync im fail: "+responseString+", "+statusCode);
			if(isCancelled) return;
			if(iSync != null) iSync.SyncResult(false, syncType);
		}
	}

	/**
	 * Used only by initalPart. Any exception from parsing or from writing the rows counts as
	 * failure.
	 */
	private final class SyncResponseHandler extends TalnodexHttpResponseHandler {
		private SynchronizedListener listener;
		public SyncResponseHandler(SynchronizedListener syncResult) {
			this.listener = syncResult;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Log.i("Test", responseString+", "+statusCode);
			if(isCancelled) return;
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				syncTools.exeSyncTable(jsonObj);
				if(listener != null) listener.syncSuccess();
			} catch (Exception e) {
				if(listener != null) listener.syncFailure();
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if(isCancelled) return;
			if(listener != null) listener.syncFailure();
		}
	}

	/**
	 * Writes the reply into the single table chosen by typeSync.
	 */
	private final class TypeSyncResponseHandler extends
			TalnodexHttpResponseHandler {
		private String syncType;
		private String tableName;
		private String type;
		public TypeSyncResponseHandler(String syncType, String tableName,
				String type) {
			this.syncType = syncType;
			this.tableName = tableName;
			this.type = type;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Log.i("Test", "typeSync base: "+responseString);
			if(isCancelled) return;
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				// The table and type pass through unchanged from typeSync.
				syncTools.exeSyncTable(jsonObj, tableName, type);
				if(iSync != null) iSync.SyncResult(true, syncType);
			} catch (Exception e) {
				if(iSync != null) iSync.SyncResult(false, syncType);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if(isCancelled) return;
			if(iSync != null) iSync.SyncResult(false, syncType);
		}
	}

	/**
	 * Reply of initalSync, written with the untargeted overload.
	 */
	private final class InitSyncResponseHandler extends
			TalnodexHttpResponseHandler {
		private String syncType;
		public InitSyncResponseHandler(String syncType) {
			this.syncType = syncType;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Log.i("Test", "sync base: "+responseString);
			if(isCancelled) return;
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				syncTools.exeSyncTable(jsonObj);
				if(iSync != null) iSync.SyncResult(true, syncType);
			} catch (Exception e) {
				if(iSync != null) iSync.SyncResult(false, syncType);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if(isCancelled) return;
			if(iSync != null) iSync.SyncResult(false, syncType);
		}
	}

	/**
	 * Only JSONException is caught here, so other exceptions from exeSyncTable propagate out of
	 * onSuccess with no ISync report.
	 */
	private final class InitConfigResponseHandler extends
			TalnodexHttpResponseHandler {
		private String syncType;
		public InitConfigResponseHandler(String syncType) {
			this.syncType = syncType;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if(isCancelled) return;
			try {
				JSONObject jsonobj = new JSONObject(responseString);
				syncTools.exeSyncTable(jsonobj, "ixnofen_config_tb", "config");
				// The new sync time is saved under "config" only when the reply has a non-null
				// lastUpdateTime; otherwise the old time stays.
				if (!jsonobj.isNull("lastUpdateTime")) {
					// 保存最后一次同步时间
					String lastUpdateTime = jsonobj.getString("lastUpdateTime");
					syncTools.saveUpdateTime(lastUpdateTime, "config");
				}
				if(iSync != null) iSync.SyncResult(true, syncType);
			} catch (JSONException e) {
				if(iSync != null) iSync.SyncResult(false, syncType);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if(isCancelled) return;
			if(iSync != null) iSync.SyncResult(false, syncType);
		}
	}
	
	/* 分页同步 */
	class SyncByPageResponseHandler extends TalnodexHttpResponseHandler{
		/**
		 * The three fields are fixed per request; each follow-up page creates a fresh handler with
		 * the same values.
		 */
		private String syncType;
		private String tablename;
		private String type;
		
		public SyncByPageResponseHandler(String syncType, String tablename, String type){
			this.syncType = syncType;
			this.tablename = tablename;
			this.type = type;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if(isCancelled) return;
			try {
				Log.i(TAG, "responseString = " + responseString);
				JSONObject jsonobj = new JSONObject(responseString);
				int pageCount = 0;
				// A missing pageCount counts as 0, which ends paging.
				if (jsonobj.has("pageCount")) pageCount = jsonobj.getInt("pageCount");
				// Rows are written before the paging decision so that the next syncByPage call
				// reads a last id that includes this page.
				syncTools.exeSyncTable(jsonobj, tablename, type);
				// With pageCount 999 paging stops: the server time is saved under type and success
				// is reported. With pageCount 1000 the next page is requested.
				if( pageCount < PAGE_SIZE){
					if(jsonobj.has("lastUpdateTime")){
						String lastUpdateTime = jsonobj.getString("lastUpdateTime");
						syncTools.saveUpdateTime(lastUpdateTime, type);
					}
					if(iSync != null) iSync.SyncResult(true, syncType);
				}else{
					// No ISync report happens until the final page. If the instance is cancelled
					// in between, syncByPage returns early and no report is made.
					syncByPage(tablename, syncType) ;
				}
			} catch (JSONException e) {
				// Only JSON errors are reported as failure here.
				if(iSync != null) iSync.SyncResult(false, syncType);
			}
			
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if(isCancelled) return;
			if(iSync != null) iSync.SyncResult(false, syncType);
		}
	}
}
