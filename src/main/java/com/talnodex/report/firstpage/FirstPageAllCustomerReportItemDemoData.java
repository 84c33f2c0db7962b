/*
 * Builds the same total-customers texts and 30-day line as the live item, but from one level's
 * customers grouped by creation time. These are fetched through CustomerManager in the
 * constructor. The latest creation key stands in for yesterday, and both the month sum and the
 * chart window are anchored on it. The axis labels count back from the real current day instead.
 * Everything is computed once per instance, and the getters only read the results.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;

import com.talnodex.customer.dao.CustomerInfo;
import com.talnodex.customer.manager.CustomerManager;
import com.talnodex.report.view.ValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirstPageAllCustomerReportItemDemoData implements FirstPageReportLineItemData {
    private String leveText;
    private TreeMap<Long,ArrayList<CustomerInfo>> createDateUtcTimeToCustomerInfoMap;
    private int month;
    private int growthCurrentMonth;
    private int growthYesterday;
    private int totalCustomerNum;
    private ArrayList<XY> xyList = new ArrayList<XY>();

    public FirstPageAllCustomerReportItemDemoData(Context context,String level,String levelText){
        CustomerManager customerManager = new CustomerManager(context);
        TreeMap<Long,ArrayList<CustomerInfo>> createDateUtcTimeToCustomerInfoMap = customerManager.getCreateDateUtcTimeToCustomerInfoMapOfLevel(level);
        setCreateDateUtcTimeToCustomerInfoMap(createDateUtcTimeToCustomerInfoMap,levelText);
    }

    private void setCreateDateUtcTimeToCustomerInfoMap(TreeMap<Long,ArrayList<CustomerInfo>> createDateUtcTimeToCustomerInfoMap,String levelText){
        this.createDateUtcTimeToCustomerInfoMap = createDateUtcTimeToCustomerInfoMap;
        this.leveText = levelText;
        compute();
    }

    /**
     * 计算各种数据
     */
    private void compute() {
        int showDateDayCount = 30;
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        month = cal.get(Calendar.MONTH) + 1;

        // An empty map falls back to now. The latest creation day is treated as yesterday.
        Long demoYesterday = createDateUtcTimeToCustomerInfoMap.isEmpty() ? now.getTime() : createDateUtcTimeToCustomerInfoMap.lastKey();
        // This is an exact-key lookup: growthYesterday is the number of customers stored under the
        // anchor key, or 0 when nothing is stored under it.
        ArrayList<CustomerInfo> customers = createDateUtcTimeToCustomerInfoMap.get(demoYesterday);
        if(customers == null){
            growthYesterday = 0;
        }
        else {
            growthYesterday = customers.size();
        }

        // Number of days before today in this month. For example, on the 10th it is 9, and the
        // loop adds customers from the anchor day and the 8 days before it. On the 1st it is 0, so
        // the sum stays 0.
        int dayCount = cal.get(Calendar.DAY_OF_MONTH) - 1;

        growthCurrentMonth = 0;
        cal.setTimeInMillis(demoYesterday);
        for(int i = 0;i <= dayCount - 1;i++){
            // Keys are matched by exact milliseconds, so only entries at the same time of day as
            // the anchor are counted.
            Long date = cal.getTimeInMillis();
            customers = createDateUtcTimeToCustomerInfoMap.get(date);
            if(customers != null)
                growthCurrentMonth += customers.size();
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // The total counts every customer in the map, not just those in the window.
        totalCustomerNum = 0;
        for(Map.Entry<Long,ArrayList<CustomerInfo>> entry:createDateUtcTimeToCustomerInfoMap.entrySet()){
            ArrayList<CustomerInfo> list = entry.getValue();
            totalCustomerNum = totalCustomerNum + list.size();
        }


        cal.setTimeInMillis(demoYesterday);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        // Window start is midnight 29 days before the anchor, so the 30 points end on the anchor
        // day.
        cal.add(Calendar.DAY_OF_MONTH, (-showDateDayCount + 1));

        long firstShowDateUtc = cal.getTimeInMillis();
        int customerAccum = 0;
        // Keys iterate in ascending order, so the loop stops at the first key inside the window;
        // customers before that key seed the running total.
        for(long dateUtc:createDateUtcTimeToCustomerInfoMap.keySet()){
            if(dateUtc >= firstShowDateUtc){
                break;
            }

            ArrayList<CustomerInfo> list = createDateUtcTimeToCustomerInfoMap.get(dateUtc);
            customerAccum = customerAccum + list.size();
        }
        // A separate calendar for labels starts 30 days before the real current time, so labels
        // run up to yesterday wherever the anchor falls.
        Calendar calForRealDay = Calendar.getInstance();
        calForRealDay.setTime(now);
        calForRealDay.add(Calendar.DAY_OF_MONTH,-showDateDayCount);

        // Each point is the running total, and a day with no exact-midnight key repeats it.
        // Example: a seed of 40 and 3 customers on day 2 gives 40, 43, 43 and so on.
        for(int x = 1;x <= showDateDayCount;x ++)
        {
            Long dateUtc = cal.getTimeInMillis();
            ArrayList<CustomerInfo> list = createDateUtcTimeToCustomerInfoMap.get(dateUtc);
            XY xy = new XY();
            xy.x = String.format("%02d",calForRealDay.get(Calendar.DAY_OF_MONTH));
            if(list == null){
                xy.y = customerAccum;
            }
            else {
                customerAccum = customerAccum + list.size();
                xy.y = customerAccum;
            }
            xyList.add(xy);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            calForRealDay.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public String getTitle() {
        return "客户总量"+"-"+ leveText;
    }

    @Override
    public String getLeftText1() {
        return "昨日新增客户："+growthYesterday;
    }

    @Override
    public String getLeftText2() {
        return month+"月新增客户: "+growthCurrentMonth;
    }

    @Override
    public String getRightNumber() {
        // The total comes from every stored customer, not from the last chart point.
        return String.valueOf(totalCustomerNum);
    }

    @Override
    public String getRightText() {
        return "总客户数";
    }

    /**
     * Always 30 after construction.
     */
    public int getXCount() {
        return xyList.size();
    }

    @Override
    public List<XY> getXYList() {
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
            return String.valueOf((int)value);
        }
    }
}
