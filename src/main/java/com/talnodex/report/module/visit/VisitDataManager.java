/*
 * Turns per-code visit counts (VisitStat values keyed by organization or employee code) into
 * report rows. It also reads the local ranking table and starts a server sync. The constructor
 * looks up the current employee code and rewrites the ReportSift into department or single mode.
 * buildVisitStats then builds either one row per child of the department or the rows for a single
 * code. Group rows come from walking down the organization tree and summing children bottom-up in
 * aggregateStats. sortAndSummarize orders the rows by visits per day and puts a 合计 total row
 * first, and syncData reports back through the Handler given at construction.
 */
package com.talnodex.report.module.visit;

import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.VisitPointSort;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.entity.VisitStat;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.ReportSettings;
import com.talnodex.log.Logger;
import com.talnodex.http.RequestHandle;
import com.talnodex.report.module.ReportSift;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class VisitDataManager{
	
	private DbHelper dbHelper=null;
	private Handler handler;
	private ReportSift sift;
	/**
	 * Filled by loadEmployeeCode and then copied into sift.code by prepareSift.
	 */
	private String employeeCode;
	/**
	 * Handle of the sync started by syncData, kept so cancelSync can stop it; stays null until a
	 * sync starts while online.
	 */
	private RequestHandle syncTask;

	
	/**
	 * prepareSift runs here, so the sift passed in is changed in place, and callers holding it see
	 * the rewritten code and flags.
	 */
	public VisitDataManager(Handler handler, ReportSift sift){
		this.handler=handler;
		this.sift = sift;
		dbHelper = DbHelper.getInstance(SOSApplication.getInstance());
		prepareSift();
	}
	
	/**
	 * 转换sift，为上报Sift做准备
	 */
	private void prepareSift(){
		loadEmployeeCode();
		if (sift != null) {
			// Whatever code the caller put in the sift is replaced by the current employee's code.
			sift.code = employeeCode;
			// An owner is reported at department level: the code and name become those of the
			// department found for the employee, and isDept sends buildVisitStats down the
			// child-row path.
			if (sift.isOwner) {
				Organization org = MenuBuilder.findDepartment(sift.code, SOSApplication.getInstance().getOrganizations());
				sift.code = org.getCode();
				sift.department = org.getName();
				sift.isDept = true;
				sift.isOwner = true;
			} else {
				// Everyone else gets the single-code path with their own employee code.
				sift.isDept = false;
				sift.isOwner = false;
			}
		}
	}

	public ReportSift getSift() {
		return sift;
	}

	private void loadEmployeeCode() {
		// A stored employee code wins; only when it is empty is the session user code mapped to an
		// employee code through the organization list.
		this.employeeCode = PreferenceHelper.getInstance(SOSApplication.getInstance()).getString("employeeCode");
		if (TextUtils.isEmpty(employeeCode)) {
			employeeCode = UserSession.getUserCode(SOSApplication.getInstance());
			employeeCode = MenuBuilder.findEmployeeCode(employeeCode, SOSApplication.getInstance().getOrganizations());
		}
	}

	//=========================================================================
	//计算方法
	//=========================================================================
	public ArrayList<ReportSettings> buildVisitStats(HashMap<String, VisitStat> visitListMap,
			List<Organization> organizations) {
		// Both paths end in sortAndSummarize, so the returned list always starts with the total
		// row, even when no child rows were built.
		return sift.isDept ? buildDeptStats(visitListMap, sift.code, organizations) : buildOwnerStats(visitListMap, sift.code, organizations);
	}

	//获取栅格数据
	private ArrayList<ReportSettings> buildDeptStats(HashMap<String, VisitStat> visitListMap, String code, List<Organization> organizations) {
		
		//获取合计和该组织架构下的个人或组织架构的拜访记录
		ArrayList<ReportSettings> statsList = buildChildStats(code, visitListMap, organizations);
		
		return sortAndSummarize(statsList);
	}
	
	private ArrayList<ReportSettings> buildOwnerStats(HashMap<String, VisitStat> visitListMap, String orgCode, List<Organization> organizations) {

		//获取合计和该组织架构下的个人或组织架构的拜访记录
		ArrayList<ReportSettings> statsList = buildSingleOrgStats(visitListMap, orgCode, organizations);
		
		return sortAndSummarize(statsList);
	}
	
	/**
	 * 根据条件获取拜访表格数据
	 */
	public ArrayList<VisitSummaryTable> getSummaryTable(){
		
		if ("\u6628\u65e5".equals(sift.time)) {
			//昨日  "人均拜访"
		} else if ("\u672c\u5468".equals(sift.time)) {
			//本周  "日人均拜访"
		} else {
			//本月   "日人均拜访"
			
		}
		
		return null;
	}
	
	/**
	 * 获取pareant的子节点的拜访统计
	 */
	public ArrayList<ReportSettings> buildChildStats(String parentCode, HashMap<String, VisitStat> visitListMap, List<Organization> organizations){
		
		// Builds one row per direct child of parentCode. With no children the list is empty, and
		// sortAndSummarize then returns only a dash total row.
		ArrayList<ReportSettings> childList = new ArrayList<>();
		
		ArrayList<Organization> orgList = MenuBuilder.getChildren(parentCode, organizations);
		if (orgList != null && orgList.size() > 0) {
			for (Organization childOrg : orgList) {
				ReportSettings setting = new ReportSettings();
				String isEmployee = childOrg.getIsEmployee();
				String orgCode = childOrg.getCode();
				// buildStatForCode never returns null, so temp is null only for a group with no
				// children; the else branch then gives it a dash row whose Limit is that group's
				// leaf count.
				ReportSettings temp = buildOrgStat(orgCode, visitListMap, isEmployee, organizations);
				if (temp != null) {
					setting.setEndDate(temp.getEndDate());
					setting.setDepartmentId(temp.getDepartmentId());
					setting.setEmployeeId(temp.getEmployeeId());
					setting.setSortOrder(temp.getSortOrder());
					setting.setRegion(temp.getRegion());
					setting.setStatus(temp.getStatus());
					setting.setRemark(temp.getRemark());
					// Limit carries the headcount: 1 for a person, the number of people beneath it
					// for a group.
					setting.setLimit(temp.getLimit());
				} else {
					setting.setEndDate("---");
					setting.setDepartmentId("---");
					setting.setEmployeeId("---");
					setting.setSortOrder("---");
					setting.setRegion("---");
					setting.setStatus("---");
					setting.setRemark("1");
					if (isEmployee.equals("0")) {
						setting.setLimit(countLeafOrgs(orgCode, organizations));
					} else {
						setting.setLimit(1);
					}
				}
				// Keyword holds the code, StartDate the display name and Flag the isEmployee
				// value. VisitSumFormFragment uses Flag "0" to show a headcount after group names.
				setting.setKeyword(orgCode);
				setting.setStartDate(childOrg.getName());
				setting.setFlag(isEmployee);
				
				childList.add(setting);
			}
		}
		
		return childList;
	}
	
	/**
	 * 组装单个组织架构下的拜访统计，包括有下属节点和无下属节点的情况
	 */
	private ArrayList<ReportSettings> buildSingleOrgStats(HashMap<String, VisitStat> visitListMap, String orgCode, List<Organization> organizations){
		ArrayList<ReportSettings> statsList = new ArrayList<ReportSettings>();
		
		// A code that is not in the list gives an empty list.
		Organization org = MenuBuilder.findByCode(orgCode, organizations);
		if(org != null){
			
			if(org.getIsOwner().equals("1")){
				// An owner node is expanded into rows for the children of its parent-alias code;
				// any other node becomes a single row.
				statsList = buildChildStats(org.getParentCodeAlias(), visitListMap, organizations);
			} else{
				//非组织架构,显示单个记录,分人员和组两种情况
				ReportSettings stats = new ReportSettings();
				stats.setKeyword(orgCode);
				stats.setStartDate(org.getName());
				stats.setFlag(org.getIsEmployee());
				// Here the row is read straight from the map by its own code, even for a group,
				// and Limit is fixed at 1 rather than summed from descendants.
				stats.setLimit(1);
				ReportSettings temp = buildStatForCode(stats.getKeyword(), visitListMap);
				if(temp != null){
					stats.setEndDate(temp.getEndDate());
					stats.setDepartmentId(temp.getDepartmentId());
					stats.setEmployeeId(temp.getEmployeeId());
					stats.setSortOrder(temp.getSortOrder());
					stats.setRegion(temp.getRegion());
					stats.setStatus(temp.getStatus());
					stats.setRemark(temp.getRemark());
				} else{
					stats.setEndDate("---");
					stats.setDepartmentId("---");
					stats.setEmployeeId("---");
					stats.setSortOrder("---");
					stats.setRegion("---");
					stats.setStatus("---");
					stats.setRemark("1");
				}
				statsList.add(stats);
			}
		}
		
		return statsList;
	}
	

	/**
	 * 根据flag判断是组织架构还是个人
	 */
	private ReportSettings buildOrgStat(String orgCode, HashMap<String, VisitStat> visitListMap, String isEmployee, List<Organization> organizations){
		ReportSettings stats = null;
		
		// "0" marks a group, which is summed over its subtree; any other value is looked up as a
		// single code.
		if(isEmployee.equals("0")){
			stats = buildGroupStat(orgCode, visitListMap, organizations);
		} else{
			stats = buildStatForCode(orgCode, visitListMap);
		}
		
		return stats;
	}
	
	/**
	 * 包装组织架构的拜访统计
	 */
	private ReportSettings buildGroupStat(String groupCode, HashMap<String, VisitStat> visitListMap, List<Organization> organizations){
		ArrayList<ReportSettings> statsList = new ArrayList<>();
		ReportSettings groupStats = null;
		// Recurses into sub-groups, so a group row sums every person beneath it at any depth.
		// Returns null when the group has no children.
		ArrayList<Organization> orgList = MenuBuilder.getChildren(groupCode, organizations);
		if(orgList != null && orgList.size()>0){
			for(Organization org : orgList){
				ReportSettings temp = new ReportSettings();
				if(org.getIsEmployee().equals("0")){
					//组
					temp=buildGroupStat(org.getCode(), visitListMap, organizations);
				} else{
					//非组织架构
					temp = buildStatForCode(org.getCode(), visitListMap);
				}
				if(temp==null){
					// A childless sub-group becomes a dash row with Limit 0, so it adds nothing to
					// the headcount.
					temp = aggregateStats(null, new ReportSettings());
				}
				String orgCode = org.getCode();
				temp.setKeyword(orgCode);
				
				String orgName = org.getName();
				temp.setStartDate(orgName);
				statsList.add(temp);
			}
			groupStats = new ReportSettings();
			// aggregateStats overwrites this Limit with the sum of the children's Limits. Both
			// values count the people beneath the group.
			groupStats.setLimit(countLeafOrgs(groupCode, organizations));
			groupStats = aggregateStats(statsList, groupStats);
		}
		
		return groupStats;
	}
	

	/**
	 * 根据code获取对应的ReportSetting
	 */
	private ReportSettings buildStatForCode(String orgCode, HashMap<String, VisitStat> visitListMap) {
		// Field meanings: EndDate is visits divided by days, DepartmentId is planned visits,
		// EmployeeId is visits, SortOrder is finished planned visits, Region is visits minus
		// finished, Status is finished over planned as a percent, and Remark is the day count.
		// Example: 30 visits over 5 days with 20 planned and 15 finished gives divide(30, 5), 20,
		// 30, 15, 15 and ratioToPercent of 15/20.
		ReportSettings stats = new ReportSettings();
		VisitStat baseBean = visitListMap.get(orgCode);
		if (baseBean != null) {
			stats.setEndDate(NumberUtil.divide(baseBean.getVisitCount(), baseBean.getDayCount()));
			stats.setDepartmentId(baseBean.getPlanCount());
			stats.setEmployeeId(baseBean.getVisitCount());
			stats.setSortOrder(baseBean.getPlanFinishCount());

			stats.setRegion(NumberUtil.subtract(baseBean.getVisitCount(), baseBean.getPlanFinishCount()));

			stats.setStatus(NumberUtil.ratioToPercent(NumberUtil.divide(baseBean.getPlanFinishCount(), baseBean.getPlanCount())));

			stats.setRemark(baseBean.getDayCount());
		} else {
			// A code missing from the map gets dashes and day count "1"; aggregateStats sees the
			// dashes and leaves the row out of the sums.
			stats.setEndDate("---");
			stats.setDepartmentId("---");
			stats.setEmployeeId("---");
			stats.setSortOrder("---");
			stats.setRegion("---");
			stats.setStatus("---");
			stats.setRemark("1");
		}
		
		// Limit 1 counts this code as one person whether or not it has data.
		stats.setLimit(1);
		
		return stats;
	}
	
	/**
	 * 计算底部子结点数
	 */
	private int countLeafOrgs(String parentCode, List<Organization> organizations) {
		// Counts the non-group entries beneath parentCode at any depth. Example: a group holding
		// two people and a sub-group of three people counts 5, and an empty sub-group adds 0.
		int total = 0;
		ArrayList<Organization> orgList = MenuBuilder.getChildren(parentCode, organizations);
		if(orgList != null && orgList.size()>0){
			for(Organization org : orgList){
				if(org.getIsEmployee().equals("0")){
					total = total + countLeafOrgs(org.getCode(), organizations);
				} else{
					total++;
				}
				
			}
		}
		return total;
	}
	
	/**
	 * 自底向上进行统计
	 */
	private ReportSettings aggregateStats(ArrayList<ReportSettings> list, ReportSettings parent) {
		
		// Null or empty input gives a dash row with Limit 0, the placeholder buildGroupStat uses
		// for a childless sub-group.
		if(list == null || list.size() == 0){
			parent.setEndDate("---");
			parent.setDepartmentId("---");
			parent.setEmployeeId("---");
			parent.setSortOrder("---");
			parent.setRegion("---");
			parent.setStatus("---");
			parent.setRemark("1");
			parent.setLimit(0);
			return parent;
		}
		
		// total starts as the number of children and drops by one for each dash row, so it ends as
		// the number of rows with data.
		int total 			= list.size();
		int limit 			= 0;
		int departmentId 	= 0;
		int employeeId 		= 0;
		int sortOrder 		= 0;
		int region 			= 0;

		String remark = null;
		for(ReportSettings stats : list){
			
			//数据为空时，人数仍计入，但不计入有效条数
			if (stats.getEndDate().equals("---") ||
					stats.getDepartmentId().equals("---") ||
					stats.getEmployeeId().equals("---") ||
					stats.getSortOrder().equals("---") ||
					stats.getRegion().equals("---") ||
					stats.getStatus().equals("---")) {
				// Dash rows still add their Limit, so the headcount passed to NumberUtil.average
				// includes people without data.
				limit += stats.getLimit();
				total--;
				continue;
			}
			
			limit += stats.getLimit();
			
			if (remark == null) {
				remark = stats.getRemark();
			}
			// DepartmentId, EmployeeId, SortOrder and Region are summed; EndDate and Status are
			// recomputed from the sums rather than added.
			departmentId += NumberUtil.toInt( stats.getDepartmentId() );
			
			//拜访总数
			employeeId  += NumberUtil.toInt(stats.getEmployeeId());

			sortOrder   += NumberUtil.toInt(stats.getSortOrder());
			
			region += NumberUtil.toInt(stats.getRegion());
				
		}
		
		// Limit is set even when no child had data, so a dash total still carries the headcount.
		parent.setLimit(limit);
		
		// The day count is taken from the first row with data, so all rows are treated as covering
		// the same days. Visits, day count and headcount are passed to NumberUtil.average.
		if (total > 0) {

			//人均拜访
			parent.setRemark(remark);
			parent.setEndDate(NumberUtil.average(
					String.valueOf(employeeId),
					parent.getRemark(),
					String.valueOf( parent.getLimit() )));
			
			parent.setDepartmentId(String.valueOf(departmentId));
			
			//拜访总数
			parent.setEmployeeId(String.valueOf(employeeId));

			parent.setSortOrder(String.valueOf(sortOrder));
			
			parent.setRegion(String.valueOf(region));
			
			//拜访计划完成率
			parent.setStatus(NumberUtil.ratioToPercent(NumberUtil.divide(parent.getSortOrder(), parent.getDepartmentId())));
		} else {
			
			// No child had data, so the parent becomes a dash row but keeps the Limit set above.
			parent.setEndDate("---");
			parent.setDepartmentId("---");
			parent.setEmployeeId("---");
			parent.setSortOrder("---");
			parent.setRegion("---");
			parent.setStatus("---");
			parent.setRemark("1");
		}

		return parent;
	}
	
	//=========================================================================
	//查询方法
	//=========================================================================
	public VisitPointSort queryPointSort(){

		Logger.log("VisitDataController", "getGrayPointSortInfo begin");

		// Maps the sift time to the table's timeType key; any value other than the two escaped
		// strings is treated as "month".
		String timeType = "\u6628\u65e5".equals(sift.time)?"day":("\u672c\u5468".equals(sift.time)?"week":"month");

		VisitPointSort vpSort = new VisitPointSort();
		// Only the first matching row is read. With no row, or a null cursor, the object is
		// returned with no setter called.
		Cursor cursor = dbHelper.query("ixnofen_visit_sort_tb", null, "timeType=?", new String[]{timeType}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){

				vpSort.setEnterpriseAvgRate(cursor.getString(cursor.getColumnIndex("enterpriseAvgRate")));
				String industryAvgRate = cursor
						.getString(cursor.getColumnIndex("industryAvgRate"));
				// An empty industry average is stored as "0".
				vpSort.setIndustryAvgRate(TextUtils.isEmpty(industryAvgRate) ? "0"
						: cursor.getString(cursor.getColumnIndex("industryAvgRate")));
				vpSort.setEntRank(cursor.getString(cursor.getColumnIndex("entRank")));
				vpSort.setEntTotal(cursor.getString(cursor.getColumnIndex("entTotal")));
			}
			cursor.close();
		}

		return vpSort;
	}


	
	//=========================================================================
	//排序方法
	//=========================================================================
	/**
	 * 首先获取栅格数据, 然后对相关数据进行排序
	 * @param statsList 子栅格
	 * @return 返回合计pos在0位置的list
	 */
	private ArrayList<ReportSettings> sortAndSummarize(ArrayList<ReportSettings> statsList){
		
    	//排序，按照拜访率从大到小顺序
    	Collections.sort(statsList, new RateComparator());
    	
    	ReportSettings tempTotal = new ReportSettings();
    	// The total is computed after sorting and over every child row. aggregateStats fills
    	// tempTotal, which is then copied field by field into a fresh row.
    	aggregateStats(statsList, tempTotal);
    	
    	ReportSettings total = new ReportSettings();
    	// Flag "1" is the non-group value, but VisitSumFormFragment also matches the 合计 name, so
    	// the total still shows its headcount.
    	total.setFlag("1");
    	total.setLimit(tempTotal.getLimit());
    	total.setEndDate(tempTotal.getEndDate());
    	total.setDepartmentId(tempTotal.getDepartmentId());
    	total.setEmployeeId(tempTotal.getEmployeeId());
    	total.setSortOrder(tempTotal.getSortOrder());
    	total.setRegion(tempTotal.getRegion());
    	total.setStatus(tempTotal.getStatus());
    	total.setRemark(tempTotal.getRemark());
    	total.setStartDate("合计");

    	// Index 0 is where VisitSumBarFragment reads the summary, and SummaryComparator keeps it
    	// there if the list is sorted again.
    	statsList.add(0, total);

		return statsList;
	}
	
	
	
    /**
     * 功能：按照周期完成率进行排序
     * 方法说明：由高到低进行排序
     */
    
     public class RateComparator implements Comparator {
    	/**
    	 * Rows with zero visits go after rows with visits, then rows with a zero day count go
    	 * after the rest. The remaining rows sort by visits per day, highest first. Example: 30
    	 * visits over 5 days (6.0) comes before 40 over 8 (5.0).
    	 */
    	public int compare(Object object1, Object object2) {
          ReportSettings p1 = (ReportSettings) object1;
          ReportSettings p2 = (ReportSettings) object2;
          if(NumberUtil.toInt(p1.getEmployeeId()) == 0 && NumberUtil.toFloat(p2.getEmployeeId())>0){
        	  return 1;
          } else if(NumberUtil.toInt(p1.getEmployeeId()) > 0 && NumberUtil.toFloat(p2.getEmployeeId())==0){
        	  return -1;
          } else if(NumberUtil.toInt(p1.getEmployeeId()) == 0 && NumberUtil.toFloat(p2.getEmployeeId())==0){
        	  return 0;
          } else if(NumberUtil.toInt(p1.getRemark()) == 0 && NumberUtil.toFloat(p2.getRemark())>0){
        	  return 1;
          } else if(NumberUtil.toInt(p1.getRemark()) > 0 && NumberUtil.toFloat(p2.getRemark())==0){
        	  return -1;
          } else if(NumberUtil.toInt(p1.getRemark()) == 0 && NumberUtil.toFloat(p2.getRemark())==0){
        	  return 0;
          } else if( "0".equals(p1.getRemark()) || "0".equals(p2.getRemark())) {
        	  return 0;
          }
          double num1 = this.divideRate(p1.getEmployeeId(), p1.getRemark(), 4);
          double num2 = this.divideRate(p2.getEmployeeId(), p2.getRemark(), 4);
          return Double.valueOf(num2).compareTo(Double.valueOf(num1));
       }
       //通用除法，按指定精度保留小数
       public double divideRate(String num1, String num2, int precision){
    	   BigDecimal b1 = new BigDecimal(num1);
    	   BigDecimal b2 = new BigDecimal(num2);
    	   // Rounds HALF_UP to the given scale. Both strings must parse as decimals, and
    	   // BigDecimal.divide throws ArithmeticException on a zero divisor.
    	   return b1.divide(b2, precision, BigDecimal.ROUND_HALF_UP).doubleValue();
       }
    }

    /**
     * Orders a summary list (sortAndSummarize's result): the 合计 row stays first, the other rows
     * follow in RateComparator's order.
     */
    public class SummaryComparator extends RateComparator {
    	public int compare(Object object1, Object object2) {
    		boolean total1 = "合计".equals(((ReportSettings) object1).getStartDate());
    		boolean total2 = "合计".equals(((ReportSettings) object2).getStartDate());
    		// Only a pair with exactly one total row is decided here; two totals or two ordinary
    		// rows fall through to RateComparator.
    		if (total1 != total2) {
    			return total1 ? -1 : 1;
    		}
    		return super.compare(object1, object2);
    	}
    }


	/**
	 * 与服务器数据同步
	 */
	public void syncData() {

		// Online, the five listed tables are synced, and the same message is sent on success and
		// on failure, so the handler only learns that syncing ended. Offline, it gets that message
		// at once and a sync statistic is reported.
		if(NetworkUtil2.isNetworkAvailable(SOSApplication.getInstance())){

			Logger.log("VisitDataController", "syncLocationPoint net true");

			String[] tables = new String[]{"ixnofen_today_visit_tb", "ixnofen_week_visit_tb", "ixnofen_month_visit_tb", "ixnofen_visit_sort_tb", "v30_md_organization"};

			syncTask = new DataSyncManager(SOSApplication.getInstance()).syncInitial(tables, new SyncListener() {

				@Override
				public void onSyncSuccess() {
					//通知同步结束
					handler.sendEmptyMessage(1048592);
				}

				@Override
				public void onSyncFailure() {
					handler.sendEmptyMessage(1048592);
				}

			});

		}
		else{
			Logger.log("VisitDataController", "syncLocationPoint net false");
			handler.sendEmptyMessage(1048592);
			StatisticsUploader.reportSync(SOSApplication.getInstance(),"2");
		}
	}

	public void cancelSync(){
		// Does nothing if no sync was started or the last one already finished.
		if(syncTask != null && !syncTask.isFinished()){
			syncTask.cancel(true);
		}
	}

	
}
