// Stand-in for xUtils (com.lidroid.xutils) DbUtils: a query on the table of one entity class.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;
    private int limit = -1;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b(column, op, value);
        return this;
    }

    public Selector and(String column, String op, Object value) {
        if (where == null) {
            return where(column, op, value);
        }
        where.and(column, op, value);
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy = "\"" + column + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** SELECT with the given column list, e.g. "*" or "COUNT(*)"; paging only for "*". */
    public String toSql(String columns) {
        // The WHERE part here holds ? placeholders, so running this SQL needs getArgs(); xUtils
        // gives a Selector's SQL with the values already written in.
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM \"")
                .append(TableInfo.get(entityType).getTableName()).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where.getSql());
        }
        if ("*".equals(columns)) {
            if (orderBy != null) {
                sql.append(" ORDER BY ").append(orderBy);
            }
            if (limit >= 0 || offset > 0) {
                sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
            }
        }
        return sql.toString();
    }

    public String[] getArgs() {
        List<String> args = where == null ? new ArrayList<String>() : where.getArgs();
        return args.toArray(new String[args.size()]);
    }
}
