/*
 * Reads and updates the promotion-execution table through the shared DbHelper. querySalesData
 * turns each not-yet-executed row into a map for the list. markExecuted flags a row as done so
 * later queries skip it. getLastUpdateTime reads the table's last sync time from the sync records
 * table for the refresh header.
 */
package com.talnodex.userdefined.promotion.execute;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnodex.log.Logger;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** 
* @ClassName: SalesExecutiveDataManager 
* @Description: 促销执行--数据管理类
*/
public class SalesExecutiveDataManager 
{
	private DbHelper database;
	
	public SalesExecutiveDataManager(Context context)
	{
		database = DbHelper.getInstance(context);
	}
	//获取数据库,查询列表数据
	public ArrayList<HashMap<String, Object>> querySalesData()
	{
		Logger.log("SalesExecutiveDataManager", "getSalesData begin");
		//初始化数据列表
		ArrayList<HashMap<String, Object>> salesData=new ArrayList<HashMap<String,Object>>();
		//查询数据库
			StringBuffer sb=new StringBuffer();
			// Only rows whose isexcute is '0' are listed. startTime is sorted as stored text, so
			// descending order means newest first only when the strings sort that way.
			sb.append("select * from ").append("ixnofen_proexecute_tb").append(" where isexcute='0'");
			//时间字符串降序排列
			sb.append(" order by startTime desc");
		Cursor cursor = database.rawQuery(sb.toString(), null);
		if(cursor!=null && cursor.getCount() > 0)
		{
			while(cursor.moveToNext())
			{
				HashMap<String, Object> map=new HashMap<String, Object>();
				String customerCode = cursor.getString(cursor.getColumnIndex("code"));
				String poiName = cursor.getString(cursor.getColumnIndex("name"));
				//名称为空时按客户编码查询名称
				if(TextUtils.isEmpty(poiName))
				{
					map.put("code", customerCode);
					map.put("poiName", database.getPoiName(customerCode));
				}
				else
				{
					map.put("code", customerCode);
					map.put("poiName", poiName);
				}
				map.put("endTime", cursor.getString(cursor.getColumnIndex("endTime")));
				map.put("startTime", cursor.getString(cursor.getColumnIndex("startTime")));
				map.put("promotionNum", cursor.getString(cursor.getColumnIndex("promotionNum")));
				map.put("id", cursor.getString(cursor.getColumnIndex("id")));
				salesData.add(map);
			}
		}
		// The cursor is closed even when it holds no rows.
		if(cursor!=null)
		{
			cursor.close();
		}
		Logger.log("SalesExecutiveDataManager", "getSalesData end size = " + salesData.size());
		return salesData;
	}
	
	/**
	 * 修改促销执行数据列表的状态
	 */
	public void markExecuted(String id)
	{
		ContentValues values = new ContentValues();
		// Setting isexcute to "1" removes the row from querySalesData's results.
		values.put("isexcute", "1");
		database.update("ixnofen_proexecute_tb", values, "id=?", new String[] { id });
	}
	
	/**
	 * 从DB中取得更新时间
	 */
	public String getLastUpdateTime()
	{
		String result = null;
		Cursor cursor = database.query("tsclient_records", new String[] { "lastupdatetime" }, "tablename=?",
				new String[] { "ixnofen_proexecute_tb" }, null, null, null);
		// With no record row the result is null, with an empty time it is "", and otherwise the
		// time is reformatted as month and day.
		if (null != cursor && cursor.moveToFirst())
		{
			String date = cursor.getString(cursor.getColumnIndex("lastupdatetime"));
			cursor.close();
			result = TextUtils.isEmpty(date) == true ? "" : NetworkUtil2.formatDate(date, "MM月dd日");
		}
		else if (null != cursor)
		{
			cursor.close();
		}
		return result;
	}
}
