/*
 * Wraps the shared DbOperator for the photo message feature. A header table holds customer name,
 * code and picture path, and a detail table holds photos linked to the header's _id through
 * photo_msg_id. Each getter runs SQL, copies rows into strings or maps and closes the cursor
 * before returning. When nothing matches, the result is an empty string or an empty list. The two
 * customer searches read a separate customer table and return maps with name and code.
 */
package com.talnodex.userdefined.photomessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfoDataManager {
	private static final String TAG = "InfoDataManager";
	// 表名
	private static final String TABLE_MESG_NAME = "ixnofen_photoMessage_tb";
	private static final String TABLE_MESG_DL_NAME = "ixnofen_photoMessage_tb_dl";

	private DbOperator dataBaseHelper = null;

	public InfoDataManager(Context context) {
		// Every instance works on the same DbOperator singleton, so a manager can be created per
		// use.
		this.dataBaseHelper = DbOperator.getInstance(context);
	}

	/**
	 * 插入一条数据
	 * 
	 * @param values
	 * @return
	 */
	public long insertData(ContentValues values) {
		// The returned id is what getMsgDl, getPhotoName and getPhotoCode later take to find this
		// row and its photos.
		return dataBaseHelper.insertSql(TABLE_MESG_NAME, null, values);
	}

	/**
	 * 插入一条子表数据
	 * 
	 * @param values
	 * @return
	 */
	public long insertDlData(ContentValues values) {
		return dataBaseHelper.insertSql(TABLE_MESG_DL_NAME, null, values);
	}

	/** 获取图片地址根据id */
	public String getPhotoFilePath(String id) {
		String sql = "";
		String filename = "";
		sql = "select picPath from ixnofen_photoMessage_tb where _id='" + id
				+ "'";
		Cursor cursor = dataBaseHelper.query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			// The id is compared as a quoted string. If several rows match, the last row's path is
			// kept, and "" is returned when none match.
			while (cursor.moveToNext()) {
				filename = cursor.getString(cursor.getColumnIndex("picPath"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		LogApi.getInstance("talnodex/log/").debug(TAG, "getPhotoFilePath() end");
		return filename;
	}

	/*
	 * 搜索客户
	 */
	private static final String TAB_CUSTOMER = "v30_md_customer";

	public ArrayList<Map<String, Object>> queryCustomerForSearch(String name) {
		ArrayList<Map<String, Object>> customerAllList = new ArrayList<Map<String, Object>>();
		// 转义单引号，避免拼接的SQL出错
		String keyword = name == null ? null : name.replace("'", "''");
		String sql = null;
		// Matches the keyword anywhere in name or customer_code, keeps only rows with status '0'
		// and sorts by name; for example, "ab" finds "Cab Co".
		sql = "select name,code from v30_md_customer where (name like '%"
				+ keyword
				+ "%' or customer_code like '%"
				+ keyword
				+ "%') and status='0' order by name";
		Cursor cursor = dataBaseHelper.query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				map.put("code", cursor.getString(cursor.getColumnIndex("code")));
				customerAllList.add(map);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return customerAllList;
	}
	
	
	public ArrayList<Map<String, Object>> queryCustemerByName(String custemerName) {
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Unlike queryCustomerForSearch, the keyword is passed as bound arguments, so quotes need
		// no escaping; the name_py column is matched as well.
		Cursor cursor = dataBaseHelper
				.query(TAB_CUSTOMER, new String[] { "name","code" },
						"status='0' AND (name like ? or name_py like ? or customer_code like ?)",
						new String[] { "%"+custemerName+"%", "%"+custemerName+"%", "%"+custemerName+"%" }, null, null,
						null);
		if (null != cursor && cursor.getCount() > 0) {

			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				map.put("code", cursor.getString(cursor.getColumnIndex("code")));
				result.add(map);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * 获取photoname
	 * 
	 * @return
	 */
	public String getPhotoName(long id) {
		String sql = "select name from ixnofen_photoMessage_tb where _id =" + id;
		String name = "";
		Cursor cursor = dataBaseHelper.query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			// If more than one row had this _id, the last one wins; when no row matches, "" is
			// returned.
			while (cursor.moveToNext()) {
				name = cursor.getString(cursor.getColumnIndex("name"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return name;
	}

	/**
	 * 获取photocode
	 * 
	 * @return
	 */
	public String getPhotoCode(long id) {
		String sql = "select code from ixnofen_photoMessage_tb where _id =" + id;
		String code = "";
		Cursor cursor = dataBaseHelper.query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			// Same rule as getPhotoName: the last matching row wins, and no match gives "".
			while (cursor.moveToNext()) {
				code = cursor.getString(cursor.getColumnIndex("code"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return code;
	}

	/* 获取照片子表数据 */
	public ArrayList<Map<String, Object>> getMsgDl(long photo_msg_id) {
		// Returns every detail row of the message in query order, each as a map of the five keys
		// that ImageUploader.upload reads.
		String sql = "select * from ixnofen_photoMessage_tb_dl where photo_msg_id = "
				+ photo_msg_id;
		ArrayList<Map<String, Object>> listDlData = new ArrayList<Map<String, Object>>();
		Cursor cursor = dataBaseHelper.query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				Map<String, Object> mapData = new HashMap<String, Object>();
				mapData.put("description",
						cursor.getString(cursor.getColumnIndex("description")));
				mapData.put("picPath",
						cursor.getString(cursor.getColumnIndex("picPath")));
				mapData.put("picName",
						cursor.getString(cursor.getColumnIndex("picName")));
				mapData.put("category",
						cursor.getString(cursor.getColumnIndex("category")));
				mapData.put("categoryName", cursor.getString(cursor
						.getColumnIndex("categoryName")));
				listDlData.add(mapData);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return listDlData;
	}
}
