/*
 * Builds the data for the first-page customer-visit line chart: a 30-point series of daily average
 * visits ending yesterday, plus header texts for the month average and for yesterday. Callers pass
 * in a month summary table and a list of daily VisitAverage records. setVisitAverageList indexes
 * the records by their yyyy-MM-dd date, and createXYListData walks the 30-day window, turning each
 * day into an XY point. Gaps inside the window set a flag that makes the yesterday texts show
 * "---" instead of numbers. In demo mode the constructor fills the series from a fixed array.
 */
package com.talnodex.report.firstpage;

import android.graphics.Color;

import com.talnodex.config.Config;
import com.talnodex.customer.dao.VisitAverage;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.report.view.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstPageCustomerVisitReportItemData implements FirstPageReportLineItemData{

	/**
	 * 显示数据的天数
	 */
	private static final int SHOW_DATA_DAY_COUNT = 30;

	
	private VisitSummaryTable monthTable; // 月拜访数据
	/**
	 * Daily records as last passed in. The yesterday texts read the last entry of this list.
	 */
	private List<VisitAverage> visitAverageList;
	/**
	 * Current month, 1 to 12, computed once when the object is constructed.
	 */
	private int month;
	/**
	 * Chart points, one per day of the window, rebuilt by each non-empty setVisitAverageList.
	 * getXYList hands out this same list.
	 */
	private List<XY> xyList = new ArrayList<XY>();
	/**
	 * Set by createXYListData when a day after a present first day has no record. It switches the
	 * yesterday texts to "---".
	 */
	private boolean hasUncertainData;
	
	// 假数据
	private static int[] values = {90,130,150,210,213,90,225,135,168,96,270,160,100,80,150,120,90,150,210,220,150,180,210,150,160,90,220,98,120,113};

	public FirstPageCustomerVisitReportItemData() {
		// Demo mode seeds the series in the constructor. A later setVisitAverageList call can
		// replace it.
		if (Config.isDemo()) {
			createFakeVisitAverageList();
		}
		
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
	    cal.setTime(now);
		
		// 下面计算得到当月的月份
	    month = cal.get(Calendar.MONTH) + 1;
	}
	
	public void setMonthTable(VisitSummaryTable monthTable) {
		this.monthTable = monthTable;
	}
	
	private String getFormattedDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}
	
	/**
	 * Pairs each of the 30 array values with a date, starting 30 days ago. Each date gets the same
	 * day count of 29, so every fake point is value/29 rounded to one decimal, e.g. 90/29 = 3.103
	 * gives 3.1.
	 */
	public void createFakeVisitAverageList() {
		String allDays = "29";
		ArrayList<VisitAverage> visitAverageList = new ArrayList<VisitAverage>();
		Calendar cal = getCalendaBeforeDayOfCount(SHOW_DATA_DAY_COUNT);
		for (int i = 0; i < SHOW_DATA_DAY_COUNT; i++) {
			
			Date date = cal.getTime();
			String dateString = getFormattedDate(date);
			VisitAverage visitAverage = new VisitAverage(dateString, String.valueOf(values[i]), allDays);
			visitAverageList.add(visitAverage);

			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		setVisitAverageList(visitAverageList);
		
	}
	
	/**
	 * Returns midnight of the day showDateDayCount days before today. With 30 on the 31st of a
	 * 31-day month, that is the 1st of the same month.
	 */
	private Calendar getCalendaBeforeDayOfCount(int showDateDayCount) {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// 首先，得到显示的基准点，也就是30天前的cal
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, -showDateDayCount);
		return cal;
	}
	
	public void setVisitAverageList(List<VisitAverage> visitAverageList) {
		this.visitAverageList = visitAverageList;
		
		// A null or empty list is still stored, but the previous chart points and the uncertainty
		// flag stay as they were.
		if (visitAverageList == null || visitAverageList.size() <= 0) {
			return;
		}
		
		xyList.clear();

		// When two records share a date, the later one in the list wins.
		Map<String, VisitAverage> dateToVisitAverageMap = new HashMap<String, VisitAverage>();
		for (VisitAverage visitAverage : visitAverageList) {
			String date = visitAverage.getDate();
			dateToVisitAverageMap.put(date, visitAverage);
		}
		
		createXYListData(dateToVisitAverageMap);
	}
	
	public void createXYListData(Map<String, VisitAverage> dateToVisitAverageMap) {
		
		hasUncertainData = false;
		Calendar cal = getCalendaBeforeDayOfCount(SHOW_DATA_DAY_COUNT);
		
		// Once the first day is missing this stays false for the whole loop, so no day is then
		// marked uncertain. When the first day is present, every later gap is marked.
		boolean hasFirstData = true;
		// 循环显示最近30天的数据
		for (int i = 0; i < SHOW_DATA_DAY_COUNT; i++) {
			Date date = cal.getTime();
			String dateString = getFormattedDate(date);
			VisitAverage visitAverage = dateToVisitAverageMap.get(dateString);
			
			XY xy = new XY();
			// The label is the last two characters of the yyyy-MM-dd string, which is the
			// zero-padded day of month.
			xy.x = dateString.substring(dateString.length() - 2, dateString.length());

			if (visitAverage == null) {
				xy.y = 0;
				if (i == 0) {
					// 如果第一个数据为null，那么第一天就不需要绘制块为不确定数据
					hasFirstData = false;
				}
				if (hasFirstData) {
					xy.isUncertainData = true;
					hasUncertainData = true;//这个全局变量的目的是为了后面的sum和averaget也显示不确定。
				}
				
			} else {
				// Each y is visits divided by days, rounded to one decimal. An unparseable record
				// yields "0.0" and plots as zero.
				String averageVisit = getAverageVisit(visitAverage.getAllVisit(), visitAverage.getAllDay());
				xy.y = Float.parseFloat(averageVisit);
			}
			xyList.add(xy);
			
			cal.add(Calendar.DAY_OF_MONTH, 1);//data从30天前开始+1天，循环结束就是昨天
		}

		
	}
	
	@Override
	public String getTitle() {
		return "客户拜访";
	}

	@Override
	public String getLeftText1() {
		// The value part is empty when setMonthTable was never called, because the table overload
		// returns "" for null.
		return new StringBuilder().append(month).append("月人均拜访:").append(getAverageVisit(monthTable)).toString();
	}

	@Override
	public String getLeftText2() {
		String yesterdayAllVisit = "0";
		if (hasUncertainData) {
			yesterdayAllVisit = "---";
		} else if (visitAverageList != null && visitAverageList.size() > 0) {
			// Treats the last list entry as yesterday, so the list is expected in date order
			// ending yesterday.
			VisitAverage yesterdayVisitAverage = visitAverageList.get(visitAverageList.size() - 1);
			yesterdayAllVisit = yesterdayVisitAverage.getAllVisit();
		}
		return "昨日总拜访:" + yesterdayAllVisit;
	}

	@Override
	public String getRightNumber() {
		String result;
		// Three outcomes: "---" when the window had a gap, yesterday's rounded average from the
		// last entry, or "0.0" when there is no list.
		if (hasUncertainData) {
			result = "---";
		} else if (visitAverageList != null && visitAverageList.size() > 0) {
			VisitAverage yesterdayVisitAverage = visitAverageList.get(visitAverageList.size() - 1);
			result = getAverageVisit(yesterdayVisitAverage.getAllVisit(), yesterdayVisitAverage.getAllDay());
		} else {
			result = "0.0";
		}
		return result;
	}
	
	private String getAverageVisit(VisitSummaryTable table) {
		String result;
		if (table == null) {
			result = "";
		} else { // 月拜访总次数除以天数
			String visitPoint = table.getVisitPoint();
			String allDayString = table.getAllDay();
			result = getAverageVisit(visitPoint, allDayString);
		}
		return result;
	}
	
	private String getAverageVisit(String visitPoint, String allDayString) {
		// Null inputs count as 0, zero days give 0.0, and any unparseable number leaves this
		// default. Example: visits "29" and days "3" give 29/3 = 9.667; times 10 that rounds to
		// 97, and divided by 10 it gives 9.7.
		String result =  "0.0";
		try {
			float allVisit = 0f;
			if (visitPoint != null) {
				allVisit = Float.parseFloat(visitPoint);
			}

			float allDay = 0f;
			if (allDayString != null) {
				allDay = Float.parseFloat(allDayString);
			}
			
			float averageVisit=0f;
			if (allDay != 0) {
				averageVisit = (Math.round(allVisit / allDay * 10) / 10.0f);//四舍五入保留一位小数
			}
			result = String.valueOf(averageVisit);
		} catch (NumberFormatException e) {
			
		}
		return result;
	}
	
	@Override
	public String getRightText() {
		return "昨日人均拜访";
	}

	@Override
	public List<XY> getXYList() {
		return xyList;
	}

	@Override
	public int getItemType() {
		return ChartItem.TYPE_FIRSTPAGE_CUSTOMER_VISIT_REPORT;
	}

	@Override
	public int getColor() {
		return Color.parseColor("#3f8dd5");
	}

	@Override
	public boolean isFill() {
		return false;
	}

	@Override
	public ValueFormatter getValueFormatter() {
		return new CurrentValueFormatter();
	}
	
	private class CurrentValueFormatter implements ValueFormatter {

		@Override
		public String getFormattedValue(float value) {
			// One decimal for the chart value labels, e.g. 9.67 becomes "9.7". String.format uses
			// the default locale.
			return String.format("%.1f", value);
		}

	}



}
