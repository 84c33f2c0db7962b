/*
 * Keeps a catalogue table of synced tables in the account's DbHelper database and writes
 * downloaded rows into those tables. Every access goes through db(), which first seeds the
 * catalogue from CATALOGUE when it has no rows, so lookups work on a fresh or emptied database.
 * The catalogue maps table names and downlink types both ways: a downlink keyed by type finds its
 * table, and a table finds the type and time to ask with. buildBaseRequest reads the times of
 * flagged tables; saveSyncData stores the returned rows through saveRows and then records each
 * type's new time.
 */
package com.talnodex.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbFieldMapper;
import com.talnodex.util.storage.DbHelper;

import java.util.Iterator;

/**
 * The sync catalogue of the account's database (tsclient_records: each synced table, its
 * downlink type, the server time of its last sync and whether the base sync includes it), and
 * the storing of downloaded rows. The catalogue is filled in when it is empty (a new database,
 * or after a reset). Times are the server's "lastUpdateTime" strings; "" means never synced.
 */
public class SyncTimeStore {

    /**
     * The catalogue table has the columns id, tablename, type, lastupdatetime and flag, as the
     * seeding insert and the queries name them.
     */
    private static final String RECORDS = "tsclient_records";

    /** id, table, type, flag (1: part of the base sync): the catalogue of this database version. */
    private static final String[][] CATALOGUE = {
            {"1", "v30_md_customer", "customerNewV43", "1"},
            {"2", "v30_md_product", "productV43Sysp", "1"},
            {"3", "v30_md_ent_dictionary", "dictionary", "1"},
            {"4", "ixnofen_notice_tb", "noticeTitle", "0"},
            {"6", "ixnofen_proexecute_tb", "v43PromotionExecuteList", "1"},
            {"7", "ixnofen_promotions_tb", "v43PromotionApplyList", "1"},
            {"8", "ixnofen_order_tb", "orderListV43", "1"},
            {"9", "v40_accompany_org", "syncSuperOrgsInfo", "1"},
            {"11", "t_layers", "layersInfo", "1"},
            {"12", "v30_md_supplies", "suppliesV302", "1"},
            {"13", "v30_md_deliveryman", "deliveryManV302", "1"},
            {"14", "v30_md_organization", "v43SyncOrganizationService", "1"},
            {"15", "v30_bd_promotion_supplies", "promSupplies", "1"},
            {"16", "v30_ent_mobile_config", "mobieConfig", "0"},
            {"17", "v30_md_area", "area", "0"},
            {"18", "ixnofen_config_tb", "config", "0"},
            {"20", "ixnofen_report_location_tb", "v40ReportLocation", "0"},
            {"21", "ixnofen_report_trajectory_tb", "reportTrajectoryNew", "0"},
            {"22", "ixnofen_today_point_tb", "locationToday", "0"},
            {"23", "ixnofen_week_point_tb", "locationWeek", "0"},
            {"24", "ixnofen_month_point_tb", "locationMonth", "0"},
            {"25", "ixnofen_graypoint_sort_tb", "greyPointRate", "0"},
            {"26", "ixnofen_issue_waring_tb", "issueNotice", "0"},
            {"27", "ixnofen_issue_waring_reply_tb", "acceptNotice", "0"},
            {"28", "ixnofen_today_visit_tb", "visitYesterday", "0"},
            {"29", "ixnofen_week_visit_tb", "visitWeek", "0"},
            {"30", "ixnofen_month_visit_tb", "visitMonth", "0"},
            {"31", "ixnofen_visit_sort_tb", "visitRate", "0"},
            {"32", "v30_bd_workplan", "workList", "1"},
            {"33", "v30_bd_plan_item", "workType", "1"},
            {"34", "v30_bd_workplan_details_xml", "workInfo", "0"},
            {"36", "ixnofen_workplan_history", "historyList", "0"},
            {"37", "v40_customer_info", "syncCustomDynamic", "1"},
            {"38", "v30_visitplan_tb", "v40SyncVisitPlan", "1"},
            {"39", "v30_md_contacts", "contactsV40", "0"},
            {"40", "talnodex_self_info", "syncEmplInfo", "1"},
            {"41", "ixnofen_route", "v40SyncVisitRoute", "1"},
            {"42", "v40_visit_average", "visitAverageV40", "0"},
            {"43", "v40_customer_report", "v40CustRptService", "0"},
            {"44", "v40_apply_info", "syncApprovalInfo", "0"},
            {"45", "v40_report_customer_increase", "V40CustRptMonthIncrseaseService", "0"},
            {"46", "v30_ref_customer_employee", "v43SyncEmplCustomRef", "1"},
            {"47", "v40_customer_top", "syncCustomeTopRef", "1"},
            {"49", "v30_ent_status", "v43SyncExamineStatusService", "1"},
            {"50", "v43_task_manager_tb", "syncWorkTaskV433", "1"},
            {"51", "v43_customer_follow", "syncCustomeFollowRef", "1"},
            {"52", "v43_delete_friend", "syncDelEmployeeList", "1"},
    };

    /**
     * Used for each DbHelper lookup and for the device id in the base request.
     */
    protected final Context context;

    public SyncTimeStore(Context context) {
        this.context = context;
    }

    /**
     * Every method reaches the database through here, so each call costs one count query. Seeding
     * happens only when the catalogue is entirely empty, so a single missing row is not restored.
     */
    protected DbHelper db() {
        DbHelper db = DbHelper.getInstance(context);
        if (db.queryCount("select count(*) from " + RECORDS) == 0) {
            // Seeding in one transaction stores the whole catalogue, or none of it if an insert
            // throws, because endTransaction without setTransactionSuccessful rolls back.
            db.beginTransaction();
            try {
                for (String[] row : CATALOGUE) {
                    // Each table starts with lastupdatetime '' (never synced); insert or ignore
                    // skips any id that already exists instead of failing.
                    db.execSQL("insert or ignore into " + RECORDS
                            + " (id,tablename,type,lastupdatetime,flag) values (?,?,?,'',?)", new Object[]{row[0], row[1], row[2], row[3]});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    /**
     * Reads one column of the first catalogue row whose where column equals arg. Column and where
     * are pasted into the SQL text, so they must be column names, and only arg is bound; a null
     * arg returns null without a query.
     */
    private String queryRecord(String column, String where, String arg) {
        if (arg == null) {
            return null;
        }
        Cursor c = db().rawQuery("select " + column + " from " + RECORDS + " where " + where + "=?", new String[]{arg});
        try {
            // No matching row gives null, which callers turn into "" or treat as unknown.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /* ---------------- types */

    /** The downlink type of a table, "" when the table is not synced. */
    public String getSyncType(String tableName) {
        String type = queryRecord("type", "tablename", tableName);
        return type == null ? "" : type;
    }

    public String getType(String tableName) {
        return getSyncType(tableName);
    }

    public String getRequestType(String tableName) {
        return getSyncType(tableName);
    }

    /** The table that a downlink type fills, null when the type is unknown. */
    public String getTableName(String type) {
        // The reverse lookup used by saveSyncData: with the seeded catalogue, "dictionary" gives
        // v30_md_ent_dictionary.
        return queryRecord("tablename", "type", type);
    }

    /* ---------------- times */

    public String getLastUpdateTime(String tableName) {
        // A table with no catalogue row and a table never synced both give "".
        String time = queryRecord("lastupdatetime", "tablename", tableName);
        return time == null ? "" : time;
    }

    public String getSyncTime(String tableName) {
        return getLastUpdateTime(tableName);
    }

    public String getLastSyncTime(String tableName) {
        return getLastUpdateTime(tableName);
    }

    /** Stores the time of the last sync of a downlink type (no type: nothing is stored). */
    public void saveLastUpdateTime(String lastUpdateTime, String type) {
        if (type == null) {
            return;
        }
        // Matches on type, not table name, so every catalogue row with that type gets the time; a
        // null time is stored as "", so the type's next sync starts from nothing.
        db().execSQL("update " + RECORDS + " set lastupdatetime=? where type=?",
                new Object[]{lastUpdateTime == null ? "" : lastUpdateTime, type});
    }

    public void saveSyncTime(String lastUpdateTime, String type) {
        saveLastUpdateTime(lastUpdateTime, type);
    }

    public void setLastUpdateTime(String tableName, long time) {
        // Stores the number as decimal text, unlike saveLastUpdateTime, which stores the server's
        // time string as it is given.
        db().execSQL("update " + RECORDS + " set lastupdatetime=? where tablename=?",
                new Object[]{String.valueOf(time), tableName});
    }

    /** Forgets a table's sync time, so that its next sync fetches everything. */
    public void clearLastUpdateTime(String tableName) {
        db().execSQL("update " + RECORDS + " set lastupdatetime='' where tablename=?", new Object[]{tableName});
    }

    public void clearSyncTime(String tableName) {
        clearLastUpdateTime(tableName);
    }

    /** Includes (1) a table in the base sync or leaves it out (0). */
    public void setSyncStatus(String tableName, int status) {
        // buildBaseRequest picks only rows whose flag matches "1", so any status other than 1
        // leaves the table out of the base sync.
        db().execSQL("update " + RECORDS + " set flag=? where tablename=?", new Object[]{String.valueOf(status), tableName});
    }

    /** The page to ask for next when the customers come in pages of pageSize. */
    public int getPageIndex(int pageSize) {
        // Integer division of the stored customer count: 250 customers with pageSize 100 give
        // 250/100+1 = 3, and an empty table gives page 1. A pageSize of 0 throws
        // ArithmeticException.
        return db().queryCount("select count(*) from v30_md_customer") / pageSize + 1;
    }

    /**
     * The base sync request: every table of the base sync with its last time, as
     * {"type":"initial","entCode","deviceId","lastUpdateTime":"{type: time}"}.
     */
    public JsonObject2 buildBaseRequest() {
        JsonObject2 times = new JsonObject2();
        Cursor c = db().rawQuery("select type,lastupdatetime from " + RECORDS + " where flag=?", new String[]{"1"});
        try {
            while (c.moveToNext()) {
                // A null stored time is sent as "", the same as a table never synced.
                times.put(c.getString(0), c.getString(1) == null ? "" : c.getString(1));
            }
        } finally {
            c.close();
        }
        JsonObject2 request = new JsonObject2();
        request.put("type", "initial");
        request.put("entCode", UserSession.getEntCode());
        request.put("deviceId", UserSession.getLoginId(context));
        // The times go in as the text of the times object, not as a nested object, so
        // lastUpdateTime holds a string.
        request.put("lastUpdateTime", times.toString());
        return request;
    }

    /* ---------------- data */

    /**
     * Stores a downlink that may cover several tables, {"data":{type:[rows]},"lastUpdateTime"}
     * (or one, {"type","data":[rows]}), and the time of each type it covers.
     */
    public void saveSyncData(JsonObject2 json) {
        // Without data nothing is stored, not even the time, so the types keep their previous
        // times.
        if (json.isNull("data")) {
            return;
        }
        // One time applies to every type in this downlink.
        String time = json.isNull("lastUpdateTime") ? null : json.get("lastUpdateTime").toString();
        Object data = json.get("data");
        if (data instanceof JsonObject2) {
            JsonObject2 byType = (JsonObject2) data;
            Iterator<String> types = byType.keys();
            while (types.hasNext()) {
                String type = types.next();
                // Types missing from the catalogue, and values that are not arrays, are skipped,
                // and their time is left unchanged.
                String table = getTableName(type);
                if (table != null && byType.get(type) instanceof JsonArray) {
                    saveRows(table, byType.getJsonArray(type));
                    if (time != null) {
                        // The time is saved after the type's rows, so an exception inside saveRows
                        // leaves the old time and the next sync asks again from it.
                        saveLastUpdateTime(time, type);
                    }
                }
            }
        } else if (data instanceof JsonArray && json.has("type")) {
            // The one-table form needs a type key to find its table; without it the downlink is
            // ignored.
            String type = json.getString("type");
            String table = getTableName(type);
            if (table != null) {
                saveRows(table, (JsonArray) data);
                if (time != null) {
                    saveLastUpdateTime(time, type);
                }
            }
        }
    }

    public void saveInitialData(JsonObject2 json) {
        saveSyncData(json);
    }

    /** Stores the rows of a one-table downlink ({"data":[rows]}); the caller stores the time. */
    public void saveSyncData(JsonObject2 json, String tableName, String type) {
        if (json.isNull("data")) {
            return;
        }
        Object data = json.get("data");
        if (data instanceof JsonArray) {
            saveRows(tableName, (JsonArray) data);
        } else if (data instanceof JsonObject2 && type != null && ((JsonObject2) data).get(type) instanceof JsonArray) {
            // Also accepts the several-table shape, taking only the rows under type and ignoring
            // the other types in data.
            saveRows(tableName, ((JsonObject2) data).getJsonArray(type));
        }
    }

    public void saveTableData(JsonObject2 json, String tableName, String type) {
        saveSyncData(json, tableName, type);
    }

    public void saveData(JsonObject2 json, String tableName, String type) {
        saveSyncData(json, tableName, type);
    }

    /**
     * Writes rows into a table: the fields the table has a column for; a row whose code (else id)
     * is already stored replaces that row's values, any other row is added.
     */
    protected void saveRows(String tableName, JsonArray rows) {
        // The mapper decides which JSON fields have a column in tableName; a field with a null
        // column name is dropped.
        DbFieldMapper mapper = DbFieldMapper.getInstance();
        // Either key column may be null when the table has no such column.
        String codeColumn = mapper.getColumnName(tableName, "code");
        String idColumn = mapper.getColumnName(tableName, "id");
        DbHelper db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JsonObject2 row = rows.getJsonObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String column = mapper.getColumnName(tableName, key);
                    if (column != null) {
                        // A JSON null becomes SQL NULL; any other value is stored as its toString
                        // text, so numbers and booleans arrive as strings.
                        if (row.isNull(key)) {
                            values.putNull(column);
                        } else {
                            values.put(column, row.get(key).toString());
                        }
                    }
                }
                // A row with no mapped field writes nothing.
                if (values.size() == 0) {
                    continue;
                }
                // For example, {code:"C1",id:5} matches on code, {id:5} matches on id, and a row
                // with neither is always inserted as a new row.
                String keyColumn = codeColumn != null && values.getAsString(codeColumn) != null ? codeColumn
                        : idColumn != null && values.getAsString(idColumn) != null ? idColumn : null;
                // Updating first and inserting only when no row was updated makes a row seen again
                // replace its values in place instead of being added twice.
                if (keyColumn == null || db.update(tableName, values, keyColumn + "=?",
                        new String[]{values.getAsString(keyColumn)}) == 0) {
                    db.insert(tableName, null, values);
                }
            }
            // All rows of one call commit together; an exception from any row rolls back every row
            // of the call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearTable(String tableName) {
        // Deletes every row of the table but leaves its catalogue time, so unless
        // clearLastUpdateTime is also called, the next sync asks only for changes.
        db().delete(tableName, null, null);
    }

    public void execSql(String sql) {
        // Runs sql as given, with no bound arguments.
        db().execSQL(sql);
    }
}
