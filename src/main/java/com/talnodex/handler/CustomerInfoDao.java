/*
 * Records that the current employee is visiting a customer by writing the employee code and the
 * current time onto that customer's row in v40_customer_info, keyed by the customer code stored in
 * the id column.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.UserSession;

import java.util.Date;

public class CustomerInfoDao extends BaseHandler {

	public CustomerListManager customerDao;

	public CustomerInfoDao(Context context) {
		super(context);
		customerDao = new CustomerListManager(context);
	}

	/**
	 * 标记客户处于被跟进状态
	 */
	public void markVisited(String customerCode) {
		ContentValues values = new ContentValues();
		values.put("visit_emp_code", UserSession.getEmployeeCode());
		values.put("visit_createon", new Date().getTime());
		Cursor cursor = mDbOperator.query("v40_customer_info",
				null, "id=?", new String[] { customerCode }, null,
				null, null);
		// The count is read and the cursor closed before writing, so the update or insert runs
		// with no open cursor. When no row exists, a new one is inserted with id set to the
		// customer code.
		int size = 0;
		if (cursor != null) {
			size = cursor.getCount();
			cursor.close();
		}
		if (size > 0) {
			mDbOperator.update("v40_customer_info", values,
					"id=?", new String[] { customerCode });
		} else {
			values.put("id", customerCode);
			mDbOperator.insert("v40_customer_info", null, values);
		}
	}
}
