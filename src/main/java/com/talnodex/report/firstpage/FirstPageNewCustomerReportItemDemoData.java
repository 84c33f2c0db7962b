/*
 * Builds the data for the first-page new-customer line chart of one customer level. The
 * constructor uses CustomerManager to load a map from creation-date millis to customers, then runs
 * compute once; the getters only format the fields that compute fills. The map's latest key stands
 * in for yesterday: its list size is yesterday's growth, the month total sums backward from it,
 * and the 30 chart points end on its day.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;

import com.talnodex.customer.dao.CustomerInfo;
import com.talnodex.customer.manager.CustomerManager;
import com.talnodex.report.view.ValueFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class FirstPageNewCustomerReportItemDemoData implements
		FirstPageReportLineItemData {
	private ArrayList<XY> xyList=new ArrayList<FirstPageReportLineItemData.XY>();

	private TreeMap<Long, ArrayList<CustomerInfo>> createDateUtcTimeToCustomerInfoMap;
	private int month;
	private String levelText;
	private int growthYesterday;
	private int growthCurrentMonth;
	private float growthPerDay;

	public FirstPageNewCustomerReportItemDemoData(Context context,String level,String levelText) {
		CustomerManager customerManager=new CustomerManager(context);
		TreeMap<Long, ArrayList<CustomerInfo>> createDateUtcTimeToCustomerInfoMap=customerManager.getCreateDateUtcTimeToCustomerInfoMapOfLevel(level);
		this.setCreateDateUtcTimeToCustomerInfoMap(createDateUtcTimeToCustomerInfoMap,levelText);
	}

	private void setCreateDateUtcTimeToCustomerInfoMap(
			TreeMap<Long, ArrayList<CustomerInfo>> createDateUtcTimeToCustomerInfoMap, String levelText) {
		this.createDateUtcTimeToCustomerInfoMap=createDateUtcTimeToCustomerInfoMap;
		this.levelText=levelText;
		compute();
	}

	private void compute() {
		// With no customers, the counts and month stay 0 and xyList stays empty, so the line item
		// draws nothing.
		if (this.createDateUtcTimeToCustomerInfoMap.size()==0) {
			return;
		}
		Date now=new Date();
		Calendar cal=Calendar.getInstance();
		cal.setTime(now);
		this.month=cal.get(Calendar.MONTH)+1;
		Long demoYesterday=this.createDateUtcTimeToCustomerInfoMap.lastKey();
		ArrayList<CustomerInfo> customerInfoList=this.createDateUtcTimeToCustomerInfoMap.get(demoYesterday);
		if (customerInfoList==null) {
			this.growthYesterday=0;
		}else {
			this.growthYesterday=customerInfoList.size();
		}
		
		// This is the number of days of the month before today: 9 on the 10th, and 0 on the 1st,
		// when the loop below does not run.
		int yesterdayInt=cal.get(Calendar.DAY_OF_MONTH)-1;
		this.growthCurrentMonth=0;
		cal.setTimeInMillis(demoYesterday);
		// Sums exact-key lookups for the latest key and the days before it, one lookup per elapsed
		// day; on the 10th that is the latest day plus 8 earlier ones.
		for (int i = 0; i <= yesterdayInt-1; i++) {
			Long date=cal.getTimeInMillis();
			ArrayList<CustomerInfo> infoList=this.createDateUtcTimeToCustomerInfoMap.get(date);
			if (infoList!=null) {
				this.growthCurrentMonth+=infoList.size();
			}
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		int showDateDayCount=30;
		
		//begin 设定x轴以一天一天递增的方式计时
		cal.setTimeInMillis(demoYesterday);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Steps back 29 days from that midnight so that the 30 points end on the latest key's day.
		cal.add(Calendar.DAY_OF_MONTH, -(showDateDayCount-1));
		//end
		
		//begin x轴横坐标实际值
		Calendar calForRealDay=Calendar.getInstance();
		calForRealDay.setTime(now);
		// Labels start 30 days before now and so run through yesterday; on the 31st of a 31-day
		// month they read 01 to 30.
		calForRealDay.add(Calendar.DAY_OF_MONTH, -showDateDayCount);
		//end
		
		for (int k = 1; k <= showDateDayCount; k++) {
			Long date=cal.getTimeInMillis();
			ArrayList<CustomerInfo> infoList=this.createDateUtcTimeToCustomerInfoMap.get(date);
			XY xy=new XY();
			xy.x=String.format("%02d", calForRealDay.get(Calendar.DAY_OF_MONTH));
			if (infoList==null) {
				xy.y=0;
			}else {
				xy.y=infoList.size();
			}
			this.xyList.add(xy);
			//无论有没有客户，都必须顺次递增日期，否则时间戳将错乱
			cal.add(Calendar.DAY_OF_MONTH, 1);
			calForRealDay.add(Calendar.DAY_OF_MONTH, 1);
		}
		// This is the average per elapsed day: 18 customers by the 10th gives 18/9 = 2.0. Zero
		// days give 0 instead of dividing by zero.
		if(yesterdayInt==0||this.growthCurrentMonth==0){
			this.growthPerDay=0;
		}else{
			this.growthPerDay=(float)this.growthCurrentMonth/(float)yesterdayInt;
		}
	}

	@Override
	public String getTitle() {
		return "新增客户-"+this.levelText;
	}

	@Override
	public String getLeftText1() {
		// Rounds half-up to one decimal, so 5/3 shows as 1.7.
		float growthPerDayRound=new BigDecimal(this.growthPerDay).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		return (new StringBuilder().append(this.month)).append("月日均增长量:")+String.valueOf(growthPerDayRound);
	}

	@Override
	public String getLeftText2() {
		return (new StringBuilder().append(this.month)).append("月新增客户:")+String.valueOf(this.growthCurrentMonth);
	}

	@Override
	public String getRightNumber() {
		return String.valueOf(this.growthYesterday);
	}

	@Override
	public String getRightText() {
		return "昨日新增客户";
	}

	@Override
	public List<XY> getXYList() {
		return this.xyList;
	}

	@Override
	public int getItemType() {
		return ChartItem.TYPE_FIRSTPAGE_NEWCUSTOMER_REPORT;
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
	
	private class CurrentValueFormatter implements ValueFormatter{

		@Override
		public String getFormattedValue(float value) {
			// Truncates, so a value of 3.9 is labelled 3.
			return String.valueOf((int)value);
		}
		
	}

}
