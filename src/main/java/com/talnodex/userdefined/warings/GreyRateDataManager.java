package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;

/**
 * Reads grey point rates from the today, week and month location point tables.
 */
public class GreyRateDataManager {

    private static final String[] TABLES = {"ixnofen_today_point_tb", "ixnofen_week_point_tb", "ixnofen_month_point_tb"};

    private DbOperator db;

    public GreyRateDataManager(Context context) {
        db = DbOperator.getInstance(context);
    }

    /** Today's rate of the employee or department with that code, or null. */
    public GreyPoint getGreyPointByCode(String code) {
        ArrayList<GreyPoint> list = read("select code,type,grayPoint,bluePoint,redPoint from " + TABLES[0]
                + " where code=? limit 1", new String[]{code == null ? "" : code});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The rates of at least rate percent over the period (0 today, 1 this week, 2 this month;
     * anything else counts as today).
     */
    public ArrayList<GreyPoint> getGreyPointByRateAndTime(Double rate, int time) {
        String table = time >= 0 && time < TABLES.length ? TABLES[time] : TABLES[0];
        ArrayList<GreyPoint> all = read("select code,type,grayPoint,bluePoint,redPoint from " + table, null);
        if (rate == null) {
            return all;
        }
        ArrayList<GreyPoint> list = new ArrayList<GreyPoint>();
        for (GreyPoint point : all) {
            if (point.getGrayPoint() == null) {
                continue;
            }
            try {
                if (Double.parseDouble(point.getGrayPoint()) >= rate) {
                    list.add(point);
                }
            } catch (NumberFormatException e) {
                // rows without a numeric rate are not counted
            }
        }
        return list;
    }

    private ArrayList<GreyPoint> read(String sql, String[] args) {
        ArrayList<GreyPoint> list = new ArrayList<GreyPoint>();
        Cursor cursor = db.querySql(sql, args);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                GreyPoint point = new GreyPoint();
                point.setCode(cursor.getString(0));
                point.setType(cursor.getString(1));
                point.setGrayPoint(cursor.getString(2));
                point.setBluePoint(cursor.getString(3));
                point.setRedPoint(cursor.getString(4));
                list.add(point);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
