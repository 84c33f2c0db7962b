/*
 * Checks the network first and, without it, reports through the handler at once and does not start
 * a sync. Otherwise Synchronization syncs the warning table, and the listener does the rest. On
 * success it sets the FIRST_WARING_RECEIVER flag and sends the list from queryLocal as the message
 * object. On failure it sends an empty message. queryLocal only reads the database, so a caller
 * can also use it to show stored rows without syncing.
 */
package com.talnodex.userdefined.warings.manager;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.userdefined.warings.entity.WaringReceiverItem;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;

/**
 * The warnings the user received (noticeType "1" in ixnofen_issue_waring_tb): syncs them from the
 * server and reads them back, reporting through the handler (1048592 synced, 1048594 failed,
 * 1048595 no network).
 */
public class WaringReceiverManager {

	private static final String TABLE = "ixnofen_issue_waring_tb";

	private final Context context;
	private final Handler handler;

	public WaringReceiverManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void syncFromServer() {
		if (!DeviceTools.isNetworkAvailable(context)) {
			handler.sendEmptyMessage(1048595);
			return;
		}
		new Synchronization(context).syncTables(TABLE, new SynchronizedListener() {
			@Override
			public void syncSuccess() {
				PreferenceHelper.getInstance(context).putBoolean("FIRST_WARING_RECEIVER", true);
				Message msg = handler.obtainMessage(1048592);
				// Read after the sync has finished, so the list includes the rows the sync just
				// wrote.
				msg.obj = queryLocal();
				handler.sendMessage(msg);
			}

			@Override
			public void syncFailure() {
				handler.sendEmptyMessage(1048594);
			}
		});
	}

	/** Received warnings, newest first, each with the user's reply (if any). */
	public ArrayList<WaringReceiverItem> queryLocal() {
		ArrayList<WaringReceiverItem> list = new ArrayList<WaringReceiverItem>();
		// The subquery takes a non-empty reply from a receiver row of the same codeId. A warning
		// without one gets null in the last column, and with several replies limit 1 keeps just
		// one of them.
		Cursor cursor = DbOperator.getInstance(context).querySql(
				"select w.codeId, w.code, w.titleType, w.name, w.content, w.renderTime, w.unReadFlag,"
						+ " (select r.replyContent from ixnofen_issue_waring_reply_tb r where r.codeId = w.codeId"
						+ " and r.isReceiver = '1' and r.replyContent is not null and r.replyContent != '' limit 1)"
						+ " from " + TABLE + " w where w.noticeType = ? order by w.renderTime desc",
				new String[] { "1" });
		// A null cursor gives an empty list, never null.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				WaringReceiverItem item = new WaringReceiverItem();
				// The indexes follow the select order: 0 codeId through 6 unReadFlag, then 7 the
				// reply subquery.
				item.setId(cursor.getString(0));
				item.setCode(cursor.getString(1));
				item.setTypeName(cursor.getString(2));
				item.setTitle(cursor.getString(3));
				item.setContent(cursor.getString(4));
				item.setTime(cursor.getString(5));
				item.setStatus(cursor.getString(6));
				item.setReply(cursor.getString(7));
				list.add(item);
			}
		} finally {
			// The cursor is closed in finally, so it is closed even if a getter throws.
			cursor.close();
		}
		return list;
	}
}
