/*
 * Turns one level's date-keyed customer counts into the texts and the 30-point line for the
 * total-customers chart. Setting a non-null map triggers computeData. It reads yesterday's growth
 * and total, sums growth over the current month's elapsed days, and builds the points, flagging
 * gap days. The getters only read those results and show dashes when any gap was flagged.
 */
package com.talnodex.report.firstpage;

import android.graphics.Color;

import com.talnodex.report.view.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class FirstPageAllCustomerReportItemData implements FirstPageReportLineItemData {
    private TreeMap<String,CustomerNum> dateToCusCustomerNumMap;
    private String level;
    private int month;
    private int growthCurrentMonth;
    private int growthYesterday;
    private int totalCustomerNum;
    private boolean hasUncertainData;

    private ArrayList<XY> xyList = new ArrayList<XY>();

    /**
     * A null map is ignored and the previous results stay; the flag is cleared before recomputing.
     */
    public void setDateToCusCustomerNumMap(TreeMap<String,CustomerNum> dateToCusCustomerNumMap){
        if(dateToCusCustomerNumMap != null) {
            this.dateToCusCustomerNumMap = dateToCusCustomerNumMap;
            hasUncertainData = false;
            computeData();
        }
    }

    public void setLevel(String level){
        this.level = level;
    }

    /**
     * Lookups only match when the map's date keys use this same yyyy-MM-dd form.
     */
    private String getFormattedDate(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(date);
    }

    /**
     * 计算各种数据
     */
    public void computeData() {
        // xyList is rebuilt on each call, so it holds 30 points.
        xyList.clear();
        // The map must already be set; each call recomputes from the current clock.
        int showDateDayCount = 30;
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        month = cal.get(Calendar.MONTH) + 1;
        cal.add(Calendar.DAY_OF_MONTH,-1);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        Date yesterday = cal.getTime();
        String yesterdayDate = getFormattedDate(yesterday);
        // If yesterday has no entry, growthYesterday and totalCustomerNum keep their earlier
        // values, which are zero before any hit.
        CustomerNum customerNum = dateToCusCustomerNumMap.get(yesterdayDate);
        if(customerNum != null){
            growthYesterday = customerNum.getIncNum();
            totalCustomerNum = customerNum.getAllNum();
        }
        // Day of month of yesterday. For example, if today is the 10th, dayCount is 9 and the loop
        // below sums incNum from the 9th back to the 1st.
        int dayCount = cal.get(Calendar.DAY_OF_MONTH);

        growthCurrentMonth = 0;
        cal.setTime(now);
        for(int i = 0;i <= dayCount - 1;i++){
            cal.add(Calendar.DAY_OF_MONTH, -1);
            String dateStr = getFormattedDate(cal.getTime());
            customerNum = dateToCusCustomerNumMap.get(dateStr);
            if(customerNum != null)
                growthCurrentMonth += customerNum.getIncNum();
        }


        float customerNumAdd = 0;
        cal.setTime(now);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        // Starts at midnight 30 days ago, so the points cover that day through yesterday.
        cal.add(Calendar.DAY_OF_MONTH, -showDateDayCount);

        float lastY = 0;
        // If the first day has data, later gaps are flagged uncertain; if it has none, no gap in
        // this pass is flagged.
        boolean hasStartUncertainData = true;
        for(int x = 0;x < showDateDayCount;x ++)
        {
            Date date = cal.getTime();
            final String dateStr = getFormattedDate(date);

            customerNum = dateToCusCustomerNumMap.get(dateStr);

            XY xy = new XY();
            // The label is the two-digit day of month, for example 07.
            xy.x = String.format("%02d",cal.get(Calendar.DAY_OF_MONTH));
            if(customerNum != null){
                customerNumAdd = customerNum.getAllNum();
                xy.y = customerNumAdd;
                lastY = customerNumAdd;
            }
            else {
                // A gap repeats the last known total, or 0 before any. Example: 100, missing, 120
                // gives 100, 100 (uncertain), 120.
                xy.y = lastY;
                if(x == 0){
                    hasStartUncertainData = false;
                }
                if(hasStartUncertainData){
                    xy.isUncertainData = true;
                    hasUncertainData = true;
                }
            }

            xyList.add(xy);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public String getTitle() {
        return "客户总量"+"-"+level;
    }

    @Override
    public String getLeftText1() {
        // Any flagged gap hides yesterday's growth and the total behind dashes.
        if(hasUncertainData){
            return "昨日新增客户："+"---";
        }
        return "昨日新增客户："+growthYesterday;
    }

    @Override
    public String getLeftText2() {
        return month+"月新增客户: "+growthCurrentMonth;
    }

    @Override
    public String getRightNumber() {
        if(hasUncertainData){
            return "---";
        }
        return String.valueOf(totalCustomerNum);
    }

    @Override
    public String getRightText() {
        return "总客户数";
    }

    @Override
    public List<XY> getXYList() {
        // Returns the live list, which the next computeData clears and refills.
        return xyList;
    }

    @Override
    public int getItemType() {
        return ChartItem.TYPE_FIRSTPAGE_CUSTOMER_TOTAL;
    }

    @Override
    public int getColor() {
        return Color.parseColor("#e15151");
    }
    @Override
    public boolean isFill() {
        return true;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return new CurrentValueFormatter();
    }
    private class CurrentValueFormatter implements ValueFormatter{

        @Override
        public String getFormattedValue(float value) {
            // Truncates toward zero: 12.9 shows as 12.
            return String.valueOf((int)value);
        }
    }
}
