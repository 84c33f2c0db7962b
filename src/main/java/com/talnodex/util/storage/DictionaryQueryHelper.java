/*
 * Reads lookup data (dictionary entries, codes, names, areas) from the app database through
 * DbHelper. Most queries build SQL by concatenation: values pass through escapeSql, while table
 * names, field names and extra conditions go in verbatim. Errors are swallowed, so callers get
 * defaults such as "", an array of nulls, or an empty or partial map. queryAreaList points
 * dbHelper at the area database for one call and then back at the default, because the other
 * methods share that field.
 */
package com.talnodex.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.CasListItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 查询字典数据类
 */
public class DictionaryQueryHelper {

	/**
	 * queryAreaList replaces this for area queries and puts the default database back afterwards.
	 */
	private DbHelper dbHelper = null;
	/**
	 * Kept so that queryAreaList can open the area database and reopen the default one.
	 */
	private Context context;

	public DictionaryQueryHelper(Context context) {
		dbHelper = DbHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each quote so a value stays inside its SQL literal: O'Neil becomes O''Neil. A
		// null passes through, and concatenation then puts the text 'null' into the query.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 查询字典表(code?=code)
	 */
	public String[] queryColumns(String tablename, String[] queryFields,
			String code) {
		// The result has one slot per requested field, in the same order. Slots stay null when no
		// row matches or the query fails.
		String[] filedValues = new String[queryFields.length];
		String fields = "";
		// Joins the names with commas, e.g. {"name","text"} gives "name,text". An empty array
		// gives "select  from", which fails and returns an empty array.
		for(int i=0;i<queryFields.length;i++){
			if (i >= queryFields.length -1) {
				fields += queryFields[i];
			} else {
				fields += queryFields[i] + ",";
			}
		}
		String sql = "select " + fields + " from " + tablename
				+ " where code='" + escapeSql(code) + "'";
		try {
			Cursor cur = dbHelper.rawQuery(sql);
			if(cur != null){
				// Only the first matching row is read.
				if (cur.moveToFirst()) {// 存在
					for (int i=0;i< filedValues.length;i++){
						filedValues[i] = cur.getString(cur.getColumnIndex(queryFields[i]));
					}
				}
				cur.close();
			}
		} catch (Exception e) {
		}
		return filedValues;
	}

	/**
	 * 查询唯一的父层节点字段
	 */
	public String getParentCode(String tablename, String fieldName, String code){
		
		// This takes two lookups: first the parentCode of the given code, then fieldName of that
		// parent row. If the code is not found, parentCode stays "" and the second query looks for
		// code=''.
		String parentCode = "";
		String value = "";
		String sql = "select parentCode from " + tablename
				+ " where code='" + escapeSql(code) + "'";
		try {
			Cursor cur = dbHelper.rawQuery(sql);
			if(cur != null){
				if (cur.moveToFirst()) {// 存在
					parentCode = cur.getString(0);
				}
				cur.close();
			}
			String sql1 = "select "+fieldName+" from " + tablename
					+ " where code='" + escapeSql(parentCode) + "'";
			cur = dbHelper.rawQuery(sql1);
			if(cur != null){
				if (cur.moveToFirst()) {// 存在
						value = cur.getString(0);
				}
				cur.close();
			}
		} catch (Exception e) {
		}
		return value;
	}

	/*
	 * 查询指定字段
	 */
	public String queryFieldByCode(String tablename, String fieldName,
			String code) {
        // Returns "" when no row matches or the query fails.
        String value = "";
        String sql = "select "+fieldName+" from " + tablename
                + " where code='" + escapeSql(code) + "'";
        try {
            Cursor cur = dbHelper.rawQuery(sql);
            if(cur != null){
                if (cur.moveToFirst()) {// 存在
                    value = cur.getString(0);
                }
                cur.close();
            }
        } catch (Exception e) {
        }
        return value;
    }

	/**
	 * 查询dictionary表
	 */
	public String queryDictionaryText(String parentCode, String code) {
		Cursor cur = null;
		String text = "";
		// Because code is fixed by the WHERE clause, the ordering only decides which duplicate
		// row's text is returned.
		String sql = "select * from v30_md_ent_dictionary where parentCode='" + escapeSql(parentCode)
				+ "' and code='" + escapeSql(code) + "' order by code desc";
		try {
			cur = dbHelper.rawQuery(sql);
			if(cur != null){
				if (cur.moveToFirst()) {// 存在
					text = cur.getString(cur.getColumnIndex("text"));
				}
				cur.close();
			}
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * 查询搜索结果(按fieldname模糊匹配),返回名称到code的映射
	 * 
	 * @param condition
	 *            更多自定义查询条件
	 */
	public LinkedHashMap<String, String> searchCodeNameMap(String tablename,
			String fieldname, String codeName, String condition) {
		// The map is keyed by the name column and maps to code. A duplicate name keeps the code of
		// its last row, in the position of its first.
		LinkedHashMap<String, String> codeNameMap = new LinkedHashMap<String, String>();
		if(tablename.equals("") || fieldname.equals("")){
			return codeNameMap;
		}
		String sql = "select code," + fieldname + " from " + tablename+" where ("+ fieldname+" like '%"+escapeSql(codeName)+"%')";
		
		// Extra filters are appended for the product and customer tables.
		if("v30_md_product".equals(tablename)){
			sql=sql+" and is_product='1'";
		}
		if ("v30_md_customer".equals(tablename)) {
			sql = sql + "and status='0'";
		}
		
		// condition is raw SQL joined with "and". Pass "" for no extra condition; null is not
		// equal to "" and would be appended.
		if (!"".equals(condition)) {
			sql = sql + "and " + condition;
		}
		try {
			Cursor cur = dbHelper.rawQuery(sql);
			while (cur.moveToNext()) {
				codeNameMap.put(cur.getString(1), cur.getString(0));
			}
			cur.close();
		} catch (Exception e) {
		}
		return codeNameMap;
	}

	/**
	 * 模糊查询搜索结果(fieldname、name_py、customer_code),返回名称到code的映射
	 * 
	 * @param condition
	 *            更多自定义查询条件
	 */
	public LinkedHashMap<String, String> searchCodeNameMapFuzzy(String tablename,
			String fieldname, String codeName, String condition) {
		LinkedHashMap<String, String> codeNameMap = new LinkedHashMap<String, String>();
		if(tablename.equals("") || fieldname.equals("")){
			return codeNameMap;
		}
		String escapedName = escapeSql(codeName);
		// The table must also have name_py and customer_code columns; otherwise the query fails
		// and an empty map is returned.
		String sql = "select code," + fieldname + " from " + tablename+" where ("+ fieldname+" like '%"+escapedName+"%'"
		+"or name_py like '%"+escapedName+"%' or customer_code like '%"+escapedName+"%')";
		
		if("v30_md_product".equals(tablename)){
			sql=sql+" and is_product='1'";
		}
		
		if ("v30_md_customer".equals(tablename)) {
			sql = sql + "and status='0'";
		}
		
		if (!"".equals(condition)) {
			sql = sql + "and " + condition;
		}
		try {
			Cursor cur = dbHelper.rawQuery(sql);
			while (cur.moveToNext()) {
				codeNameMap.put(cur.getString(1), cur.getString(0));
			}
			cur.close();
		} catch (Exception e) {
		}
		return codeNameMap;
	}

	/**
	 * 查询指定父节点下的列表(如省市县)
	 * 
	 * @param tablename
	 *            表名
	 * @param fieldname
	 *            字段名
	 * @param parentCodeField
	 *            父节点字段名
	 * @param parentCode
	 *            父节点值
	 */
	public List<CasListItem> queryAreaList(String
            tablename, String fieldname, String parentCodeField, String parentCode) {
		// Items keep cursor order, and each holds the name, the code and the parent code.
		List<CasListItem> areaList = new ArrayList<CasListItem>();

		// 利用地区数据库，查询地区列表
        if("v30_md_area".equals(tablename)) {
            // Replaces the shared dbHelper for the length of this call only.
            dbHelper = DbHelper.getNamedInstance(context, SOSApplication.getInstance().areaDbName);
        }

        // An empty table or field name skips the query and returns an empty list.
        if(!tablename.equals("") && !fieldname.equals("")){
			String sql = "select * from " + tablename + " where "+parentCodeField+"='"
					+ escapeSql(parentCode) + "'";
			try {
				Cursor cur = dbHelper.rawQuery(sql);
				while (cur.moveToNext()) {
					CasListItem item = new CasListItem();
					item.setName(cur.getString(cur.getColumnIndex(fieldname)));
					item.setCode(cur.getString(cur.getColumnIndex("code")));
					item.setParentCode(cur.getString(cur.getColumnIndex(parentCodeField)));
					areaList.add(item);
				}
				cur.close();
			} catch (Exception e) {
	            e.printStackTrace();
			}
		}

        // 释放地区数据库
        if("v30_md_area".equals(tablename)) {
            // The area database is closed after each query and dbHelper goes back to the default
            // database, so the other queries on this instance keep working.
            DbHelper.closeNamed(SOSApplication.getInstance().areaDbName);
            dbHelper = DbHelper.getInstance(context);
        }
		return areaList;
	}

	/**
	 * 查询子节点集合
	 */
	public LinkedHashMap<String, String> queryDictionaryMap(String parentCode) {
		// Maps text to code in id order. A duplicate text keeps the code of its last row.
		LinkedHashMap<String, String> nameMap = new LinkedHashMap<String, String>();
		String sql = "select * from v30_md_ent_dictionary where parentCode='" + escapeSql(parentCode)
				+ "' order by id asc";
		try {
			Cursor cur = dbHelper.rawQuery(sql);
			while (cur.moveToNext()) {
				nameMap.put(cur.getString(cur.getColumnIndex("text")),
						cur.getString(cur.getColumnIndex("code")));
			}
			cur.close();
		} catch (Exception e) {
		}
		return nameMap;
	}

	/**
	 * 释放生命周期
	 */
	public void release() {
	}
	
	public void updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Delegates to DbHelper with bound whereArgs, so the values need no escaping.
		dbHelper.update(table, values, whereClause, whereArgs);
	}

    public String queryStringField(String tableName, String selection, String[] selectionArgs, String fieldName) {
        // Uses bound selectionArgs instead of escapeSql. This method has no try, so errors reach
        // the caller, unlike the other queries. It returns the first row's field, or "" when there
        // is no row.
        Cursor cursor = dbHelper.query(tableName, null, selection, selectionArgs, null, null, null);
        String  result = "";
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(fieldName));
            }
            cursor.close();
        }
        return result;
    }
}
