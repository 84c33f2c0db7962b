/*
 * Reads departments and employees from the organisation table through DbOperator cursors, and
 * starts a network sync of that table through Synchronization. sync() keeps the running
 * Synchronization in a field so release() can cancel it. Lookups return null, or an empty list,
 * when nothing matches, and getAll and findByCode turn each row into an Organization through
 * read().
 */
package com.talnodex.exreport.db;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.sync.SyncListener;
import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the organisation tree (departments and employees) from v30_md_organization.
 */
public class OrganizationDao {

	private static final String TABLE = "v30_md_organization";

	private DbOperator db;

	private Context context;

	/**
	 * Replaced by each sync() call, so after two calls release() cancels only the newest one.
	 */
	private Synchronization synchronization;

	public OrganizationDao(Context context) {
		this.context = context;
		db = DbOperator.getInstance(context);
	}

	/** Fetches the organisation rows changed since the last sync; the listener hears the outcome. */
	public void sync(final SyncListener listener) {
		synchronization = new Synchronization(context);
		synchronization.syncTables(TABLE, new SynchronizedListener() {
			@Override
			public void syncSuccess() {
				listener.onSyncSuccess();
			}

			@Override
			public void syncFailure() {
				listener.onSyncFailure();
			}
		});
	}

	/** Stops a sync started by sync(). */
	public void release() {
		// Clearing the field makes a second release(), or one with no sync running, do nothing.
		if (synchronization != null) {
			synchronization.cancelNetSync();
			synchronization = null;
		}
	}

	/** The code of the user's own node (matched on its code or its deviceId), or null. */
	public String getCodeByUserCode(String userCode) {
		if (userCode == null) {
			return null;
		}
		String code = null;
		// The same value fills both placeholders, so a row matches when either its code or its
		// deviceId equals userCode. With several matches, the first row the cursor returns wins.
		// When the match is on deviceId, the returned code can differ from userCode.
		Cursor cursor = db.query(TABLE, new String[]{"code"}, "code=? or deviceId=?",
				new String[]{userCode, userCode}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				code = cursor.getString(0);
			}
			cursor.close();
		}
		return code;
	}

	public List<Organization> getAll() {
		List<Organization> list = new ArrayList<Organization>();
		Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
		if (cursor != null) {
			// moveToNext starts before the first row, so the loop visits every row; an empty table
			// leaves the list empty rather than null.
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

	/**
	 * Looks columns up by name, so the cursor must carry every one of these columns; getAll and
	 * findByCode query with a null projection, which selects them all.
	 */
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
