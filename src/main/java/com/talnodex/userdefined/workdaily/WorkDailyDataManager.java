/*
 * Stores work-daily entries in a local table and reads them back a page at a time as string maps
 * ready for display. Each row's stored timestamp is parsed once and split into a month-and-day
 * string and a separate hour-and-minute string, so the list can show them apart. The three formats
 * are fields and are shared by every query on this instance.
 */
package com.talnodex.userdefined.workdaily;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.log.Logger;
import com.talnodex.util.storage.DbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reads and writes ixnofen_workdaily_tb. Stored times use yyyy-MM-dd HH:mm:ss and are shown as a
 * day and an HH:mm time.
 */
public class WorkDailyDataManager {

	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat timeFormat;
	private DbHelper database;

	public WorkDailyDataManager(Context context, Activity activity) {
		database = DbHelper.getInstance(activity);
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    dayFormat = new SimpleDateFormat("MM月dd日");
	    timeFormat = new SimpleDateFormat("HH:mm");
	}

	public long insertData(ContentValues values) {
		Logger.debug("WorkDailyDataManager","insertData beign");
		// Stays -1 when values is null, the same value the caller treats as a failed insert.
		long i = -1;
		if (values != null) {
			i = database.insert("ixnofen_workdaily_tb", null, values);
			Logger.debug("WorkDailyDataManager","insertData beign result i = " + i);
		}
		
		return i;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList<HashMap<String, String>> queryData(String id, boolean less) {
		Logger.debug("WorkDailyDataManager","selectWorkdailyData beign");
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		String sql;
		String[] args = null;
		// With an id, less=true pages to older rows: id "40" yields at most 20 rows from _id 39
		// downward. less=false returns every row newer than the id, also newest first and with no
		// limit. Without an id, the newest 20 rows are returned.
		if(id!=null&&!id.equals(""))
		{
			if(less==true){
				sql = "select * from ixnofen_workdaily_tb where _id < ?  order by _id desc limit 20";
			}else{
				sql = "select * from ixnofen_workdaily_tb where _id > ? order by _id desc";
			}
			args = new String[] { id };
		}else{
			 sql = "select * from ixnofen_workdaily_tb order by _id desc limit 20 ";
		}
		
		
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap map = new HashMap();
				map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
				map.put("content", cursor.getString(cursor.getColumnIndex("content")));
				String renderTime = cursor.getString(cursor.getColumnIndex("renderTime"));
				Date date;
				// If parsing fails, both strings stay empty, so the row still appears with no day
				// or time.
				String dayTime = "",showTime = "";
				try {
			      date = dateTimeFormat.parse(renderTime);
			      dayTime = dayFormat.format(date);
			      showTime = timeFormat.format(date);
			    } catch (ParseException pe) {
			      dayTime = "";
			    }
				map.put("renderTime", dayTime);
				map.put("renderTime2", showTime);
				map.put("serverTime", cursor.getString(cursor.getColumnIndex("serverTime")));
				map.put("off_line_identification", cursor.getString(cursor.getColumnIndex("off_line_identification")));
				datas.add(map);
			}
			cursor.close();
		} else {
			return null;
		}
		// An empty result gives null rather than an empty list, so callers must check for null.
		if (datas.size() > 0) {
			return datas;
		} else
			return null;

	}

}
