/*
 * Reads coordinate, poi_id and name for customer rows whose code is in a given list, and appends a
 * LocationInfo for each row to a caller-supplied list. The SQL is assembled as text, with each
 * code quote-escaped. Two methods pass the "v30_md_customer" table name to SyncDbTools and
 * BaseManager.syncWhole, for the stored update time and a whole-table sync.
 */
package com.talnodex.customer.manager;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.customer.dao.LocationInfo;
import com.talnodex.exreport.manager.BaseManager;
import com.talnodex.sync.SyncDbTools;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;

public class LocationManager extends BaseManager{

    private DbOperator db;
    private Context context;
    private static final String db_name = "v30_md_customer";

    public LocationManager(Context context) {
        super();
        this.context = context;
        db = DbOperator.getInstance(context);
    }

    /**
     * Appends to locationInfos without clearing it. Rows come back in the database's order, not in
     * poiIds order.
     */
    public void setLocationsByPoiid(ArrayList<String> poiIds, ArrayList<LocationInfo> locationInfos) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(db_name).append(" where code in(");
        sql.append("'");
        // The closing "');" is written only inside the loop, so poiIds must hold at least one id.
        // Tracing ["A","B","C"] gives "in('A','B','C');", and a single ["A"] gives "in('A');".
        for (int i = 0; i < poiIds.size(); i++) {
            if (i == 0 && poiIds.size() > 1){
                sql.append(escapeSql(poiIds.get(i)));
            } else if (i == 0 && poiIds.size() == 1){
                sql.append(escapeSql(poiIds.get(i)));
                sql.append("');");
            } else if (i == poiIds.size()-1){
                sql.append("','");
                sql.append(escapeSql(poiIds.get(i)));
                sql.append("');");
            } else {
                sql.append("','");
                sql.append(escapeSql(poiIds.get(i)));
            }
        }
        Cursor cursor = db.query(sql.toString());
        while (cursor.moveToNext()){
            LocationInfo locationInfo = new LocationInfo();
            locationInfo.setCoordinate(cursor.getString(cursor.getColumnIndex("coordinate")));
            // poi_id is read as an int, although the rows are matched on the string column code.
            locationInfo.setPoiId(cursor.getInt(cursor.getColumnIndex("poi_id")));
            locationInfo.setPoiName(cursor.getString(cursor.getColumnIndex("name")));
            locationInfos.add(locationInfo);
        }
        cursor.close();
    }

    // Doubles single quotes so a code can't break out of its SQL string literal
    private static String escapeSql(String value) {
        // String.valueOf turns a null id into the text "null", which is then matched as that
        // literal code.
        return String.valueOf(value).replace("'", "''");
    }

    public String getUpdateTime() {
        // Looks up the update time that SyncDbTools keeps for the same customer table.
        return new SyncDbTools(context).queryUpdateTime("v30_md_customer");
    }

    public void syncReportTypeData(SynchronizedListener result) {
        // Passes the table name, listener and context to BaseManager's whole-table sync.
        syncWhole("v30_md_customer", result, context);
    }
}
