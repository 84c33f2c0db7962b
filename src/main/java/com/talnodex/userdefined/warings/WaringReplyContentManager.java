/*
 * Writes warning reply data: it inserts rows into the offline reply table, marks offline rows as
 * synced, and updates all reply rows of one warning in the main reply table. Each method logs
 * through LogApi. The insert and update methods return DbOperator's row id or update count, or -1
 * without touching the database when the ContentValues is null.
 */
package com.talnodex.userdefined.warings;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.util.db.DbOperator;
import com.ixnofen.logapi.tools.log.LogApi;

public class WaringReplyContentManager {
	private DbOperator dataBaseHelper;
	private static final String TAG = "WorkDailyDataManager";
	private static final String WARING_REPLY_TABLE_NAME = "ixnofen_issue_waring_reply_tb";
	private static final String WARING_REPLY_OFFLINE_TABLE_NAME = "ixnofen_issue_waring_reply_offline_tb";

	public static final String COLUM_DEVICEID = "deviceId";
	public static final String COLUM_TIME = "renderTime";
	public static final String COLUM_CONTENT = "content";// 评论内容；

	public WaringReplyContentManager(Context context) {
		dataBaseHelper = DbOperator.getInstance(context);
	}

	/**
	 * 插入一条预警回复离线数据
	 * 
	 * @param cv
	 * @return
	 */
	public long insert(
			ContentValues cv) {
		LogApi apiUtils = LogApi.getInstance("talnodex/log/");
		apiUtils.debug(TAG, "insertData beign");
		long i = -1;
		if (cv != null) {
			i = dataBaseHelper.insertSql(WARING_REPLY_OFFLINE_TABLE_NAME, null, cv);
			apiUtils.debug(TAG, "insertData beign result i = " + i);
		}
		return i;
	}

	/**
	 * 更改预警回复离线缓存数据
	 * 
	 * @param id
	 * @param serverTime
	 *            同步成功时间
	 */
	public void updateWaringReplyData(long id, String serverTime) {
		LogApi apiUtils = LogApi.getInstance("talnodex/log/");
		apiUtils.debug(TAG, "updateWorkdailyData beign");
		ContentValues cv = new ContentValues();
		// Setting off_line_identification to "0" together with serverTime records that the offline
		// row was sent; the row is matched by its _id.
		cv.put("off_line_identification", "0");
		cv.put("serverTime", serverTime);
		long i = dataBaseHelper.updateSql(WARING_REPLY_OFFLINE_TABLE_NAME, cv, "_id="
				+ id, null);
		apiUtils.debug(TAG, "updateWorkdailyData end result i = " + i);
	}
	
	/**
	 * Applies cv to every reply row of warning codeId, not to one person's row.
	 */
	public long updateReply(ContentValues cv,
			String codeId) {
		LogApi apiUtils = LogApi.getInstance("talnodex/log/");
		apiUtils.debug(TAG, "insertData beign");
		long i = -1;
		if (cv != null) {
			i = dataBaseHelper.updateSql(WARING_REPLY_TABLE_NAME, cv, "codeId=?",
					new String[] { codeId });
			apiUtils.debug(TAG, "insertData beign result i = " + i);
		}
		return i;
	}
	/**
	 * Runs the same update on the same table as updateReply; only the log text differs.
	 */
	public long updateUnReadIssue(
			ContentValues cv, String codeId) {
		LogApi apiUtils = LogApi.getInstance("talnodex/log/");
		apiUtils.debug(TAG, "update beign");
		long i = -1;
		if (cv != null) {
			i = dataBaseHelper.updateSql(WARING_REPLY_TABLE_NAME, cv, "codeId=?",
					new String[] { codeId });
			apiUtils.debug(TAG, "updateData beign result i = " + i);
		}
		return i;
	}

}
