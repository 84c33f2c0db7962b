/*
 * Upgrades the common database one version step at a time, from oldVersion up to newVersion. Steps
 * from versions 0 and 1 drop the whole database and return at once, so no later step runs after a
 * drop. The step from version 2 rebuilds user_info with a confData column, copies the existing
 * rows and fills confData with an empty string. Failures are logged and not rethrown.
 */
package com.talnodex.util.db;

import android.util.Log;

import com.alipay.mobilesecuritysdk.deviceID.LOG;
import com.talnodex.user.UserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

/**
 * 公共数据库升级监听器
 * @ClassName: CommonDbUpgradeListener 
 *
 */
public class CommonDbUpgradeListener implements DbUtils.DbUpgradeListener {

	@Override
	public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
		// Each i is the version being upgraded from. For example, old 2 to new 3 runs only case 2,
		// while old 1 to new 3 reaches case 1, drops the database and returns before case 2.
		for(int i = oldVersion; i < newVersion; i ++){
			switch (i) {
				case 0:
					// 版本一，之前数据库没有共通的逻辑，直接删除旧数据库重建
					Log.i("db", "to drop old db");
					try {
						db.dropDb();
					} catch (DbException e) {
						Log.i("db", "upgrade db fail: " + LOG.getStackString(e));
					}
					// Returning ends the loop, so no later case runs against a dropped database.
					return;
				case 1:
					// 版本二，之前数据库没有共通的逻辑，直接删除旧数据库重建
					Log.i("db", "to drop old db");
					try {
						db.dropDb();
					} catch (DbException e) {
						Log.i("db", "upgrade db fail: " + LOG.getStackString(e));
					}
					return;
				case 2:
					// 版本三，增加confData字段
					Log.i("db", "to onUpgrade common db");
					
					// The order matters: the rename frees the name user_info so
					// createTableIfNotExist builds a fresh table from UserInfo, which has
					// confData. The copy then fills it, and the temp table is dropped. All four
					// steps share one try, so a failed step skips the rest.
					String sql1 = "ALTER TABLE user_info RENAME TO temp_user_info";// 将表user_info更名为temp_user_info
					String sql2 = "INSERT INTO user_info ("
							+ "account,"
							+ "password,"
							+ "headerUrl,"
							+ "entCode,"
							+ "entName,"
							+ "empCode,"
							+ "empName,"
							+ "dptName,"
							+ "email,"
							+ "entPicPath,"
							+ "loginTime,"
							+ "confData"
							+ ")"
							+ " SELECT "
							+ "account,"
							+ "password,"
							+ "headerUrl,"
							+ "entCode,"
							+ "entName,"
							+ "empCode,"
							+ "empName,"
							+ "dptName,"
							+ "email,"
							+ "entPicPath,"
							+ "loginTime,"
							+ "''"
							+ " from temp_user_info"; // 向新建的表中传值
					String sql3 = "DROP TABLE temp_user_info";// 将表temp_user_info删除
					try {
						db.execNonQuery(sql1);
						db.createTableIfNotExist(UserInfo.class);
						db.execNonQuery(sql2);
						db.execNonQuery(sql3);
						Log.i("db", "upgrade success");
					} catch (DbException e) {
						Log.i("db", "upgrade db fail: " + LOG.getStackString(e));
					}
					// This break only leaves the switch; the loop goes on to the next version.
					break;
				default:
					break;
			}
		}
	}

}
