/*
 * Reads and writes a user's profile row in the talnodex_self_info table of the common.db database,
 * through the DbOperator the constructor obtains. cacheData inserts the ContentValues when no row
 * has the given account, and otherwise updates the matching rows. getData and getLikeDataByCode
 * read the first matching row back into a map with eight fixed keys, or return null when nothing
 * matches.
 */
package com.talnodex.userdefined.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talnodex.util.db.DbOperator;

import java.util.HashMap;

/**
 * 存取个人信息
 * 
 */
public class SelfInfoData {

    private DbOperator operator;

    /**
     * The count query in cacheData spells this table name out literally, so a rename must change
     * both places.
     */
    private static final String SELF_TABLE_NAME = "talnodex_self_info";

    public SelfInfoData(Context mContext) {
        operator = DbOperator.getInstance(mContext, "common.db");
        
        Log.i("Test", "SelfInfoData construct success");
    }

    /**
     * 按账号查询个人信息
     */
    public HashMap<String, String> getData(String account) {
        // Stays null unless a row is read, so callers must handle null for an unknown account or a
        // null cursor.
        HashMap<String, String> hmap = null;
        Cursor cursor = operator.query(SELF_TABLE_NAME, null, "account=?", new String[] { account },
                null, null, null);
        if (cursor != null) {
            // Only the first matching row is read. Each column named below must exist in the
            // table, because its index is looked up by name.
            if (cursor.moveToFirst()) {
                hmap = new HashMap<String, String>();
                hmap.put("account", cursor.getString(cursor.getColumnIndex("account")));
                hmap.put("name", cursor.getString(cursor.getColumnIndex("name")));
                hmap.put("entName", cursor.getString(cursor.getColumnIndex("entName")));
                hmap.put("email", cursor.getString(cursor.getColumnIndex("email")));
                hmap.put("apkType", cursor.getString(cursor.getColumnIndex("apkType")));
                hmap.put("photoPath", cursor.getString(cursor.getColumnIndex("photoPath")));

                hmap.put("orgName", cursor.getString(cursor.getColumnIndex("orgName")));
                hmap.put("title", cursor.getString(cursor.getColumnIndex("title")));
            }
            cursor.close();
        }
        return hmap;
    }

    /**
     * 缓存用户登录数据
     * 
     * @param cv
     */
    public void cacheData(ContentValues cv, String code) {
        // 转义单引号，防止拼接SQL被注入
        int counts = operator.getCounts("select id from talnodex_self_info where account = '"
                + String.valueOf(code).replace("'", "''") + "'");
        // With no row yet, the row comes from cv alone. Later counts and updates match the account
        // column against code, so cv must hold account equal to code, or the next call inserts
        // again.
        if (counts == 0) {
            long rowId = operator.insertSql(SELF_TABLE_NAME, null, cv);
            Log.i("Test", "插入个人信息表:" + rowId);
        } else {
            int count = operator.updateSql(SELF_TABLE_NAME, cv, "account=?", new String[] { code });
            Log.i("Test", "更新个人信息表:" + count);
        }
    }


    /**
     * like查询 个人信息
     * 
     * @param account
     * @return
     */
    public HashMap<String, String> getLikeDataByCode(String account) {
    	HashMap<String, String> hmap = null;
    	 // Substring match: for example "12" matches both "a123" and "120". A % or _ inside the
    	 // argument also acts as a LIKE wildcard.
    	 Cursor cursor = operator.query(SELF_TABLE_NAME, null, "account like ?", new String[] { "%"+account+"%" },
	             null, null, null);
    	if (cursor != null) {
    		// With several matches, whichever row the query yields first is returned, with no
    		// ORDER BY to fix it.
    		if (cursor.moveToFirst()) {
    			hmap = new HashMap<String, String>();
    			hmap.put("account", cursor.getString(cursor.getColumnIndex("account")));
    			hmap.put("name", cursor.getString(cursor.getColumnIndex("name")));
    			hmap.put("entName", cursor.getString(cursor.getColumnIndex("entName")));
    			hmap.put("email", cursor.getString(cursor.getColumnIndex("email")));
    			hmap.put("apkType", cursor.getString(cursor.getColumnIndex("apkType")));
    			hmap.put("photoPath", cursor.getString(cursor.getColumnIndex("photoPath")));
    			
    			hmap.put("orgName", cursor.getString(cursor.getColumnIndex("orgName")));
    			hmap.put("title", cursor.getString(cursor.getColumnIndex("title")));
    		}
    		cursor.close();
    	}
    	return hmap;
    }
}
