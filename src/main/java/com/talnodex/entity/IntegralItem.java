package com.talnodex.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.dynamic.DynamicType;
import com.talnodex.util.db.DbOperator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One integral reward: the day (yyyy-MM-dd) and time (HH:mm) it was earned, the points, the task
 * type (a DynamicType code) and a remark.
 */
public class IntegralItem {

	private String date;
	private String time;
	private int integral;
	private int type;
	private String remark;

	public IntegralItem() {
	}

	/** A record as the server lists it: task code, points, day and creation time in milliseconds. */
	public IntegralItem(int integralCode, int integral, long integralDayTime, long createon) {
		this.type = integralCode;
		this.integral = integral;
		this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(integralDayTime));
		this.time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(createon));
		DynamicType dynamicType = DynamicType.fromCode(integralCode);
		this.remark = dynamicType == null ? "" : dynamicType.getDescription();
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The task this reward was given for (its type code). */
	public int getTaskCode() {
		return type;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getContent() {
		return remark;
	}

	/**
	 * The locally recorded rewards (table integral_task_record of the app database), newest day
	 * first.
	 */
	public static class TaskRecordDao {

		private static final String TABLE = "integral_task_record";

		private DbOperator db;

		public TaskRecordDao(Context context) {
			db = DbOperator.getInstance(context);
			db.executeSQL("create table if not exists " + TABLE
					+ "(id integer primary key autoincrement,date text,time text,integral integer,type integer,remark text)");
		}

		public long insert(IntegralItem item) {
			ContentValues cv = new ContentValues();
			cv.put("date", item.getDate());
			cv.put("time", item.getTime());
			cv.put("integral", item.getIntegral());
			cv.put("type", item.getType());
			cv.put("remark", item.getRemark());
			return db.insertSql(TABLE, null, cv);
		}

		/** One record per day (the latest of that day), newest day first. */
		public List<IntegralItem> getAll() {
			return query("select * from " + TABLE + " where id in (select max(id) from " + TABLE
					+ " group by date) order by date desc", null);
		}

		public List<IntegralItem> queryByDate(String date) {
			return query("select * from " + TABLE + " where date=? order by id", new String[]{date});
		}

		public List<IntegralItem> getByDateAndType(String date, int type) {
			return query("select * from " + TABLE + " where date=? and type=? order by id",
					new String[]{date, String.valueOf(type)});
		}

		/** The number of days with at least one record. */
		public int sumAccumulativeUse() {
			return sum("select count(distinct date) from " + TABLE);
		}

		/** All points recorded here. */
		public int sumIntegralCount() {
			return sum("select sum(integral) from " + TABLE);
		}

		private int sum(String sql) {
			int result = 0;
			Cursor cursor = db.querySql(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}
				cursor.close();
			}
			return result;
		}

		private List<IntegralItem> query(String sql, String[] args) {
			List<IntegralItem> list = new ArrayList<IntegralItem>();
			Cursor cursor = db.querySql(sql, args);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					IntegralItem item = new IntegralItem();
					item.setDate(cursor.getString(cursor.getColumnIndex("date")));
					item.setTime(cursor.getString(cursor.getColumnIndex("time")));
					item.setIntegral(cursor.getInt(cursor.getColumnIndex("integral")));
					item.setType(cursor.getInt(cursor.getColumnIndex("type")));
					item.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
					list.add(item);
				}
				cursor.close();
			}
			return list;
		}
	}
}
