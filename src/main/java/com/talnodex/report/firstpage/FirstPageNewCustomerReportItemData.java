/*
 * Computes the data for the first-page new-customer line chart from a date-keyed map of daily
 * customer increments. It derives yesterday's increment, the current month's total up to
 * yesterday, the daily average over those days, and a 30-point series ending yesterday.
 * setDateToCusCustomerNumMap stores the map and runs computeData, which fills all of these fields
 * at once; the getters only format them. Gaps inside the 30-day window mark points as uncertain
 * and replace yesterday's figure with "---".
 */
package com.talnodex.report.firstpage;

import android.graphics.Color;

import com.talnodex.report.view.ValueFormatter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class FirstPageNewCustomerReportItemData implements FirstPageReportLineItemData{


	/**
	 * Keys are yyyy-MM-dd strings, the same format getFormattedDate produces for the lookups.
	 */
	private TreeMap<String,CustomerNum> dateToCusCustomerNumMap; //键-日期，值-该日增加的客户数	
	private ArrayList<XY> xyList = new ArrayList<XY>();
	private float growthPerDay = 0.0f; // 月日均客户增长量
	private int growthCurrentMonth = 0; // 月新增客户
	private int growthYesterday = 0; // 昨日新增客户
	/**
	 * Reset by each non-null map and set by computeData when a day after a present first day is
	 * missing.
	 */
	private boolean hasUncertainData;
	private int month; 
	/**
	 * Appended to the title exactly as given.
	 */
	private String level;
	/**
	 * A null map is ignored. Each non-null map replaces the previous 30 points.
	 */
	public void setDateToCusCustomerNumMap(
			TreeMap<String,CustomerNum> dateToCusCustomerNumMap) {
		
		if (dateToCusCustomerNumMap != null) {
			this.dateToCusCustomerNumMap = dateToCusCustomerNumMap;
			hasUncertainData = false;
			computeData();
		}
	}


	@Override
	public int getItemType() {
		return ChartItem.TYPE_FIRSTPAGE_NEWCUSTOMER_REPORT;
	}

	public void setLevel(String level){
		this.level = level;
	}



	private String getFormattedDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}
	
	
	
	/**
	 * 计算新增客户相关的信息
	 */
	public void computeData() {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
	    cal.setTime(now);
		
		// 下面计算得到当月的月份
	    month = cal.get(Calendar.MONTH) + 1;
		
		// Going back one day before reading the day of month makes it the number of days in the
		// month up to yesterday. On the 1st it is the last day of the previous month, and that
		// whole month is then summed.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Date yesterday = cal.getTime();
		
		// 获取昨日的新增客户数
		CustomerNum yesterdayCustomerNum = dateToCusCustomerNumMap.get(getFormattedDate(yesterday));
		// A missing entry for yesterday leaves growthYesterday at its previous value.
		if (yesterdayCustomerNum != null) {
			growthYesterday = yesterdayCustomerNum.getIncNum();
		}
		
		// 昨天是几号
		int yesterdayInt = cal.get(Calendar.DAY_OF_MONTH);
		
		// 遍历数据集，计算当月新增用户
		growthCurrentMonth = 0;
		
		cal.setTime(now);
		
		// 昨天开始
		for(int i=0;i<=yesterdayInt-1;i++){
			// Steps back a day before each lookup, so the dates run from yesterday back to the
			// 1st. With yesterday the 4th, it sums the 4th, 3rd, 2nd and 1st.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			
			Date date = cal.getTime();
			String dateString = getFormattedDate(date);
			CustomerNum customerNum = dateToCusCustomerNumMap.get(dateString);
			if (customerNum != null) {
				growthCurrentMonth += customerNum.getIncNum();
			}
		}
		
		
		// 下面获取要绘制的数据
		int showDateDayCount = 30;
		cal.setTime(now);
		// 首先，得到显示的基准点，也就是30天前的cal
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The window starts at midnight 30 days ago, and its last point is yesterday.
		cal.add(Calendar.DAY_OF_MONTH, -showDateDayCount);
		
		// Once the first day is missing, no gap in the window is marked uncertain. When the first
		// day is present, every later gap is marked.
		boolean hasFirstData = true;
		xyList.clear();
		// 循环显示最近30天的数据
		for (int i = 0; i < showDateDayCount; i++) {
			Date date = cal.getTime();
			String dateString = getFormattedDate(date);
			
			CustomerNum customerNum = dateToCusCustomerNumMap.get(dateString);
			XY xy = new XY();
			// Uses the zero-padded day of month as the x label.
			xy.x = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
			if (customerNum != null) {
				xy.y = customerNum.getIncNum();
			} else {
				xy.y = 0;
				if (i == 0) {
					// 如果第一个数据为null，那么第一天就不需要绘制块为不确定数据
					hasFirstData = false;
				}
				if (hasFirstData) {
					xy.isUncertainData = true;
					hasUncertainData = true;
				}
			}
			
			xyList.add(xy);
			
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// Averages over the days elapsed up to yesterday, e.g. 10 new customers by the 4th gives
		// 2.5. A zero total gives 0.0.
		if(growthCurrentMonth != 0 && yesterdayInt != 0){
			growthPerDay = (float) growthCurrentMonth / yesterdayInt;
		}else{
			growthPerDay = 0.0f;
		}
	}
	
	
	@Override
	public String getTitle() {
		return "新增客户-"+ level;
	}


	@Override
	public String getLeftText1() {
		// 四舍五入保留一位小数
		BigDecimal b = new BigDecimal(growthPerDay);
	    // Rounds half up to one decimal, e.g. 2.25 shows as 2.3.
	    float growthPerDayRound = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		return new StringBuilder().append(month).append("月日均增长量:").append(String.valueOf(growthPerDayRound)).toString();
	}


	@Override
	public String getLeftText2() {
		return new StringBuilder().append(month).append("月新增客户:").append(String.valueOf(growthCurrentMonth)).toString();
	}


	@Override
	public String getRightNumber() {
		// Only yesterday's figure is hidden for gaps. The month texts still show numbers.
		return hasUncertainData ? "---" : String.valueOf(growthYesterday);
	}


	@Override
	public String getRightText() {
		return "昨日新增客户";
	}


	@Override
	public List<XY> getXYList() {
		return xyList;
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
			// Labels are truncated to whole numbers, e.g. 3.9 shows as 3.
			return String.valueOf((int)value);
		}

	}



}
