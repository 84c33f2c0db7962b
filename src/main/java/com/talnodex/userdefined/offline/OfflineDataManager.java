/*
 * Base for per-table offline upload managers: it opens the shared DbOperator and a record handler,
 * and loads two parallel resource arrays that map table names to display names. Subclasses list
 * pending rows as string lists in the ITEM_* layout that OfflineAdapter reads, and mark rows as
 * uploaded.
 */
package com.talnodex.userdefined.offline;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.sales.R;
import com.talnodex.server.MyOperatorRecordHandler;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;

public abstract class OfflineDataManager {
	/**
	 * The ITEM_* constants are positions in each row list; OfflineAdapter reads 1 to 4.
	 */
	public final static int ITEM_ID = 0;//记录的id
	public final static int ITEM_NAME = 1;//记录的名称
	public final static int ITEM_TYPE = 2;
	public final static int ITEM_DATE = 3;//记录日期
	public final static int ITEM_TABLENAME=4;//对应该记录的表名；
	
	public DbOperator db;
	/**
	 * keys[i] and names[i] pair by index, so both arrays need the same order.
	 */
	private String[] keys;
	private String[] names;
	public MyOperatorRecordHandler recordsHandler = null;
	
		
	public OfflineDataManager(Context context){
			db = DbOperator.getInstance(context);
			recordsHandler = new MyOperatorRecordHandler(context);
			keys=context.getResources().getStringArray(R.array.offline_type);
			names=context.getResources().getStringArray(R.array.offline_name);
	}
	
	
	
	/**
	 * 根据传进来的key(表名称)找到具体的中文名称
	 */
	public String getNames(String key){
		String name = "";
		// The loop does not stop at a match, so the last matching key wins. With no match the name
		// stays empty.
		for(int i=0;i<keys.length;i++){
			if(key.equals(keys[i])){
				name=names[i];
			}
		}
		return name;
	}
	
	public abstract long updateOfflineData(long id, String time);
	
	public abstract ArrayList<ArrayList<String>> getOfflineData();
	
	public void close(){
		if (db != null){
			db.close();
		}
	}

	/**
	 * 读取已上传数据对应的操作记录id
	 */
	public  void updateMyOperRecords(long id,String tablename){
		String recordId = null;
		// Finds the row by _id and reads its recordsId column, so the table must have that column.
		Cursor cursor =  db.query(tablename,null, "_id=?",
				new String[]{String.valueOf(id)} , null,null, null);
		if (cursor.moveToFirst()) {
			recordId = cursor.getString(cursor.getColumnIndex("recordsId"));
		}
		cursor.close();
	}
	
	
}
