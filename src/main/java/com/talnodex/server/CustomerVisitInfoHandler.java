package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.dao.CustomerVisitInfo;
import com.talnodex.util.db.TableName;

/**
 * Reads and updates a customer's visit count and last visit time (table v30_visit_info, which
 * the account's database of DatabaseHelper's schema no longer has: then there is no visit info).
 */
public class CustomerVisitInfoHandler extends BaseHandler {

	public CustomerVisitInfoHandler(Context context) {
		super(context);
	}

	/** The visit info of the customer with this code, or null when it has none. */
	public CustomerVisitInfo queryVisitInfoByCode(String code) {
		if (code == null || !mDbOperator.isExistTable(TableName.TABLE_CUSTOMER_VISIT_INFO)) {
			return null;
		}
		CustomerVisitInfo info = null;
		Cursor cursor = mDbOperator.query(TableName.TABLE_CUSTOMER_VISIT_INFO, null, "code=?",
				new String[]{code}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				info = new CustomerVisitInfo();
				info.setCode(cursor.getString(cursor.getColumnIndex("code")));
				String count = cursor.getString(cursor.getColumnIndex("visitCount"));
				try {
					info.setVisitCount(count == null ? 0 : Integer.parseInt(count.trim()));
				} catch (NumberFormatException e) {
					info.setVisitCount(0);
				}
				info.setRecentlyVisitTime(cursor.getString(cursor.getColumnIndex("recentlyVisitTime")));
			}
			cursor.close();
		}
		return info;
	}

	/** Stores the count and last visit time of info's customer. */
	public void updateVisitInfoByCode(CustomerVisitInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("visitCount", String.valueOf(info.getVisitCount()));
		cv.put("recentlyVisitTime", info.getRecentlyVisitTime());
		mDbOperator.updateSql(TableName.TABLE_CUSTOMER_VISIT_INFO, cv, "code=?", new String[]{info.getCode()});
	}
}
