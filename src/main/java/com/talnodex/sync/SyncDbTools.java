package com.talnodex.sync;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.json.JSONObject;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

/**
 * The older version's names for SyncTimeStore's catalogue and row storing, plus plain SQL on the
 * account's database.
 */
public class SyncDbTools extends SyncTimeStore {

    public SyncDbTools(Context context) {
        super(context);
    }

    public String queryUpdateTime(String tableName) {
        return getLastUpdateTime(tableName);
    }

    public void saveUpdateTime(String lastUpdateTime, String type) {
        saveLastUpdateTime(lastUpdateTime, type);
    }

    public String queryType(String tableName) {
        return getSyncType(tableName);
    }

    public void updateTablename(String tableName, int status) {
        setSyncStatus(tableName, status);
    }

    public JSONObject getInitalSync() {
        return new JSONObject(buildBaseRequest());
    }

    public void exeSyncTable(JsonObject2 json) {
        saveSyncData(json);
    }

    public void exeSyncTable(JsonObject2 json, String tableName, String type) {
        saveSyncData(json, tableName, type);
    }

    /** The highest customer id stored, 0 when there are none: where the next page starts. */
    public long getCustomerLastId() {
        Cursor c = db().rawQuery("select ifnull(max(id),0) from v30_md_customer");
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public void executeSql(String sql) {
        execSql(sql);
    }

    public Cursor querySql(String sql) {
        return db().rawQuery(sql);
    }

    /** Closes the account's database; the next use opens it again. */
    public void close() {
        DbHelper.getInstance(context).close();
    }
}
