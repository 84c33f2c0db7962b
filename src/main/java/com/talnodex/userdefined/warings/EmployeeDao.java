package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.UserSession;
import com.talnodex.util.db.DbOperator;

/**
 * Looks up the current user's employee record in the local organization tables.
 */
public class EmployeeDao {

	private final Context context;

	public EmployeeDao(Context context) {
		this.context = context;
	}

	/**
	 * The employee code of the person whose account is given, or "": the sync hands the user's own
	 * row with the device id this phone logged in with in place of the account (deviceId).
	 */
	public String getEmployeeCode(String account) {
		return first("select code from v30_md_organization where deviceId in (?, ?) and isEmployee = '1'",
				new String[] { account == null ? "" : account, UserSession.getDeviceId(context) });
	}

	/** The first customer assigned to the current user, or "". */
	public String getCustomerCode() {
		String employeeCode = getEmployeeCode(UserSession.getAccount(context));
		return first("select customer_code from v30_ref_customer_employee where employee_code = ?",
				new String[] { employeeCode });
	}

	private String first(String sql, String[] args) {
		Cursor cursor = DbOperator.getInstance(context).querySql(sql, args);
		if (cursor == null) {
			return "";
		}
		try {
			return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}
}
