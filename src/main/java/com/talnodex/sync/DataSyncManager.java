/*
 * Sends data sync requests to the server and writes the replies into local storage through
 * SyncTimeStore. Each sync method builds a JSON request body, wraps it as one form field, posts it
 * through the application's shared HttpClient, and keeps the returned handle so cancelAll can
 * cancel it. An inner handler for each request kind parses the reply, saves it, and reports the
 * outcome through the SyncCallback or a SyncListener. The cancelled flag is shared by all methods
 * and handlers: once cancelAll sets it, most methods send nothing more and the inner handlers drop
 * late replies without reporting. loginIm is a static helper that logs into the IM chat service
 * and loads its groups and conversations.
 */
package com.talnodex.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.messages.IMLoginEvent;
import com.talnodex.service.AutoLoginImService;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.DateUtil;
import com.talnodex.util.GroupSeedMessages;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class DataSyncManager {
	private Context context;
	/**
	 * Looks up last update times and sync types, and writes each reply's rows into the local
	 * tables.
	 */
	private SyncTimeStore localStore;
	/**
	 * Set to true only by cancelAll and never reset, so after cancelling, this instance sends no
	 * more requests from the guarded methods and ignores replies.
	 */
	private boolean cancelled;
	private SyncCallback callback;
	/**
	 * Handles of requests sent before cancellation; only cancelAll empties it, so it grows by one
	 * with each request sent.
	 */
	private List<RequestHandle> pendingRequests;

	public DataSyncManager(Context context) {
		// Without a callback, every handler skips reporting, because each checks callback for
		// null.
		this(context, null);
	}

	public DataSyncManager(Context context, SyncCallback callback) {
		this.context = context;
		this.localStore = new SyncTimeStore(context);
		this.callback = callback;
		this.pendingRequests = new ArrayList<RequestHandle>();
	}

	public void cancelAll() {
		// The flag is set before the loop so that a handler whose reply arrives during
		// cancellation already sees it and stays silent.
		this.cancelled = true;
		// 取消所有的request
		if (pendingRequests != null) {
			Logger.info("Test", "to cancel all sync request");
			for (RequestHandle handle : pendingRequests) {
				handle.cancel(false);
			}

			Logger.info("Test", "all sync request canceled");
			pendingRequests.clear();
		}
	}

	/**
	 * 同步配置
	 */
	public RequestHandle syncConfig(final String syncName) {

		if (cancelled) {
			return null;
		}

		RequestHandle handle = null;

		// The body carries the config table's last update time, so the server can send only newer
		// config rows.
		JsonObject2 configRequestJSON = buildConfigParams();
		HttpClient client = SOSApplication.getAppDataHolder();

		RequestParams params = new RequestParams("downlinkReqStr",
				configRequestJSON.toString());
		ResponseHandler2 responseHandler = new ConfigSyncHandler(syncName);
		handle = client
				.post(context, AppConfig.getDownlinkUrl(), params, responseHandler);

		// 保存正在请求的task
		if (!cancelled) {
			if (handle != null) {
				pendingRequests.add(handle);
			}
		} else {
			handle = null;
		}

		return handle;
	}

	/**
	 * 创建configrequest的json
	 */
	private JsonObject2 buildConfigParams() {
		JsonObject2 jsonObject = new JsonObject2();
		// A JsonException is only printed, so a body missing the later keys is still returned and
		// sent.
		try {
			jsonObject.put("type", "config");// 获取同步的配置信息
			jsonObject.put("lastUpdateTime", localStore.getLastUpdateTime("ixnofen_config_tb"));
			jsonObject.put("deviceId", UserSession.getLoginId(context));
		} catch (JsonException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * sync IM users
	 */
	public RequestHandle syncIm(final String syncName) {

		if (cancelled) {
			return null;
		}

		RequestHandle handle = null;

		HttpClient client = SOSApplication.getAppDataHolder();

		// The body is built inside the try, so a JsonException skips the post entirely and the
		// method returns null.
		try {
			JsonObject2 request = new JsonObject2();
			request.put("loginId", UserSession.getLoginId(context));
			request.put("entCode", UserSession.getEntCode());

			Logger.info("Test", "sync im request: userImReqStr="
					+ request.toString());
			// This request uses the field name "userImReqStr" and postIm with the IM user URL, not
			// the downlink field and URL that the other sync methods use.
			RequestParams params = new RequestParams("userImReqStr", request.toString());
			ResponseHandler2 responseHandler = new ImSyncHandler(syncName);

			handle = client
					.postIm(context, AppConfig.getUserImUrl(), params,
							responseHandler);
			// 保存正在请求的task
			if (!cancelled) {
				if (handle != null) {
					pendingRequests.add(handle);
				}
			} else {
				handle = null;
			}

		}  catch (JsonException e) {
			Logger.info("Test", "initalSyncIM exception: " + Log.getStackTraceString(e));
		}

		return handle;
	}

	/**
	 * sync data by type
	 */
	public RequestHandle syncByType(final String syncName,
			final String tableName) {

		if (cancelled) {
			return null;
		}

		RequestHandle handle = null;

		JsonObject2 reqeustBody = new JsonObject2();
		// The sync type comes from the table name and is sent as "type"; the same value goes to
		// the handler as the scope under which the reply is stored.
		String syncType = localStore.getSyncType(tableName);
		try {
			reqeustBody.put("type", syncType);// 同步类型
			reqeustBody.put("deviceId", UserSession.getLoginId(context));
			reqeustBody.put("lastUpdateTime", localStore.getLastUpdateTime(tableName));
		} catch (JsonException e) {
			Logger.error("Test",Log.getStackTraceString(e));
		}

		// Only the customer table gets this extra request log.
		if ("v30_md_customer".equals(tableName)) {
			Logger.info("CustomerTest", "request: "+reqeustBody.toString());
		}
		// send request
		HttpClient client = SOSApplication.getAppDataHolder();
		RequestParams requestParams = new RequestParams("downlinkReqStr", reqeustBody.toString());
		ResponseHandler2 responseHandler = new NormalSyncHandler(syncName,
				tableName, syncType);
		handle = client
				.post(context, AppConfig.getDownlinkUrl(), requestParams,
						responseHandler);


		// 保存正在请求的task
		if (!cancelled) {
			if (handle != null) {
				pendingRequests.add(handle);
			}
		} else {
			handle = null;
		}

		return handle;
	}

	/**
	 * 基础数据
	 */
	public RequestHandle syncBase(final String syncName) {

		if (cancelled) {
			return null;
		}

		RequestHandle handle = null;

		// The store builds the whole base request body itself, so this method adds no keys of its
		// own.
		JsonObject2 dataRequestJSON = localStore.buildBaseRequest();
		HttpClient client = SOSApplication.getAppDataHolder();

		Logger.info("Test", "syncBase: " + dataRequestJSON.toString());
		RequestParams requestParams = new RequestParams("downlinkReqStr", dataRequestJSON.toString());
		ResponseHandler2 responseHandler = new BaseSyncHandler(syncName);

		handle = client
				.post(context, AppConfig.getDownlinkUrl(), requestParams, responseHandler);

		// 保存正在请求的task
		if (!cancelled) {
			if (handle != null) {
				pendingRequests.add(handle);
			}
		} else {
			handle = null;
		}

		return handle;
	}

	/**
	 * 初始化的数据
	 */
	public RequestHandle syncInitial(final String[] tables,
			final SyncListener listener) {

		// Skipping initial sync returns null without calling the listener, so a caller that waits
		// on the listener must also check for null.
		if (cancelled || AppConfig.skipInitialSync()) {
			return null;
		}

		RequestHandle handle = null;

		JsonObject2 reqeustBody = new JsonObject2();
		try {
			reqeustBody.put("type", "initial");
			reqeustBody.put("entCode", UserSession.getEntCode());
			reqeustBody.put("deviceId", UserSession.getLoginId(context));
			// The times are grouped by sync type, not by table name. For tables with types A and
			// B, this gives {"A":timeA,"B":timeB}.
			JsonObject2 lastUpdateTime = new JsonObject2();
			for (int i = 0; i < tables.length; i++) {
				lastUpdateTime
						.put(localStore.getSyncType(tables[i]),
								localStore.getLastUpdateTime(tables[i]));
			}
			// The nested object is sent as a string value, so the server receives JSON text inside
			// the outer JSON.
			reqeustBody.put("lastUpdateTime", lastUpdateTime.toString());
		} catch (JsonException e) {
			e.printStackTrace();
		}
		HttpClient client = SOSApplication.getAppDataHolder();
		RequestParams params = new RequestParams("downlinkReqStr", reqeustBody.toString());
		ResponseHandler2 responseHandler = new InitialSyncHandler(listener);

		handle = client
				.post(context, AppConfig.getDownlinkUrl(), params, responseHandler);

		// 保存正在请求的task
		if (!cancelled) {
			if (handle != null) {
				pendingRequests.add(handle);
			}
		} else {
			handle = null;
		}

		return handle;
	}

	/**
	 * 同步时间
	 */
	public void syncServerTime(final ResponseHandler2 responseHandler) {

		// Unlike the other sync methods, this one sends even after cancelAll. Its reply goes to
		// the caller's handler, which has no access to the cancelled flag.
		RequestHandle handle;

		JsonObject2 reqeustBody = new JsonObject2();
		try {
			reqeustBody.put("type", "time");
			// An empty lastUpdateTime is sent because a time request needs no previous state.
			reqeustBody.put("lastUpdateTime", "");
			reqeustBody.put("deviceId", UserSession.getLoginId(context));
		} catch (JsonException e) {
			e.printStackTrace();
		}

		HttpClient client = SOSApplication.getAppDataHolder();
		RequestParams params = new RequestParams("downlinkReqStr", reqeustBody.toString());

		handle = client
				.post(context, AppConfig.getDownlinkUrl(), params,
						responseHandler);

		// 保存正在请求的task
		if (!cancelled) {
			if (handle != null) {
				pendingRequests.add(handle);
			}
		}
	}

	/**
	 * sync data by type(已分页)
	 */
	public void syncPaged(final String tableName, final String syncName) {

		// Every call asks for page 1 with an empty lastUpdateTime. What changes between calls is
		// the version, which PagedSyncHandler stores in the session from each reply.
		RequestHandle handle = null;

		if (cancelled) {
			return;
		}

		JsonObject2 reqeustBody = new JsonObject2();
		String syncType = localStore.getSyncType(tableName);
		try {
			reqeustBody.put("type", syncType);// 同步类型
			reqeustBody.put("deviceId", UserSession.getLoginId(context));
			reqeustBody.put("lastUpdateTime", "");
			// Page size 2000 matches the threshold that PagedSyncHandler uses to decide that
			// paging is finished.
			reqeustBody.put("pageSize", 2000);
			reqeustBody.put("pageIndex", 1);
			reqeustBody.put("version", UserSession.getSyncVersion());
		} catch (JsonException e) {
			e.printStackTrace();
		}

		Logger.info("CustomerTest", "request json = " + reqeustBody.toString());
		HttpClient client = SOSApplication.getAppDataHolder();
		RequestParams params = new RequestParams("downlinkReqStr", reqeustBody.toString());
		ResponseHandler2 responseHandler = new PagedSyncHandler(syncName, tableName,
				syncType);
		handle = client
				.post(context, AppConfig.getDownlinkUrl(), params, responseHandler);

		// 保存正在请求的task
		if (!cancelled) {
			if (handle != null) {
				pendingRequests.add(handle);
			}
		}
	}

	/**
	 * Delete old data in Related Tables(Like history table)
	 * 
	 * @param relatedTable
	 *            Related table to be deleted
	 * @param DateType
	 *            Date type in sqlite(d, m, s, all unit day, month, second ...)
	 * @param timeCount
	 *            Max keep number of units
	 * @param fieldName
	 *            Column to do compare
	 * @param baseTime
	 *            Time the column is compared against
	 */
	public void syncRelatedInfoDeleteOldRecords(final String relatedTable,
			final String DateType, final int timeCount,
			final String fieldName, final String baseTime) {
		String sql = null;
		// strftime turns both times into numbers in the given unit, and "+ 0" makes SQLite compare
		// them as numbers rather than text. For example, with DateType "%s" and timeCount 3600,
		// rows whose fieldName is at least one hour before baseTime are deleted.
		sql = "delete from " + relatedTable + " where (strftime('" + DateType
				+ "',datetime(" + fieldName + ")) + 0) <= (strftime('"
				+ DateType + "',datetime('" + baseTime + "')) - "
				+ timeCount + ")";
		// This runs whether or not the manager has been cancelled.
		localStore.execSql(sql);
	}

	/**
	 * 清楚customer表的数据
	 */
	public void clearMdCustomer() {
		// Unlike the two clear methods below, this keeps the customer table's stored update time.
		localStore.clearTable("v30_md_customer");
	}

	/**
	 * 清除v30_ref_customer_employee表的数据
	 */
	public void clearCustomerEmployee() {
		localStore.clearTable("v30_ref_customer_employee");
		// Resetting the stored time to 0 means the next sync of this table sends 0 as its last
		// update time.
		localStore.setLastUpdateTime("v30_ref_customer_employee", 0);
	}

	/**
	 * 清除v40_customer_info表的数据
	 */
	public void clearCustomerInfo() {
		localStore.clearTable("v40_customer_info");
		localStore.setLastUpdateTime("v40_customer_info", 0);
	}

	/**
	 * 清除md organization表的数据
	 */
	public void clearOrganization() {
		localStore.clearTable("v30_md_organization");
	}

	/**
	 * 清除过期的customer表数据
	 */
	public void clearExpiredCustomers() {
		// Delete invalid records in customer table
		String lastpageupdateTime = localStore.getLastUpdateTime("v30_md_customer");// customer同步日期
		// The stored customer sync time must be a numeric string, or Long.valueOf throws
		// NumberFormatException. It is formatted into a date-time text that SQLite's datetime()
		// can read.
		lastpageupdateTime = DateUtil.formatDateTime(Long
				.valueOf(lastpageupdateTime));

		String sql = "select poi_id from v30_md_customer"
				+ " where status = '1' and (strftime('%s',datetime(lastupdateon))+0) <= (strftime('%s',datetime('"
				+ lastpageupdateTime + "')) - 60 * 24 * 60 * 60)";
		// The statement deletes customers with status '1' whose lastupdateon is 60 days or more
		// before the last customer sync: 60 * 24 * 60 * 60 = 5,184,000 seconds. For example, a row
		// updated 61 days before the sync time is removed, and one updated 59 days before it is
		// kept.
		String sql2 = "delete from v30_md_customer"
				+ " where status = '1' and (strftime('%s',datetime(lastupdateon))+0) <= (strftime('%s',datetime('"
				+ lastpageupdateTime + "')) - 60 * 24 * 60 * 60)";
		Logger.info("AutoSynczation", "clearCustomer sql = " + sql2);
		localStore.execSql(sql2);
	}

	/**
	 * Handles a reply from syncByType. It stores the reply under the table and scope that were
	 * captured when the request was made.
	 */
	private final class NormalSyncHandler extends ResponseHandler2 {
		private String syncName;
		private String tableName;
		private String syncScope;

		public NormalSyncHandler(String syncName, String tableName,
				String syncScope) {
			this.syncName = syncName;
			this.tableName = tableName;
			this.syncScope = syncScope;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// After cancellation, failures are not reported either, so the caller hears nothing
			// about requests that were cancelled.
			if (!cancelled) {
				if (callback != null) {
					callback.SyncResult(false, syncName);
				}
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if (!cancelled) {
				if ("v30_md_customer".equals(tableName)) {
					Logger.info("CustomerTest", "responseString normal: "+responseString);
				}
				JsonObject2 json;
				try {
					json = new JsonObject2(responseString);
					// This handler does not call saveLastUpdateTime itself; any timestamp handling
					// is left to saveTableData.
					localStore.saveTableData(json, tableName, syncScope);

					if (callback != null) {
						callback.SyncResult(true, syncName);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.SyncResult(false, syncName);
					}
				}
			}
		}
	}

	/**
	 * Handles each reply from syncPaged. It saves the page's rows and keeps the paging state in
	 * UserSession for the next call.
	 */
	class PagedSyncHandler extends ResponseHandler2 {
		private String syncName;
		private String tableName;
		private String syncScope;

		public PagedSyncHandler(String syncName, String tableName,
				String syncScope) {
			this.syncName = syncName;
			this.tableName = tableName;
			this.syncScope = syncScope;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (!cancelled) {
				if (callback != null) {
					callback.SyncResult(false, syncName);
				}
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if (!cancelled) {
				try {
					Logger.info("AutoSynczation", "responseString = " + responseString);
					Logger.info("CustomerTest", "responseString page "+responseString);
					JsonObject2 json = new JsonObject2(responseString);

					// 响应字段
					String version = "";
					int pageCount = 0;
					int totalCount = 0;

					// Missing fields keep their defaults: an empty version and counts of 0.
					if (json.has("version")) {
						version = json.getString("version");
					}
					if (json.has("pageCount")) {
						pageCount = json.getInt("pageCount");
					}
					if (json.has("totalCount")) {
						totalCount = json.getInt("totalCount");
					}

					// 存储每次同步的总记录条目数和版本号
					UserSession.setTotalCount(totalCount);
					// Storing the version here is what makes the next syncPaged call ask for the
					// following data, because that call sends this version.
					UserSession.setSyncVersion(version);
					localStore.saveTableData(json, tableName, syncScope);

					// pageCount < 2000
					if (pageCount < 2000) {
						if (json.has("lastUpdateTime")) {
							String lastUpdateTime = json.getString("lastUpdateTime");
							localStore.saveLastUpdateTime(lastUpdateTime, syncScope);
							Logger.info("CustomerTest", "sync page end lastUpdateTime = "+lastUpdateTime);
						}

						UserSession.setPageSyncFinished(true);
					}

					// Success is reported for every page, not only the last, so callers must check
					// UserSession to know whether paging is finished.
					if (callback != null) {
						callback.SyncResult(true, syncName);
					}
				} catch (JsonException e) {
					if (callback != null) {
						callback.SyncResult(false, syncName);
					}
				}
			}
		}
	}

	/**
	 * Handles a reply from syncBase. The whole reply goes to saveSyncData, which stores every
	 * table it contains.
	 */
	private final class BaseSyncHandler extends ResponseHandler2 {
		private String syncName;

		public BaseSyncHandler(String syncName) {
			this.syncName = syncName;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (!cancelled) {
				if (callback != null) {
					callback.SyncResult(false, syncName);
				}
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			// The reply is logged even when cancelled, before the cancel check.
			Logger.info("Test", "sync base: " + responseString);
			if (!cancelled) {
				try {
					JsonObject2 json = new JsonObject2(responseString);
					localStore.saveSyncData(json);

					if (callback != null) {
						callback.SyncResult(true, syncName);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.SyncResult(false, syncName);
					}
				}
			}
		}
	}

	/**
	 * Handles a reply from syncIm. It stores the IM credentials, groups, friends and per-user
	 * module settings.
	 */
	private final class ImSyncHandler extends ResponseHandler2 {
		private String syncName;

		public ImSyncHandler(String syncName) {
			this.syncName = syncName;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			Logger.info("Test", "sync im fail: " + responseString + ", " + statusCode);
			if (!cancelled) {
				if (callback != null) {
					callback.SyncResult(false, syncName);
				}
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if (!cancelled) {
				try {
					// 用户登录后，清除已有的 friends
					IMFriend.IMFriendDao friendDao = new IMFriend.IMFriendDao(
							context);
					// Friends are deleted before the reply is parsed, so if parsing fails, the
					// friend table is left empty.
					friendDao.deleteAllFriends();

					JsonObject2 responseObject = new JsonObject2(responseString);

					// A missing "friends" or "groups" key becomes an empty array, so the saving
					// steps below simply skip it.
					JsonArray friendArray = null;
					if (responseObject.has("friends")) {
						friendArray = responseObject.getJsonArray("friends");
					} else {
						friendArray = new JsonArray();
					}

					JsonArray groupArray = null;
					if (responseObject.has("groups")) {
						groupArray = responseObject.getJsonArray("groups");
					} else {
						groupArray = new JsonArray();
					}

					String pwd = "";
					if (responseObject.has("selfPwd")) {
						pwd = responseObject.getString("selfPwd");
					}

					// using self loginid in IM api
					if (responseObject.has("selfLoginId")) {
						String selfLoginId = responseObject.getString("selfLoginId");
						UserSession.setImLoginId(selfLoginId);
					} else {
						String selfLoginId = UserSession.getLoginId(context);
						UserSession.setImLoginId(selfLoginId);
					}
					UserSession.setImPassword(pwd);

					// save groups
					Map groups = null;
					// When there are no groups, the map stays null and null is set on the
					// application, which clears any groups from before.
					if (groupArray != null && groupArray.length() != 0) {
						IMGroup.GroupDao groupDao = new IMGroup.GroupDao(
								context);
						groups = groupDao.saveGroupJsonArray(groupArray);
					}
					SOSApplication.getInstance().setGroups(groups);
					// save friends
					Map imFriends = null;
					// Friends follow the same rule as groups, and the user-code friend map is
					// always set to null afterwards.
					if (friendArray != null && friendArray.length() != 0) {
						IMFriend.IMFriendDao friendSaveDao = new IMFriend.IMFriendDao(
								context);
						imFriends = friendSaveDao.saveFriendJson(friendArray);
					}
					SOSApplication.getInstance().setAllFriends(imFriends);
					SOSApplication.getInstance().setUserCodeFriends(null);

					// Each setting is stored under the login id plus a suffix. A missing key is
					// written as an empty string, so a value saved for this user in an earlier
					// sync does not remain.
					if (responseObject.has("circleShareModuleIds")) {
						String ModulesId = responseObject
								.getString("circleShareModuleIds");
						PreferenceHelper.getInstance(
								context).putString(
								UserSession.getLoginId(context)
										+ "_ModulesId", ModulesId);
					} else {
						String ModulesId = "";
						PreferenceHelper.getInstance(
								context).putString(
								UserSession.getLoginId(context)
										+ "_ModulesId", ModulesId);
					}

					if (responseObject.has("circleNoDisplayModuleIds")) {
						String NoDisplayModulesId = responseObject
								.getString("circleNoDisplayModuleIds");
						PreferenceHelper.getInstance(
								context).putString(
								UserSession.getLoginId(context)
										+ "_NoDisplayModulesId",
								NoDisplayModulesId);
					} else {
						String NoDisplayModulesId = "";
						PreferenceHelper.getInstance(
								context).putString(
								UserSession.getLoginId(context)
										+ "_NoDisplayModulesId",
								NoDisplayModulesId);
					}
					// Records this login id as the last account whose IM sync succeeded.
					PreferenceHelper.getInstance(context).putString(
							"last_login_suc_account", UserSession.getLoginId(context));

					if (responseObject.has("selfAuthType")) {
						String selfAuthType = responseObject
								.getString("selfAuthType");
						PreferenceHelper.getInstance(
								context).putString(
								UserSession.getLoginId(context)
										+ "_selfAuthType", selfAuthType);
					}else {
						String selfAuthType = "";
						PreferenceHelper.getInstance(
								context).putString(
								UserSession.getLoginId(context)
										+ "_selfAuthType", selfAuthType);
					}
					Logger.info("Test", "sync im: parse freinds info success");
					// call back
					if (callback != null) {
						callback.SyncResult(true, syncName);
					}
				} catch (JsonException e) {
					Logger.info("Test", "sync im exception: " + Log.getStackTraceString(e));
					e.printStackTrace();
					// call back
					if (callback != null) {
						callback.SyncResult(false, syncName);
					}
				} catch(Exception e) {
					Logger.info("Test", "sync im exception: " + Log.getStackTraceString(e));
					e.printStackTrace();
					// call back
					if (callback != null) {
						callback.SyncResult(false, syncName);
					}
				}
			}
		}
	}

	/**
	 * Stores config rows under the fixed table "ixnofen_config_tb" and scope "config".
	 */
	private final class ConfigSyncHandler extends ResponseHandler2 {

		private String syncName;

		public ConfigSyncHandler(String syncName) {
			this.syncName = syncName;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (!cancelled) {
				if (callback != null) {
					callback.SyncResult(false, syncName);
				}
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			if (!cancelled) {
				try {
					// The config reply is saved before its timestamp, so the time is stored only
					// after the rows are written.
					JsonObject2 json = new JsonObject2(responseString);
					localStore.saveTableData(json, "ixnofen_config_tb", "config");

					// The update time is saved under scope "config" only when the reply's
					// lastUpdateTime is not null.
					if (!json.isNull("lastUpdateTime")) {
						String lastUpdateTime = json.getString("lastUpdateTime");
						localStore.saveLastUpdateTime(lastUpdateTime, "config");
					}
					if (callback != null) {
						callback.SyncResult(true, syncName);
					}
				} catch (JsonException e) {
					if (callback != null) {
						callback.SyncResult(false, syncName);
					}
				}
			}
		}
	}

	/**
	 * Logs into the IM service. The result is posted as an IMLoginEvent on EventBus rather than
	 * returned to the caller.
	 */
	public static void loginIm(final String accout, final String pwd,
			final Context context) {
		Logger.info("IM", "id: " + accout);
		String username = accout;
		String password = pwd;
		// A null account or password is replaced with "default", so the login call never receives
		// null.
		if (accout == null) {
			username = "default";
		}
		if (pwd == null) {
			password = "default";
		}
		EMChatManager.getInstance().login(username, password, new EMCallBack() {
			@Override
			public void onError(int errorCode, String message) {
				Logger.info("IM", "------login im fail------");
				/**
				 * debug模式下，如果IM登录失败，也返回IM登录成功的容错机制
				 */
				if (AppConfig.isDebugMode()) {
					Logger.info("IM", "------ login im fail is success ------");
					onSuccess();
				} else {
					// For any error code other than -1005 and -1006, AutoLoginImService is
					// started. For all error codes, a failure event is posted.
					if (errorCode != -1006
							&& errorCode != -1005) {
						Intent intent = new Intent(context,
								AutoLoginImService.class);
						context.startService(intent);
					}
					de.greenrobot.event.EventBus.getDefault().post(new IMLoginEvent(false));
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				Logger.info("IM", "------login im progress------");
			}

			@Override
			public void onSuccess() {
				// The loading steps run on a new thread, so the IM callback returns without
				// waiting for them.
				new Thread() {
					@Override
					public void run() {
						try {
							Logger.info("IM", "------ login im success------");
							// Order matters here: seed messages are imported and local groups and
							// conversations are loaded first, then the server's group list is
							// fetched and written into the local groups.
							GroupSeedMessages.importSeedMessages();
							// load groups
							EMGroupManager.getInstance().loadAllGroups();
							// load talks
							EMChatManager.getInstance().loadAllConversations();

							List<EMGroup> imGroups = EMGroupManager
									.getInstance().getGroupsFromServer();
							for (EMGroup imGroup : imGroups) {
								EMGroupManager.getInstance()
										.createOrUpdateLocalGroup(imGroup);
							}

							// update current login user's nick name
							if (!AppConfig.isDebugMode()) {
								EMChatManager.getInstance()
										.updateCurrentUserNick(
												IMHelper.getNickName());
							}
							CustomerConversationMap
									.initCustomerConversationsAsync(context);
							Logger.info("IM", "-------load im data success-------");
							// The success event is posted only after every step has finished. An
							// EaseMobException at any step posts a failure event instead.
							de.greenrobot.event.EventBus.getDefault().post(new IMLoginEvent(true));
						} catch (EaseMobException e) {
							Logger.info("IM", "-------load im data exception-------" + Log.getStackTraceString(e));
							de.greenrobot.event.EventBus.getDefault().post(new IMLoginEvent(false));
						}

					}
				}.start();
			}
		});
	}

	/**
	 * Handles a reply from syncInitial. It reports to the SyncListener given for that request
	 * rather than to the manager's SyncCallback, and stores the whole reply through saveSyncData.
	 */
	private final class InitialSyncHandler extends ResponseHandler2 {
		private SyncListener listener;

		public InitialSyncHandler(SyncListener listener) {
			this.listener = listener;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {

			if (!cancelled) {
				if (listener != null) {
					listener.onSyncFailure();
				}
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			Logger.info("Test", responseString + ", " + statusCode);
			if (!cancelled) {
				try {
					JsonObject2 json = new JsonObject2(responseString);
					localStore.saveSyncData(json);
					if (listener != null) {
						listener.onSyncSuccess();
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onSyncFailure();
					}
				}
			}
		}

	}

}
