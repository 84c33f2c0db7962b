package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's operation records (table ixnofen_my_records): what was submitted, when, and whether
 * the upload succeeded ("0"), failed ("1") or is still pending ("-1").
 */
public class OperatorRecordDao {

	private static final String TABLE = "ixnofen_my_records";

	private DbOperator db;

	public OperatorRecordDao(Context context) {
		db = DbOperator.getInstance(context);
	}

	public long insert(MyOperatorRecord record) {
		ContentValues cv = new ContentValues();
		cv.put("type", record.getType());
		cv.put("content", record.getContent());
		cv.put("createtime", record.getCreatetime());
		cv.put("recordsId", record.getRecordsId());
		cv.put("requestData", record.getRequestData());
		cv.put("functionType", record.getFunctionType());
		if (record.getStatus() != null) {
			cv.put("status", record.getStatus());
		}
		if (record.getReason() != null) {
			cv.put("reason", record.getReason());
		}
		long id = db.insertSql(TABLE, null, cv);
		record.setId(String.valueOf(id));
		return id;
	}

	public long save(MyOperatorRecord record) {
		return insert(record);
	}

	public long addRecord(MyOperatorRecord record) {
		return insert(record);
	}

	public long insertRecord(MyOperatorRecord record) {
		return insert(record);
	}

	public long insertOperRecords(MyOperatorRecord record) {
		return insert(record);
	}

	/** Deletes the row with this id. */
	public boolean delete(String id) {
		return db.deleteSql(TABLE, "id=?", new String[]{id}) > 0;
	}

	/** Deletes the rows of this request (recordsId). */
	public boolean delete(long recordsId) {
		return db.deleteSql(TABLE, "recordsId=?", new String[]{String.valueOf(recordsId)}) > 0;
	}

	/** Sets status and reason on the rows of this request (recordsId). */
	public boolean updateStatus(String recordsId, String status, String reason) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cv.put("reason", reason);
		return db.updateSql(TABLE, cv, "recordsId=?", new String[]{recordsId}) > 0;
	}

	public List<MyOperatorRecord> queryAll(String status) {
		return queryTop(0, status);
	}

	/** The newest records with this status, at most count of them (all when count <= 0). */
	public List<MyOperatorRecord> queryTop(int count, String status) {
		List<MyOperatorRecord> list = new ArrayList<MyOperatorRecord>();
		String sql = "select * from " + TABLE + " where status=? order by createtime desc";
		String[] args;
		if (count > 0) {
			sql += " limit ?";
			args = new String[]{status, String.valueOf(count)};
		} else {
			args = new String[]{status};
		}
		Cursor cursor = db.querySql(sql, args);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(read(cursor));
			}
			cursor.close();
		}
		return list;
	}

	private MyOperatorRecord read(Cursor cursor) {
		MyOperatorRecord vo = new MyOperatorRecord();
		vo.setId(cursor.getString(cursor.getColumnIndex("id")));
		vo.setType(cursor.getString(cursor.getColumnIndex("type")));
		vo.setContent(cursor.getString(cursor.getColumnIndex("content")));
		vo.setCreatetime(cursor.getString(cursor.getColumnIndex("createtime")));
		vo.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		vo.setRecordsId(cursor.getString(cursor.getColumnIndex("recordsId")));
		vo.setRequestData(cursor.getString(cursor.getColumnIndex("requestData")));
		vo.setReason(cursor.getString(cursor.getColumnIndex("reason")));
		vo.setFunctionType(cursor.getString(cursor.getColumnIndex("functionType")));
		return vo;
	}
}
