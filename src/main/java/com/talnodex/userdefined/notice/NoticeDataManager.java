/*
 * Reads and writes the notice table through DbHelper. Server JSON is flattened into string maps:
 * the send time is reformatted to the stored layout and the server's noticeStatus becomes
 * noticeState. The maps are then inserted in one transaction. Queries return rows as maps, newest
 * first. The newest send time is exposed for the next incremental request, and state updates can
 * match by id or by code.
 */
package com.talnodex.userdefined.notice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.log.Logger;
import com.talnodex.util.DateUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;
import com.ixnofen.push.api.PushTypes.MessageStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stores notices in the ixnofen_notice_tb table. noticeSendTime is kept as text in the layout
 * "yyyy-MM-dd HH:mm:ss SSS".
 */
public class NoticeDataManager {
    private static final String TB_NOTICE = "ixnofen_notice_tb";

    private DbHelper dbHelper;

    public NoticeDataManager(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
    }

    /*
     * 获取消息列表
     */
    public ArrayList<HashMap<String, Object>> queryNotices() {
        Logger.info("PublizeDateManager", "getNoticeItem()");

        ArrayList<HashMap<String, Object>> publizeList =
                new ArrayList<HashMap<String, Object>>();

        // Ordering by the text column gives time order because the stored layout is zero-padded
        // from year down to milliseconds.
        Cursor cursor = dbHelper.query(true,
                TB_NOTICE,
                new String[]{
                        "noticeTitle",
                        "noticeContent",
                        "noticeState",
                        "code",
                        "noticeSendTime",
                        "noticeType"
                },
                null,
                null,
                null,
                null,
                "noticeSendTime desc",//按发送时间降序排列
                null);

        // A null cursor or an empty table yields an empty list, never null.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> mapItem = new HashMap<String, Object>();
                mapItem.put("noticeTitle",
                        cursor.getString(cursor.getColumnIndex("noticeTitle")));
                mapItem.put("noticeContent",
                        cursor.getString(cursor.getColumnIndex("noticeContent")));
                // Read as int, so this map value is an Integer while every other value is a
                // String.
                mapItem.put("noticeState",
                        cursor.getInt(cursor.getColumnIndex("noticeState")));
                mapItem.put("code",
                        cursor.getString(cursor.getColumnIndex("code")));
                mapItem.put("noticeSendTime",
                        cursor.getString(cursor.getColumnIndex("noticeSendTime")));
                mapItem.put("noticeType",
                        cursor.getString(cursor.getColumnIndex("noticeType")));
                publizeList.add(mapItem);
            }
        }

        if (cursor != null)
            cursor.close();

        Logger.info("PublizeDateManager", "getNoticeItem() end");

        return publizeList;

    }

    /*
     * 按公告 id
     */
    public int updateNoticeState(String value, String id) {
        Logger.info("PublizeDateManager", "updateNotice()");
        ContentValues values = new ContentValues();
        values.put("noticeState", value);

        int update = dbHelper.update(TB_NOTICE,
                values,
                "id=?",
                new String[]{id});
        Logger.info("PublizeDateManager", "updateNotice collum = " + update);

        return update;
    }


    /**
     * Matches on code; the changed-row count is not returned.
     */
    public void updateStateByCode(String value, String code) {
        ContentValues values = new ContentValues();
        values.put("noticeState", value);
        dbHelper.update(TB_NOTICE,
                values,
                "code=?",
                new String[]{code});
    }

    public int countUnread() {
        Logger.info("PublizeDateManager", "getUnReadNotice()");
        // Counts rows whose state equals the RECEIVED value.
        String sql = "select count(*) from " + TB_NOTICE
                + " where noticeState='"
                + MessageStatus.RECEIVED.getValue() + "'";
        int count = dbHelper.queryForInt(sql);
        Logger.warn("PublizeDateManager", "message count, notice count = " + count);
        return count;
    }

    /**
     * Returns the newest send time among RECEIVED rows, or "" when there are none.
     */
    public String queryLatestSendTime() {
        String time = "";
        String sql = "select * from " + TB_NOTICE + " where noticeState='"
                + MessageStatus.RECEIVED.getValue()
                + "' order by noticeSendTime desc";
        Cursor c = dbHelper.rawQuery(sql);
        if (c != null && c.moveToFirst()) {
            time = c.getString(c.getColumnIndex("noticeSendTime"));
        }
        if (c != null)
            c.close();
        return time;
    }

    public long getLastSendTime() {
        Logger.info("PublizeDateManager", "getLastNoticeSendTime");
        // The limit "0,1" means offset 0 and one row, so only the newest send time is read.
        Cursor cs = dbHelper.query(TB_NOTICE,
                new String[]{
                        "noticeSendTime"
                },
                null,
                null,
                null,
                null,
                "noticeSendTime desc",
                "0,1");

        // With an empty table, this text "0" is what gets passed to DateUtil.parseToMillis.
        String lastSendTime = "0";
        if (cs != null && cs.moveToFirst()) {
            lastSendTime = cs.getString(0);
        }
        if (cs != null) {
            cs.close();
        }
        return DateUtil.parseToMillis(lastSendTime, "yyyy-MM-dd HH:mm:ss SSS");
    }

    public void saveAll(List<HashMap<String, String>> notices) {
        Logger.info("PublizeDateManager", "saveAll");
        // One ContentValues is reused and cleared per notice; each map key becomes a column name
        // verbatim.
        ContentValues values = new ContentValues();
        dbHelper.beginTransaction();
        try {
            for(HashMap<String, String> noticeMap: notices) {
                values.clear();
                for(String key: noticeMap.keySet()) {
                    values.put(key, noticeMap.get(key));
                }
                dbHelper.insert(TB_NOTICE, null, values);
            }
            dbHelper.setTransactionSuccessful();
        }catch (RuntimeException e) {
            Logger.error("PublizeDateManager", "公告入库异常", e);
        }finally {
            dbHelper.endTransaction();
        }
    }

    public void saveFromJson(JsonArray array) {
        List<HashMap<String, String>> noticeList = parseNotices(array);
        saveAll(noticeList);
    }

    /**
     * A JsonException stops parsing, but the maps built before it are still returned and saved;
     * for example, if the third object fails, two notices are inserted.
     */
    private List<HashMap<String, String>> parseNotices(JsonArray array) {
        List<HashMap<String, String>> noticeList = new ArrayList<HashMap<String, String>>();
        try {
            int len = array.length();
            for(int i = 0; i < len; i++) {
                JsonObject2 noticeObj = array.getJsonObject(i);
                Iterator it = noticeObj.keys();
                HashMap<String, String> mapItem = new HashMap<String, String>();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (key.equals("noticeSendTime")) {
                        String newtimeFormat = "yyyy-MM-dd HH:mm:ss SSS";
                        String time = noticeObj.getString(key);
                        time = DateUtil.reformat(time, newtimeFormat);
                        mapItem.put(key, time);

                    } else if ("noticeStatus".equals(key)) {// 服务端的noticeStatus存为本地的noticeState
                        // noticeStatus is read as an int and stored as text, so a non-numeric
                        // value throws and ends parsing.
                        mapItem.put("noticeState", String.valueOf(noticeObj.getInt(key)));
                    } else {
                        mapItem.put(key, noticeObj.optString(key));
                    }
                }
                noticeList.add(mapItem);
            }

        }catch (JsonException e) {
            Logger.error("PublizeDateManager", "解析公告json异常", e);
        }
        return noticeList;
    }
}
