package com.talnodex.userdefined.photomessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo messages: the message (ixnofen_photoMessage_tb, the customer code and name it is for) and
 * its pictures (ixnofen_photoMessage_tb_dl, one row per picture, keyed by photo_msg_id).
 */
public class PhotoMessageDao {

    private static final String MESSAGE_TABLE = "ixnofen_photoMessage_tb";
    private static final String PICTURE_TABLE = "ixnofen_photoMessage_tb_dl";

    private DbOperator db;

    public PhotoMessageDao(Context context) {
        db = DbOperator.getInstance(context);
    }

    /** Stores a message; returns its _id, or -1. */
    public long insert(ContentValues values) {
        return db.insertSql(MESSAGE_TABLE, null, values);
    }

    public long insertMessage(ContentValues values) {
        return insert(values);
    }

    /** Stores a picture of a message; returns its _id, or -1. */
    public long insertDetail(ContentValues values) {
        return db.insertSql(PICTURE_TABLE, null, values);
    }

    public long insertPhoto(ContentValues values) {
        return insertDetail(values);
    }

    /** Adds a picture row to its message (values carry photo_msg_id). */
    public long update(ContentValues values) {
        return insertDetail(values);
    }

    /** The pictures of the message, each as a map of its columns. */
    public ArrayList<Map<String, String>> getPictures(long messageId) {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Cursor cursor = db.querySql("select * from " + PICTURE_TABLE + " where photo_msg_id=cast(? as integer) order by _id",
                new String[]{String.valueOf(messageId)});
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String value = cursor.getString(i);
                    row.put(cursor.getColumnName(i), value == null ? "" : value);
                }
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The customer code stored with the message, or "". */
    public String getCustomerCode(long messageId) {
        return readMessageColumn("code", messageId);
    }

    /** The customer name stored with the message, or "". */
    public String getCustomerName(long messageId) {
        return readMessageColumn("name", messageId);
    }

    private String readMessageColumn(String column, long messageId) {
        Cursor cursor = db.querySql("select " + column + " from " + MESSAGE_TABLE + " where _id=?",
                new String[]{String.valueOf(messageId)});
        if (cursor == null) {
            return "";
        }
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return "";
    }
}
