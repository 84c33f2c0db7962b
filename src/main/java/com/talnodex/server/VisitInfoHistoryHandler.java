/*
 * Loads and syncs one customer's visit history, base info and contacts, keyed by the customer code
 * set through setCustomerCode. Each public entry point does its work on a new background thread.
 * Visit pages are read from the local v30_visitinfo_history table, newest id first and PAGE_SIZE
 * rows at a time, and server data comes through the global HTTP client. The response handlers
 * write server rows into local tables and then report through mHandlerListener with a Message
 * whose what is one of the SYNC_ constants and whose obj, when set, carries the result. Set
 * customerCode before any call, because every query and request reads it.
 */
package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.util.DeviceTools;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.VisitHisRecords;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestParams;
import com.talnodex.sync.SyncDbTools;
import com.talnodex.util.db.ReflexField;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

/**
 * 查看拜访信息
 * 
 * @ClassName: VisitInfoHistoryHandler
 */
public class VisitInfoHistoryHandler extends BaseHandler {

	private CustomerHandler mCustomerHandler;

	private SyncDbTools syncTools;
	
	/**
	 * Page size used both as the local query LIMIT and as the pageSize parameter sent to the
	 * server, so local and remote pages line up.
	 */
	public static final int PAGE_SIZE = 10;

	public static final int SYNC_VISITINFO_FAILD = 6291472;

	public static final int SYNC_VISITINFO_REFRESH = 6291473;

	public static final int SYNC_VISITINFO_NOMORE = 6291475;

	public static final int SYNC_VISITINFO_NONET = 6291474;

	public static final int SYNC_VISITINFO_DB = 6291478;

	/** 加载更多回复成功 */
	public static final int SYNC_VISITINFO_LOADMORE = 6291477;

	/** 客户基本信息回复 */
	public static final int SYNC_CUSTOME_INFO = 6291476;
	/** 客户联系人信息回复 */
	public static final int SYNC_CUSTOME_CONTACTS = 6291479;

	/**
	 * Shared by every thread and response handler, and read when they run rather than when they
	 * start, so changing it while a request is pending makes that reply be stored and reported
	 * under the new code.
	 */
	private String customerCode;

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public VisitInfoHistoryHandler(Context context) {
		super(context);
		mCustomerHandler = new CustomerHandler(context);
		syncTools = new SyncDbTools(context);
	}

	/**
	 * Keyset paging: an empty or null preId returns the newest PAGE_SIZE rows for the customer;
	 * otherwise it returns rows whose id is below preId. For example, preId "50" with PAGE_SIZE 10
	 * gives up to ten rows with ids under 50, in descending id order.
	 */
	public List<VisitHisRecords> queryVisitHistoryByCode(String preId) {
		List<VisitHisRecords> visitHistoryList = new ArrayList<VisitHisRecords>();
		Cursor cursor = null;
		if (preId != null && !TextUtils.isEmpty(preId)) {
			// The LIMIT and OFFSET clauses are appended to the orderBy argument because this query
			// call has no separate limit parameter.
			cursor = mDbOperator.query("v30_visitinfo_history", null, "customerCode=? and id < ?", new String[] { customerCode, preId }, null, null, "id desc limit " + PAGE_SIZE + " offset 0");
		} else {
			cursor = mDbOperator.query("v30_visitinfo_history", null, "customerCode=?", new String[] { customerCode }, null, null, "id desc limit " + PAGE_SIZE + " offset 0");
		}
		while (cursor.moveToNext()) {
			VisitHisRecords records = new VisitHisRecords();
			records.setId(cursor.getString(cursor.getColumnIndex("id")));
			records.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
			records.setCustomerCode(cursor.getString(cursor.getColumnIndex("customerCode")));
			records.setCreateon(cursor.getString(cursor.getColumnIndex("createon")));
			records.setReqContent(cursor.getString(cursor.getColumnIndex("reqContent")));
			records.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
			records.setPreId(cursor.getString(cursor.getColumnIndex("preId")));
			visitHistoryList.add(records);
		}
		if (cursor != null) {
			cursor.close();
		}

		return visitHistoryList;
	}

	/**
	 * Requests the customer's contacts from the downlink URL. The request body is a JSON string
	 * sent as downlinkReqStr. No local data is sent first, and nothing is reported when the
	 * network is unavailable; results arrive only through CusContactsResponseHandler.
	 */
	public void syncCustomerContacts(){
		Thread thready = new Thread() {
			@Override
			public void run() {

				if (DeviceTools.isNetworkAvailable(mContext)) {
					AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
					
					JSONObject json = new JSONObject();
					try {
						json.put("type", "v40SyncCuscontacts");
						json.put("deviceId", PersistentSharedConfig.getUserId(mContext));
						json.put("lastUpdateTime", "");
						json.put("customerCode", customerCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					RequestParams params = new RequestParams();
					params.put("downlinkReqStr", json.toString());
					client.post(mContext, Config.getDownlinkUrl(), params, new CusContactsResponseHandler());
				}

			}
		};
		thready.start();
	}
	
	/**
	 * Reports the locally stored customer info at once as SYNC_CUSTOME_INFO, then, if online,
	 * fetches fresh details. The listener can therefore receive SYNC_CUSTOME_INFO twice: first the
	 * cached string, then the server response.
	 */
	public void syncCustomerBaseInfo() {
		Thread thready = new Thread() {
			@Override
			public void run() {
				String info = mCustomerHandler.queryCustomeInfo(customerCode);
				
				Message msg = new Message();
				msg.what = SYNC_CUSTOME_INFO;
				msg.obj = info;
				if (mHandlerListener != null) {
					mHandlerListener.onHandlerListener(msg);
				}

				if (DeviceTools.isNetworkAvailable(mContext)) {
					AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
					RequestParams params = new RequestParams();
					params.put("deviceId", PersistentSharedConfig.getUserId(mContext));
					params.put("customerCode", customerCode);
					client.post(mContext, Config.getCustomerDetailUrl(), params, new CusInfoResponseHandler());
				}

			}
		};
		thready.start();
	}

	/**
	 * Fetches one page of visit history older than preId from the server. An empty preId asks for
	 * the newest page. When offline, it reports SYNC_VISITINFO_NONET instead.
	 */
	public void syncVisitInfoHistory(final String preId) {
		 Thread thready = new Thread() {

			@Override
			public void run() {

				if (DeviceTools.isNetworkAvailable(mContext)) {
					AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
					RequestParams params = new RequestParams();
					params.put("deviceId", PersistentSharedConfig.getUserId(mContext));
					params.put("customerCode", customerCode);
					params.put("preId", preId);
					params.put("pageSize", PAGE_SIZE);
					client.post(mContext, Config.getCustomerVisitUrl(), params, new ResponseHandler(preId));
				} else {
					Message msg = new Message();
					msg.what = SYNC_VISITINFO_NONET;
					if (mHandlerListener != null) {
						mHandlerListener.onHandlerListener(msg);
					}
				}
			}
		};
		thready.start();
	}

	/**
	 * First sends the newest local page as SYNC_VISITINFO_DB so the screen fills without waiting,
	 * then refreshes from the server with an empty preId. That refresh starts yet another thread.
	 */
	public void queryInfoHistory() {
		Thread thready = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = SYNC_VISITINFO_DB;
				msg.obj = queryVisitHistoryByCode("");
				if (mHandlerListener != null) {
					mHandlerListener.onHandlerListener(msg);
				}
				syncVisitInfoHistory("");
			}
		};
		thready.start();
	}

	/**
	 * Serves the next page from the database when any older row exists locally. It goes to the
	 * server only when the local page is empty, so a partly filled local page, for example 3 rows,
	 * is returned without a network call.
	 */
	public void loadMoreInfoHistory(final String preId) {
		Thread thready = new Thread() {
			@Override
			public void run() {
				List<VisitHisRecords> visitHistoryList = queryVisitHistoryByCode(preId);

				if (visitHistoryList.size() > 0) {
					Message msg = new Message();
					msg.what = SYNC_VISITINFO_LOADMORE;
					msg.obj = visitHistoryList;

					if (mHandlerListener != null) {
						mHandlerListener.onHandlerListener(msg);
					}
				} else {
					syncVisitInfoHistory(preId);
				}
			}
		};
		thready.start();
	}

	/**
	 * Replaces the customer's rows in v30_md_contacts with the server's list and then reports the
	 * contacts now stored.
	 */
	class CusContactsResponseHandler extends TalnodexHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {

			System.out.println("responseString ============ " + responseString);
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				// A result field equal to "0" is treated as success; any other reply leaves the
				// stored contacts untouched.
				if (jsonObj.has("result") && jsonObj.get("result").toString().equals("0")) {
					JSONArray jsonarr = jsonObj.getJSONArray("data");
					// Old contacts are deleted before inserting, even when the data array is
					// empty, so contacts removed on the server disappear locally.
					mDbOperator.deleteSql("v30_md_contacts", "code=?", new String[]{customerCode}); // 先删除该客户的旧联系人
					if (jsonarr.length() > 0) {
						ContentValues[] cvs = new ContentValues[jsonarr.length()];
						for (int i = 0; i < jsonarr.length(); i++) {
							JSONObject json = jsonarr.getJSONObject(i);
							cvs[i] = assembleContentValues(json);
						}
						dealContentValue(cvs);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Sent whether or not parsing succeeded, carrying whatever contacts the database holds
			// at this point.
			Message msg = new Message();
			msg.obj = mCustomerHandler.getCustomerContacts(customerCode);
			msg.what = SYNC_CUSTOME_CONTACTS;
			if (mHandlerListener != null) {
				mHandlerListener.onHandlerListener(msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			
		}
		
		/**
		 * Maps each JSON key to a contacts column through ReflexField. Keys with no mapped column
		 * are dropped, and every value is stored as its string form.
		 */
		private ContentValues assembleContentValues(JSONObject json) {
			ContentValues cv = new ContentValues();
			Iterator iterator = json.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				try {
					String colnum = ReflexField.getInstance().getField("v30_md_contacts", key);
					if (colnum != null){
						cv.put(colnum, json.get(key).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return cv;
		}
		
		private void dealContentValue(ContentValues[] cvs) {
			for(ContentValues cv: cvs){
				mDbOperator.insertSql("v30_md_contacts", null, cv);
			}
		}
	}
	

	/**
	 * Stores the raw response string, unparsed, in the info column of the customer's row, then
	 * forwards the same string as SYNC_CUSTOME_INFO.
	 */
	class CusInfoResponseHandler extends TalnodexHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			
			System.out.println("responseString ============ " + responseString);
			Message msg = new Message();
			msg.obj = responseString;
			msg.what = SYNC_CUSTOME_INFO;
			
			dealContentValue(responseString);
			
			if (mHandlerListener != null) {
				mHandlerListener.onHandlerListener(msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		}
		
		private void dealContentValue(String responseString) {
			ContentValues cv = new ContentValues();
			cv.put("info", responseString);
			mCustomerHandler.updateCustomerByCode(cv, customerCode);
		}
	}

	/**
	 * Upserts each returned visit record into v30_visitinfo_history, then reports the reloaded
	 * page.
	 */
	class ResponseHandler extends TalnodexHttpResponseHandler {

		/**
		 * Remembers which page was requested so the reply can be labelled as a load-more or a
		 * refresh.
		 */
		private String mPreId;

		public ResponseHandler(String preId) {
			this.mPreId = preId;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {

			System.out.println("responseString ============ " + responseString);
			JSONObject jsonobj;
			Message msg = new Message();
			// An empty response skips parsing and still sends a Message whose what is left at 0
			// and whose obj is null.
			if (!"".equals(responseString)) {
				try {
					jsonobj = new JSONObject(responseString);
					if (jsonobj.get("result").toString().equals("0")) {

						JSONArray jsonarr = jsonobj.getJSONArray("data");
						if (jsonarr.length() > 0) {
							for (int i = 0; i < jsonarr.length(); i++) {
								JSONObject json = jsonarr.getJSONObject(i);
								dealContentValue(assembleContentValues(json));
							}
							// A non-empty preId means this reply continues an older page, so it is
							// reported as LOADMORE; otherwise it is reported as REFRESH.
							if (mPreId != null && !TextUtils.isEmpty(mPreId)) {
								msg.what = SYNC_VISITINFO_LOADMORE;
							} else {
								msg.what = SYNC_VISITINFO_REFRESH;
							}
							// Re-reads from the database after the upserts, so the result merges
							// local and server rows in the same order and page size as the other
							// local reads.
							msg.obj = queryVisitHistoryByCode(mPreId);
						} else {
							// An empty data array means the server has nothing older than mPreId.
							msg.what = SYNC_VISITINFO_NOMORE;
						}

					} else {
						msg.what = SYNC_VISITINFO_FAILD;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					msg.what = SYNC_VISITINFO_FAILD;
				}
			}

			if (mHandlerListener != null) {
				mHandlerListener.onHandlerListener(msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Message msg = new Message();
			msg.what = SYNC_VISITINFO_FAILD;
			if (mHandlerListener != null) {
				mHandlerListener.onHandlerListener(msg);
			}
		}
		
		/**
		 * Unlike the contacts handler, each JSON key is used directly as the column name, with
		 * values stored as strings.
		 */
		private ContentValues assembleContentValues(JSONObject json) {
			ContentValues cv = new ContentValues();
			Iterator iterator = json.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				try {
					cv.put(key, json.get(key).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return cv;
		}
		
		/**
		 * Upserts by id: it counts the rows that already have this id and updates them if any
		 * exist; otherwise it inserts a new row.
		 */
		private void dealContentValue(ContentValues cv){
			String id = cv.get("id").toString();
			// Records with an empty id are skipped rather than stored.
			if (id == null || "".equals(id))
				return;

			Cursor cursor = mDbOperator.query("v30_visitinfo_history", null, "id=?", new String[] { id }, null, null, null);
			int count = cursor.getCount();
			cursor.close();
			if (count > 0) {
				mDbOperator.updateSql("v30_visitinfo_history", cv, "id=?", new String[] { id });
			} else {
				mDbOperator.insertSql("v30_visitinfo_history", null, cv);
			}
		}
	}

}
