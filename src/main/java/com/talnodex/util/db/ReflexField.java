package com.talnodex.util.db;

import android.database.Cursor;

import com.talnodex.application.SOSApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps the keys of rows sent by the server to the columns of a local table: a key maps to the
 * column of the same name when the table has one. Each table's columns are read once from the app
 * database.
 */
public class ReflexField {

	private static ReflexField instance;
	private final Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();

	public static synchronized ReflexField getInstance() {
		if (instance == null) {
			instance = new ReflexField();
		}
		return instance;
	}

	/** The column of the table for this key, or null when the table has no such column. */
	public synchronized String getField(String table, String key) {
		Set<String> columns = tableColumns.get(table);
		if (columns == null) {
			columns = new HashSet<String>();
			Cursor cursor = DbOperator.getInstance(SOSApplication.getAppContext())
					.query(table, null, "0=1", null, null, null, null);
			if (cursor != null) {
				columns.addAll(Arrays.asList(cursor.getColumnNames()));
				cursor.close();
				tableColumns.put(table, columns);
			}
		}
		return columns.contains(key) ? key : null;
	}
}
