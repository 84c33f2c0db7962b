/*
 * Reads point rows from the local database into WaringPoint objects. queryPoints picks one of
 * three period tables and keeps only rows whose gray point rate is above a threshold.
 * queryPointByCode looks up a single row in the today table, and countTodayPoints counts that
 * table. The two row queries close their cursor before returning.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;

public class WaringPointDao {
    private DbHelper dbHelper;

    public WaringPointDao(Context context) {
        dbHelper = DbHelper.getInstance(context);
    }

    public ArrayList<WaringPoint> queryPoints(Double grayRate, int cycle) {
        ArrayList<WaringPoint> points = new ArrayList<WaringPoint>();

        String tableName = null;
        // cycle selects the period table: 0 is today, 1 is week, 2 is month.
        switch (cycle) {
            case 0:
                tableName = "ixnofen_today_point_tb";
                break;
            case 1:
                tableName = "ixnofen_week_point_tb";
                break;
            case 2:
                tableName = "ixnofen_month_point_tb";
                break;
        }
        String sql = "select * from " + tableName;
        Cursor c = dbHelper.rawQuery(sql);
        while (c.moveToNext()) {
            // An empty or "---" grayPoint is read as 0, so such rows are kept only when grayRate
            // is negative.
            String pointRateStr = !TextUtils.isEmpty(c.getString(c.getColumnIndex("grayPoint")))
                    && !"---".equals(c.getString(c.getColumnIndex("grayPoint")))
                    ? c.getString(c.getColumnIndex("grayPoint")) : "0";
            double pointRate = Double.parseDouble(pointRateStr);
            // The comparison is strict, so with grayRate 0.3 a row of 0.3 is skipped and a row of
            // 0.35 is kept.
            if (pointRate <= grayRate) {
                continue;
            }
            WaringPoint point = new WaringPoint();
            point.setId(c.getInt(c.getColumnIndex("id")));
            point.setCode(c.getString(c.getColumnIndex("code")));
            point.setType(c.getString(c.getColumnIndex("type")));
            point.setGrayPoint(c.getString(c.getColumnIndex("grayPoint")));
            point.setBluePoint(c.getString(c.getColumnIndex("bluePoint")));
            point.setRedPoint(c.getString(c.getColumnIndex("redPoint")));
            points.add(point);
        }
        c.close();
        return points;
    }

    /**
     * Returns the first matching row of the today table, or null when no row has this code; the
     * code is passed as a bound selection argument.
     */
    public WaringPoint queryPointByCode(String code) {
        WaringPoint point = null;
        Cursor c = dbHelper.query("ixnofen_today_point_tb", null, "code=?", new String[]{code}, null, null, null);
        if (c.moveToFirst()) {
            point = new WaringPoint();
            point.setId(c.getInt(c.getColumnIndex("id")));
            point.setCode(c.getString(c.getColumnIndex("code")));
            point.setType(c.getString(c.getColumnIndex("type")));
            point.setGrayPoint(c.getString(c.getColumnIndex("grayPoint")));
            point.setBluePoint(c.getString(c.getColumnIndex("bluePoint")));
            point.setRedPoint(c.getString(c.getColumnIndex("redPoint")));
        }
        c.close();
        return point;
    }

    /**
     * Counts all rows of the today table with a single count query read through DbHelper.queryInt.
     */
    public int countTodayPoints() {
        String sql = "select count(*) from ixnofen_today_point_tb";
        return dbHelper.queryInt(sql);
    }
}
