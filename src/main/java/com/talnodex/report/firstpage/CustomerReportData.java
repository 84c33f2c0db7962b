/*
 * Loads the customer report table into per-level, date-keyed maps and adds a combined entry that
 * sums every level for each date. The constructor does the load and the aggregation in one pass
 * unless the app is in demo mode. In demo mode no database is opened and every lookup returns
 * null. Callers fetch a level's date map, or the combined allLevel one, through
 * getDateToCustomerNumMap.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.Config;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CustomerReportData {
    /**
     * Maps level to (date to counts); each TreeMap keeps its dates in key order.
     */
    Map<String,TreeMap<String,CustomerNum>> levelToDateCustomerNumMap = new HashMap<String, TreeMap<String, CustomerNum>>();
    private static final String db_name = "v40_customer_report";
    private DbOperator db;
    /**
     * Every distinct date across all levels, sorted; drives the combined sums.
     */
    ArrayList<String> dateSortedList;

    public CustomerReportData(Context context){
        if(!Config.isDemo()){
            db = DbOperator.getInstance(context);
            initData();
        }
    }

    public TreeMap<String, CustomerNum> getDateToCustomerNumMap(String level) {
        return levelToDateCustomerNumMap.get(level);
    }

    private void initData() {
        initLevelToDateCustomerNumMap();
        computeDateToCustomerNumMapOfAllLevel();
    }

    private void initLevelToDateCustomerNumMap() {
        dateSortedList = new ArrayList<String>();
        // Reads every row of the table with no filter or ordering.
        Cursor c = db.query(db_name, null, null,
                null, null, null, null);
        if(c != null && c.getCount() > 0){
            while ((c.moveToNext())){
                String date = c.getString(c.getColumnIndex("date"));
                String allNum = c.getString(c.getColumnIndex("allNum"));
                // A -1 is stored as 0, so it adds nothing to the per-level or combined sums.
                if(allNum.equals("-1")){
                    allNum = "0";
                }
                String incNum = c.getString(c.getColumnIndex("incNum"));
                if(incNum.equals("-1")){
                    incNum = "0";
                }
                String level = c.getString(c.getColumnIndex("level"));
                TreeMap<String,CustomerNum> dateToCustomerNumMap = levelToDateCustomerNumMap.get(level);
                if(dateToCustomerNumMap == null){
                    dateToCustomerNumMap = new TreeMap<String,CustomerNum>();
                    levelToDateCustomerNumMap.put(level,dateToCustomerNumMap);
                }
                // A repeated date for the same level replaces the earlier row.
                dateToCustomerNumMap.put(date,new CustomerNum(date,Integer.parseInt(allNum),Integer.parseInt(incNum),level));
                if(!dateSortedList.contains(date)){
                    dateSortedList.add(date);
                }
            }
        }
        if(c != null){
            c.close();
        }
        // Sorted as strings, the same order the TreeMaps use for their keys.
        Collections.sort(dateSortedList);
    }

    /**
     * Must run after the load and only once: it sums over every key in the map, so an existing
     * allLevel entry would be added into itself. Example: on one date level A has 10/2 and B has
     * 5/1, which gives 15/3; a level with no row for that date adds nothing.
     */
    private void computeDateToCustomerNumMapOfAllLevel() {
        TreeMap<String,CustomerNum> dateToCustomerNumMapOfAllLevel = new TreeMap<String, CustomerNum>();
        String allLevel = "全部";
        for(String date:dateSortedList){
            int allNum = 0;
            int incNum = 0;
            for(String level:levelToDateCustomerNumMap.keySet()){
                TreeMap<String,CustomerNum> dateToCustomerNumMap = levelToDateCustomerNumMap.get(level);
                CustomerNum customerNum = dateToCustomerNumMap.get(date);
                if(customerNum == null){
                    continue;
                }
                allNum = allNum + customerNum.getAllNum();
                incNum = incNum + customerNum.getIncNum();
            }
            dateToCustomerNumMapOfAllLevel.put(date,new CustomerNum(date,allNum,incNum,allLevel));
        }
        levelToDateCustomerNumMap.put(allLevel,dateToCustomerNumMapOfAllLevel);
    }
}
