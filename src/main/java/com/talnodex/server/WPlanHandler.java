package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.dao.WorkPlanItem;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Work plan item types (v30_bd_plan_item) and the local work plans (v30_bd_workplan).
 */
public class WPlanHandler {

	private DbOperator db;

	public WPlanHandler(Context context) {
		db = DbOperator.getInstance(context);
	}

	/** Replaces the stored item types with the given list; a null or empty list changes nothing. */
	public void saveWorkPlanItem(List<WorkPlanItem> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		db.deleteSql("v30_bd_plan_item", null, null);
		for (WorkPlanItem item : items) {
			ContentValues cv = new ContentValues();
			cv.put("code", item.getCode());
			cv.put("name", item.getName());
			cv.put("new_content", item.getNew_content());
			cv.put("work_content", item.getWork_content());
			db.insertSql("v30_bd_plan_item", null, cv);
		}
	}

	public List<WorkPlanItem> getWorkPlanItems() {
		List<WorkPlanItem> list = new ArrayList<WorkPlanItem>();
		Cursor cursor = db.query("v30_bd_plan_item", null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				WorkPlanItem item = new WorkPlanItem();
				item.setId(cursor.getLong(cursor.getColumnIndex("id")));
				item.setCode(cursor.getString(cursor.getColumnIndex("code")));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setNew_content(cursor.getString(cursor.getColumnIndex("new_content")));
				item.setWork_content(cursor.getString(cursor.getColumnIndex("work_content")));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	/** Removes the work plan saved under this request id (column records). */
	public void deleteWorkPlan(String recordsId) {
		db.deleteSql("v30_bd_workplan", "records=?", new String[]{recordsId});
	}
}
