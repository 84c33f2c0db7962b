/*
 * Reads orders and their states from the local ixnofen_order_tb table through DbHelper. The two
 * state queries return the distinct state values, for all orders or for one customer code, shaped
 * as filter choices. The four order queries return rows sorted by createTime descending, as maps
 * with the keys code, state, createTime, orderNum and poiName. Each caller-supplied value passes
 * through escape before it is placed between single quotes in the SQL text. When a row's name
 * column is empty, poiName is filled from database.getPoiName(code).
 */
package com.talnodex.userdefined.order;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnodex.log.Logger;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads ixnofen_order_tb. Values are placed into quoted SQL literals through escape. Every order
 * query returns an empty list, never null, when nothing matches.
 */
public class OrderDao {
    private DbHelper database;
    private Context context;

    /**
     * Every query in this class goes through the helper obtained here.
     */
    public OrderDao(Context context) {
        database = DbHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal.
     */
    private static String escape(String value) {
        // For example, O'Neil becomes O''Neil, so the literal 'O''Neil' matches the stored text
        // O'Neil instead of ending the string early. Null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 查询所有的state，并返回
     * 当前手机的订单有那些状态
     *
     * @return
     */
    public String[] queryAllStates() {
        Logger.debug("OrderDataManager", "getStates begin");
        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("select distinct(state) as state from ");
        sbSelect.append("ixnofen_order_tb");
        Cursor cursor = database.rawQuery(sbSelect.toString(), null);

        String[] states = null;

        // A null cursor and a cursor with no rows take the same branch. Both give the one-entry
        // array holding "无数据" (no data).
        if (cursor != null && cursor.getCount() > 0) {
            // The array is one longer than the row count because slot 0 holds the "全部数据" (all
            // data) choice. For example, two distinct states A and B give {"全部数据", "A", "B"},
            // length 3.
            states = new String[cursor.getCount() + 1];
            ArrayList<String> temp = new ArrayList<String>();
            // Rows are gathered first and copied in after slot 0 is set. The list ends with
            // exactly getCount entries, so each slot from 1 up is filled.
            while (cursor.moveToNext()) {
                String stateStr = cursor.getString(cursor.getColumnIndex("state"));
                temp.add(stateStr);
            }
            states[0] = "全部数据";
            for (int i = 0; i < temp.size(); i++) {
                states[i + 1] = temp.get(i);
            }
            // The cursor is closed on both branches, so none is left open whichever way the query
            // turns out.
            cursor.close();
        } else {
            states = new String[]{"无数据"};
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug("OrderDataManager", "getStates end states[0] = " + states[0]);
        return states;
    }

    /**
     * 查询某个顾客的所有state，并返回
     *
     * @param code
     * @return
     */
    public String[] queryStatesByCode(String code) {
        Logger.debug("OrderDataManager", "getStates begin");
        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("select distinct(state) as state from ");
        sbSelect.append("ixnofen_order_tb");
        // The code filter narrows the distinct states to one customer's orders. The result has the
        // same shape as in queryAllStates: "全部数据" first, or "无数据" alone.
        sbSelect.append(" where code = '" + escape(code) + "'");
        Cursor cursor = database.rawQuery(sbSelect.toString(), null);

        String[] states;
        if (cursor != null && cursor.getCount() > 0) {
            states = new String[cursor.getCount() + 1];
            ArrayList<String> temp = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String stateStr = cursor.getString(cursor.getColumnIndex("state"));
                temp.add(stateStr);
            }
            states[0] = "全部数据";
            for (int i = 0; i < temp.size(); i++) {
                states[i + 1] = temp.get(i);
            }
            cursor.close();
        } else {
            states = new String[]{"无数据"};
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug("OrderDataManager", "getStates end states[0] = " + states[0]);
        return states;
    }

    /**
     * 查询某个顾客的所有订单，按照时间排序
     *
     * @param code
     * @return
     */
    public ArrayList<HashMap<String, Object>> queryOrdersByCode(String code) {
        Logger.debug("OrderDataManager", "getOrder begin");
        ArrayList<HashMap<String, Object>> orders = new ArrayList<HashMap<String, Object>>();
        prepare();
        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("select * from ");
        sbSelect.append("ixnofen_order_tb");
        // Only rows for the given code are returned, sorted by createTime descending.
        sbSelect.append(" where code='" + escape(code) + "' order by createTime desc");
        Cursor cursor = null;
        cursor = database.query(sbSelect.toString());
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> temp = new HashMap<String, Object>();
                // The code stored in each map is the argument, not the column. The where clause
                // returns only rows whose code equals it.
                temp.put("code", code);
                temp.put("state", cursor.getString(cursor.getColumnIndex("state")));
                temp.put("createTime", cursor.getString(cursor.getColumnIndex("createTime")));
                temp.put("orderNum", cursor.getString(cursor.getColumnIndex("orderNum")));
                // TextUtils.isEmpty treats null and "" alike. Either one makes the row fall back
                // to database.getPoiName(code), looked up once per such row. Otherwise the stored
                // name is used as is.
                String pName = cursor.getString(cursor.getColumnIndex("name"));
                if (TextUtils.isEmpty(pName)) {
                    String poiName = database.getPoiName(code);
                    temp.put("poiName", poiName);
                } else {
                    temp.put("poiName", pName);
                }
                orders.add(temp);
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        Logger.debug("OrderDataManager", "getOrder end size = " + orders.size());
        return orders;
    }

    /**
     * 查询所有的订单，按照时间排序
     *
     * @return
     */
    public ArrayList<HashMap<String, Object>> queryAllOrders() {
        Logger.debug("OrderDataManager", "getOrder begin");
        ArrayList<HashMap<String, Object>> orders = new ArrayList<HashMap<String, Object>>();
        prepare();
        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("select * from ");
        sbSelect.append("ixnofen_order_tb");
        sbSelect.append(" order by createTime desc");
        Cursor cursor = null;
        cursor = database.query(sbSelect.toString());
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> temp = new HashMap<String, Object>();
                // Rows of every customer come back here, so the code is read from each row. That
                // same value is the key for the poiName fallback.
                String code = cursor.getString(cursor.getColumnIndex("code"));
                temp.put("code", code);
                temp.put("state", cursor.getString(cursor.getColumnIndex("state")));
                temp.put("createTime", cursor.getString(cursor.getColumnIndex("createTime")));
                temp.put("orderNum", cursor.getString(cursor.getColumnIndex("orderNum")));

                String pName = cursor.getString(cursor.getColumnIndex("name"));
                if (TextUtils.isEmpty(pName)) {
                    String poiName = database.getPoiName(code);
                    temp.put("poiName", poiName);
                } else {
                    temp.put("poiName", pName);
                }
                orders.add(temp);
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        Logger.debug("OrderDataManager", "getOrder end size = " + orders.size());
        return orders;
    }

    public void prepare() {
    }

    /**
     * 查询某个顾客的某个state的订单，按照时间排序
     *
     * @param state
     * @param code
     * @return
     */
    public ArrayList<HashMap<String, Object>> queryOrdersByStateAndCode(String state, String code) {
        Logger.debug("OrderDataManager", "getOrderByState state code begin");
        ArrayList<HashMap<String, Object>> orders = new ArrayList<HashMap<String, Object>>();
        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("select * from ");
        sbSelect.append("ixnofen_order_tb");
        sbSelect.append(" where ");
        sbSelect.append("state");
        sbSelect.append("='");
        sbSelect.append(escape(state));
        sbSelect.append("'");

        // The two filters are joined with and, so a row must match both the given state and the
        // given code to be returned.
        sbSelect.append(" and code='" + escape(code) + "' order by createTime desc");
        Cursor cursor = null;
        cursor = database.query(sbSelect.toString());
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> temp = new HashMap<String, Object>();
                // As in queryOrdersByCode, the map takes the code argument, which the where clause
                // guarantees equals the row's code.
                temp.put("code", code);
                temp.put("state", cursor.getString(cursor.getColumnIndex("state")));
                temp.put("createTime", cursor.getString(cursor.getColumnIndex("createTime")));
                temp.put("orderNum", cursor.getString(cursor.getColumnIndex("orderNum")));

                String pName = cursor.getString(cursor.getColumnIndex("name"));
                if (TextUtils.isEmpty(pName)) {
                    String poiName = database.getPoiName(code);
                    temp.put("poiName", poiName);
                } else {
                    temp.put("poiName", pName);
                }
                orders.add(temp);
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        Logger.debug("OrderDataManager", "getOrderByState state end size = " + orders.size());
        return orders;
    }

    /**
     * 查询所有state，不分顾客的订单，按照时间排序
     *
     * @param state
     * @return
     */
    public ArrayList<HashMap<String, Object>> queryOrdersByState(String state) {
        Logger.debug("OrderDataManager", "getOrder state begin");
        ArrayList<HashMap<String, Object>> orders = new ArrayList<HashMap<String, Object>>();
        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("select * from ");
        sbSelect.append("ixnofen_order_tb");
        sbSelect.append(" where ");
        sbSelect.append("state");
        sbSelect.append("='");
        sbSelect.append(escape(state));
        sbSelect.append("'");

        sbSelect.append(" order by createTime desc");
        Cursor cursor = null;
        cursor = database.query(sbSelect.toString());
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> temp = new HashMap<String, Object>();
                // Without a code filter, rows span all customers, so each row's own code is stored
                // and used for the fallback lookup.
                String code = cursor.getString(cursor.getColumnIndex("code"));
                temp.put("code", code);
                temp.put("state", cursor.getString(cursor.getColumnIndex("state")));
                temp.put("createTime", cursor.getString(cursor.getColumnIndex("createTime")));
                temp.put("orderNum", cursor.getString(cursor.getColumnIndex("orderNum")));

                String pName = cursor.getString(cursor.getColumnIndex("name"));
                if (TextUtils.isEmpty(pName)) {
                    String poiName = database.getPoiName(code);
                    temp.put("poiName", poiName);
                } else {
                    temp.put("poiName", pName);
                }
                orders.add(temp);
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        Logger.debug("OrderDataManager", "getOrder state end size = " + orders.size());
        return orders;
    }
}
