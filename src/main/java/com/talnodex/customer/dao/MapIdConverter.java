/*
 * Loads every name and id pair from the v30_md_level2_area table of the area database once, at
 * construction, into two in-memory maps, then answers lookups in either direction without touching
 * the database. The database is opened only for that read and released right after it.
 */
package com.talnodex.customer.dao;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.application.SOSApplication;
import com.talnodex.log.Logger;
import com.talnodex.util.storage.DbHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 城市名称与城市id之间的转换。
 */
public class MapIdConverter {
	private static final String TAG = "MapIdConverter";

	private DbHelper dbOperator;
	private Context context;
	
	Map<String,String> cityNameToServerIdMap = new HashMap<String, String>();
	Map<String,String> serverIdToCityNameMap = new HashMap<String, String>();
	
	public MapIdConverter(Context context)
	{
		this.context = context;
		createCityNameToIdMap();
	}
	
	public void createDb()
	{
		dbOperator = DbHelper.getInstance(context, SOSApplication.getInstance().areaDbName);
	}
	
	public void closeDb()
	{
		DbHelper.release(SOSApplication.getInstance().areaDbName);
		dbOperator = null;
	}
	
	/**
	 * Any failure is logged and leaves the maps with whatever rows were read; closeDb runs in
	 * finally either way. A repeated name keeps the id of its last row.
	 */
	public void createCityNameToIdMap()
	{
		createDb();
		try{
			String SQL_GET_CITY = "select name, id from v30_md_level2_area";
			
			Cursor cursor = dbOperator.rawQuery(SQL_GET_CITY);
			while(cursor.moveToNext())
			{
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String id = cursor.getString(cursor.getColumnIndex("id"));
				cityNameToServerIdMap.put(name, id);
				serverIdToCityNameMap.put(id, name);
			}
			
			cursor.close();
		}catch(Exception e)
		{
			Logger.error(TAG, "读v30_md_level2_area表出现异常", e);
		}finally{
			closeDb();
		}
	}
	
	public String getCityNameByServerId(String serverId)
	{
		return serverId==null ? null : serverIdToCityNameMap.get(serverId);
	}
	
	/**
	 * The argument is looked up as a city name, and its id or null is returned.
	 */
	public String getServerCityId(String clientId)
	{
		String id = cityNameToServerIdMap.get(clientId);
		Logger.debug(TAG, "获取到城市 clientId:"+clientId+"对应的serverId为:"+id);
		return id;
	}
	
	/**
	 * Same lookup as getCityNameByServerId: it returns the city name stored for that id.
	 */
	public String getClientCityId(String serverId)
	{
		String clientId = serverIdToCityNameMap.get(serverId);
		Logger.debug(TAG, "serverCityId:"+serverId+" 对应的clientId为:"+clientId);
		return clientId;
	}
	
}
