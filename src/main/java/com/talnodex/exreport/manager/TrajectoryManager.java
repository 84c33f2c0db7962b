/*
 * Keeps a local per-device, per-day trajectory table filled from the server, and reads it back.
 * syncReportTypeData sends one GET request to the downlink URL. On success the handler stores
 * every returned row, then notifies the listener. A row for the same device and date is updated;
 * otherwise a new row is inserted, after the lowest-id row is removed when the device already has
 * seven or more. getTrajectoryInfoByDeviceIdDay reads one row and adds organization code, name and
 * phone looked up by device id.
 */
package com.talnodex.exreport.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.exreport.dao.TrajectoryInfo;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestParams;
import com.talnodex.sync.SyncDbTools;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.Iterator;

import org.apache.http.Header;

/**
 * 轨迹管理器
 */
public class TrajectoryManager extends BaseManager {
	private Context context;
	private DbOperator db;

	private final static String trajectory_db_name = "ixnofen_report_trajectory_tb";

	/**
	 * 轨迹表相关字段
	 */
	public class TrajectoryTable {
		public final static String COLNUM_ID = "id";
		public final static String COLNUM_CODE = "code";
		public final static String COLNUM_NAME = "name";
		public final static String COLNUM_PCODE = "parentsCode";
		public final static String COLNUM_PHONE = "phone";
		public final static String COLNUM_LOCATIONTIME = "locationTime";
		public final static String COLNUM_RECEIVETIME = "receiveTime";
		public final static String COLNUM_DEVICEID = "deviceId";
		public final static String COLNUM_GEO = "geo";
		public final static String COLNUM_TRA = "trajectory";
		public final static String COLNUM_STATUS = "status";
		public final static String COLNUM_TRAJECTORYDATE="trajectoryDate";
		public final static String COLNUM_UPDATETIME="updateTime";
	}

	public TrajectoryManager(Context context) {
		this.context = context;
		this.db = DbOperator.getInstance(context);
	}

	/*
	 * 补全机构代码和名称和电话号码
	 */

	private void setOrg(TrajectoryInfo info) {
		// Looks up v30_md_organization by deviceId and copies code, name and telphone from the
		// first match; with no match the fields keep their values.
		Cursor cursor = db.query("v30_md_organization", null, "deviceId"
				+ "=?", new String[] { info.getDeviceId() }, null,
				null, null);
		if (cursor != null && cursor.moveToFirst()) {

			info.setCode(cursor.getString(cursor.getColumnIndex("code")));
			info.setName(cursor.getString(cursor.getColumnIndex("name")));
			info.setPhone(cursor.getString(cursor.getColumnIndex("telphone")));

		}
		if (cursor != null) {
			cursor.close();
		}
	}

	public TrajectoryInfo getTrajectoryInfoByDeviceIdDay(String deviceId, String day) {
		TrajectoryInfo info = null;
		Cursor cursor = null;
		// In demo mode the day is ignored and the first row for the device is used, whatever its
		// date.
		if (Config.isDemo()) {
			cursor = db.query(trajectory_db_name, null, TrajectoryTable.COLNUM_DEVICEID + "=?", new String[] { deviceId },
					null,
					null, null);
		} else {
			cursor = db.query(trajectory_db_name, null, TrajectoryTable.COLNUM_DEVICEID + "=? and "
							+ TrajectoryTable.COLNUM_TRAJECTORYDATE + "=?", new String[] { deviceId, day },
					null,
					null, null);
		}

		// Returns null when no row matches; only the first matching row is read.
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				info = new TrajectoryInfo();
				info.setDeviceId(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_DEVICEID)));
				// Called right after the device id is set, because setOrg uses it for the lookup.
				setOrg(info);
				info.setGeo(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_GEO)));
				info.setLocationTime(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_LOCATIONTIME)));
				info.setId(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_ID)));
				info.setReceiveTime(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_RECEIVETIME)));
				info.setTrajectoryDate(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_TRAJECTORYDATE)));
				info.setStatus(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_STATUS)));
				info.setTrajectory(cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_TRA)));
				// 获取轨迹的更新时间
				String lastupdatetime = cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_UPDATETIME));
				// Rows stored without an updateTime fall back to the table-wide sync time from
				// SyncDbTools.
				if(lastupdatetime==null||lastupdatetime.equals("")){
					SyncDbTools syncDbTools = new SyncDbTools(context);
				    lastupdatetime = syncDbTools.queryUpdateTime(trajectory_db_name);
				}
				info.setUpdateTime(lastupdatetime);

			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return info;
	}

	/**
	 * 执行同步操作
	 * 
	 * @param result
	 */
	public void syncReportTypeData(String deviceId, String day, SynchronizedListener result) {
		syncTrajectory(deviceId, day, result);

	}

	/**
	 * 同步轨迹数据
	 * 
	 * @param deviceId
	 * @param day
	 * @param resultCb
	 */
	private void syncTrajectory(String deviceId, String day, SynchronizedListener resultCb) {
		// Request body: type, the current user id under "deviceId", the requested device id
		// wrapped as [{"code": deviceId}], the day, and an empty lastUpdateTime. A JSON error only
		// drops the fields after it; the request is still sent.
		JSONObject desc = new JSONObject();
		try {
			desc.put("type", "reportTrajectoryNew");
			desc.put("deviceId", PersistentSharedConfig.getUserId(context));
			desc.put("code", parperCodeJson(deviceId));
			desc.put("time", day);
			desc.put("lastUpdateTime", "");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		RequestParams params = new RequestParams();

		// The JSON travels as the downlinkReqStr parameter of a GET request on the shared HTTP
		// client, and the answer arrives asynchronously in LoadDataHttpResponseHandler.
		params.put("downlinkReqStr", desc.toString());
		AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
		client.get(context, Config.getDownlinkUrl(), params, new LoadDataHttpResponseHandler(resultCb));

	}

	/**
	 * Connects the HTTP callback to the listener: failures go straight to syncFailure, while
	 * success stores the response first and only then calls syncSuccess, so the new rows are in
	 * the table before the listener runs.
	 */
	private final class LoadDataHttpResponseHandler extends TalnodexHttpResponseHandler {
		private SynchronizedListener resultCb = null;

		public LoadDataHttpResponseHandler(SynchronizedListener resultCb) {
			this.resultCb = resultCb;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			resultCb.syncFailure();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			// syncSuccess is still called when the response is not valid JSON, because
			// updateTragetoryData catches its own parse errors.
			updateTragetoryData(responseString);
			resultCb.syncSuccess();
		}
	}

	/*
	 * 
	 * 更新轨迹
	 */
	private void updateTragetoryData(String respon) {
		JSONObject json;
		JSONArray jsonarr = null;
		try {
			// Expects {"data": [ {...}, ... ]}; each object's keys become column names and every
			// value is stored in its string form. A JSON error outside the inner loop stops the
			// remaining rows but keeps those already stored.
			json = new JSONObject(respon);
			jsonarr = json.getJSONArray("data");

			for (int i = 0; i < jsonarr.length(); i++) {
				ContentValues cv = new ContentValues();
				Iterator it = ((JSONObject) jsonarr.get(i)).keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					try {
						cv.put(key, ((JSONObject) jsonarr.get(i)).getString(key));
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
				// 插入数据库并删除老数据
				cv.put("updateTime", System.currentTimeMillis()+"");
				insertTrajectoryByCode(cv);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 对轨迹列表进行插入并删除老数据
	 * 
	 * @param cv
	 */
	private void insertTrajectoryByCode(ContentValues cv) {
		// The device id is taken from the row's own deviceId field.
		String deviceId = cv.get("deviceId").toString();
		insertTrajectoryByCode(deviceId, cv);
	}

	/**
	 * 对轨迹列表进行插入并删除老数据
	 * 
	 * @param cv
	 */
	private void insertTrajectoryByCode(String deviceId, ContentValues cv) {
		// 插入数据库并删除老数据

		String trajectoryDate = cv.get(TrajectoryTable.COLNUM_TRAJECTORYDATE).toString();

		// An existing row for the same device and trajectoryDate is overwritten in place;
		// otherwise the new row is inserted.
		Cursor cursor = db.query(trajectory_db_name, null, TrajectoryTable.COLNUM_DEVICEID + "=? and "
						+ TrajectoryTable.COLNUM_TRAJECTORYDATE + "=?",
				new String[] { deviceId, trajectoryDate },
				null,
				null,
				null);
		if (cursor != null && cursor.getCount() > 0) {
			db.updateSql(trajectory_db_name, cv, TrajectoryTable.COLNUM_DEVICEID + "=? and "
					+ TrajectoryTable.COLNUM_TRAJECTORYDATE + "=?", new String[] { deviceId, trajectoryDate });
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// Rows for this device are ordered by id. When seven or more exist, the first one is
			// deleted before the insert, so seven stored days plus a new day still leave seven
			// rows.
			cursor = db.query(trajectory_db_name, null, TrajectoryTable.COLNUM_DEVICEID + "=?",
					new String[] { deviceId }, null,
					null, TrajectoryTable.COLNUM_ID);
			// 最多保留7天的轨迹，删除最早的一条
			if (cursor != null && cursor.getCount() >= 7) {
				if (cursor.moveToFirst()) {
					db.deleteSql(trajectory_db_name, TrajectoryTable.COLNUM_ID + "=?",
							new String[] { cursor.getString(cursor.getColumnIndex(TrajectoryTable.COLNUM_ID)) });
				}
			}
			// The code treats -1 from insertSql as failure and only prints a message.
			long errCode = db.insertSql(trajectory_db_name, null, cv);

			if (errCode == -1) {
				System.out.println("出错了");
			}
		}
		// Closes whichever cursor is current: the first query's cursor on the update path, or the
		// second query's cursor after the insert.
		if (cursor != null) {
			cursor.close();
		}

	}

	/**
	 * Wraps one code as the single-element array [{"code": code}], which the request sends as its
	 * code field.
	 */
	private JSONArray parperCodeJson(String code) {

		JSONArray jsonarr = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonarr.put(json);
		return jsonarr;
	}
}
