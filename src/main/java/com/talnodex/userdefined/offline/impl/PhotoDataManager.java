/*
 * Lists the photo messages still waiting for upload as string rows, and marks one uploaded.
 * getOfflineData reads pending rows in ascending _id, taking the message name as the item name and
 * renderTime as its date. updateOfflineData writes the server time and the '0' flag, then calls
 * updateMyOperRecords for the same id and table.
 */
package com.talnodex.userdefined.offline.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.userdefined.offline.OfflineDataManager;

import java.util.ArrayList;

/**
 * Offline photo messages (ixnofen_photoMessage_tb). Rows with off_line_identification '-1' wait for upload; an upload sets it to '0'.
 */
public class PhotoDataManager extends OfflineDataManager {

	/**
	 * Concatenated into the SQL, so it must name a table with name and renderTime columns.
	 */
	private final String tablename;

	public PhotoDataManager(Context ctx, String tableName) {
		super(ctx);
		tablename = tableName;
	}

	@Override
	public ArrayList<ArrayList<String>> getOfflineData() {
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		Cursor cursor = db.querySql("select _id, name, renderTime from " + tablename
				+ " where off_line_identification = '-1' order by _id", null);
		// With no cursor the list is empty.
		if (cursor == null) {
			return data;
		}
		while (cursor.moveToNext()) {
			ArrayList<String> row = new ArrayList<String>();
			// Each index must be at most the row's current size, or ArrayList.add throws; the
			// constants' order decides this.
			row.add(ITEM_ID, cursor.getString(0));
			// A null name is shown as "".
			row.add(ITEM_NAME, cursor.getString(1) == null ? "" : cursor.getString(1));
			row.add(ITEM_TYPE, "拍照上报");
			row.add(ITEM_DATE, cursor.getString(2));
			row.add(ITEM_TABLENAME, getNames(tablename));
			data.add(row);
		}
		cursor.close();
		return data;
	}

	@Override
	public long updateOfflineData(long id, String serverTime) {
		ContentValues cv = new ContentValues();
		cv.put("serverTime", serverTime);
		cv.put("off_line_identification", "0");
		// Zero when no row has this _id.
		long updatedRows = db.updateSql(tablename, cv, "_id=?", new String[] { String.valueOf(id) });
		// Called whatever the update count was.
		updateMyOperRecords(id, tablename);
		return updatedRows;
	}
}
