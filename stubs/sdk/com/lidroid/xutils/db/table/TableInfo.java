// Stand-in for xUtils (com.lidroid.xutils) DbUtils: how one entity class maps to its table.
// Every non-static, non-transient field of a storable type is a column (named by @Column or by
// the field); the key is the @Id field, else a field named id or _id.
package com.lidroid.xutils.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

    private final Class<?> type;
    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<String, Field>();
    private String idColumn;
    private Field idField;
    private boolean autoIncrement;

    /**
     * Cached by entity class alone, whereas xUtils also takes the DbUtils and caches one mapping
     * per database and class.
     */
    public static synchronized TableInfo get(Class<?> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        Field namedId = null;
        String namedIdColumn = null;
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Transient.class) || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                Column column = f.getAnnotation(Column.class);
                String name = column != null && column.column().length() > 0 ? column.column() : f.getName();
                columns.put(name, f);
                if (f.isAnnotationPresent(Id.class)) {
                    idField = f;
                    idColumn = name;
                } else if (namedId == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                    namedId = f;
                    namedIdColumn = name;
                }
            }
        }
        if (idField == null) {
            idField = namedId;
            idColumn = namedIdColumn;
        }
        if (idField != null) {
            Class<?> t = idField.getType();
            autoIncrement = !idField.isAnnotationPresent(NoAutoIncrement.class)
                    && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
                || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdColumn() throws DbException {
        if (idField == null) {
            throw new DbException(type.getName() + " has no id field");
        }
        return idColumn;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public String createTableSql() throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName).append("\" (\"")
                .append(getIdColumn()).append("\" ").append(sqlType(idField.getType()))
                .append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (e.getValue() == idField) {
                continue;
            }
            sql.append(", \"").append(e.getKey()).append("\" ").append(sqlType(e.getValue().getType()));
            if (e.getValue().isAnnotationPresent(NotNull.class)) {
                sql.append(" NOT NULL");
            }
        }
        return sql.append(')').toString();
    }

    public Object getId(Object entity) throws DbException {
        getIdColumn();
        return read(idField, entity);
    }

    /** True when the key is generated and the entity does not carry one yet. */
    public boolean needsGeneratedId(Object entity) throws DbException {
        Object id = getId(entity);
        return autoIncrement && (id == null || ((Number) id).longValue() == 0);
    }

    public void setId(Object entity, long id) throws DbException {
        try {
            Class<?> t = idField.getType();
            if (t == int.class || t == Integer.class) {
                idField.set(entity, (int) id);
            } else {
                idField.set(entity, id);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /**
     * The named columns (all when none are named), leaving out a key that is still to be
     * generated. The keys are quoted column names.
     */
    public ContentValues toValues(Object entity, String... only) throws DbException {
        ContentValues values = new ContentValues();
        boolean skipId = needsGeneratedId(entity);
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (only != null && only.length > 0 && !contains(only, e.getKey())) {
                continue;
            }
            if (e.getValue() == idField && skipId) {
                continue;
            }
            put(values, "\"" + e.getKey() + "\"", read(e.getValue(), entity));
        }
        return values;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (name.equals(n)) {
                return true;
            }
        }
        return false;
    }

    private static Object read(Field f, Object entity) throws DbException {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void put(ContentValues values, String key, Object v) {
        if (v == null) {
            values.putNull(key);
        } else if (v instanceof Boolean) {
            values.put(key, (Boolean) v ? 1 : 0);
        } else if (v instanceof Date) {
            values.put(key, ((Date) v).getTime());
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            values.put(key, ((Number) v).intValue());
        } else if (v instanceof Long) {
            values.put(key, (Long) v);
        } else if (v instanceof Float || v instanceof Double) {
            values.put(key, ((Number) v).doubleValue());
        } else if (v instanceof byte[]) {
            values.put(key, (byte[]) v);
        } else {
            values.put(key, v.toString());
        }
    }

    /** Builds one entity from the cursor's current row. */
    @SuppressWarnings("unchecked")
    public <T> T fromCursor(Cursor cursor) throws DbException {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Field f = columns.get(cursor.getColumnName(i));
                if (f == null || cursor.isNull(i)) {
                    continue;
                }
                f.set(entity, value(f.getType(), cursor, i));
            }
            return (T) entity;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private static Object value(Class<?> t, Cursor c, int i) {
        if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return c.getLong(i);
        } else if (t == short.class || t == Short.class) {
            return c.getShort(i);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) c.getInt(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return c.getInt(i) != 0;
        } else if (t == Date.class) {
            return new Date(c.getLong(i));
        } else if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        } else if (t == byte[].class) {
            return c.getBlob(i);
        } else if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            return s.isEmpty() ? '\0' : s.charAt(0);
        }
        return c.getString(i);
    }
}
