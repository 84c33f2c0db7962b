/*
 * Wraps one SQLiteDatabase handle behind helpers for raw SQL, queries, inserts, updates, deletes,
 * caller-driven transactions, a batched transaction and seeding of tsclient_records. The static
 * getInstance methods choose the handle, and instances that own a helper are cached in operatorMap
 * by file name. Every instance method checks m_db first, so an operator without a database does
 * nothing or returns null, 0 or false instead of throwing. Methods that run SQL call open() first,
 * which reopens a closed handle through the helper. Cursors returned by the query methods belong
 * to the caller, who must close them.
 */
package com.talnodex.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talnodex.config.Config;
import com.talnodex.util.CommonUtils;
import com.talnodex.util.storage.DbHelper;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*******************************************************************************
 * 类描述：数据库操作类
 ******************************************************************************/
public class DbOperator {
	/**
	 * 操作类型：插入
	 */
	public static final String DB_INSERT = "1";
	/**
	 * 操作类型：更新
	 */
	public static final String DB_UPDATE = "2";
	/**
	 * 操作类型：删除
	 */
	public static final String DB_DEL = "3";

	/**
	 * 调试用TAG
	 */
	private static final String TAG = "DbOperator";

	/**
	 * 存放所有的db对象
	 */
	private static Map<String, DbOperator> operatorMap = new HashMap<String, DbOperator>();
	/**
	 * 数据库对象
	 */
	private SQLiteDatabase m_db = null;

	/**
	 * Null for instances made by the private constructor; clearNormalDb picks its clearing path by
	 * whether this is set.
	 */
	private TsSqliteHelper helper = null;
	/**
	 * Name the helper was built with; stays null for the no-arg constructor, so toString returns
	 * null for those instances.
	 */
	private String mDbName = null;

	/**
	 * Leaves every field null; getInstance then sets m_db for the Config.isNormal() case and
	 * leaves it null in the fallback case.
	 */
	private DbOperator() {
	}

	/*******************************************************************************
	 * 初始化方法 函数名：DbOperator 参数类型：上下文、数据库名、版本号 返回类型：无
	 ******************************************************************************/
	public DbOperator(Context context, String dbName, int version) {
		helper = new TsSqliteHelper(context, dbName, null, version);
		// Opens the database at once, so any create or upgrade work the helper does for this name
		// and version runs inside the constructor rather than on first use.
		m_db = helper.getWritableDatabase();
		this.mDbName = dbName;
	}

    /**
     *@创建要操作的数据库对象
     *@param context
     *@return
     */
    public synchronized static DbOperator getInstance(Context context) {
           // Three branches decided by Config. isNormal() wraps the handle from DbHelper in a new,
           // uncached operator on every call. isDemo() reuses one cached operator for a fixed
           // file. Anything else returns an operator with no database.
           DbOperator dbOperator=null;
           if (Config.isNormal()) {//正式
        	   Log.i(TAG, "to get normal db");
        	   dbOperator = new DbOperator();
        	   // helper stays null here, which is why clearNormalDb routes this instance through
        	   // DbHelper instead of deleteAllData.
        	   dbOperator.m_db = DbHelper.getInstance(context).db();//账号自己的数据库（同步写入的那个）
           }else if(Config.isDemo()){//体验版
        	   Log.i(TAG, "to get demo db");
        	   // The cache key is the same file name given to the constructor, so
        	   // getInstance(context, name) with this name returns this same instance.
        	   dbOperator=operatorMap.get("ixnofenClientExperience.db");
        	   if (dbOperator==null) {
        		   Log.i(TAG, "to new demo db");
        		   // The helper version comes from CommonUtils.getLocalVersions, unlike the fixed
        		   // 1 used by the two-argument getInstance.
        		   dbOperator = new DbOperator(context, "ixnofenClientExperience.db", CommonUtils.getLocalVersions(context));
        		   operatorMap.put("ixnofenClientExperience.db", dbOperator);
        		}
           }else {//其他情况
        	   Log.i(TAG, "to get default db");
        	   dbOperator = new DbOperator();
           }
           return dbOperator;
    }

	/**
	 * 根据传入的数据库名称创建或获取DbOperator
	 *
	 * @param context 上下文
	 * @param dbName 数据库名称
	 * @return 数据库操作对象
	 */
	public synchronized static DbOperator getInstance(Context context, String dbName) {
		Log.i(TAG, "to get db: " + dbName);
		// Shares operatorMap with the demo branch above. The first call for a name opens the file
		// with version 1, and later calls return that cached instance until removeDbInstance drops
		// it.
		DbOperator dbOperator = operatorMap.get(dbName);
		if (dbOperator == null) {
			dbOperator = new DbOperator(context, dbName,  1);
			operatorMap.put(dbName, dbOperator);
		}
		return dbOperator;
	}

	/**
	 * 删除缓存中指定的数据库对象
	 *
	 * @param dbName 数据库名称
	 */
	public synchronized static void removeDbInstance(String dbName) {
		// Only forgets the cached instance; nothing is closed here, and the next getInstance for
		// the name builds a new helper and handle.
		if (operatorMap.containsKey(dbName)) {
			operatorMap.remove(dbName);
		}
	}
	/*******************************************************************************
	 * 初始化表信息 函数名：initTableInfo 参数类型：无 返回类型：无
	 ******************************************************************************/
		public synchronized void initTableInfo() {
			// The seed runs only when tsclient_records has no rows at all, so once any row exists,
			// repeated calls add nothing.
			if (m_db != null) {
				/*------初始化表-------*/
				Cursor c = query("select * from tsclient_records");
				if (c.getCount() == 0) {
					// Each statement runs on its own with no surrounding transaction. If one
					// throws, the rows before it stay, and a later call then sees a non-empty
					// table and skips the whole seed.
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (1,'v30_md_customer','customerNewV40','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (2,'v30_md_product','productV302','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (3,'v30_md_ent_dictionary','dictionary','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (4,'ixnofen_notice_tb','noticeTitle','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (6,'ixnofen_proexecute_tb','promExecute','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (7,'ixnofen_promotions_tb','promRequest','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (8,'ixnofen_order_tb','order','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (9,'v40_accompany_org','syncSuperOrgsInfo','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (11,'t_layers','layersInfo','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (12,'v30_md_supplies','suppliesV302','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (13,'v30_md_deliveryman','deliveryManV302','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (14,'v30_md_organization','uSyncOrganization','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (15,'v30_bd_promotion_supplies','promSupplies','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (16,'v30_ent_mobile_config','mobieConfig','','0')");
					// Only this row gets a starting lastupdatetime: the current time in
					// milliseconds, as a string. Every other row starts with an empty string.
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (17,'v30_md_area','area','"+System.currentTimeMillis()+"','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (18,'ixnofen_config_tb','config','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (20,'ixnofen_report_location_tb','v40ReportLocation','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (21,'ixnofen_report_trajectory_tb','reportTrajectoryNew','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (22,'ixnofen_today_point_tb','locationToday','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (23,'ixnofen_week_point_tb','locationWeek','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (24,'ixnofen_month_point_tb','locationMonth','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (25,'ixnofen_graypoint_sort_tb','greyPointRate','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (26,'ixnofen_issue_waring_tb','issueNotice','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (27,'ixnofen_issue_waring_reply_tb','acceptNotice','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (28,'ixnofen_today_visit_tb','visitYesterday','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (29,'ixnofen_week_visit_tb','visitWeek','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (30,'ixnofen_month_visit_tb','visitMonth','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (31,'ixnofen_visit_sort_tb','visitRate','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (32,'v30_bd_workplan','workList','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (33,'v30_bd_plan_item','workType','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (34,'v30_bd_workplan_details_xml','workInfo','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (36,'ixnofen_workplan_history','historyList','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (37,'v30_visit_info','visitInfo','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (38,'v30_visitplan_tb','v40SyncVisitPlan','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (39,'v30_md_contacts','contactsV40','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (40,'talnodex_self_info','syncEmplInfo','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (41,'ixnofen_route','v40SyncVisitRoute','','1')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (42,'v40_visit_average','visitAverageV40','','0')");
					executeSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (43,'v40_customer_report','v40CustRptService','','0')");
					// These four rows go into v40_report_subscribed_item under the emptiness check
					// on tsclient_records, not on this table's own contents.
					executeSQL("insert into v40_report_subscribed_item values(1, '0', NULL, NULL, 1)");
					executeSQL("insert into v40_report_subscribed_item values(2, '1', NULL, NULL, 2)");
					executeSQL("insert into v40_report_subscribed_item values(3, '2', '全部', '全部', 3)");
					executeSQL("insert into v40_report_subscribed_item values(4, '3', '全部', '全部', 4)");
					/*-----end------*/

				}
				c.close();
			}
		}

	/*******************************************************************************
	 * 执行sql语句 函数名：executeSQL 参数类型：传sql语句字符串 返回类型：无
	 ******************************************************************************/
	public void executeSQL(String sql) {
		// Runs one statement that returns no rows; open() first reopens the handle if close() was
		// called earlier.
		if (m_db != null) {
			open();
			m_db.execSQL(sql);
		}
	}

	/**
	 * 在一个事务中按表批量执行插入、更新、删除
	 * 
	 * @param map 表名 -> (操作类型 -> 数据列表)
	 */
	public void contentvaluesTransaction(Map<String, HashMap<String, ArrayList<ContentValues>>> map) {
		// Tables run in the outer map's key order, and each table's actions run in dealMap's key
		// order. With a HashMap, an insert list is therefore not guaranteed to run before an
		// update or delete list. Action keys other than DB_INSERT, DB_UPDATE and DB_DEL are
		// skipped. Example: {"t": {"1": [a, b], "3": [c]}} inserts a and b into t and deletes the
		// row whose id equals c's id.
		if (m_db != null) {
			open();
			m_db.beginTransaction();
			try {
				Iterator<String> tables = map.keySet().iterator();
				HashMap<String, ArrayList<ContentValues>> dealMap;
				// yieldIfContendedSafely may commit the work so far and start a new transaction
				// when another thread waits, so a later failure rolls back only the tables
				// processed since the last yield.
				while (tables.hasNext()) {
					String tablename = tables.next();
					dealMap = map.get(tablename);
					Iterator<String> actions = dealMap.keySet().iterator();
					while(actions.hasNext())
					{
						String action = actions.next();
						if(action.equals(DB_INSERT))
						{
							insertTransaction(tablename,dealMap.get(action));
						}
						else if(action.equals(DB_UPDATE))
						{
							updateTransaction(tablename,dealMap.get(action));
						}
						else if(action.equals(DB_DEL))
						{
							deleteTransaction(tablename, dealMap.get(action));
						}
					}
					// 有其他线程等待时暂时让出事务
					m_db.yieldIfContendedSafely();
				}
				// 正确了设置事物成功
				m_db.setTransactionSuccessful();
			} catch (Exception e) {
				// Ending here without setTransactionSuccessful rolls back the uncommitted changes.
				// The wrapped rethrow keeps control from reaching the endTransaction after the
				// block.
				LogApi.getInstance("talnodex/log/").error("DbQperator", "sql excption");
				m_db.endTransaction();
				e.printStackTrace();
				// 事务已结束，不能再次结束
				throw new RuntimeException(e);
			}
			// Reached only when no exception occurred, and here it commits.
			m_db.endTransaction();
		}
	}
	
	/**
	 * insert reports failure through its return value, which is ignored here, so a row that fails
	 * to insert does not stop the batch.
	 */
	private void  insertTransaction(String tablename,ArrayList<ContentValues> list)
	{
		if (m_db != null) {
			for (int i = 0; i < list.size(); i++) {
				m_db.insert(tablename, null, list.get(i));
			}
		}
	}
	
	private void updateTransaction(String tablename,ArrayList<ContentValues> list)
	{
		if (m_db != null) {
			for (int i = 0; i < list.size(); i++) {
				// Rows are matched by the id inside each ContentValues, and that id is also
				// written back. Example: {id=5, name=x} runs UPDATE t SET id=5, name=x WHERE
				// id='5'.
				m_db.update(tablename, list.get(i), "id=?", new String[]{list.get(i).getAsString("id")});
			}
		}
	}
	
	private void deleteTransaction(String tablename,ArrayList<ContentValues> list)
	{
		if (m_db != null) {
			for (int i = 0; i < list.size(); i++) {
				// Only the id entry of each ContentValues is used; its other values are ignored.
				m_db.delete(tablename, "id=?", new String[]{list.get(i).getAsString("id")});
			}
		}
	}

	/*******************************************************************************
	 * 执行sql语句 函数名：execSql 参数类型：传sql语句字符串和参数 返回类型：无
	 ******************************************************************************/
	public void execSql(String sql, Object[] parm) {
		if (m_db != null) {
			open();
			// The values in parm are bound to the ? placeholders in order.
			m_db.execSQL(sql, parm);
		}
	}

	/*******************************************************************************
	 * 执行sql语句，查询数据库 函数名：query 参数类型：传sql语句字符串 返回类型：返回查询后的结果集
	 ******************************************************************************/
	public Cursor query(String sql) {
		if (m_db != null) {
			open();
			// Returns an open Cursor that the caller must close; returns null only when this
			// operator has no database.
			return m_db.rawQuery(sql, null);
		}
		return null;
	}

	/**
	 * 查询表的内容
	 * 
	 * @return 结果集，数据库不可用时为null
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// Same null rule as query(String): null without a database, otherwise a Cursor the caller
		// must close.
		if (m_db == null) {
			return null;
		} else {
			open();
			return m_db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
		}
	}
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, 
			String orderBy, String limit) {
		// Adds a limit clause to the seven-argument form, e.g. "10", or "20,10" to skip 20 rows
		// and return 10.
		if (m_db == null) {
			return null;
		} else {
			open();
			return m_db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
		}
	}

	/*******************************************************************************
	 * 执行sql语句，查询数据库 函数名：querySql 参数类型：sql语句、查询参数 返回类型：Cursor
	 ******************************************************************************/
	public Cursor querySql(String sql, String[] args) {
		if (m_db == null) {
			return null;
		} else {
			open();
			return m_db.rawQuery(sql, args);
		}
	}

	/*******************************************************************************
	 * 执行sql语句，更新数据 函数名：updateSql 参数类型,"表名","更新内容","更新条件","条件参数" 返回类型：int
	 ******************************************************************************/
	public int updateSql(String tableName, ContentValues content,
			String whereClause, String[] whereArgs) {
		// Returns 0 when there is no database, which callers cannot tell apart from an update that
		// matched no rows.
		if (m_db == null) {
			return 0;
		} else {
			open();
			return m_db.update(tableName, content, whereClause, whereArgs);
		}
	}

	/*******************************************************************************
	 * 执行sql语句，插入数据 函数名：insertSql 参数类型："表名","nullColumnHack","ContentValues" 返回类型：long
	 ******************************************************************************/
	public long insertSql(String tableName, String columnName,
			ContentValues contentValues) {
		// Returns 0 when there is no database; otherwise insert gives the new row id, or -1 if the
		// insert failed.
		if (m_db == null) {
			return 0;
		} else {
			open();
			return m_db.insert(tableName, columnName, contentValues);
		}

	}

	/*******************************************************************************
	 *  删除数据
	 * 函数名：deleteSql
	 * 参数类型："表名","删除条件","条件参数" 返回类型：int
	 ******************************************************************************/
	public int deleteSql(String tableName,String whereClause,
			String []whereArgs) {
		// A null whereClause deletes every row in the table. The count of deleted rows is
		// returned, and 0 is also returned when there is no database.
		if (m_db == null) {
			return 0;
		} else {
			open();
			return m_db.delete(tableName, whereClause, whereArgs);
		}
	}
	/**
	 * 开始事务
	 */
	public void beginTransaction(){
		// The caller must pair the three transaction methods: begin, write, call
		// setTransactionSuccessful only on success, then endTransaction in every case. Ending
		// without the success call rolls the changes back.
		if (m_db != null) {
			open();
			m_db.beginTransaction();
		}
	}

	/**
	 * 设置事务成功，否则事务不提交
	 */
	public void setTransactionSuccessful(){
		if (m_db != null) {
			open();
			m_db.setTransactionSuccessful();
		}
	}

	/**
	 * 结束事务提交事务
	 */
	public void endTransaction(){
		if (m_db != null) {
			open();
			m_db.endTransaction();
		}
	}

	/*******************************************************************************
	 * 关闭数据库 函数名：close 参数类型：无 返回类型：无
	 ******************************************************************************/
	public void close() {
		// Closes the handle, but the instance stays in operatorMap; for instances with a helper,
		// the next method that calls open() reopens it.
		if (m_db != null && m_db.isOpen()) {
			m_db.close();
		}
	}

	/**
	 * 判断数据库是否被打开
	 * 
	 * @return 是否打开
	 */
	public boolean isOpen() {
		// Returns false rather than throwing when there is no database.
		return m_db == null ? false : m_db.isOpen();
	}

	public void open() {
		// Replaces m_db with a new writable handle only when the current one exists but is closed;
		// a null m_db stays null.
		if (m_db != null && !m_db.isOpen()) {
			m_db = helper.getWritableDatabase();
		}
	}
	/*******************************************************************************
	 * 查看表是否存在 函数名：isExistTable 参数类型：表名，String 返回类型：返回表是否存在
	 ******************************************************************************/
	public boolean isExistTable(String tableName) {
		if (m_db == null) {
			return false;
		} else {
			boolean istable = false;
			// The name is bound as a parameter and counted in sqlite_master, so a name that
			// matches no table gives count 0 and false.
			String sql = "select count(*) from sqlite_master where type='table' and name=?";
			Cursor cs = querySql(sql, new String[]{tableName});
			if (cs != null && cs.moveToFirst() && cs.getInt(0) > 0) {
				istable = true;
			}
			if (cs != null) {
				cs.close();
			}
			return istable;
		}
	}


	public String getCustomerName(String code){
		String name = "";
		if(m_db != null){
			String sql = "select name from v30_md_customer where code=?";
			// When several customers share the code, moveToLast makes the last returned row's name
			// win. An unmatched code leaves the empty string.
			Cursor cursor = querySql(sql, new String[]{String.valueOf(code)});
			if(cursor != null && cursor.moveToLast()){
				name = cursor.getString(cursor.getColumnIndex("name"));
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return name;
	}

	public int getCounts(String sql){
		int counts = 0;
		if(m_db != null){
			Cursor cs = query(sql);
			if(cs != null && cs.moveToFirst()) {
				// Reads the first column of the first row as a long and narrows it to int, so the
				// SQL should select a single count, such as select count(*) from t. An empty
				// result leaves 0.
				counts = (int) cs.getLong(0);
			}
			if(cs != null){
				cs.close();
			}
		}
		return counts;
	}


	/**
	 * Clears this instance's database through its helper, whichever file that is. The normal
	 * mode's database has no helper here and is cleared through DbHelper, which opened it.
	 */
	public synchronized void clearNormalDb(Context context){
		if (helper != null) {
			helper.deleteAllData(m_db);
		} else if (m_db != null) {
			DbHelper.getInstance(context).reset();
		}
	}

	@Override
	public String toString() {
		// Null for operators built with the private constructor.
		return this.mDbName;
	}
}
