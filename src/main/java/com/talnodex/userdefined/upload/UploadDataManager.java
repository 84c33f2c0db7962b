package com.talnodex.userdefined.upload;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads stored rows for upload: the row's columns without its local id and offline flag, and
 * the table's sync type.
 */
public class UploadDataManager {

    private DbOperator db;

    public UploadDataManager(Context context) {
        db = DbOperator.getInstance(context);
    }

    /** The columns of the row with that row id (_id or id, whichever the table keys by); empty when there is none. */
    public Map<String, String> getRow(String table, long id) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        Cursor cursor = db.query(table, null, "rowid=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor == null) {
            return row;
        }
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (!"_id".equals(name) && !"off_line_identification".equals(name)) {
                        row.put(name, cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return row;
    }

    /** The sync type that tsclient_records keeps for the table, or the table name. */
    public String getType(String table) {
        Cursor cursor = db.querySql("select type from tsclient_records where tablename=?", new String[]{table});
        if (cursor == null) {
            return table;
        }
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return table;
    }
}
