// Stand-in for xUtils (com.lidroid.xutils) DbUtils: stores and finds entity objects in an
// SQLite database of the app (android.database.sqlite). Tables are made from the classes
// (see db.table.TableInfo) when first used. Values always go in as bound parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableInfo;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one instance per database name, each holding its opened SQLiteDatabase and the set of
 * table names it has already created. Saves, updates, deletes, counts and queries go first through
 * prepare, which runs the entity's table-creation SQL once per table name and then gets the
 * entity's TableInfo. TableInfo supplies the column values, the key column and the mapping from
 * cursor rows to objects, while Selector and WhereBuilder supply the SQL text and its string
 * arguments. SQLException from the database reaches callers as DbException. saveAll runs all its
 * inserts in one transaction, so one failing entity rolls back every one of them. dropDb clears
 * the created-table set, so each table is created again the next time it is used.
 */
public class DbUtils {
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    private final SQLiteDatabase database;
    private final Set<String> createdTables = new HashSet<String>();

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public void setDbUpgradeListener(DbUpgradeListener listener) {
            this.dbUpgradeListener = listener;
        }
    }

    /**
     * One instance per database name. A database whose stored version differs from the
     * configured one is handed to the upgrade listener (or dropped when there is none); a new
     * database just gets the version.
     */
    public static synchronized DbUtils create(DaoConfig config) {
        DbUtils db = INSTANCES.get(config.dbName);
        if (db == null) {
            db = new DbUtils(config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(config.dbName, db);
            int oldVersion = db.database.getVersion();
            if (oldVersion != config.dbVersion) {
                if (oldVersion != 0) {
                    if (config.dbUpgradeListener != null) {
                        config.dbUpgradeListener.onUpgrade(db, oldVersion, config.dbVersion);
                    } else {
                        try {
                            db.dropDb();
                        } catch (DbException ignored) {
                        }
                    }
                }
                db.database.setVersion(config.dbVersion);
            }
        }
        return db;
    }

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!createdTables.contains(table.getTableName())) {
            execNonQuery(table.createTableSql());
            createdTables.add(table.getTableName());
        }
    }

    /** Drops every table of the database. */
    public synchronized void dropDb() throws DbException {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name <> 'sqlite_sequence' AND name <> 'android_metadata'", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (String table : tables) {
            execNonQuery("DROP TABLE IF EXISTS \"" + table + "\"");
        }
        createdTables.clear();
    }

    /** Inserts the entity and writes a generated key back into it. */
    public boolean saveBindingId(Object entity) throws DbException {
        TableInfo table = prepare(entity.getClass());
        boolean generated = table.needsGeneratedId(entity);
        long rowId;
        try {
            rowId = database.insertOrThrow(quoted(table), null, table.toValues(entity));
        } catch (SQLException e) {
            throw new DbException(e);
        }
        if (rowId == -1) {
            return false;
        }
        if (generated) {
            table.setId(entity, rowId);
        }
        return true;
    }

    /** Holds this lock before its transaction's connection, as createTableIfNotExist does (else two threads wait on each other). */
    public synchronized void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveBindingId(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Inserts an entity without a key yet; otherwise writes the row with its key, replacing it. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = prepare(entity.getClass());
        if (table.needsGeneratedId(entity)) {
            saveBindingId(entity);
            return;
        }
        try {
            database.insertWithOnConflict(quoted(table), null, table.toValues(entity),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Returns the first row that the selector finds; when there is none, saves the entity and returns null. */
    public <T> T saveIfNotExist(T entity, Selector selector) throws DbException {
        T existing = findFirst(selector);
        if (existing != null) {
            return existing;
        }
        saveBindingId(entity);
        return null;
    }

    /** Writes the named columns (all when none are named) to the row with the entity's key. */
    public void update(Object entity, String... columns) throws DbException {
        TableInfo table = prepare(entity.getClass());
        update(entity, WhereBuilder.b(table.getIdColumn(), "=", table.getId(entity)), columns);
    }

    public void update(Object entity, WhereBuilder where, String... columns) throws DbException {
        TableInfo table = prepare(entity.getClass());
        ContentValues values = table.toValues(entity, columns);
        if (columns == null || columns.length == 0) {
            values.remove("\"" + table.getIdColumn() + "\"");
        }
        try {
            database.update(quoted(table), values, where == null ? null : where.getSql(), args(where));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        TableInfo table = prepare(entity.getClass());
        delete(entity.getClass(), WhereBuilder.b(table.getIdColumn(), "=", table.getId(entity)));
    }

    /** Deletes the rows matching where; every row when where is null. */
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo table = prepare(entityType);
        try {
            database.delete(quoted(table), where == null ? null : where.getSql(), args(where));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public <T> T findById(Class<T> entityType, Object id) throws DbException {
        return findFirst(Selector.from(entityType).where(prepare(entityType).getIdColumn(), "=", id));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(Selector.from(entityType));
    }

    public long count(Selector selector) throws DbException {
        prepare(selector.getEntityType());
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selector.toSql("COUNT(*)"), selector.getArgs());
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private <T> List<T> query(Selector selector) throws DbException {
        TableInfo table = prepare(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selector.toSql("*"), selector.getArgs());
            while (cursor.moveToNext()) {
                result.add(table.<T>fromCursor(cursor));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private TableInfo prepare(Class<?> entityType) throws DbException {
        createTableIfNotExist(entityType);
        return TableInfo.get(entityType);
    }

    private static String quoted(TableInfo table) {
        return "\"" + table.getTableName() + "\"";
    }

    private static String[] args(WhereBuilder where) {
        if (where == null) {
            return null;
        }
        List<String> args = where.getArgs();
        return args.toArray(new String[args.size()]);
    }
}
