package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Counts the visits of each employee in a period, for the visit ranking of the receiver list.
 */
public class VisitDataManager {

	private final Context context;

	public VisitDataManager(Context context) {
		this.context = context;
	}

	/**
	 * Visits per employee code since the start of today (time 0), of this week (1) or of this month
	 * (any other value). greyRate is the rate filter of the grey list and does not apply to visits.
	 */
	public ArrayList<VisitBean> getGreyPointByRateAndTime(Double greyRate, int greyTime) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (greyTime == 1) {
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		} else if (greyTime != 0) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		ArrayList<VisitBean> list = new ArrayList<VisitBean>();
		Cursor cursor = DbOperator.getInstance(context).querySql(
				"select employeeCode, count(*) from v40_customer_detail_plan where isCancel = '0'"
						+ " and cast(planDate as integer) >= ? group by employeeCode",
				new String[] { String.valueOf(c.getTimeInMillis()) });
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				VisitBean bean = new VisitBean();
				bean.setCode(cursor.getString(0));
				bean.setAllVisit(String.valueOf(cursor.getInt(1)));
				list.add(bean);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
