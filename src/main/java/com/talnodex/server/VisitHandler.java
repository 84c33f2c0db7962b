/*
 * Reads per-member visit counts and working days from local database tables and turns them into
 * lists for a UI Handler: a summary list with a total row put first, and a ranking of employees by
 * visit count. The organization table forms a tree through parentCode, with isEmployee "0" marking
 * a department, and several methods recurse down it to sum counts or count employees, or up it to
 * build a department path. Results reach the Handler as Messages whose what code tells whether
 * they followed a successful sync, a failed sync, no network, or a plain database read on a
 * background thread. The employee code resolved in the constructor decides which organization rows
 * the summary starts from.
 */
package com.talnodex.server;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.customer.dao.VisitAverage;
import com.talnodex.dao.VisitPoint;
import com.talnodex.dao.VisitPointSort;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.http.RequestHandle;
import com.talnodex.statistics.Statistics;
import com.talnodex.sync.AutoSynczation;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisitHandler {
	public final static String TAG = "VisitHandler";
	
	public final static String TABLE_NAME_TODAY = "ixnofen_today_visit_tb";
	public final static String TABLE_NAME_WEEK = "ixnofen_week_visit_tb";
	public final static String TABLE_NAME_MONTH = "ixnofen_month_visit_tb";
	public final static String TABLE_NAME_SORT = "ixnofen_visit_sort_tb";
	public final static String TABLE_NAME_ORG = "v30_md_organization";
	public final static String TABLE_NAME_EVERYDAY = "v40_visit_average";
	/**
	 * Marks a missing count; summation leaves such entries out of the sums, and both comparators
	 * sort them after every numeric entry.
	 */
	public final static String POINT_VALUE_NULL = "---";
	/**
	 * A parentCode holding this value ends the upward walk in getDeptNameByCode;
	 * getCurrentDeptName reads it as a request for the top node.
	 */
	public final static String STACK_TOP = "-1";
	/**
	 * The isEmployee value that makes a row a department; getDeptSummary, queryDeptSummary and
	 * getDeptNumber recurse into such rows.
	 */
	public final static String DEPARTMENT = "0";
	public final static String DEPARTMENT_OWNER = "1";
	/**
	 * The isEmployee value that getGrayPointSort selects; it is a different column from isOwner,
	 * so it can share the string "1" with DEPARTMENT_OWNER.
	 */
	public final static String EMPLOYEE = "1";
	
	/**
	 * Page types passed to syncLocationPoint and getPoint; PAGE_POINT_SUMMARY builds the summary
	 * list and any other value builds the ranking.
	 */
	public final static int PAGE_GRAY_SORT = 0;
	public final static int PAGE_POINT_SUMMARY = 1;
	
	/**
	 * Message.what codes; for a given page type, every code carries the same kind of list in obj,
	 * built from whatever the local tables hold at that moment.
	 */
	public final static int SYNC_DATA_SUCCESS = 0x100010;
	public final static int SYNC_DATA_TIMEOUT = 0x100011;
	public final static int SYNC_DATA_ERROR = 0x100012;
	public final static int SYNC_DATA_NONET = 0x100013;
	public final static int GET_DATA_DB = 0x100014;
	
	
	// if table is changed, change the colnom name and tablename and sql is ok;
	class TableColnum{
		
		/**
		 * Columns of the today, week and month tables, one row per code.
		 */
		public final static String COLNUM_VISITPOINT = "allVisit";
		public final static String COLNUM_VISITDAYS = "allWorkDay";
		public final static String COLNUM_CODE = "code";
		public final static String COLNUM_TYPE = "type";
	}
	
	/**
	 * Columns of the sort table, which holds one row per timeType.
	 */
	class GrayPointColnum{
		public final static String COLNUM_ENT_RANK = "entRank";
		public final static String COLNUM_EAVG_RATE = "enterpriseAvgRate";
		public final static String COLNUM_IAVG_RATE = "industryAvgRate";
		public final static String COLNUM_ENT_TOTAL = "entTotal";
	}
	
	class OrgColnum{
		public final static String COLNUM_CODE = "code";
		public final static String COLNUM_PARENTCODE = "parentCode";
		public final static String COLNUM_NAME = "name";
		public final static String COLNUM_ISEMPLOYEE = "isEmployee";
		public final static String COLNUM_ISOWNER = "isOwner";
	}
	
	private Context context;
	private Handler handler;
	private DbOperator db = null;
	/**
	 * Set once in the constructor; getSummarys uses it to find the current user's organization
	 * row.
	 */
	private String employeeCode;
	/**
	 * Set only by the network branch of syncLocationPoint, so cancelSyncLocationPoint has
	 * something to cancel only while a sync started there is tracked.
	 */
	private RequestHandle requestHandle = null;

	public VisitHandler(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		// db has to be assigned before initEmployeeCode, because its fallback queries the
		// organization table.
		db = DbOperator.getInstance(context);
		initEmployeeCode(context);
	}
	
	/**
	 * Resolution order: the cached code, replaced by a fixed code in demo mode, and then, only if
	 * the result is the empty string, the code of the organization row whose deviceId equals the
	 * stored user id; if that lookup finds nothing, the code stays empty.
	 */
	public void initEmployeeCode(Context context){
		String employeeCode = SharedPreferenceTools.getInstance(context).getCache("employeeCode");
		if(Config.isDemo()){
			employeeCode = "851141259";
		}
		this.employeeCode = employeeCode;
		if("".equals(this.employeeCode)){
			this.employeeCode = getCodeByDeviceId(PersistentSharedConfig.getUserId(context));
		}
	}
	
	/**
	 * Clearing the field after cancelling makes a second call do nothing until syncLocationPoint
	 * starts another sync.
	 */
	public void cancelSyncLocationPoint(){
		if(requestHandle != null){
			requestHandle.cancel(true);
			requestHandle = null;
		}
	}
	
	/**
	 * With a network connection, syncs the five listed tables and, in both listener callbacks,
	 * builds the list from the local tables, so the Handler gets data whether the sync succeeded
	 * or failed. Without a connection it builds the list at once on the calling thread and sends
	 * SYNC_DATA_NONET. tableName names the period table (today, week or month) to read counts
	 * from.
	 */
	public void syncLocationPoint(final int type, final String tableName){
		boolean isHasNet = DeviceTools.isNetworkAvailable(context);
		if(isHasNet){
		
			LogApi.getInstance("talnodex/log/").debug(TAG, "syncLocationPoint net true");
			AutoSynczation autosync = new AutoSynczation(context);
			// The returned handle is kept so cancelSyncLocationPoint can stop this sync.
			requestHandle = autosync.initalPart(
				new String[] { TABLE_NAME_TODAY,
						TABLE_NAME_WEEK, TABLE_NAME_MONTH,
						TABLE_NAME_SORT , TABLE_NAME_ORG
					}, new SynchronizedListener() {
					@Override
					public void syncSuccess() {
						// obtainMessage gives a Message already targeted at this handler;
						// sendMessage then queues it on the handler's thread.
						Message msg = handler.obtainMessage();
						if(type == PAGE_POINT_SUMMARY){
							msg.obj = totalSummary(getSummarys(tableName));
						}
						else{
							msg.obj = getGrayPointSort(tableName);
						}
						msg.what = SYNC_DATA_SUCCESS;
						handler.sendMessage(msg);
					}
	
					@Override
					public void syncFailure() {
						Message msg = handler.obtainMessage();
						if(type == PAGE_POINT_SUMMARY){
							msg.obj = totalSummary(getSummarys(tableName));
						}
						else{
							msg.obj = getGrayPointSort(tableName);
						}
						// A failed sync still delivers the list read from the tables as they
						// stand, tagged SYNC_DATA_ERROR instead of SYNC_DATA_SUCCESS.
						msg.what = SYNC_DATA_ERROR;
						handler.sendMessage(msg);
					}
		
				});
		}
		else{
			LogApi.getInstance("talnodex/log/").debug(TAG, "syncLocationPoint net false");
			// Unlike getPoint, this branch does the database reads on the caller's thread before
			// sending.
			Message msg = new Message();
			if(type == PAGE_POINT_SUMMARY){
				msg.obj = totalSummary(getSummarys(tableName));
			}
			else{
				msg.obj = getGrayPointSort(tableName);
			}
			msg.what = SYNC_DATA_NONET;
			handler.sendMessage(msg);

			Statistics.getSync(context, "2");
		}
	}


	/**
	 * Builds the same result as syncLocationPoint without syncing, on a new thread, and tags it
	 * GET_DATA_DB.
	 */
	public void getPoint(final int type, final String tableName){
		new Thread(){
			@Override
			public void run() {
				LogApi.getInstance("talnodex/log/").debug(TAG, "getPoint by db");
				Message msg = new Message();
				if(type == PAGE_POINT_SUMMARY){
					msg.obj = totalSummary(getSummarys(tableName));
				}
				else{
					msg.obj = getGrayPointSort(tableName);
				}
				msg.what = GET_DATA_DB ;
				handler.sendMessage(msg);
			}
		}.start();
		
	}
	
	/**
	 * Returns one VisitAverage per row of the daily-average table in query order, with every value
	 * kept as a string; an empty table gives an empty list.
	 */
	public List<VisitAverage> getVisitAverageList(){
		List<VisitAverage> list = new ArrayList<VisitAverage>();
		
		Cursor cursor = db.query(TABLE_NAME_EVERYDAY, null, null, null, null, null, null);
		if(null != cursor && cursor.getCount() > 0){
			while(cursor.moveToNext()){
				String date = cursor.getString(cursor.getColumnIndex("date"));
				String allVisit = cursor.getString(cursor.getColumnIndex("allVisit"));
				String emplCount = cursor.getString(cursor.getColumnIndex("emplCount"));
				VisitAverage vo = new VisitAverage(date, allVisit, emplCount);
				list.add(vo);
			}
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Builds the direct-member summary of department code with its total row first, on a new
	 * thread, and sends it as GET_DATA_DB.
	 */
	public void getDeptmentSummary(final String code, final String tableName){
		new Thread(){
			@Override
			public void run() {
				LogApi.getInstance("talnodex/log/").debug(TAG, "getPoint by db");
				Message msg = new Message();
				msg.obj = totalSummary(getDeptSummary(code, tableName));
				msg.what = GET_DATA_DB ;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Maps tableName to timeType: the today table to "day", the week table to "week", and any
	 * other name to "month". Only the first matching row of the sort table is read; with no row,
	 * an unfilled VisitPointSort is returned.
	 */
	public VisitPointSort getGrayPointSortInfo(String tableName) {
		LogApi.getInstance("talnodex/log/").debug(TAG, "getGrayPointSortInfo begin");
		String type;
		if(tableName.equals(TABLE_NAME_TODAY)){
			type = "day";
		}
		else if(tableName.equals(TABLE_NAME_WEEK)){
			type = "week";
		}
		else{
			type = "month";
		}
		VisitPointSort vo = new VisitPointSort();
		Cursor cursor = db.query(TABLE_NAME_SORT, null, "timeType=?",
				new String[]{type}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				vo.setEnterpriseAvgRate(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_EAVG_RATE)));
				// TextUtils.isEmpty is true for null or "", so a missing industry rate becomes
				// "0"; the other fields are copied as stored.
				vo.setIndustryAvgRate(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_IAVG_RATE)))?
						"0":cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_IAVG_RATE)));
				vo.setEntRank(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_ENT_RANK)));
				vo.setEntTotal(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_ENT_TOTAL)));
			}
			cursor.close();
		}
		return vo;
	}

	/*
	 * get the current department`s employee visit point and department visit point
	 */
	private List<VisitSummaryTable> getSummarys(String tableName) {
		// Returns an empty list when no organization row has employeeCode. For an owner the list
		// is every direct member of the owner's parent node; for anyone else it is one row for the
		// user, with employeeCount 1.
		List<VisitSummaryTable> list = new ArrayList<VisitSummaryTable>();
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_CODE + "=?", 
				new String[]{employeeCode}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				VisitSummaryTable vo;
				// Example: an owner whose row has parentCode D gets one row per child of D, the
				// owner's own row among them.
				if(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISOWNER)).equals(DEPARTMENT_OWNER)){
					list = getDeptSummary(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE)), tableName);
				}
				else{
					vo = new VisitSummaryTable();
					vo.setCode(employeeCode);
					vo.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
					vo.setType(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE)));
					vo.setEmployeeCount(1);
					// queryPerSumary already fills "---" when the period table has no row for the
					// code.
					VisitSummaryTable point = queryPerSumary(vo.getCode(), tableName);
					if(point != null){
						vo.setVisitPoint(point.getVisitPoint());
						vo.setAllDay(point.getAllDay());
					}
					else{
						vo.setVisitPoint(POINT_VALUE_NULL);
						vo.setAllDay(POINT_VALUE_NULL);
					}
					list.add(vo);
				}
				
			}
			cursor.close();
		}
		
		return list;
	}
	
	/*
	 * get the summary of every direct member of the given department
	 */
	public List<VisitSummaryTable> getDeptSummary(String code, String tableName){
		List<VisitSummaryTable> list = new ArrayList<VisitSummaryTable>();
		// Each child row gets counts from querySumByCode and an employeeCount equal to the number
		// of employees anywhere under it, or 1 for a single employee.
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_PARENTCODE + "=?", new String[]{code}, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				VisitSummaryTable vo = new VisitSummaryTable();
				String type = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE));
				String ccode = cursor.getString(cursor.getColumnIndex(
						OrgColnum.COLNUM_CODE));
				VisitSummaryTable point = querySumByCode(ccode, tableName, type);
				if(point != null){
					vo.setVisitPoint(point.getVisitPoint());
					vo.setAllDay(point.getAllDay());
				}
				else{
					vo.setVisitPoint(POINT_VALUE_NULL);
					vo.setAllDay(POINT_VALUE_NULL);
				}
				vo.setCode(ccode);
				vo.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
				vo.setType(type);
				if(type.equals(DEPARTMENT)){
					vo.setEmployeeCount(getDeptNumber(ccode));
				}
				else{
					vo.setEmployeeCount(1);
				}
				list.add(vo);
			}
			cursor.close();
		}
		return list;
	}

	
	/**
	 * Departments (isEmployee "0") are summed recursively over their subtree; every other type is
	 * a single lookup in tableName.
	 */
	private VisitSummaryTable querySumByCode(String code, String tableName, String type) {
		return type.equals(DEPARTMENT)?queryDeptSummary(code, tableName):
			queryPerSumary(code, tableName);
	}


	/*
	 * get the employee code by device id
	 */
	public String getCodeByDeviceId(String deviceId){
		// Returns the code of the first organization row with this deviceId, or "" when none
		// matches.
		String code ="";
		Cursor cursor = db.query(TABLE_NAME_ORG, null, "deviceId=?", new String[]{deviceId}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				code = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return code;
	}
	
	/*
	 * sum up the visit points of a department recursively over its members
	 */
	private VisitSummaryTable queryDeptSummary(String code, String tableName) {
		// Recursion stops at nodes with no children: a department with no members sums an empty
		// list and so gets "---" for both fields.
		VisitSummaryTable vo = null;
		List<VisitSummaryTable> list = new ArrayList<VisitSummaryTable>();
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_PARENTCODE + "=?", new String[]{code}, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				VisitSummaryTable sum = new VisitSummaryTable();
				// A child department is replaced by its own recursive sum, so each level's totals
				// include every employee beneath it who has data.
				if(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE)).equals(DEPARTMENT)){
					sum = queryDeptSummary(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)), tableName);
				}
				else{
					sum = queryPerSumary(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)), tableName);
				}
				// Code and name are set from the organization row because the summed or looked-up
				// object carries only counts.
				sum.setCode(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)));
				sum.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
				list.add(sum);
			}
			vo = summation(list);
			cursor.close();
		}
		return vo;
	}

	/*
	 * get the specify employee visit point
	 */
	private VisitSummaryTable queryPerSumary(String code, String tableName) {
		// Takes the first row of tableName with this code; with no row, both fields become "---".
		VisitSummaryTable vo = new VisitSummaryTable();
		Cursor cursor = db.query(tableName, null, "code=?", new String[]{code}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				vo.setVisitPoint(cursor.getString(cursor.getColumnIndex(TableColnum.COLNUM_VISITPOINT)));
				vo.setAllDay(cursor.getString(cursor.getColumnIndex(TableColnum.COLNUM_VISITDAYS)));
			}
			else{
				vo.setVisitPoint(POINT_VALUE_NULL);
				vo.setAllDay(POINT_VALUE_NULL);
			}
			cursor.close();
		}
		return vo;
	}
	
	
	/**
	 * The same summary as the PAGE_POINT_SUMMARY path, returned directly with no thread or
	 * Message.
	 */
	public List<VisitSummaryTable> getTotalSummary(String tableName){
		return totalSummary(getSummarys(tableName));
	}
	
	/*
	 * sort the list and put a total row (employee count, allVisit, allWorkDay) at the top
	 */
	private List<VisitSummaryTable> totalSummary(List<VisitSummaryTable> list){
		// Sorting happens before the total row is inserted, so the total stays at index 0; the
		// list passed in is changed in place and returned.
		Collections.sort(list, new SummaryPointComparator());
		VisitSummaryTable total = summation(list);
		VisitSummaryTable vo = new VisitSummaryTable();
		// The total row has no code; its type is DEPARTMENT_OWNER and its name a fixed label.
		vo.setType(DEPARTMENT_OWNER);
		vo.setEmployeeCount(total.getEmployeeCount());
		vo.setVisitPoint(total.getVisitPoint());
		vo.setAllDay(total.getAllDay());
		vo.setName("合计");
		list.add(0, vo);
		return list;
	}
	
	/**
	 * Example: entries (30 visits, 20 days), ("---", "---") and (10, 20), each with employeeCount
	 * 1, give employeeCount 3, countPoint 2, total 40 and allday 40, so the result is "40" and
	 * "40". An empty string counts as 0; any other non-numeric text throws NumberFormatException
	 * from parseInt.
	 */
	private VisitSummaryTable summation(List<VisitSummaryTable> list){
		VisitSummaryTable vo = new VisitSummaryTable();
		if(null == list || list.size() == 0){
			vo.setVisitPoint(POINT_VALUE_NULL);
			vo.setAllDay(POINT_VALUE_NULL);
			vo.setEmployeeCount(0);
			return vo;
		}
		int total = 0;
		int allday = 0;
		int count = 0;
		int countPoint = list.size();
		for (VisitSummaryTable sum : list) {
			// An entry missing either field still adds its employee count, but not its visits or
			// days, and it lowers countPoint.
			if(sum.getVisitPoint().equals(POINT_VALUE_NULL) || sum.getAllDay().equals(POINT_VALUE_NULL)){
				count += sum.getEmployeeCount();
				countPoint--;
			}
			else{
				count += sum.getEmployeeCount();
				total = total+Integer.parseInt(sum.getVisitPoint().equals("")?"0":sum.getVisitPoint());
				allday = allday + Integer.parseInt(sum.getAllDay().equals("")?"0":sum.getAllDay());
			}
		}
		vo.setEmployeeCount(count);
		// If every entry was missing, or the days sum to 0, both fields become "---" even when
		// visits were summed; employeeCount is kept either way.
		if(countPoint > 0 && allday > 0){
			vo.setVisitPoint(String.valueOf(total));
			vo.setAllDay(String.valueOf(allday));
		}
		else{
			vo.setVisitPoint(POINT_VALUE_NULL);
			vo.setAllDay(POINT_VALUE_NULL);
		}
		return vo;
	}
	
	
	/*
	 * visit points of all employees, sorted in descending order
	 */
	private List<VisitPoint> getGrayPointSort(String tableName) {
		// Produces one VisitPoint for each organization row with isEmployee "1", with "---" when
		// the period table has no row for it, then sorts the list with GrayPointComparator.
		List<VisitPoint> list = new ArrayList<VisitPoint>();
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_ISEMPLOYEE + "=?", new String[]{EMPLOYEE}, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				// Ordered by allVisit, so when a code has several rows the first one in that order
				// is used.
				Cursor pointCursor = db.query(tableName, null, TableColnum.COLNUM_CODE + "=?", 
					new String[]{cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE))}, null, null, TableColnum.COLNUM_VISITPOINT);
				if(pointCursor != null){
					VisitPoint vo = new VisitPoint();
					if(pointCursor.moveToFirst()){
						vo.setVisitPoint(pointCursor.getString(pointCursor.getColumnIndex(TableColnum.COLNUM_VISITPOINT)));
					}
					else{
						vo.setVisitPoint(POINT_VALUE_NULL);
					}
					vo.setCode(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)));
					// The same object comes back with name, parentCode and department path filled
					// in.
					vo = getNameAndDeptByCode(vo);
					list.add(vo);
					pointCursor.close();
				}
			}
			cursor.close();
		}
		Collections.sort(list, new GrayPointComparator());
		return list;
	}
	
	/**
	 * Leaves name, parentCode and department unset when no organization row has the code.
	 */
	private VisitPoint getNameAndDeptByCode(VisitPoint vo) {
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_CODE + "=?", new String[]{vo.getCode()}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				vo.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
				vo.setParentCode(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE)));
				vo.setDepartment(getDeptName(vo.getParentCode()));
			}
			cursor.close();
		}
		return vo;
	}
	/*
	 * get the string of parent dept for PointSortList
	 */
	private String getDeptName(String parentCode) {
		// The list is collected from the nearest node upward, so reading it backwards gives a
		// top-first path. Example: parentCode 5 (name Sales, parent 2) above node 2 (name Region,
		// parent "-1") collects [Sales, Region] and returns "Region/Sales"; an unknown code gives
		// "".
		String deptName = "";
		List<String> list = new ArrayList<String>();
		getDeptNameByCode(list, parentCode);
		for(int i = list.size()-1; i >= 0; i--){
			deptName += list.get(i);
			if( i != 0){
				deptName += "/";
			}
		}
		return deptName;
	}
	
	/*
	 * collect the names of the dept and all its parent depts for pointSortList
	 */
	private void getDeptNameByCode(List<String> list, String code){
		// The walk ends when a node's parentCode equals STACK_TOP or when a code has no
		// organization row.
		LogApi.getInstance("talnodex/log/").debug(TAG, "getDeptNameByCode begin code = " + code);
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_CODE + "=?", new String[]{code}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				list.add(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
				String parentCode = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE));
				if(!parentCode.equals(STACK_TOP)){
					getDeptNameByCode(list, parentCode);
				}
			}
			cursor.close();
		}
		LogApi.getInstance("talnodex/log/").debug(TAG, "getDeptNameByCode end code = " + code);
	}

	/**
	 * Counts every non-department row in the subtree. Example: a department with two employees and
	 * a sub-department of three returns 5; an empty department returns 0.
	 */
	private int getDeptNumber(String code) {
		int deptNumber = 0;
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_PARENTCODE+"=?", new String[]{code}, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				if(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE)).
						equals(DEPARTMENT)){
					deptNumber += getDeptNumber(cursor.getString(cursor.getColumnIndex(
							OrgColnum.COLNUM_CODE)));
				}
				else{
					deptNumber++;
				}
			}
			cursor.close();
		}
		return deptNumber;
	}
	
	/**
	 * Reads lastupdatetime for tableName from the sync records table and formats it as "MM-dd";
	 * with no record it returns "---". A stored value has to parse as a long.
	 */
	public String getLastUpdatetime(final String tableName){
		String time = "";
		Cursor c = db.query("tsclient_records", null, "tablename=?", new String[]{tableName}, null, null, null);
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				time = c.getString(c.getColumnIndex("lastupdatetime"));
			}
		}
		if(c!=null){
			c.close();
		}
		return (time.equals("")?"---":
				DeviceTools.getDate(Long.parseLong(time),"MM-dd"));
	}
	
	
	/**
	 * For STACK_TOP it returns the name of the first node whose parent is the top; for any other
	 * code, the name of that node itself; "" when nothing matches.
	 */
	public String getCurrentDeptName(String code){
		String deptName = "";
		Cursor cursor;
		if(code.equals(STACK_TOP)){
			cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_PARENTCODE + "=?", new String[]{code}, null, null, null);
		}
		else{
			cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_CODE + "=?", new String[]{code}, null, null, null);
		}
		if(cursor != null){
			if(cursor.moveToFirst()){
				deptName = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME));
			}
			cursor.close();
		}
		return deptName;
	}
	
	/**
	 * Returns the parentCode of the row with this code, not its name, or "" when no row matches.
	 */
	public String getCurrentName(String code){
		String deptName = "";
		Cursor cursor = db.query(TABLE_NAME_ORG, null, OrgColnum.COLNUM_CODE + "=?", new String[]{code}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				deptName = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE));
			}
			cursor.close();
		}
		return deptName;
	}
	
	/** An empty visit count sorts as 0. */
	private static String orZero(String visitPoint) {
		return visitPoint.equals("") ? "0" : visitPoint;
	}

	/*
	 * down sorting visit Point
	 */
	class GrayPointComparator implements Comparator{
		@Override
		public int compare(Object lhs, Object rhs) {
			// Order: numeric counts from high to low, with "" read as 0, then "---" last. Example:
			// "12", "---", "30", "" sort as "30", "12", "", "---".
			VisitPoint p1 = (VisitPoint)lhs;
			VisitPoint p2 = (VisitPoint)rhs;
			int ret = 0;
			// Identical strings, two "---" included, compare equal here.
			if(!p1.getVisitPoint().equals(p2.getVisitPoint())){
				if(p1.getVisitPoint().equals(POINT_VALUE_NULL) && !p2.getVisitPoint().equals(POINT_VALUE_NULL)){
					return 1;
				}
				else if(p2.getVisitPoint().equals(POINT_VALUE_NULL) && !p1.getVisitPoint().equals(POINT_VALUE_NULL)){
					return -1;
				}
				else if (Integer.parseInt(orZero(p1.getVisitPoint())) < Integer.parseInt(orZero(p2.getVisitPoint()))) {
					ret = 1;
				} else if (Integer.parseInt(orZero(p1.getVisitPoint())) != Integer.parseInt(orZero(p2.getVisitPoint()))) {
					ret = -1;
				}
			}
			return ret;
		}
	}
	
	/*
	 * down sorting visit Point per employee and point
	 */
	class SummaryPointComparator implements Comparator{
		@Override
		public int compare(Object lhs, Object rhs) {
			// Ranks by visits per working day, highest first, with "---" visits last; 20 visits
			// over 10 days (2.0) comes before 30 over 20 (1.5).
			VisitSummaryTable p1 = (VisitSummaryTable)lhs;
			VisitSummaryTable p2 = (VisitSummaryTable)rhs;
			int ret = 0;
			// The result is 0 only when both visits and days match as strings.
			if(!p1.getVisitPoint().equals(p2.getVisitPoint()) || !p1.getAllDay().equals(p2.getAllDay())){
				if(p1.getVisitPoint().equals(POINT_VALUE_NULL) && !p2.getVisitPoint().equals(POINT_VALUE_NULL)){
					return 1;
				}
				else if(p2.getVisitPoint().equals(POINT_VALUE_NULL) && !p1.getVisitPoint().equals(POINT_VALUE_NULL)){
					return -1;
				}
				else {
					// Passing p2 first reverses the order to highest first. allDay is parsed
					// without orZero; a day count of 0 gives Infinity, or NaN for 0 over 0, and
					// Float.compare puts both above every finite rate, so such rows sort first.
					ret = Float.compare(Float.parseFloat(orZero(p2.getVisitPoint()))/Float.parseFloat(p2.getAllDay()),
							Float.parseFloat(orZero(p1.getVisitPoint()))/Float.parseFloat(p1.getAllDay()));
				}
			}
			return ret;
			
		}
		
	}
}
