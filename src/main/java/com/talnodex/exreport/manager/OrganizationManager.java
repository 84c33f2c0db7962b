package com.talnodex.exreport.manager;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;

/**
 * 组织结构管理器: reads the organisation table (v30_md_organization) and syncs it from the server.
 */
public class OrganizationManager extends BaseManager {

	private static final String TABLE = "v30_md_organization";

	private Context context;

	private OrganizationDao dao;

	private Synchronization synchronization;

	public OrganizationManager(Context context) {
		this.context = context;
		this.dao = new OrganizationDao(context);
	}

	/** Fetches the organisation rows changed since the last sync; the listener hears the outcome. */
	public void syncReportTypeData(SynchronizedListener listener) {
		synchronization = new Synchronization(context);
		synchronization.syncTables(TABLE, listener);
	}

	/** Stops a sync started by syncReportTypeData. */
	public void cancelNetSync() {
		if (synchronization != null) {
			synchronization.cancelNetSync();
			synchronization = null;
		}
	}

	/** Every department and employee stored. */
	public ArrayList<Organization> getAllOrganizationInfo() {
		return new ArrayList<Organization>(dao.getAll());
	}

	/** The organisation with this code, or null. */
	public Organization getOrganizationByCode(String code) {
		return dao.findByCode(code);
	}

	/** The code of the employee whose device id this is, or null. */
	public String getCodeByDeviceId(String deviceId) {
		String code = null;
		Cursor cursor = DbOperator.getInstance(context).query(TABLE, new String[]{"code"}, "deviceId=?",
				new String[]{deviceId}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				code = cursor.getString(0);
			}
			cursor.close();
		}
		return code;
	}
}
