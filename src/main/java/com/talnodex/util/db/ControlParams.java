/*
 * Reads codes, display names and dictionary entries from local tables through DbOperator, building
 * each query as a SQL string. Values are escaped by quote, while table and column names are
 * concatenated as given. Every query is wrapped so that an exception yields an empty or partly
 * filled result instead of propagating. The maps returned are keyed by display text with the code
 * as value. The list lookup on v30_md_area briefly points the shared operator at area.db and then
 * switches it back.
 */
package com.talnodex.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.talnodex.dao.CasListItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ControlParams {
    /**
     * Shared by every query method; getListResult with a row filter can swap it to the area
     * database.
     */
    private DbOperator m_dbOper		= null;
    private Context mContext;
    public ControlParams(Context cxt) {
        m_dbOper = DbOperator.getInstance(cxt);
        mContext = cxt;
    }
    /**
     * Escapes quotes and wraps the value in single quotes, so O'Neil becomes 'O''Neil'. Because of
     * String.valueOf, a null value becomes the literal 'null'.
     */
    private static String quote(String value){
    	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    /**
     * Returns col from the first row whose code matches, or "" when there is no row, the cursor is
     * null or any exception occurs.
     */
    public String getValueByCode(String table,String col,String code){
    	String name = "";
    	String sql = "select " + col+" from "+table+" where code="+quote(code);
    	try {
			Cursor c = m_dbOper.query(sql);
			if(c != null){
				if(c.moveToFirst()){
					name = c.getString(c.getColumnIndex(col));
				}
				c.close();
			}
			
		} catch (Exception e) {
		}
    	return name;
    }
    public String[] getSelName(String table,String col[],String code){
    	// Has one slot per requested column; slots stay null when no row matches.
    	String[] name = new String[col.length];
    	String strCol = "";
    	// Joins the column names with commas and no trailing comma, so {"name","text"} gives
    	// "name,text".
    	for(int i = 0 ; i < col.length ; i ++){
    		if(i >= col.length - 1){
    			strCol += col[i];
    		}else{
    			strCol += col[i]+",";
    		}
    	}
    	String sql = "select " + strCol+" from "+table+" where code="+quote(code);
    	try {
			Cursor c = m_dbOper.query(sql);
			if(c != null){
				if(c.moveToFirst()){
					for(int i = 0 ; i < name.length ; i ++){
						name[i] = c.getString(c.getColumnIndex(col[i]));
					}
				}
				c.close();
			}
		} catch (Exception e) {
		}
    	return name;
    }
    /**
     * Reads column 0 instead of looking it up by name, so col may also be an expression.
     */
    public String getSelName(String table,String col,String code){
    	String name = "";
    	String sql = "select " + col+" from "+table+" where code="+quote(code);
    	try {
			Cursor c = m_dbOper.query(sql);
			if(c != null){
				if(c.moveToFirst()){
					name = c.getString(0);
				}
				c.close();
			}
		} catch (Exception e) {
		}
    	return name;
    }
    
    public String getDictResult(String cls,String value){
    	String rs = "";
    	// With descending order only the first matching row's text is returned.
    	String sql = "select * from v30_md_ent_dictionary where parentCode="+quote(cls)+" and code="+quote(value)+" order by code desc";
    	try {
			Cursor c = m_dbOper.query(sql);
			if(c != null){
				if(c.moveToFirst()){
					rs = c.getString(c.getColumnIndex("text"));
				}
				c.close();
			}
		} catch (Exception e) {
		}
    	return rs;
    }
    
    /**
     * 根据搜索条件在数据库中获取相应的数据列表
     * @param tableName 表名
     * @param SearchField 搜索字段
     * @param searchValue 搜索值
     * @return
     */
    public LinkedHashMap<String, String> getSearchResult(String tableName,String SearchField,String searchValue,String constraintCondition){
    	// Keys are the search field's value (column 1) and values are the code (column 0). A
    	// repeated display text replaces the earlier code but keeps its first position in the map.
    	LinkedHashMap<String, String> rs = new LinkedHashMap<String, String>();
    	if(tableName.equals("") || SearchField.equals("")){
    		return rs;
        }else{
        	// The search value is wrapped in wildcards, so "ab" matches any text containing ab.
        	String sql = "select code,"+SearchField+" from "+tableName+" where ("+SearchField+" like " + quote("%" + searchValue + "%") + ")";
        	//产品的时候需要区分产品和分类
        	if("v30_md_product".equals(tableName)){
        		sql = sql+ " and is_product='1'";
        	}
        	//客户的时候需要区分客户和分类
        	if("v30_md_customer".equals(tableName)){
        		sql = sql+ "and status='0'";
        	}
        	// constraintCondition is appended to the SQL as written, not quoted.
        	if(!"".equals(constraintCondition)){
        		sql = sql +"and "+constraintCondition;
        	}
    		try {
				Cursor c = m_dbOper.query(sql);
				// A null cursor throws here, and the catch then returns the empty map.
				while(c.moveToNext()){
					rs.put(c.getString(1), c.getString(0));
				}
				c.close();
				return rs;
			} catch (Exception e) {
				return rs;
			}
        }
    }
    /**
     * 根据搜索条件在数据库中获取相应的数据列表
     * @param tableName
     * @param SearchField
     * @param searchValue
     * @return
     */
    public LinkedHashMap<String, String> getAutoSearch(String tableName,String SearchField,String searchValue,String constraintCondition){
    	LinkedHashMap<String, String> rs = new LinkedHashMap<String, String>();
    	if(tableName.equals("") || SearchField.equals("")){
    		return rs;
        }else{
        	String sql = "select code,"+SearchField+" from "+tableName;
        	sql += " where (";
        	sql += SearchField + " like "+quote("%"+searchValue+"%");
        	// The match also covers name_py and customer_code, so the query expects the table to
        	// have those columns.
        	sql += "or name_py like "+quote("%"+searchValue+"%")+" or customer_code like "+quote("%"+searchValue+"%");
        	sql += ")";
        	//产品的时候需要区分产品和分类
        	if("v30_md_product".equals(tableName)){
        		sql = sql+ " and is_product='1'";
        	}
        	//客户的时候需要区分客户和分类
        	if("v30_md_customer".equals(tableName)){
        		sql = sql+ "and status='0'";
        	}
        	if(!"".equals(constraintCondition)){
        		sql = sql +"and "+constraintCondition;
        	}
    		try {
				Cursor c = m_dbOper.query(sql);
				while(c.moveToNext()){
					rs.put(c.getString(1), c.getString(0));
				}
				c.close();
				return rs;
			} catch (Exception e) {
				return rs;
			}
        }
    }
    /**
     * 根据字段code,获得该行中所有信息
     * @param tableName,colName,row,rowValue
     * @return
     */
    public List<CasListItem> getListResult(String tableName,String colName,String row,String rowValue){
    	// Each row becomes a CasListItem: name from colName, code from the code column, and
    	// parentCode from the row column used as the filter.
    	List<CasListItem> rs = new ArrayList<CasListItem>();
    	// 地区数据存放在单独的数据库文件中
    	if("v30_md_area".equals(tableName)){
    		// Area data lives in its own database file, so the shared operator is switched before
    		// querying.
    		m_dbOper = DbOperator.getInstance(mContext, "area.db");
    	}
        // The switch above and the restore below run even when this check skips the query.
        if(!tableName.equals("") && !colName.equals("")){
        	String sql = "";
        	sql += "select * from " + tableName;
        	sql += " where "+row+"="+quote(rowValue);
    		Cursor c = null;
    		try {
				c = m_dbOper.query(sql);
				while(c.moveToNext()){
					CasListItem item=new CasListItem();
					item.setName(c.getString(c.getColumnIndex(colName)));
					item.setCode(c.getString(c.getColumnIndex("code")));
					item.setParentCode(c.getString(c.getColumnIndex(row)));
					rs.add(item);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				if(c != null) c.close();
			}
        }
        // The area instance is released and m_dbOper points at the main database again.
        if("v30_md_area".equals(tableName)){
			// The area instance is dropped from DbOperator's store before the main instance is
			// fetched again.
			DbOperator.removeDbInstance("area.db");
			m_dbOper = DbOperator.getInstance(mContext);
    	}
        return rs;
    }
    /**
     * 根据级别以及父项代码获得相应的列表数据
     * @param tableName
     * @param colName
     * @param level
     * @param parentcode
     * @return
     */
    public LinkedHashMap<String, String> getListResult(String tableName,String colName,int level,String parentcode){
    	LinkedHashMap<String, String> rs = new LinkedHashMap<String, String>();
    	if(tableName.equals("") || colName.equals("")){
    		return rs;
        }else{
        	String sql = "select * from " + tableName;
        	// level is an int and needs no quoting; the parentCode filter is added only when
        	// parentcode is non-empty.
        	sql += " where levels="+level;
        	if(!parentcode.equals(""))
        		sql += " and parentCode="+quote(parentcode);
    		Cursor c = null;
    		try {
				c = m_dbOper.query(sql);
				while(c.moveToNext()){
					rs.put(c.getString(c.getColumnIndex(colName)), c.getString(c.getColumnIndex("code")));
				}
				c.close();
				return rs;
			} catch (Exception e) {
				if(c != null) c.close();
				return rs;
			}
        }
    }
    public LinkedHashMap<String, String> getDictResult(String cls){
    	LinkedHashMap<String, String> rs = new LinkedHashMap<String, String>();
    	// Ordering by id keeps the map in dictionary order, because LinkedHashMap preserves
    	// insertion order.
    	String sql = "select * from v30_md_ent_dictionary where parentCode="+quote(cls)+" order by id asc";
		try {
			Cursor c = m_dbOper.query(sql);
			while(c.moveToNext()){
				rs.put(c.getString(c.getColumnIndex("text")), c.getString(c.getColumnIndex("code")));
			}
			c.close();
			return rs;
		} catch (Exception e) {
			return rs;
		}
    }

    public void finish(){
    }
}
