/*
 * Reads nodes of the organization tree from v30_md_organization into Department objects. Both
 * public lookups send the same column list through one helper, which opens a cursor, copies each
 * row and closes the cursor even when a read throws.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;

/**
 * Reads the organization tree (groups and persons) from the local table v30_md_organization.
 */
public class OrganizationDataManager {

	/**
	 * The column order is fixed because query reads by index 0 to 4; reordering this list would
	 * shift every field.
	 */
	private static final String SELECT = "select code,name,parentCode,isEmployee,isOwner from v30_md_organization";

	private final Context context;

	public OrganizationDataManager(Context context) {
		this.context = context;
	}

	/** The node with this code, or null. */
	public Department getOrganizationByCode(String code) {
		// A null code is searched as "" so the bound argument is not null.
		ArrayList<Department> list = query(SELECT + " where code = ?", new String[] { code == null ? "" : code });
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<Department> getDepartments() {
		return query(SELECT, null);
	}

	private ArrayList<Department> query(String sql, String[] args) {
		ArrayList<Department> list = new ArrayList<Department>();
		Cursor cursor = DbOperator.getInstance(context).querySql(sql, args);
		// With no cursor the caller gets an empty list, not null.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				Department d = new Department();
				d.setCode(cursor.getString(0));
				d.setName(cursor.getString(1));
				d.setParentCode(cursor.getString(2));
				// isEmployee lands in type; VisitWaringQuery treats type "1" as an employee.
				d.setType(cursor.getString(3));
				d.setIsOwner(cursor.getString(4));
				list.add(d);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
