/*
 * Migrates the common database step by step from oldVersion up to newVersion. Each loop pass
 * applies the step that upgrades from version i. From 0 or 1 the whole database is dropped and the
 * method returns, so no later step runs. From 2 and 3, user_info is rebuilt through a temporary
 * table to add columns. From 4 it gains three columns through ALTER TABLE. A failing step is
 * logged and the loop carries on with the next version. For example, old 2 to new 5 runs steps 2,
 * 3 and 4.
 */
package com.talnodex.util.storage;

import com.alipay.mobilesecuritysdk.deviceID.LOG;
import com.talnodex.log.Logger;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class CommonDbUpgrader implements DbUtils.DbUpgradeListener {

	@Override
	public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
			case 0: {
				Logger.info("db", "to drop old db");
				try {
					// The return right after the drop skips all remaining steps, whether or not
					// the drop succeeded.
					db.dropDb();
				} catch (DbException e) {
					Logger.error("db",
							"upgrade db fail: " + LOG.getStackString(e));
				}
				return;
			}
			case 1: {
				Logger.info("db", "to drop old db");
				try {
					db.dropDb();
				} catch (DbException e) {
					Logger.error(
							"db",
							"upgrade db from 1 fail: "
									+ LOG.getStackString(e));
				}
				return;
			}

			case 2: {
				Logger.info("db", "to onUpgrade common db from 2");
				try {
					// The steps run in order: rename, create the wider table, copy rows, drop the
					// copy. A failure stops the rest of this step only, and the loop still moves
					// on to step 3.
					db.execNonQuery("ALTER TABLE user_info RENAME TO temp_user_info");
					db.execNonQuery("CREATE TABLE IF NOT EXISTS user_info (id INTEGER PRIMARY KEY AUTOINCREMENT,account NOT NULL,password,headerUrl,entCode,entName,empCode,empName,dptName,email,entPicPath,loginTime,confData)");
					// The new confData column is filled with '' for every copied row. The id is
					// not copied, so it is assigned afresh.
					db.execNonQuery("INSERT INTO user_info (account,password,headerUrl,entCode,entName,empCode,empName,dptName,email,entPicPath,loginTime,confData) SELECT account,password,headerUrl,entCode,entName,empCode,empName,dptName,email,entPicPath,loginTime,'' from temp_user_info");
					db.execNonQuery("DROP TABLE temp_user_info");
					Logger.info("db", "upgrade from 2 success");
				} catch (DbException e) {
					Logger.error(
							"db",
							"upgrade db from 2 fail: "
									+ LOG.getStackString(e));
				}
				break;
			}

			case 3: {
				Logger.info("db", "to onUpgrade common db from 3");
				try {
					db.execNonQuery("ALTER TABLE user_info RENAME TO temp_user_info");
					db.execNonQuery("CREATE TABLE IF NOT EXISTS user_info (id INTEGER PRIMARY KEY AUTOINCREMENT,account NOT NULL,password,headerUrl,entCode,entName,empCode,empName,dptName,email,entPicPath,loginTime,confData, duty, telphone)");
					// This copy keeps confData from step 2 and fills the new duty and telphone
					// columns with ''.
					db.execNonQuery("INSERT INTO user_info (account,password,headerUrl,entCode,entName,empCode,empName,dptName,email,entPicPath,loginTime,confData,duty,telphone) SELECT account,password,headerUrl,entCode,entName,empCode,empName,dptName,email,entPicPath,loginTime,confData,'','' from temp_user_info");
					db.execNonQuery("DROP TABLE temp_user_info");
					Logger.info("db", "upgrade from 3 success");
				} catch (DbException e) {
					Logger.error(
							"db",
							"upgrade db from 3 fail: "
									+ LOG.getStackString(e));
				}
				break;
			}
			
			case 4: {
				String sql1 = "alter table user_info add isOwner varchar(6) null";
				String sql2 = "alter table user_info add consigneeAddress varchar(255) null";
				String sql3 = "alter table user_info add dptCode varchar(64) null";
				
				try {
				Logger.warn("db", "exe sql: "+sql1+"---\n"+sql2);
				// All three ALTERs share one try, so if sql1 fails, sql2 and sql3 are not run.
				db.execNonQuery(sql1);
				db.execNonQuery(sql2);
				db.execNonQuery(sql3);
				} catch (DbException e) {
					Logger.warn("db",
							"upgrade db to 4.3 fail: " + LOG.getStackString(e));
				}
				break;
			}
			}
		}

	}

}
