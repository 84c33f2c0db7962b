package com.talnodex.report.firstpage;

import com.talnodex.exreport.view.workexecute.WorkExecute;
import com.talnodex.exreport.view.workexecute.WorkExecuteStatus;
import com.talnodex.util.cache.DiskCache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the figures of the report cards from the disk cache, where the report home answer is
 * kept one entry per service name (the JSON text of that service's rows), and plugin reports
 * under "ReportPlugin_" + plugin id. Missing or unreadable entries give zero figures.
 */
public class ReportDataLoader {

	private final FirstPageHelper store;

	private int todayLocationVisits;
	private int todayCollections;
	private String averageDailyCollections = "---";
	private String averageVisits = "0";
	private String todayVisits = "0";
	private CustomerStatsProvider customerStats;
	private List<WorkExecute> workExecuteData = new ArrayList<WorkExecute>();
	private int[] workExecuteStats = new int[3];
	private String workExecuteDetail;
	private int[] customerVisitedData;
	private List<String[]> visitRankData = new ArrayList<String[]>();
	private List<String[]> newCustomerRankData = new ArrayList<String[]>();

	public ReportDataLoader(FirstPageHelper store) {
		this.store = store;
	}

	public FirstPageHelper getStore() {
		return store;
	}

	/** Reloads every figure from the cache; run it off the main thread. */
	public synchronized void loadData() {
		loadLocation();
		loadVisits();
		loadCustomers();
		loadWorkExecute();
		loadCustomerVisited();
		visitRankData = readRank("visitRank");
		newCustomerRankData = readRank("v43CustomerAddRankReport");
	}

	private static String readCache(String key) {
		Serializable value = DiskCache.readFile(key);
		return value == null ? null : value.toString();
	}

	/** The rows of a service: its cached array, or the "data" array of its cached object. */
	private static JSONArray readRows(String key) {
		String text = readCache(key);
		if (text == null) {
			return new JSONArray();
		}
		try {
			text = text.trim();
			if (text.startsWith("[")) {
				return new JSONArray(text);
			}
			JSONObject object = new JSONObject(text);
			JSONArray rows = object.optJSONArray("data");
			if (rows == null) {
				rows = object.optJSONArray("rankItems");
			}
			if (rows == null) {
				rows = new JSONArray();
				rows.put(object);
			}
			return rows;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static int toInt(String value) {
		try {
			return (int) Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private void loadLocation() {
		// v40ReportLocation: one row per employee, status 0 blue, 1 red (both located), 2 gray.
		JSONArray status = readRows("v40ReportLocation");
		int located = 0;
		for (int i = 0; i < status.length(); i++) {
			JSONObject row = status.optJSONObject(i);
			String s = row == null ? null : row.optString("status");
			if ("0".equals(s) || "1".equals(s)) {
				located++;
			}
		}
		todayLocationVisits = located;
		todayCollections = status.length();

		// locationToday: one row per organisation with its gray point (percent).
		JSONArray rates = readRows("locationToday");
		float sum = 0;
		int n = 0;
		for (int i = 0; i < rates.length(); i++) {
			JSONObject row = rates.optJSONObject(i);
			String gray = row == null ? "" : row.optString("grayPoint");
			try {
				sum += Float.parseFloat(gray);
				n++;
			} catch (NumberFormatException e) {
				// "---" or empty: no figure for this row
			}
		}
		averageDailyCollections = n == 0 ? "---" : String.format("%.1f%%", sum / n);
	}

	private void loadVisits() {
		// visitAverageV40: per day of the month its visits and the employees (allVisit, allDay),
		// the last one being today.
		JSONArray days = readRows("visitAverageV40");
		int visits = 0;
		int personDays = 0;
		for (int i = 0; i < days.length(); i++) {
			JSONObject row = days.optJSONObject(i);
			visits += row == null ? 0 : toInt(row.optString("allVisit"));
			personDays += row == null ? 0 : toInt(row.optString("allDay"));
		}
		averageVisits = String.format("%.1f", personDays == 0 ? 0f : visits / (float) personDays);
		JSONObject last = days.optJSONObject(days.length() - 1);
		todayVisits = last == null ? "0" : last.optString("allVisit", "0");
	}

	private void loadCustomers() {
		// v40CustRptService: totals, V40CustRptMonthIncrseaseService: this month's increase; rows
		// carry the level (or organisation) code and a count.
		CustomerStatsProvider stats = new CustomerStatsProvider();
		JSONArray totals = readRows("v40CustRptService");
		for (int i = 0; i < totals.length(); i++) {
			JSONObject row = totals.optJSONObject(i);
			if (row != null) {
				stats.putTotal(row.optString("code"), toInt(row.optString("count")));
			}
		}
		JSONArray increases = readRows("V40CustRptMonthIncrseaseService");
		for (int i = 0; i < increases.length(); i++) {
			JSONObject row = increases.optJSONObject(i);
			if (row != null) {
				stats.putIncrease(row.optString("code"), toInt(row.optString("count")));
			}
		}
		customerStats = totals.length() == 0 && increases.length() == 0 ? null : stats;
	}

	private void loadWorkExecute() {
		String text = readCache("workExecuteTodayV433");
		List<WorkExecute> list = new ArrayList<WorkExecute>();
		if (text != null) {
			text = text.trim();
			list = WorkExecute.parseWorkExecuteList(text.startsWith("[") ? "{\"data\":" + text + "}" : text);
		}
		// every employee of the distribution counts, located or not (the list keeps located ones)
		int[] counts = new int[3];
		JSONObject first = readRows("workExecuteTodayV433").optJSONObject(0);
		JSONArray where = first == null ? null : first.optJSONArray("workExecuteDistribution");
		for (int i = 0; where != null && i < where.length(); i++) {
			WorkExecuteStatus type = WorkExecuteStatus.fromCode(toInt(where.optJSONObject(i).optString("type")));
			counts[type == WorkExecuteStatus.EXECUTED ? 0 : type == WorkExecuteStatus.LEAVE ? 2 : 1]++;
		}
		workExecuteData = list;
		workExecuteStats = counts;
		int all = counts[0] + counts[1] + counts[2];
		workExecuteDetail = all == 0 ? "今日暂无工作执行数据" : "今日执行率：" + (counts[0] * 100 / all) + "%";
	}

	private void loadCustomerVisited() {
		JSONArray rows = readRows("v43CustomerVisitReport");
		JSONObject first = rows.optJSONObject(0);
		customerVisitedData = first == null ? null
				: new int[] { toInt(first.optString("visitedNum")), toInt(first.optString("totalNum")) };
	}

	private static List<String[]> readRank(String key) {
		List<String[]> result = new ArrayList<String[]>();
		JSONArray rows = readRows(key);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && !"合计".equals(row.optString("name"))) {
				result.add(new String[] { row.optString("name"), row.optString("value") });
			}
		}
		return result;
	}

	public int getTodayLocationVisits() {
		return todayLocationVisits;
	}

	public int getTodayCollections() {
		return todayCollections;
	}

	public String getAverageDailyCollections() {
		return averageDailyCollections;
	}

	public String getAverageVisits() {
		return averageVisits;
	}

	public String getTodayVisits() {
		return todayVisits;
	}

	public CustomerStatsProvider getCustomerStats() {
		return customerStats;
	}

	public List<WorkExecute> getWorkExecuteData() {
		return workExecuteData;
	}

	public int[] getWorkExecuteStats() {
		return workExecuteStats;
	}

	public String getWorkExecuteDetail() {
		return workExecuteDetail;
	}

	public String getPluginReport(String pluginId) {
		return readCache("ReportPlugin_" + pluginId);
	}

	public int[] getCustomerVisitedData() {
		return customerVisitedData;
	}

	public List<String[]> getVisitRankData() {
		return visitRankData;
	}

	public List<String[]> getNewCustomerRankData() {
		return newCustomerRankData;
	}
}
