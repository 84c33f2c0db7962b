/*
 * Reads visit statistics from a local organization table and from per-period visit tables, and
 * passes the results to a caller's Handler as Message objects. Department figures are derived by
 * walking the parentCode tree recursively and summing visit and work-day counts. Summary lists are
 * then sorted by visits per day and get a total row in front. Employee lists carry a department
 * path instead. The employee code resolved in the constructor decides which part of the tree a
 * summary shows, and each load path reports with its own message code.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.dao.VisitPoint;
import com.talnodex.dao.VisitPointSort;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.http.RequestHandle;
import com.talnodex.log.Logger;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisitPointHandler{

	private Context context;
	private Handler handler;

	private DbHelper database = null;
	private RequestHandle syncTask = null;

	/**
	 * Resolved once at construction. It may be "", and then buildSummaryList matches no
	 * organization row and returns an empty list.
	 */
	private String employeeCode;

	public VisitPointHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		database = DbHelper.getInstance(context);
		
		initEmployeeCode(this.context);
	}
	
	/**
	 * The stored preference wins; the device-id lookup runs only when it is empty. Calling this
	 * again refreshes the code used by later summaries.
	 */
	public void initEmployeeCode(Context context) {
		PreferenceHelper pref = PreferenceHelper.getInstance(context);
		employeeCode = pref.getString("employeeCode");
		if ("".equals(employeeCode)) {
			employeeCode = getCodeByDeviceId(UserSession.getDeviceId(context));
		}
	}
	
	/**
	 * Drops the reference after cancelling, so repeated calls do nothing until syncLocationPoint
	 * starts a new sync.
	 */
	public void cancelSync(){
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
	}

	/**
	 * code is passed where a visit table name is expected. Online, the five tables are synced
	 * first, and on success or failure local data is read and sent with a message code that tells
	 * the outcomes apart. userType 1 gets department summaries with a total row; any other value
	 * gets the employee list.
	 */
	public void syncLocationPoint(final int userType,final String code) {
		if (NetworkUtil2.isNetworkAvailable(context)) {
			Logger.debug("VisitHandler", "syncLocationPoint net true");
			syncTask = new DataSyncManager(this.context).syncInitial(
					new String[] {	"ixnofen_today_visit_tb",
									"ixnofen_week_visit_tb",
									"ixnofen_month_visit_tb",
									"ixnofen_visit_sort_tb", 
									"v30_md_organization"}, new SyncListener() {

						@Override
						public void onSyncSuccess() {
							Message msg = handler.obtainMessage();
							if (userType == 1) {
								msg.obj = addTotalRow(buildSummaryList(code));
							} else {
								msg.obj = getEmployeePoints(code);
							}
							msg.what = 1048592;
							handler.sendMessage(msg);
						}

						@Override
						public void onSyncFailure() {
							Message msg = handler.obtainMessage();
							if (userType == 1) {
								msg.obj = addTotalRow(buildSummaryList(code));
							} else {
								msg.obj = getEmployeePoints(code);
							}
							msg.what = 1048594;
							handler.sendMessage(msg);
						}
					});
		} else {
			// Offline, the database reads run synchronously on the calling thread, a third message
			// code is used, and the sync is reported to the statistics uploader.
			Logger.debug("VisitHandler", "syncLocationPoint net false");
			Message msg = new Message();
			if (userType == 1) {
				msg.obj = addTotalRow(buildSummaryList(code));
			} else {
				msg.obj = getEmployeePoints(code);
			}
			msg.what = 1048595;
			handler.sendMessage(msg);
			
			StatisticsUploader.reportSync(context, "2");
		}
	}

	/**
	 * Same data selection as syncLocationPoint but without syncing, run on a new thread;
	 * sendMessage delivers the result to the Handler's thread.
	 */
	public void loadPointsFromDb(final int userType,final String code) {
		Thread thread = new Thread() {
			public void run() {
				Logger.debug("VisitHandler", "getPoint by db");
				Message msg = new Message();
				if (userType == 1) {
					msg.obj = addTotalRow(buildSummaryList(code));
				} else {
					msg.obj = getEmployeePoints(code);
				}
				msg.what = 1048596;
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Summarises the children of an arbitrary node pcode, such as a department being drilled into.
	 * It shares loadPointsFromDb's message code.
	 */
	public void loadPointsForCode(final String pcode,final String table) {
		Thread thread = new Thread() {
			public void run() {
				Logger.debug("VisitHandler", "getPoint by db");
				Message msg = new Message();
				msg.obj = addTotalRow(getSummaryTables(pcode,table));
				msg.what = 1048596;
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Maps the table name to the sort table's timeType: today's table to day, week's to week, and
	 * any other name to month. Only the first matching row is read, and an empty industry average
	 * becomes "0".
	 */
	public VisitPointSort getGrayPointSortInfo(String visitTable) {
		Logger.debug("VisitHandler", "getGrayPointSortInfo begin");

		String timeType = "month";
		if (visitTable.equals("ixnofen_today_visit_tb")) {
			timeType = "day";
		} else if (visitTable.equals("ixnofen_week_visit_tb")) {
			timeType = "week";
		}
		VisitPointSort sortInfo = new VisitPointSort();
		Cursor cursor = database.query("ixnofen_visit_sort_tb", null, "timeType=?", new String[] { timeType }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sortInfo.setEnterpriseAvgRate(cursor.getString(cursor.getColumnIndex("enterpriseAvgRate")));
				sortInfo.setIndustryAvgRate(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("industryAvgRate"))) ? "0" : cursor.getString(cursor.getColumnIndex("industryAvgRate")));
				sortInfo.setEntRank(cursor.getString(cursor.getColumnIndex("entRank")));
				sortInfo.setEntTotal(cursor.getString(cursor.getColumnIndex("entTotal")));
			}
			cursor.close();
		}

		return sortInfo;
	}
	
	/**
	 * If the employee's row has isOwner "1", the result is every node under the employee's parent,
	 * the employee included. Otherwise it is a single row for the employee with employeeCount 1.
	 */
	private List<VisitSummaryTable> buildSummaryList(String table){
		List<VisitSummaryTable> deptNames = new ArrayList<VisitSummaryTable>();
		Cursor cursor = database.query("v30_md_organization", null, "code=?", new String[] { employeeCode}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if(cursor.getString(cursor.getColumnIndex("isOwner")).equals("1")){
					deptNames = getSummaryTables(cursor.getString(cursor.getColumnIndex("parentCode")),table);
				}else{
					VisitSummaryTable myselfPoint = new VisitSummaryTable();
					myselfPoint.setCode(employeeCode);
					myselfPoint.setName(cursor.getString(cursor.getColumnIndex("name")));
					myselfPoint.setType(cursor.getString(cursor.getColumnIndex("isEmployee")));
					myselfPoint.setEmployeeCount(1);
					
					VisitSummaryTable summaryTable = getVisitSummaryByCode(myselfPoint.getCode(), table);
					if (summaryTable != null) {
						myselfPoint.setVisitPoint(summaryTable.getVisitPoint());
						myselfPoint.setAllDay(summaryTable.getAllDay());
					} else {
						myselfPoint.setVisitPoint("---");
						myselfPoint.setAllDay("---");
					}
					deptNames.add(myselfPoint);
				}
			}
			cursor.close();
		}
		return deptNames;
	}

	/**
	 * Builds one row per direct child of code. A department's figures are the recursive sum over
	 * its subtree, and its employeeCount counts employees anywhere below it. An employee's figures
	 * come straight from the visit table.
	 */
	public List<VisitSummaryTable> getSummaryTables(String code, String table) {
		List<VisitSummaryTable> summList = new ArrayList<VisitSummaryTable>();
		Cursor cursor = database.query("v30_md_organization", null, "parentCode=?", new String[] { code }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				VisitSummaryTable summaryTable = new VisitSummaryTable();
				String type = cursor.getString(cursor.getColumnIndex("isEmployee"));
				String scode = cursor.getString(cursor.getColumnIndex("code"));

				VisitSummaryTable st = pickSummary(scode, table, type);
				if (st != null) {
					summaryTable.setVisitPoint(st.getVisitPoint());
					summaryTable.setAllDay(st.getAllDay());
				} else {
					summaryTable.setVisitPoint("---");
					summaryTable.setAllDay("---");
				}
				summaryTable.setCode(scode);
				summaryTable.setName(cursor.getString(cursor.getColumnIndex("name")));
				summaryTable.setType(type);
				
				if (type.equals("0")) {
					summaryTable.setEmployeeCount(countEmployees(scode));
				} else {
					summaryTable.setEmployeeCount(1);
				}

				summList.add(summaryTable);
			}
			cursor.close();
		}

		return summList;
	}

	// Departments ("0") are aggregated recursively, employees are read directly
	private VisitSummaryTable pickSummary(String scode, String table, String type) {
		return type.equals("0") ? aggregateDeptSummary(scode, table)
								: getVisitSummaryByCode(scode, table);
	}
	
	public String getCodeByDeviceId(String deviceId) {
		Cursor csr = database.query("v30_md_organization", null, "deviceId=?", new String[] { deviceId }, null, null, null);
		String code = "";
		if (csr != null && csr.moveToFirst()) {
			code = csr.getString(csr.getColumnIndex("code"));
		}

		if (csr != null)
			csr.close();

		return code;
	}
	
	/**
	 * Recursively sums the figures of every descendant. Example: employees at 10/5 and 6/3 plus an
	 * empty subdepartment give 16 visits and 8 days. Returns null only when the query yields no
	 * cursor.
	 */
	private VisitSummaryTable aggregateDeptSummary(String code, String table) {
		VisitSummaryTable st = null;

		List<VisitSummaryTable> list = new ArrayList<VisitSummaryTable>();
		Cursor csr = database.query("v30_md_organization", null, "parentCode=?", new String[] { code }, null, null, null);
		if (csr != null) {
			while (csr.moveToNext()) {
				VisitSummaryTable tb = new VisitSummaryTable();
				if (csr.getString(csr.getColumnIndex("isEmployee")).equals("0")) {
					tb = aggregateDeptSummary(csr.getString(csr.getColumnIndex("code")), table);
				} else {
					tb = getVisitSummaryByCode(csr.getString(csr.getColumnIndex("code")), table);
				}
				tb.setCode(csr.getString(csr.getColumnIndex("code")));
				tb.setName(csr.getString(csr.getColumnIndex("name")));
				list.add(tb);
			}
			st = sumSummaries(list);
			csr.close();
		}
		return st;
	}
	
	/**
	 * Takes allVisit and allWorkDay from the first row for code, or "---" for both when no row
	 * exists. The result is never null.
	 */
	private VisitSummaryTable getVisitSummaryByCode(String code, String table) {
		VisitSummaryTable sem = new VisitSummaryTable();

		Cursor cursor = database.query(table, null, "code=?", new String[] { code }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sem.setVisitPoint(cursor.getString(cursor.getColumnIndex("allVisit")));
				sem.setAllDay(cursor.getString(cursor.getColumnIndex("allWorkDay")));
			} else {
				sem.setVisitPoint("---");
				sem.setAllDay("---");
			}
			cursor.close();
		}

		return sem;
	}
	
	
	/**
	 * The total row is inserted at index 0 after sorting, so it always leads the list, and its
	 * type is set to "1". An exception while sorting, for example parsing an empty count string,
	 * is printed, and the rows keep whatever order the sort left.
	 */
	private List<VisitSummaryTable> addTotalRow(List<VisitSummaryTable> list) {
		try {
			Collections.sort(list, new SummaryRateComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		VisitSummaryTable sem = sumSummaries(list);
		VisitSummaryTable total = new VisitSummaryTable();
		total.setType("1");
		total.setEmployeeCount(sem.getEmployeeCount());
		total.setVisitPoint(sem.getVisitPoint());
		total.setAllDay(sem.getAllDay());
		total.setName("合计");
		list.add(0,total);
		return list;
	}
	
	/**
	 * Every row adds its employee count, but only rows with data in both fields add visits and
	 * days; empty strings count as 0. Example: (10, 5, 1 employee), (---, ---, 2), (6, 3, 1) give
	 * 4 employees, 16 visits and 8 days. If no row had data or the summed days are 0, both figures
	 * are "---".
	 */
	private VisitSummaryTable sumSummaries(List<VisitSummaryTable> list) {
		VisitSummaryTable vsum = new VisitSummaryTable();

		if (list == null || list.size() == 0) {
			vsum.setVisitPoint("---");
			vsum.setAllDay("---");

			vsum.setEmployeeCount(0);
			return vsum;
		} else {
			int enums = list.size();
			int employeeCount = 0;
			int visitPoint = 0;
			int allDay = 0;
			for (VisitSummaryTable st : list) {
				if (!(st.getVisitPoint().equals("---") || st.getAllDay().equals("---"))) {
					employeeCount += st.getEmployeeCount();
					visitPoint += Integer.parseInt(st.getVisitPoint().equals("") ? "0" : st.getVisitPoint());
					allDay += Integer.parseInt(st.getAllDay().equals("") ? "0" : st.getAllDay());

				} else {
					employeeCount += st.getEmployeeCount();
					enums -= 1;
				}
			}
			vsum.setEmployeeCount(employeeCount);

			if (enums > 0 && allDay>0) {
				vsum.setVisitPoint(String.valueOf(visitPoint));
				vsum.setAllDay(String.valueOf(allDay));
			} else {
				vsum.setVisitPoint("---");
				vsum.setAllDay("---");
			}
			return vsum;
		}
	}
	
	/**
	 * Lists every employee in the organization table, regardless of employeeCode. Each takes the
	 * first visit row for its code in allVisit order, or "---" when none exists. An employee whose
	 * visit query returns no cursor is left out.
	 */
	private List<VisitPoint> getEmployeePoints(String visitTable){
		List<VisitPoint> vpList = new ArrayList<VisitPoint>();
		Cursor cursor = database.query("v30_md_organization", null, "isEmployee=?",new String[] {"1"}, null, null, null);
		Cursor csr = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				csr = database.query(visitTable, null, "code=?", new String[]{cursor.getString(cursor.getColumnIndex("code"))},null,null,"allVisit");

				if (csr != null){
					VisitPoint vp = new VisitPoint();
					if (csr.moveToFirst()) {
						vp.setVisitPoint(csr.getString(csr.getColumnIndex("allVisit")));
					} else {
						vp.setVisitPoint("---");
					}
					vp.setCode(cursor.getString(cursor.getColumnIndex("code")));
					vpList.add(fillPointInfo(vp));
					csr.close();
				}
			}
			cursor.close();
		}
		Collections.sort(vpList, new PointRateComparator());

		return vpList;
	}
	
	/**
	 * With no organization row, the point keeps only its code and visit count.
	 */
	private VisitPoint fillPointInfo(VisitPoint vp) {
		Cursor cursor = database.query("v30_md_organization", null, "code=?", new String[] { vp.getCode() }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				vp.setName(cursor.getString(cursor.getColumnIndex("name")));
				vp.setParentCode(cursor.getString(cursor.getColumnIndex("parentCode")));
				vp.setDepartment(buildDeptPath(vp.getParentCode()));
			}
			cursor.close();
		}
		return vp;
	}
	
	/**
	 * Names are collected from the node upward and then joined in reverse. Example: Sales under
	 * North under HQ (HQ's parent is "-1") gives "HQ/North/Sales", and an unknown code gives "".
	 */
	private String buildDeptPath(String code) {
		List<String> deptNames = new ArrayList<String>();
		collectDeptNames(deptNames,code);
		int tmpPostion = deptNames.size() - 1;
		String name = "";
		for (int i = tmpPostion; i >= 0; i--) {
			name += deptNames.get(i);
			if (i != 0) {
				name += "/";
			}
		}
		return name;
	}
	
	// Walks up the organization tree until the root ("-1") is reached
	private void collectDeptNames(List<String> res,String code) {
		Logger.debug("VisitHandler", "getDeptNameByCode begin code = " + code);
		Cursor csr = database.query("v30_md_organization", null, "code=?", new String[] { code }, null, null, null);
		if (csr != null) {
			if (csr.moveToFirst()) {
				res.add(csr.getString(csr.getColumnIndex("name")));
				String pcode = csr.getString(csr.getColumnIndex("parentCode"));
				// The node whose parent is "-1" is still added before the walk stops, so its name
				// starts the path.
				if (!pcode.equals("-1")) {
					collectDeptNames(res,pcode);
				}
			}
			csr.close();
		}
		Logger.debug("VisitHandler", "getDeptNameByCode end code = " + code);
	}
	
	/**
	 * Descends into child departments, so a department with no employees anywhere below it counts
	 * 0.
	 */
	private int countEmployees(String code) {
		int num = 0;
		Cursor cursor = database.query("v30_md_organization", null, "parentCode=?",new String[] { code }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getString(cursor.getColumnIndex("isEmployee")).equals("0")) {
					num += countEmployees(cursor.getString(cursor.getColumnIndex("code")));
				} else {
					num++;
				}
			}
			cursor.close();
		}
		return num;
	}
	
	/**
	 * Parses lastupdatetime with Long.parseLong and formats it as MM-dd. No row or an empty value
	 * gives "---".
	 */
	public String getTableUpdateDate(String table) {
		Cursor csr = database.query("tsclient_records", null, "tablename=?", new String[] { table }, null, null, null);
		String date = "";
		if (csr != null && csr.getCount() > 0) {
			if (csr.moveToFirst()) {
				date = csr.getString(csr.getColumnIndex("lastupdatetime"));
			}
		}
		if (csr != null)
			csr.close();
		if (date.equals(""))
			return "---";
		else
			return NetworkUtil2.formatDate(Long.parseLong(date), "MM-dd");
	}
	
	/**
	 * For "-1", returns the name of the first top-level node (parentCode "-1"); otherwise returns
	 * that node's own name, or "" when nothing matches.
	 */
	public String getOrgName(String code) {
		String res = "";
		Cursor cursor = null;

		if (code.equals("-1")) {
			cursor = database.query("v30_md_organization", null, "parentCode=?", new String[] { code }, null, null, null);
		} else {
			cursor = database.query("v30_md_organization", null, "code=?", new String[] { code }, null, null, null);
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				res = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		}
		return res;
	}

	public String getParentCode(String code) {
		String pcode = "";
		Cursor cursor = database.query("v30_md_organization", null, "code=?", new String[] { code }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				pcode = cursor.getString(cursor.getColumnIndex("parentCode"));
			}
			cursor.close();
		}
		return pcode;
	}
	
	// Higher visit counts first, entries without data ("---") last
	class PointRateComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			int res = 0;
			VisitPoint vp1 = (VisitPoint) o1;
			VisitPoint vp2 = (VisitPoint) o2;

			// Equal strings, including two "---" values, compare as 0, and an empty count is read
			// as 0 visits.
			if(!vp1.getVisitPoint().equals(vp2.getVisitPoint())){
				if(vp1.getVisitPoint().equals("---")&&!vp2.getVisitPoint().equals("---")){
					res = 1;
				}else if(vp2.getVisitPoint().equals("---")&&!vp1.getVisitPoint().equals("---")){
					res = -1;
				}else{
					int p1 = Integer.parseInt(vp1.getVisitPoint().equals("") ? "0" : vp1.getVisitPoint());
					int p2 = Integer.parseInt(vp2.getVisitPoint().equals("") ? "0" : vp2.getVisitPoint());
					res = Integer.compare(p2, p1);
				}
			}
			return res;
		}
		
	}
	
	// Higher visits per work day first, entries without data ("---") last
	class SummaryRateComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			int res = 0;
			VisitSummaryTable vp1 = (VisitSummaryTable)o1;
			VisitSummaryTable vp2 = (VisitSummaryTable)o2;
			// Compares visits per work day unless both visit and day strings match. Example: 10/5 = 2.0
			// sorts before 9/6 = 1.5, and equal visit counts with different days are also compared by rate.
			if(!vp1.getVisitPoint().equals(vp2.getVisitPoint()) || (!vp1.getVisitPoint().equals("---") && !vp1.getAllDay().equals(vp2.getAllDay()))){
				// Two "---" rows never reach this branch, because when visits match the outer test
				// also requires vp1 to have data.
				if(vp1.getVisitPoint().equals("---")&&!vp2.getVisitPoint().equals("---")){
					res = 1;
				}else if(vp2.getVisitPoint().equals("---")&&!vp1.getVisitPoint().equals("---")){
					res = -1;
				}else{
					res = Float.compare(Float.parseFloat(vp2.getVisitPoint())/Float.parseFloat(vp2.getAllDay()), Float.parseFloat(vp1.getVisitPoint())/Float.parseFloat(vp1.getAllDay()));
				}
			}
			return res;
		}
		
	}
}
