/*
 * Builds location-point summary rows for a report. Each row holds blue, red and gray values for a
 * department or an employee, and a total row goes first. The input is a map of points keyed by
 * organization code plus the application's organization tree. The constructor loads the current
 * employee code and, for owners, points the filter at that person's department. syncLocationPoints
 * refreshes the local point tables and then sends a handler message, after which callers read data
 * through buildSummary, buildSummaryFor or getGrayPointSort. Department rows recurse down the tree
 * and combine leaf values as weighted averages.
 */
package com.talnodex.report.module.location;

import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.GrayPointSort;
import com.talnodex.dao.SummaryTable;
import com.talnodex.entity.LocationPoint;
import com.talnodex.exreport.dao.Organization;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LocationSumController {
	private ReportSift sift;
	private Handler handler;

	/**
	 * Handle of the running sync, kept only so cancelSync can stop it; the offline path leaves it
	 * unchanged.
	 */
	private RequestHandle syncTask;
	private DbHelper database = null;
	private String employeeCode;

	public LocationSumController(Handler handler, ReportSift sift) {
		this.handler = handler;
		this.sift = sift;
		database = DbHelper.getInstance(SOSApplication.getInstance());
		initSift();
	}

	/**
	 * Without a filter, a default ReportSift is created and no code is set on it. For owners the
	 * code becomes the department found for the employee, and the employee code is kept if none is
	 * found; rows are then built per child of that department. For everyone else rows are built
	 * for the employee alone.
	 */
	private void initSift() {
		loadEmployeeCode();
		if (sift != null) {
			sift.code = employeeCode;
			if (sift.isOwner) {
				Organization codeEM = MenuBuilder.findDepartment(sift.code,
						SOSApplication.getInstance().getOrganizations());
				if (codeEM != null) {
					sift.code = codeEM.getCode();
					sift.department = codeEM.getName();
				}
				sift.isDept = true;
				sift.isOwner = true;
			} else {
				sift.isDept = false;
				sift.isOwner = false;
			}
		} else {
			sift = new ReportSift();
		}
	}

	public ReportSift getSift() {
		return sift;
	}

	/**
	 * Success, failure and the offline case all send the same message code, so in every branch the
	 * handler is told to go on and read whatever is in the local tables. The offline path also
	 * reports a sync statistic instead of starting a task.
	 */
	public void syncLocationPoints() {
		if (NetworkUtil2.isNetworkAvailable(SOSApplication.getInstance())) {
			// 有网络，进行同步
			Logger.debug("LocationSumController", "syncLocationPoint net true");
			syncTask = new DataSyncManager(SOSApplication.getInstance()).syncInitial(
					new String[] { "ixnofen_today_point_tb",
							"ixnofen_week_point_tb", "ixnofen_month_point_tb",
							"ixnofen_graypoint_sort_tb",
							"v30_md_organization" }, new SyncListener() {
						@Override
						public void onSyncSuccess() {
							handler.sendEmptyMessage(1048592);
						}

						@Override
						public void onSyncFailure() {
							handler.sendEmptyMessage(1048592);
						}
					});
		} else {
			// 无网络，直接进行降级
			Logger.debug("LocationSumController", "syncLocationPoint net false");
			handler.sendEmptyMessage(1048592);
			StatisticsUploader.reportSync(SOSApplication.getInstance(), "2");
		}
	}

	/**
	 * Does nothing if no sync was started or it has already finished.
	 */
	public void cancelSync() {
		if (syncTask != null && !syncTask.isFinished())
			syncTask.cancel(true);
	}

	/**
	 * Only an empty stored value triggers the lookup from the current user and the organization
	 * tree; a null value is kept as it is.
	 */
	private void loadEmployeeCode() {
		employeeCode = PreferenceHelper.getInstance(SOSApplication.getInstance()).getString(
				"employeeCode");
		if ("".equals(employeeCode)) {
			employeeCode = MenuBuilder.findEmployeeCode(UserSession
					.getCurrentUser(SOSApplication.getInstance()),
					SOSApplication.getInstance().getOrganizations());
		}
	}

	/**
	 * Chooses the department breakdown or the single-employee breakdown from the filter set up in
	 * initSift; both return rows sorted by gray point with the total row first.
	 */
	public ArrayList<SummaryTable> buildSummary(HashMap<String, LocationPoint> points) {
		ArrayList<SummaryTable> list = null;
		if (sift.isDept) {
			list = summarizeDept(points, sift.code, SOSApplication
					.getInstance().getOrganizations());
		} else {
			list = summarizeByStaff(points, sift.code, SOSApplication
					.getInstance().getOrganizations());
		}
		return list;
	}

	private ArrayList<SummaryTable> summarizeDept(
			HashMap<String, LocationPoint> points, String code,
			List<Organization> organizations) {
		ArrayList<SummaryTable> infoList = collectChildren(code, points,
				organizations);
		return appendTotal(infoList);
	}

	private ArrayList<SummaryTable> summarizeByStaff(
			HashMap<String, LocationPoint> points, String code,
			List<Organization> organizations) {
		ArrayList<SummaryTable> infoList = collectSummaries(points, code,
				organizations);
		return appendTotal(infoList);
	}

	public ArrayList<SummaryTable> summarizeTimeRange() {
		if ("今日".equals(sift.time)) {
		} else if ("本周".equals(sift.time)) {

		}
		return null;
	}
	
	/**
	 * Any time label other than "今日" or "本周", including null, maps to month. Only the first
	 * matching row is read, and an empty industry average becomes "0". When no row exists, the
	 * returned object keeps its defaults. The cursor is closed either way.
	 */
	public GrayPointSort getGrayPointSort(){
		Logger.debug("LocationSumController", "getGrayPointSortInfo begin");
		String timeType = "";
		if ("今日".equals(sift.time)) {
			timeType = "day";
		} else if ("本周".equals(sift.time)) {
			timeType = "week";
		}else{
			timeType = "month";
		}
		GrayPointSort grayPointSort = new GrayPointSort();
		Cursor cursor = database.query("ixnofen_graypoint_sort_tb", null, "timeType=?", new String[]{timeType},
				null, null, null);
		if(cursor != null && cursor.moveToFirst()){
			grayPointSort.setEnterpriseAvgRate(cursor.getString(cursor.getColumnIndex("enterpriseAvgRate")));
			grayPointSort.setIndustryAvgRate(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("industryAvgRate"))) ? "0" : cursor.getString(cursor.getColumnIndex("industryAvgRate")));
			grayPointSort.setEntRank(cursor.getString(cursor.getColumnIndex("entRank")));
			grayPointSort.setEntTotal(cursor.getString(cursor.getColumnIndex("entTotal")));
		}
		if (cursor!=null) {
			cursor.close();
		}
		return grayPointSort;
	}

	/**
	 * An unknown code gives an empty list. When the organization's isOwner flag is "1", the rows
	 * are the children of its parentCodeAlias node. Otherwise one row is built for the employee
	 * with both counts at 1, holding "---" values when the points map has no entry for the code.
	 */
	private ArrayList<SummaryTable> collectSummaries(
			HashMap<String, LocationPoint> points, String code,
			List<Organization> organizations) {
		ArrayList<SummaryTable> infos = new ArrayList<SummaryTable>();
		Organization organization = MenuBuilder.findByCode(code, organizations);
		if (null != organization) {
			if (organization.getIsOwner().equals("1")) {
				infos = collectChildren(organization.getParentCodeAlias(),
						points, organizations);
			} else {
				SummaryTable sum = new SummaryTable();
				sum.setCode(code);
				sum.setName(organization.getName());
				sum.setType(organization.getIsEmployee());
				sum.setEmployeeCount(1);
				sum.setDenominatorCount(1);
				SummaryTable pointSummary = leafSummary(sum.getCode(), points);
				if (pointSummary != null) {

					sum.setRedPoint(pointSummary.getRedPoint());
					sum.setBluePoint(pointSummary.getBluePoint());
					sum.setGrayPoint(pointSummary.getGrayPoint());
				} else {
					sum.setRedPoint("---");
					sum.setBluePoint("---");
					sum.setGrayPoint("---");
				}
				infos.add(sum);
			}
		}
		return infos;
	}

	/**
	 * Sorts the rows in place before inserting the total at index 0, so the total stays first and
	 * takes no part in the ordering. An empty list yields only a total with "---" values and zero
	 * counts.
	 */
	private ArrayList<SummaryTable> appendTotal(
			ArrayList<SummaryTable> infoList) {
		// 增加排序
		Collections.sort(infoList, new GrayPointComparator());
		// 添加合计数据
		SummaryTable sum = aggregate(infoList);
		String total = "合计";
		SummaryTable s = new SummaryTable();
		s.setType("1");
		s.setEmployeeCount(sum.getEmployeeCount());
		s.setDenominatorCount(sum.getDenominatorCount());
		s.setBluePoint(sum.getBluePoint());
		s.setRedPoint(sum.getRedPoint());
		s.setGrayPoint(sum.getGrayPoint());
		s.setName(total);
		infoList.add(0, s);
		return infoList;
	}

	/**
	 * Rows with "---" in any of the three values add to the employee count but not to the
	 * denominator or the sums, and an empty string counts as 0. Values are weighted by each row's
	 * denominator. For example, one row with blue 40, red 10 and denominator 1 plus another with
	 * blue 20, red 30 and denominator 3 give blue 100/4 = 25.0, red 100/4 = 25.0 and gray
	 * round(100 - 25 - 25) = 50.
	 */
	private SummaryTable aggregate(ArrayList<SummaryTable> points) {
		SummaryTable sum = new SummaryTable();
		if (points == null || points.size() == 0) {
			sum.setBluePoint("---");
			sum.setGrayPoint("---");
			sum.setRedPoint("---");
			sum.setEmployeeCount(0);
			sum.setDenominatorCount(0);
		} else {
			int employeeCount = 0;
			int denominatorCount = 0;
			float blueSum = 0;
			float redSum = 0;
			float graySum = 0;
			for (SummaryTable tabSome : points) {
				employeeCount += tabSome.getEmployeeCount();
				// 计算是否有多少数据参与合计
				if (!tabSome.getGrayPoint().equals("---")
						&& !tabSome.getBluePoint().equals("---")
						&& !tabSome.getRedPoint().equals("---")) {
					denominatorCount = tabSome.getDenominatorCount()
							+ denominatorCount;
					graySum += NumberUtil.toFloat(tabSome
							.getGrayPoint().equals("") ? "0" : tabSome
							.getGrayPoint())
							* tabSome.getDenominatorCount();
					blueSum += NumberUtil.toFloat(tabSome
							.getBluePoint().equals("") ? "0" : tabSome
							.getBluePoint())
							* tabSome.getDenominatorCount();
					redSum += NumberUtil.toFloat(tabSome.getRedPoint()
							.equals("") ? "0" : tabSome.getRedPoint())
							* tabSome.getDenominatorCount();
				}
			}
			sum.setEmployeeCount(employeeCount);
			sum.setDenominatorCount(denominatorCount);

			// Gray is 100 minus the weighted blue and red averages, rounded to a whole number,
			// while blue and red keep their float text form; with no contributing rows all three
			// become "---".
			if (denominatorCount > 0) {
				sum.setBluePoint(String.valueOf(blueSum * 1.0f
						/ denominatorCount));
				sum.setGrayPoint(String.valueOf(Math.round(100 * 1.0f
						- blueSum * 1.0f
						/ denominatorCount - redSum * 1.0f
						/ denominatorCount)));
				sum.setRedPoint(String.valueOf(redSum * 1.0f / denominatorCount));
			} else {
				sum.setBluePoint("---");
				sum.setGrayPoint("---");
				sum.setRedPoint("---");
			}
		}

		return sum;
	}

	/**
	 * Builds one row per direct child. A department child (type "0") gets its recursive summary, a
	 * recursive employee count and the denominator from that summary, which counts the employees
	 * below it with complete values. An employee child gets 1 for both counts.
	 */
	private ArrayList<SummaryTable> collectChildren(String code,
			HashMap<String, LocationPoint> points, List<Organization> organizations) {
		ArrayList<SummaryTable> sums = new ArrayList<SummaryTable>();
		ArrayList<Organization> children = MenuBuilder.getChildren(code, organizations);
		if (children != null && children.size() > 0) {
			for (Organization item : children) {
				SummaryTable sum = new SummaryTable();
				String childType = item.getIsEmployee();
				String childCode = item.getCode();

				SummaryTable ocus = summaryFor(childCode, points, childType,
						organizations);

				if (ocus != null) {
					sum.setBluePoint(ocus.getBluePoint());
					sum.setRedPoint(ocus.getRedPoint());
					sum.setGrayPoint(ocus.getGrayPoint());
				} else {
					ocus = new SummaryTable();
					sum.setBluePoint("---");
					sum.setRedPoint("---");
					sum.setGrayPoint("---");
				}

				sum.setCode(childCode);
				sum.setName(item.getName());
				sum.setType(childType);
				if (childType.equals("0")) {

					sum.setEmployeeCount(countEmployees(childCode,
							organizations));
					sum.setDenominatorCount(ocus.getDenominatorCount());
				} else {
					sum.setEmployeeCount(1);
					sum.setDenominatorCount(1);
				}
				sums.add(sum);
			}
		}
		return sums;
	}

	/**
	 * Recurses to any depth. Employee children use their own point with both counts at 1, and
	 * department children are summarized first, then everything is combined by aggregate. The
	 * denominator therefore rises through the tree as the number of employees with complete
	 * values. A node without children yields "---" values and zero counts.
	 */
	private SummaryTable summarizeOrganization(
			String code, HashMap<String, LocationPoint> points,
			List<Organization> organizations) {
		SummaryTable sum = new SummaryTable();
		ArrayList<SummaryTable> infos = new ArrayList<SummaryTable>();

		ArrayList<Organization> children = MenuBuilder.getChildren(code, organizations);
		if (children != null && children.size() > 0) {
			for (Organization item : children) {
				SummaryTable info = new SummaryTable();
				if (item.getIsEmployee().equals("0")) {
					info = summarizeOrganization(item.getCode(), points,
							organizations);
					info.setEmployeeCount(countEmployees(item.getCode(),
							organizations));
				} else {
					info = leafSummary(item.getCode(), points);
					info.setEmployeeCount(1);
					info.setDenominatorCount(1);
				}
				info.setCode(item.getCode());
				info.setName(item.getName());
				infos.add(info);
			}
			sum = aggregate(infos);
		} else {
			sum.setBluePoint("---");
			sum.setGrayPoint("---");
			sum.setRedPoint("---");
			sum.setEmployeeCount(0);
			sum.setDenominatorCount(0);
		}

		return sum;
	}

	/**
	 * Counts employee nodes at every depth without counting the department nodes themselves; a
	 * node without children gives 0.
	 */
	private int countEmployees(String code,
			List<Organization> organizations) {
		int size = 0;
		ArrayList<Organization> children = MenuBuilder.getChildren(code,
				organizations);
		if (children != null && children.size() > 0) {
			for (Organization item : children) {
				if (item.getIsEmployee().equals("0")) {
					size += countEmployees(item.getCode(), organizations);
				} else {
					size++;
				}
			}
		}
		return size;
	}

	/**
	 * A code missing from the map gives "---" for all three values, which later keeps the row out
	 * of the weighted totals.
	 */
	private SummaryTable leafSummary(String code,
			HashMap<String, LocationPoint> points) {
		SummaryTable info = new SummaryTable();

		LocationPoint point = points.get(code);
		if (point != null) {
			info.setBluePoint(point.getBluePoint());
			info.setGrayPoint(point.getGrayPoint());
			info.setRedPoint(point.getRedPoint());
		} else {
			info.setBluePoint("---");
			info.setGrayPoint("---");
			info.setRedPoint("---");
		}

		return info;
	}

	/**
	 * Type "0" takes the recursive department summary; any other type is read directly from the
	 * points map.
	 */
	private SummaryTable summaryFor(String code,
			HashMap<String, LocationPoint> points, String type,
			List<Organization> organizations) {
		if (type.equals("0")) {// 视为部门
			return summarizeOrganization(code, points, organizations);
		} else {
			return leafSummary(code, points);
		}
	}

	/**
	 * Orders rows by gray point as a number from high to low, with "---" after any number;
	 * identical strings compare equal.
	 */
	class GrayPointComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			SummaryTable info1 = (SummaryTable) object1;
			SummaryTable info2 = (SummaryTable) object2;
			if (!info1.getGrayPoint().equals(info2.getGrayPoint())) {
				if (info1.getGrayPoint().equals("---")
						&& !info2.getGrayPoint().equals("---"))
					return 1;
				else if (info2.getGrayPoint().equals("---")
						&& !info1.getGrayPoint().equals("---"))
					return -1;
				if (NumberUtil.toFloat(info1
						.getGrayPoint()) < NumberUtil.toFloat(info2.getGrayPoint()))
					return 1;
				else if (NumberUtil.toFloat(info1.getGrayPoint()) == NumberUtil
						.toFloat(info2.getGrayPoint())) {
					return 0;
				} else
					return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Follows the per-staff path but takes the code and organization list from the caller instead
	 * of from the filter and application data.
	 */
	public List<SummaryTable> buildSummaryFor(HashMap<String, LocationPoint> points,
			String code, List<Organization> organizations) {
		ArrayList<SummaryTable> infoList = collectSummaries(points, code,
				organizations);
		return appendTotal(infoList);
	}
}
