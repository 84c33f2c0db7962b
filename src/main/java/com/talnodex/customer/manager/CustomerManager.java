package com.talnodex.customer.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnodex.customer.dao.CustomerInfo;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

/** Reads the local customers (table v30_md_customer) for the report charts. */
public class CustomerManager {

	private static final String TABLE = "v30_md_customer";

	private final Context context;

	public CustomerManager(Context context) {
		this.context = context;
	}

	/**
	 * The active customers of a level (all levels when level is empty), grouped by the local
	 * midnight (milliseconds) of the day they were created, days ascending. Rows without a
	 * creation time are left out.
	 */
	public TreeMap<Long, ArrayList<CustomerInfo>> getCreateDateUtcTimeToCustomerInfoMapOfLevel(String level) {
		TreeMap<Long, ArrayList<CustomerInfo>> map = new TreeMap<Long, ArrayList<CustomerInfo>>();
		String selection = "status='0' and createon is not null";
		String[] args = null;
		if (!TextUtils.isEmpty(level)) {
			selection += " and levels=?";
			args = new String[]{level};
		}
		Cursor cursor = DbHelper.getInstance(context).query(TABLE,
				new String[]{"code", "name", "createon"}, selection, args, null, null, "createon");
		if (cursor == null) {
			return map;
		}
		Calendar day = Calendar.getInstance();
		try {
			while (cursor.moveToNext()) {
				long createOn = cursor.getLong(2);
				if (createOn <= 0) {
					continue;
				}
				day.setTimeInMillis(createOn);
				day.set(Calendar.HOUR_OF_DAY, 0);
				day.set(Calendar.MINUTE, 0);
				day.set(Calendar.SECOND, 0);
				day.set(Calendar.MILLISECOND, 0);
				Long key = day.getTimeInMillis();
				ArrayList<CustomerInfo> list = map.get(key);
				if (list == null) {
					list = new ArrayList<CustomerInfo>();
					map.put(key, list);
				}
				list.add(new CustomerInfo(cursor.getString(0), cursor.getString(1), createOn));
			}
		} finally {
			cursor.close();
		}
		return map;
	}
}
