/*
 * Wraps WaringDataByGrayRange for the location warning screens, turning its receiver and sender
 * beans into WaringItems that carry only a code and a name.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;

import java.util.ArrayList;

/**
 * Receivers and copied persons of a location warning, picked by grey range from the point tables
 * (see WaringDataByGrayRange).
 */
public class PointDao {

	private final WaringDataByGrayRange data;

	public PointDao(Context context) {
		data = new WaringDataByGrayRange(context);
	}

	public ArrayList<WaringItem> getLocationReceivers(String pointType, String range) {
		// Receivers come from getReceiverData, while copies come from getSenderData with the same
		// arguments.
		return toItems(data.getReceiverData(pointType, range));
	}

	public ArrayList<WaringItem> getLocationCopies(String pointType, String range) {
		return toItems(data.getSenderData(pointType, range));
	}

	public String getNameByCode(String code) {
		return data.getName(code);
	}

	/**
	 * Copies only the receive code and name, so the grey range is dropped; a null list from the
	 * data source yields an empty list.
	 */
	private static ArrayList<WaringItem> toItems(ArrayList<WaringReceiverBean> beans) {
		ArrayList<WaringItem> items = new ArrayList<WaringItem>();
		if (beans != null) {
			for (WaringReceiverBean b : beans) {
				WaringItem item = new WaringItem();
				item.setCode(b.getReceiveCode());
				item.setName(b.getReceiveName());
				items.add(item);
			}
		}
		return items;
	}
}
