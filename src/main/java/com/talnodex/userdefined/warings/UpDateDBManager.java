/*
 * Marks one person's reply rows for a given warning as read by setting both read columns to "1" in
 * the reply table through the shared DbOperator. The number of updated rows is only written to the
 * debug log; nothing is returned.
 */
package com.talnodex.userdefined.warings;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.util.db.DbOperator;
import com.ixnofen.logapi.tools.log.LogApi;

public class UpDateDBManager {
	private DbOperator dataBaseHelper;
	private static final String TAG = "IssueWaringDataManager";
	private static final String ISSUEWARINGTB = "ixnofen_issue_waring_reply_tb";

	public UpDateDBManager(Context context) {
		dataBaseHelper = DbOperator.getInstance(context);
	}

	/**
	 * 将指定预警中该人员的回复记录标记为已读
	 * 
	 * @param id
	 * @param code
	 */
	public void updateWaringUnreadData(long id, String code
			) {
		LogApi apiUtils = LogApi.getInstance("talnodex/log/");
		apiUtils.debug(TAG, "updateWaringUnreadData beign");
		ContentValues cv = new ContentValues();
		cv.put("unReadFlag", "1");
		cv.put("unRead", "1");
		// Rows must match both codeId (the warning id as text) and code, so other people's replies
		// to the same warning keep their read state.
		long i = dataBaseHelper.updateSql(ISSUEWARINGTB, cv, "codeId=? and code=?",
				new String[] { String.valueOf(id),code });
		apiUtils.debug(TAG, "updateWaringUnreadData end result i = " + i);
	}

}
