package com.talnodex.userdefined.photomessage;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The points (customers, v30_md_customer) a photo message can be about, looked up by name; each
 * one a map with "code" and "name".
 */
public class PointDao {

	private static final int SUGGESTION_LIMIT = 20;

	private final Context context;

	public PointDao(Context context) {
		this.context = context;
	}

	/** Suggestions while typing: up to 20 points whose name contains text. */
	public ArrayList<Map<String, Object>> searchPoints(String text) {
		return query(text, " limit " + SUGGESTION_LIMIT);
	}

	/** Every point whose name contains name (all points for ""). */
	public ArrayList<Map<String, Object>> queryPointsByName(String name) {
		return query(name, "");
	}

	private ArrayList<Map<String, Object>> query(String text, String limit) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor = DbOperator.getInstance(context).querySql(
				"select code, name from v30_md_customer where name like ? order by name" + limit,
				new String[] { "%" + (text == null ? "" : text) + "%" });
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> point = new HashMap<String, Object>();
				point.put("code", cursor.getString(0));
				point.put("name", cursor.getString(1));
				list.add(point);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
