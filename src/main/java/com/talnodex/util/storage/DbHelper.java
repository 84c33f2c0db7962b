/*
 * Keeps one DbHelper per database file name in a static map. Each DbHelper owns the helper that
 * opens that file, and it forwards queries, writes and transactions to the writable database that
 * helper returns. Callers get an instance by name or for the signed-in account, use it, and
 * release it by name; the next request for that name then builds a new helper. Higher-level
 * methods run counts, a customer-name lookup and a batched apply of rows inside one transaction.
 */
package com.talnodex.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnodex.config.AppConfig;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's SQLite databases: the signed-in account's own database (schema from
 * DatabaseHelper) or another named one, one instance per file, and runs statements on it.
 */
public class DbHelper {

    /** DatabaseHelper migrates up to this version. */
    public static final int DB_VERSION = 434;
    /**
     * Keys of the inner map passed to insertBatch, telling how its rows are applied.
     */
    public static final String OP_INSERT = "1";
    public static final String OP_UPDATE = "2";
    public static final String OP_DELETE = "3";

    /**
     * Guarded by the class lock through the synchronized getInstance and release, so two threads
     * asking for one name get the same helper.
     */
    private static final Map<String, DbHelper> instances = new HashMap<String, DbHelper>();

    private final DatabaseHelper helper;
    private final String dbName;

    private DbHelper(Context context, String dbName) {
        this.dbName = dbName;
        // The application context is passed on, so a cached helper does not hold on to the
        // activity or service that first asked for it.
        helper = new DatabaseHelper(context.getApplicationContext(), dbName, null, DB_VERSION);
    }

    /** The signed-in account's database. */
    public static DbHelper getInstance(Context context) {
        // The name is resolved on every call, so after the signed-in account changes this returns
        // that account's helper; the previous one stays cached until released.
        return getInstance(context, AppConfig.getDbName(UserSession.getAccount(context)));
    }

    public static synchronized DbHelper getInstance(Context context, String dbName) {
        DbHelper db = instances.get(dbName);
        if (db == null) {
            db = new DbHelper(context, dbName);
            instances.put(dbName, db);
        }
        return db;
    }

    public static DbHelper getNamedInstance(Context context, String dbName) {
        return getInstance(context, dbName);
    }

    public static DbHelper getInstanceForDb(Context context, String dbName) {
        return getInstance(context, dbName);
    }

    /** Closes and forgets the named database. */
    public static synchronized void release(String dbName) {
        // Removed under the lock before closing, so no later getInstance can hand out the helper
        // being closed; an unknown name does nothing.
        DbHelper db = instances.remove(dbName);
        if (db != null) {
            db.helper.close();
        }
    }

    public static void closeNamed(String dbName) {
        release(dbName);
    }

    public void close() {
        release(dbName);
    }

    /** Empties the app's tables before a full download. */
    public void reset() {
        helper.clearTables(db());
    }

    public SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy,
                        String having, String orderBy) {
        return db().query(table, columns, selection, args, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy,
                        String having, String orderBy, String limit) {
        return db().query(table, columns, selection, args, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] args,
                        String groupBy, String having, String orderBy, String limit) {
        return db().query(distinct, table, columns, selection, args, groupBy, having, orderBy, limit);
    }

    /** Runs a select statement. */
    public Cursor query(String sql) {
        // The caller owns the returned cursor and must close it, as queryCount and getPoiName do.
        return db().rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql) {
        return db().rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db().insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db().update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db().delete(table, where, args);
    }

    public void execSQL(String sql) {
        db().execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db().execSQL(sql, args);
    }

    public void execute(String sql, Object[] args) {
        execSQL(sql, args);
    }

    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }

    /** The first column of the first row as a number (e.g. of select count(*)), 0 when none. */
    public int queryCount(String sql) {
        Cursor c = db().rawQuery(sql, null);
        try {
            // getLong followed by a cast to int keeps only the low 32 bits, so a count of
            // 4294967301 becomes 5. An empty result gives 0, and the cursor is closed either way.
            return c.moveToFirst() ? (int) c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public int queryInt(String sql) {
        return queryCount(sql);
    }

    public int queryForInt(String sql) {
        return queryCount(sql);
    }

    /** The name of the customer with this code, "" when there is none. */
    public String getPoiName(String code) {
        Cursor c = db().rawQuery("select name from v30_md_customer where code=?", new String[]{String.valueOf(code)});
        try {
            // moveToLast means the last matching row wins when several customers share a code, and
            // a null name is treated the same as no row.
            return c.moveToLast() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /**
     * Applies rows per table in one transaction: under OP_INSERT they are inserted, under
     * OP_UPDATE and OP_DELETE the row with the entry's "id" is updated or deleted.
     */
    public void insertBatch(Map<String, HashMap<String, ArrayList<ContentValues>>> batch) {
        // One handle and one transaction span every table and operation, so an exception from any
        // statement skips setTransactionSuccessful and endTransaction rolls the whole batch back.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Map.Entry<String, HashMap<String, ArrayList<ContentValues>>> table : batch.entrySet()) {
                // Operations run in the inner HashMap's iteration order, not in insert, update,
                // delete order, so a table's deletes can run before its inserts; keys other than
                // the three codes are skipped.
                for (Map.Entry<String, ArrayList<ContentValues>> op : table.getValue().entrySet()) {
                    for (ContentValues values : op.getValue()) {
                        if (OP_INSERT.equals(op.getKey())) {
                            // SQLiteDatabase.insert reports a failing row by returning -1 instead
                            // of throwing, so that row is left out while the rest of the batch
                            // still commits.
                            db.insert(table.getKey(), null, values);
                        } else if (OP_UPDATE.equals(op.getKey())) {
                            // Rows are matched on their own "id" value, which is also written back
                            // unchanged as part of values.
                            db.update(table.getKey(), values, "id=?", new String[]{values.getAsString("id")});
                        } else if (OP_DELETE.equals(op.getKey())) {
                            db.delete(table.getKey(), "id=?", new String[]{values.getAsString("id")});
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
