package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

/**
 * Warnings that arrive by push: stores them and counts the unread ones.
 */
public class WarningDataManager {

	private final Context context;

	public WarningDataManager(Context context) {
		this.context = context;
	}

	/** Stores a pushed warning (noticeType "1") or reply (noticeType "2"). */
	public void saveWarning(String message) {
		new PushReceiveDataTool(context).insertData(message);
	}

	/**
	 * Unread warnings received (noticeType "1") or unread replies to sent warnings ("2"); both when
	 * noticeType is null.
	 */
	public int countUnread(String noticeType) {
		int count = 0;
		if (noticeType == null || "1".equals(noticeType)) {
			count += count("select count(*) from ixnofen_issue_waring_tb where noticeType = ? and unReadFlag = '0'",
					new String[] { "1" });
		}
		if (noticeType == null || "2".equals(noticeType)) {
			count += count("select count(*) from ixnofen_issue_waring_reply_tb where unReadFlag = '0'"
					+ " and replyContent is not null and replyContent != ''", null);
		}
		return count;
	}

	private int count(String sql, String[] args) {
		Cursor cursor = DbOperator.getInstance(context).querySql(sql, args);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
