package com.talnodex.util.storage;

import android.database.Cursor;

import com.talnodex.application.SOSApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a field of a downloaded record to the column of a local table that stores it. The server
 * names its fields after the table's columns, so a field maps to the column of the same name
 * (in any case); a field the table has no column for maps to null. The columns are read once per
 * table from the account's database.
 */
public class DbFieldMapper {

    private static DbFieldMapper instance;

    /** table -> (lower-case column -> column) */
    private final Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();

    public static synchronized DbFieldMapper getInstance() {
        if (instance == null) {
            instance = new DbFieldMapper();
        }
        return instance;
    }

    public String getColumnName(String tableName, String field) {
        if (tableName == null || field == null) {
            return null;
        }
        return columnsOf(tableName).get(field.toLowerCase(Locale.US));
    }

    public String getDbField(String tableName, String field) {
        return getColumnName(tableName, field);
    }

    private synchronized Map<String, String> columnsOf(String tableName) {
        Map<String, String> columns = tables.get(tableName);
        if (columns == null) {
            columns = new HashMap<String, String>();
            Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).rawQuery(
                    "pragma table_info(" + tableName + ")");
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameIndex);
                    columns.put(name.toLowerCase(Locale.US), name);
                }
                cursor.close();
            }
            // A table that does not exist (yet) is asked again next time.
            if (!columns.isEmpty()) {
                tables.put(tableName, columns);
            }
        }
        return columns;
    }
}
