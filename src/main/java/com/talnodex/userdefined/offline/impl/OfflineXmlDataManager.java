/*
 * Manages offline records that point to XML files. getOfflineData lists rows whose
 * off_line_identification is '-1' as pending uploads. updateOfflineData marks a row '0' with the
 * server time and then reads its operation record. getXmlFileName returns the stored file path for
 * an id.
 */
package com.talnodex.userdefined.offline.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.userdefined.offline.OfflineDataManager;

import java.util.ArrayList;

public class OfflineXmlDataManager extends OfflineDataManager{

	private  String tablename;
	public OfflineXmlDataManager(Context ctx,String tableName) {
		super(ctx);
		tablename = tableName;
	}

	@Override
	public ArrayList<ArrayList<String>> getOfflineData() {
		// Indexed adds work only because they run in ITEM_ID..ITEM_TABLENAME order.
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		//off_line_identification  = -1表示尚未上传的记录0表示上传成功的
		String sql = "select _id,file_path,name,create_time from "+tablename+" where off_line_identification = '-1' order by _id";
		Cursor cursor = db.query(sql);
		if(cursor != null && cursor.getCount() >0){
			while(cursor.moveToNext()){
				ArrayList<String> map = new ArrayList<String>();
				map.add(ITEM_ID,cursor.getString(cursor.getColumnIndex("_id")));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				map.add(ITEM_NAME,name);
				//类型统一显示为业务数据
				map.add(ITEM_TYPE,"业务数据");
				
				map.add(ITEM_DATE,cursor.getString(cursor.getColumnIndex("create_time")));	
				map.add(ITEM_TABLENAME,getNames(tablename));
				data.add(map);
			}
		}
		if(cursor != null){
			cursor.close();
		}
		return data;
	}
	/**
	 * 根据报表类型id返回显示名称，未知类型统一为业务数据
	 */
	public String getName(int id) {
        String name = "业务数据";
        switch (id) {		
            case 34:
                name = "出差";
                break;
            case 36:
                name = "客户拜访_下订单";
                break;
            case 37:
                name = "客户拜访_促销执行";
                break;
            case 38:
                name = "巡店";
                break;
            case 39:
                name = "报销量";
                break;
            case 41:
                name = "订单管理_下订单";
                break;
            case 44:
                name = "新增客户";
                break;
            case 49:
                name = "巡店商超";
                break;
            case 50:
                name = "巡店小店";
                break;
            case 51:
                name = "新增申请";
                break;
            case 52:
                name = "促销执行";
                break;
            default:
                break;
        }
        return name;
    }
	@Override
	public long updateOfflineData(long id, String serverTime) {
		ContentValues cv = new ContentValues();
		cv.put("serverTime", serverTime);
		cv.put("off_line_identification", "0");//0表示成功状态
		// Returns the row count reported by updateSql. The operation-record lookup runs only after
		// the row is marked uploaded.
		long updatedRows = db.updateSql(tablename, cv,"_id="+id,null);
		updateMyOperRecords(id, tablename);
		return updatedRows;
	}
	public String getXmlFileName(long id) {
		String filename = "",sql="";
		Cursor cursor = null;
		// If several rows match, the loop keeps the last path. With no row the name stays empty.
		sql = "select file_path from "+tablename+" where _id ="+id;
		cursor = db.query(sql);
		if(cursor != null && cursor.getCount()>0){		
			while(cursor.moveToNext()){
				filename = cursor.getString(cursor.getColumnIndex("file_path"));
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		return filename;
	}
	

}
