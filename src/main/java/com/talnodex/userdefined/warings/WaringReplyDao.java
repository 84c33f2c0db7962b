package com.talnodex.userdefined.warings;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.util.db.DbOperator;

/**
 * Writes the sender's side of warning replies (ixnofen_issue_waring_reply_tb).
 */
public class WaringReplyDao {

	private final Context context;

	public WaringReplyDao(Context context) {
		this.context = context;
	}

	/** Marks the reply of person replyCode to warning warningId (codeId) as seen by the sender. */
	public int markRead(long warningId, String replyCode) {
		ContentValues values = new ContentValues();
		values.put("unReadFlag", "1");
		return DbOperator.getInstance(context).updateSql("ixnofen_issue_waring_reply_tb", values,
				"codeId = ? and code = ?", new String[] { String.valueOf(warningId), replyCode });
	}
}
