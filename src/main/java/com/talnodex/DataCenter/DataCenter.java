package com.talnodex.DataCenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talnodex.DataCenter.DataModel.RemindData;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.application.SOSApplication;
import com.talnodex.util.DateUtil;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Keeps the secretary's remind cards in a table of the app database, one card per sub type and
 * day, and posts new cards and work events on the EventBus.
 */
public class DataCenter {

    private static final String TABLE = "datacenter_remind_tb";
    private static final String MODEL_PACKAGE = RemindData.class.getPackage().getName() + ".";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    /** The account's database, with the table made when it lacks it (each account has its own). */
    private static synchronized DbOperator db() {
        DbOperator db = DbOperator.getInstance(SOSApplication.getAppContext());
        db.executeSQL("create table if not exists " + TABLE + "(id integer primary key autoincrement,"
                + "subType text,date integer,time integer,isRead integer default 0,isShow integer default 1,data text)");
        return db;
    }

    /** Stores the card, replacing the card of the same sub type and day, and posts it. */
    public static void addData(RemindData data) {
        save(data);
        EventBus.getDefault().post(data);
    }

    /** Stores the card, replacing the card of the same sub type and day. */
    public static synchronized void save(RemindData data) {
        if (data == null) {
            return;
        }
        String json = data.getData();
        if (TextUtils.isEmpty(json)) {
            json = data.toJson(data);
            data.putJsonData(json);
        }
        long day = DateUtil.startOfDay(data.getDate());
        ContentValues values = new ContentValues();
        values.put("subType", data.getSubType());
        values.put("date", day);
        values.put("time", data.getTime());
        values.put("isRead", data.getIsRead());
        values.put("isShow", data.getIsShow());
        values.put("data", json);
        DbOperator db = db();
        String[] args = new String[]{data.getSubType(), String.valueOf(day)};
        if (db.updateSql(TABLE, values, "subType=? and date=?", args) <= 0) {
            data.setId(db.insertSql(TABLE, null, values));
        }
    }

    /** The shown cards of the day that contains the given millis, oldest first. */
    public static List<RemindData> getDayData(String dayMillis) {
        long day;
        try {
            day = DateUtil.startOfDay(Long.parseLong(dayMillis));
        } catch (NumberFormatException e) {
            return null;
        }
        return read("select * from " + TABLE + " where isShow=1 and date>=? and date<? order by time asc, id asc",
                new String[]{String.valueOf(day), String.valueOf(day + DAY_MILLIS)});
    }

    /**
     * One page of the shown cards whose sub type is in the comma separated list (all cards when
     * it is empty), newest page first and each page oldest first; empty past the last page.
     */
    public static List<RemindData> getFilteredData(String subTypes, int pageSize, int pageIndex) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("select * from " + TABLE + " where isShow=1");
        if (!TextUtils.isEmpty(subTypes)) {
            sql.append(" and subType in (");
            String[] types = subTypes.split(",");
            for (int i = 0; i < types.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(types[i].trim());
            }
            sql.append(")");
        }
        sql.append(" order by date desc, time desc, id desc limit ? offset ?");
        args.add(String.valueOf(pageSize));
        args.add(String.valueOf(pageSize * pageIndex));
        List<RemindData> list = read(sql.toString(), args.toArray(new String[args.size()]));
        if (list == null) {
            return null;
        }
        Collections.reverse(list);
        return list;
    }

    /** Marks the cards of the sub type, or all cards when it is empty, as read. */
    public static void markRead(String subType) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        if (TextUtils.isEmpty(subType)) {
            db().updateSql(TABLE, values, "isRead<>1", null);
        } else {
            db().updateSql(TABLE, values, "subType=?", new String[]{subType});
        }
    }

    /**
     * The card of the sub type on the day that contains dayMillis: under key 1 when it exists,
     * else a null value under key 0.
     */
    public static SparseArray<RemindData> getRemindData(String subType, long dayMillis) {
        long day = DateUtil.startOfDay(dayMillis);
        List<RemindData> list = read("select * from " + TABLE + " where subType=? and date=? order by id desc limit 1",
                new String[]{subType, String.valueOf(day)});
        SparseArray<RemindData> result = new SparseArray<RemindData>();
        if (list != null && !list.isEmpty()) {
            result.put(1, list.get(0));
        } else {
            result.put(0, null);
        }
        return result;
    }

    /** Hands a work circle event to the screens that show it. */
    public static void postWorkEvent(WorkEventData event) {
        if (event != null) {
            EventBus.getDefault().post(event);
        }
    }

    private static List<RemindData> read(String sql, String[] args) {
        Cursor cursor = db().querySql(sql, args);
        if (cursor == null) {
            return null;
        }
        List<RemindData> list = new ArrayList<RemindData>();
        try {
            while (cursor.moveToNext()) {
                RemindData data = toRemindData(cursor);
                if (data != null) {
                    list.add(data);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Rebuilds the card as the class named by its sub type; unknown sub types are skipped. */
    private static RemindData toRemindData(Cursor cursor) {
        String subType = cursor.getString(cursor.getColumnIndex("subType"));
        String json = cursor.getString(cursor.getColumnIndex("data"));
        RemindData data;
        try {
            Class<? extends RemindData> cls = Class.forName(MODEL_PACKAGE + subType).asSubclass(RemindData.class);
            data = GSON.fromJson(TextUtils.isEmpty(json) ? "{}" : json, cls);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ClassCastException e) {
            return null;
        } catch (JsonParseException e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        data.setId(cursor.getLong(cursor.getColumnIndex("id")));
        data.setSubType(subType);
        data.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        data.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
        data.setIsShow(cursor.getInt(cursor.getColumnIndex("isShow")));
        data.putJsonData(json);
        return data;
    }
}
