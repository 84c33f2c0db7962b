package com.talnodex.exreport.db;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the organisation tree (departments and employees) from v30_md_organization.
 */
public class OrganizationDao {

	private static final String TABLE = "v30_md_organization";

	private DbOperator db;

	public OrganizationDao(Context context) {
		db = DbOperator.getInstance(context);
	}

	public List<Organization> getAll() {
		List<Organization> list = new ArrayList<Organization>();
		Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(read(cursor));
			}
			cursor.close();
		}
		return list;
	}

	/** The node with this code, or null. */
	public Organization findByCode(String code) {
		if (code == null) {
			return null;
		}
		Organization org = null;
		Cursor cursor = db.query(TABLE, null, "code=?", new String[]{code}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				org = read(cursor);
			}
			cursor.close();
		}
		return org;
	}

	public Organization getByCode(String code) {
		return findByCode(code);
	}

	private Organization read(Cursor cursor) {
		Organization org = new Organization();
		org.setCode(cursor.getString(cursor.getColumnIndex("code")));
		org.setName(cursor.getString(cursor.getColumnIndex("name")));
		org.setNamePy(cursor.getString(cursor.getColumnIndex("name_py")));
		org.setParentCode(cursor.getString(cursor.getColumnIndex("parentCode")));
		org.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
		org.setIsOwner(cursor.getString(cursor.getColumnIndex("isOwner")));
		org.setIsEmployee(cursor.getString(cursor.getColumnIndex("isEmployee")));
		org.setTelphone(cursor.getString(cursor.getColumnIndex("telphone")));
		return org;
	}
}
