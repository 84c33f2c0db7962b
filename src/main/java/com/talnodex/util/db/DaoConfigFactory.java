/*
 * Builds xUtils DaoConfig objects that give each database name its file name, schema version and
 * upgrade listener, and caches one config per name. The common database is at version 3 and
 * upgrades through CommonDbUpgradeListener. http_offline.db is at 2 and im.db at 1, and any other
 * name defaults to 2; all of these use a listener that drops the database whenever the version
 * changes. createDaoConfig is the cached entry point and maps a null name to common.db.
 */
package com.talnodex.util.db;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class DaoConfigFactory {
	
	private static final String TAG = "DaoConfigFactory";
	
	// 默认数据库名称
	private static final String DB_DEFAULT_NAME = "common.db";
	
	// 默认数据库当前版本
	private static final int CUR_DB_DEFAULT_VERSION = 2;
	// 通用数据库当前版本
	private static final int CUR_DB_COMMON_VERSION = 3;
	// 请求数据库当前版本
	private static final int CUR_DB_HTTP_REQUEST_VERSION = 2;
	// IM数据库当前版本
	private static final int CUR_DB_IM_VERSION = 1;
	
	// 维护DaoConfig
	private static Map<String, DbUtils.DaoConfig> daoConfigMap = new HashMap<String, DbUtils.DaoConfig>();
	
    /**
     * 根据数据库名称构建Config
     * @param context
     * @param dbName
     * @return
     */
    public static DbUtils.DaoConfig createDaoConfigByName(Context context, String dbName) {
    	
    	DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
    	
		// A null dbName would throw NullPointerException here, which is why createDaoConfig
		// replaces null before calling.
		if(dbName.equals("http_offline.db")){
			// 用于请求的数据库
			config.setDbName(dbName);
			config.setDbVersion(CUR_DB_HTTP_REQUEST_VERSION);
			config.setDbUpgradeListener(new DefaultDbUpgradeListener());
		}else if(dbName.equals(DB_DEFAULT_NAME)){
			// 通用数据库
			config.setDbName(dbName);
			// Version 3 means a database stored at version 2 runs the confData step of
			// CommonDbUpgradeListener.
			config.setDbVersion(CUR_DB_COMMON_VERSION);
			config.setDbUpgradeListener(new CommonDbUpgradeListener());
		}else if(dbName.equals("im.db")){
			// IM数据库
			config.setDbName(dbName);
			config.setDbVersion(CUR_DB_IM_VERSION);
			config.setDbUpgradeListener(new DefaultDbUpgradeListener());
		}else{
			config.setDbName(dbName);
			config.setDbVersion(CUR_DB_DEFAULT_VERSION);
			config.setDbUpgradeListener(new DefaultDbUpgradeListener());
		}
    	return config;
    }
    
    /**
     * 获得数据库配置， 如果该数据库名的配置没有建立，则调用createDaoConfigByName()来建立。
     * @param context
     * @param dbName
     * @return
     */
    public static DbUtils.DaoConfig createDaoConfig(Context context, String dbName){
    	if(dbName == null) dbName = DB_DEFAULT_NAME;
    	DbUtils.DaoConfig config;
    	// The first call for a name builds and stores the config. Later calls return that same
    	// object and ignore the context passed in.
    	if (daoConfigMap.containsKey(dbName)) {
    		config = daoConfigMap.get(dbName);
		}else{
			config = createDaoConfigByName(context, dbName);
			daoConfigMap.put(dbName, config);
		}
    	return config;
    }
    
    private static class DefaultDbUpgradeListener implements DbUtils.DbUpgradeListener{

		/* (non-Javadoc)
		 * @see com.lidroid.xutils.DbUtils.DbUpgradeListener#onUpgrade(com.lidroid.xutils.DbUtils, int, int)
		 */
		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			// Any version change, up or down, drops the whole database and its data instead of
			// migrating it.
			if(oldVersion != newVersion){
				try {
					Log.i(TAG, "to upgrad db: drop old db");
					db.dropDb();
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
			}
		}
    }
}
