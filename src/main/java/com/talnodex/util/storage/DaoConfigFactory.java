/*
 * Builds the xUtils DaoConfig for a database name, fixing its schema version and upgrade listener.
 * Known names get their own schema: HTTP offline at version 4, the two common databases at 5 with
 * CommonDbUpgrader, and IM data at 7. Any other name gets version 2 with a listener that drops the
 * old database on change. getConfig caches one config per name for the life of the process, so
 * each name is configured once.
 */
package com.talnodex.util.storage;

import android.content.Context;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class DaoConfigFactory {

	/**
	 * Entries are never removed, so a name keeps the config built on its first request.
	 */
	private static Map<String, DbUtils.DaoConfig> configCache = new HashMap<String, DbUtils.DaoConfig>();

	/**
	 * 根据dbname创建不同dao的daoConfig
	 */
	public static DbUtils.DaoConfig createConfig(Context context, String dbName) {
		DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(context);
		// Calls equals on dbName directly, so a null name throws here; getConfig swaps null for
		// the common name before calling.
		if (dbName.equals(AppConfig.getHttpOfflineDbName(context))) {
			daoConfig.setDbName(dbName);
			daoConfig.setDbVersion(4);
			daoConfig.setDbUpgradeListener(new HttpOfflineDbUpgrader());

		} else if (dbName.equals(AppConfig.getCommonDbName(context))) {
			daoConfig.setDbName(dbName);
			daoConfig.setDbVersion(5);
			daoConfig.setDbUpgradeListener(new CommonDbUpgrader());

		} else if (dbName.equals(AppConfig.getSecondCommonDbName(context))) {
			daoConfig.setDbName(dbName);
			daoConfig.setDbVersion(5);
			daoConfig.setDbUpgradeListener(new CommonDbUpgrader());
		} else if (dbName.equals(AppConfig.getImDataDbName(context))) {// im好友信息服务
			daoConfig.setDbName(dbName);
			daoConfig.setDbVersion(7);
			daoConfig.setDbUpgradeListener(new ImDataDbUpgrader());
		} else {
			daoConfig.setDbName(dbName);
			daoConfig.setDbVersion(2);
			daoConfig.setDbUpgradeListener(new DropOldDbUpgrader());// 版本变化时放弃旧的数据库
		}
		return daoConfig;
	}

	/**
	 * 获取指定dbName的config
	 * 
	 * @return 如果dbName为null则使用common_db
	 */
	public static DbUtils.DaoConfig getConfig(Context context, String dbName) {
		if (dbName == null) {
			dbName = AppConfig.getCommonDbName(context);
		}
		DbUtils.DaoConfig config = null;
		// A cache hit returns the same config object; createConfig builds a new one on each call.
		if (configCache.containsKey(dbName)) {
			config = configCache.get(dbName);
		} else {
			config = createConfig(context, dbName);
			configCache.put(dbName, config);
		}
		return config;
	}
	
	/**
	 * 离线请求数据库升级的监听
	 */
	private static class HttpOfflineDbUpgrader implements DbUtils.DbUpgradeListener{
		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			
			String log = "HttpOfflineDataDb onUpgrade";
			Logger.warn(DaoConfigFactory.class.getSimpleName(), log);
			
			//开始数据库升级事务
			db.getDatabase().beginTransaction();
			// Every old version from 0 to 3 needs only the ts column, so the cases share one body.
			// Any other value skips the switch, and the transaction ends with nothing changed.
			switch (oldVersion) {
			case 0:
			case 1:
			case 2:
			case 3:
				try {
					db.execNonQuery("alter table request_info add ts int");
					// The transaction is marked successful only after the ALTER succeeds, so on
					// failure endTransaction below rolls it back.
					db.getDatabase().setTransactionSuccessful();
				} catch (DbException e) {
					Logger.warn(DaoConfigFactory.class.getSimpleName(), "upgrade httpOfflineDb fail: "+Log.getStackTraceString(e));
					CrashReport.putUserData(SOSApplication.getAppContext(), "crashPositon", "upgrade httpOfflineDb fail");
					CrashReport.postCatchedException(e);
				}
				break;

			}
			db.getDatabase().endTransaction();
		}
	}

	/**
	 * im数据库升级的监听
	 */
	private static class ImDataDbUpgrader implements DbUtils.DbUpgradeListener {

		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			String log = "IMDataDb onUpgrade";
			Logger.warn(DaoConfigFactory.class.getSimpleName(), log);
			// 从旧版本开始依次执行后续各版本的升级
			switch (oldVersion) {
			case 1:
				try {
					db.execNonQuery("alter table im_friend_info add user_code varchar(255) null");
				} catch (DbException e) {
					Logger.warn("db", "upgrade db1 fail: " + Log.getStackTraceString(e));
				}
			case 2:

				try {
					String sql1 = "alter table com_talnodex_im_dao_GroupSettings add receive_work_state int";
					String sql2 = "alter table com_talnodex_im_dao_GroupSettings add updateon int";
					Logger.warn("db", "exe sql: " + sql1);
					Logger.warn("db", "exe sql: " + sql2);
					db.execNonQuery(sql1);
					db.execNonQuery(sql2);
				} catch (DbException e) {
					Logger.warn("db", "upgrade db2 fail: " + Log.getStackTraceString(e));
				}
			case 3:
				try {
					String sql1 = "alter table com_talnodex_im_dao_GroupSettings add is_delete int";
					Logger.warn("db", "exe sql: " + sql1);
					db.execNonQuery(sql1);
				} catch (DbException e) {
					Logger.warn("db", "upgrade db2 fail: " + Log.getStackTraceString(e));
				}
			case 4:
				// These variables are declared at switch scope, so later cases cannot declare
				// another sql1, sql2 or sql3. The earlier ones are scoped to their try blocks.
				String sql1 = "alter table reward_summary add task_sum int";
				String sql2 = "alter table reward_summary add completed_task_sum int";
				String sql3 = "alter table com_talnodex_im_dao_GroupSettings add send_work_state int";
				// The two reward summary statements share one try; the group settings column is added separately.
				try {
					Logger.warn("db", "exe sql: " + sql1 + "---\n" + sql2 + "---\n" + sql3);
					db.execNonQuery(sql1);
					db.execNonQuery(sql2);
				} catch (DbException e) {
					Logger.warn("db", "upgrade db to 4.3 fail: " + Log.getStackTraceString(e));
				}
				// Because this ALTER has its own try, a failure on reward_summary does not stop
				// the group settings column from being added.
				try {
					db.execNonQuery(sql3);
				} catch (DbException e) {
					Logger.warn("db", "upgrade db to 4.3 fail: " + Log.getStackTraceString(e));
				}
			case 5:
				try {
					String sql4 = "alter table im_friend_info add rank varchar(8) null";
					db.execNonQuery(sql4);
				} catch (DbException e) {
					Logger.warn("db", "upgrade db to 4.32 fail: " + Log.getStackTraceString(e));
				}
			case 6:
				try {
					String sql = "alter table im_friend_info add isHiddenPhoneNo varchar(2) null";
					db.execNonQuery(sql);
				} catch (DbException e) {
					Logger.warn("db", "upgrade db to 4.4.0.002 fail: " + Log.getStackTraceString(e));
				}
				break;
			default:
				return;
			}

		}

	}

	/**
	 * 删除旧版本数据库的升级监听
	 */
	private static class DropOldDbUpgrader implements
			DbUtils.DbUpgradeListener {

		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			// With version 2 set in createConfig, any change of version discards all data instead
			// of migrating it.
			if (oldVersion != newVersion) {
				try {
					Logger.warn(DaoConfigFactory.class.getSimpleName(), "to upgrad db: drop old db");
					db.dropDb();
				} catch (DbException e) {
					Logger.error(DaoConfigFactory.class.getSimpleName(), Log.getStackTraceString(e));
				}
			}
		}

	}

}
