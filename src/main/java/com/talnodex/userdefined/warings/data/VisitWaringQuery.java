/*
 * Builds both lists from two local reads, the organization table and the visit counts, and reads
 * both again on every call. getVisitCopies runs the receiver selection again and then pairs each
 * receiver with group owners.
 */
package com.talnodex.userdefined.warings.data;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.userdefined.warings.Department;
import com.talnodex.userdefined.warings.OrganizationDataManager;
import com.talnodex.userdefined.warings.VisitBean;
import com.talnodex.userdefined.warings.VisitDataManager;
import com.talnodex.userdefined.warings.WaringItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receivers and copied persons of a visit warning: the employees whose number of visits in the
 * period (pointType "0" today, "1" this week, else this month) is below range, and the owners of
 * their groups.
 */
public class VisitWaringQuery {

	private final Context context;

	public VisitWaringQuery(Context context) {
		this.context = context;
	}

	public ArrayList<WaringItem> getVisitReceivers(String pointType, String range) {
		ArrayList<WaringItem> items = new ArrayList<WaringItem>();
		for (Department d : receivers(pointType, range)) {
			items.add(item(d));
		}
		return items;
	}

	public ArrayList<WaringItem> getVisitCopies(String pointType, String range) {
		ArrayList<Department> all = new OrganizationDataManager(context).getDepartments();
		ArrayList<Department> receivers = receivers(pointType, range);
		ArrayList<String> receiverCodes = new ArrayList<String>();
		for (Department d : receivers) {
			receiverCodes.add(d.getCode());
		}
		Map<String, WaringItem> copies = new HashMap<String, WaringItem>();
		for (Department r : receivers) {
			for (Department d : all) {
				// An owner qualifies when isOwner is "1", it has the same parentCode as a
				// receiver, and it is not itself a receiver; only owners under a receiver's own
				// parent are found.
				if ("1".equals(d.getIsOwner()) && d.getParentCode() != null && d.getParentCode().equals(r.getParentCode())
						&& !receiverCodes.contains(d.getCode())) {
					// Keyed by code, so an owner shared by several receivers appears once.
					copies.put(d.getCode(), item(d));
				}
			}
		}
		// HashMap order, so the order of the copy list is not fixed.
		return new ArrayList<WaringItem>(copies.values());
	}

	private ArrayList<Department> receivers(String pointType, String range) {
		int limit = 0;
		try {
			// The range is truncated to an int, so "3.9" becomes 3; an empty or non-numeric range
			// gives 0, and since no count is below 0 the list is then empty.
			limit = TextUtils.isEmpty(range) ? 0 : (int) Double.parseDouble(range);
		} catch (NumberFormatException e) {
			limit = 0;
		}
		// For example, pointType "2" or null gives 2, which VisitDataManager reads as this month.
		int time = "0".equals(pointType) ? 0 : "1".equals(pointType) ? 1 : 2;
		Map<String, Integer> visits = new HashMap<String, Integer>();
		// The rate argument is ignored by VisitDataManager, so null is passed; each count comes
		// back as text and is parsed here.
		for (VisitBean v : new VisitDataManager(context).getGreyPointByRateAndTime(null, time)) {
			visits.put(v.getCode(), Integer.valueOf(v.getAllVisit()));
		}
		ArrayList<Department> list = new ArrayList<Department>();
		for (Department d : new OrganizationDataManager(context).getDepartments()) {
			// Only employee rows (isEmployee "1") are considered; group rows are skipped.
			if ("1".equals(d.getType())) {
				Integer n = visits.get(d.getCode());
				// An employee without visits counts as 0; with range "2", one visit makes a
				// receiver and two visits do not.
				if ((n == null ? 0 : n.intValue()) < limit) {
					list.add(d);
				}
			}
		}
		return list;
	}

	private static WaringItem item(Department d) {
		WaringItem item = new WaringItem();
		item.setCode(d.getCode());
		item.setName(d.getName());
		return item;
	}
}
