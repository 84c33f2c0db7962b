/*
 * Builds the lists of people to notify about gray-point rates for a today, week or month period.
 * The constructor fills the static myCode with the current user's code, and both list methods
 * depend on it to leave that user out. getReceiverData returns the bound organization entries of
 * people whose gray point passes the range filter. getSenderData starts from the same filtered
 * people but returns the owners of their parent units, minus anyone already in the receiver list.
 * getName looks up a display name by code.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WaringDataByGrayRange {
	/**
	 * Monthly point table, used when type is "2"; TODAYPOINT and WEEKPOINT below serve types "0"
	 * and "1".
	 */
	private static final String MONTHPOINT = "ixnofen_month_point_tb";
	
	private static final String TAG = "WaringDataByGrayRange";
	private static final String ORGANIZATION = "v30_md_organization";
	private static final String TODAYPOINT = "ixnofen_today_point_tb";
	private static final String WEEKPOINT = "ixnofen_week_point_tb";
	private Context context;
	DbOperator instance;

	public WaringDataByGrayRange(Context context) {
		this.context = context;
		instance = DbOperator.getInstance(context);
		initMyCode(context);
	}
	/**
	 * Static, so every new instance overwrites it for all others; both list methods call
	 * myCode.equals, so it has to be set before they run.
	 */
	public static String myCode;
	/**
	 * Uses the cached employeeCode first, and queries the organization table only when that cache
	 * returns the empty string. That query matches deviceId against the user id and takes the
	 * first row's code; with no matching row, myCode stays empty.
	 */
	public void initMyCode(Context context) {
		myCode =SharedPreferenceTools.getInstance(context).getCache("employeeCode");
		if ("".equals(myCode)) {
			Cursor cursor_organization = instance.query(ORGANIZATION, null, "deviceId=?" , new String[]{PersistentSharedConfig.getUserId(context)}, null, null, null);

			if (cursor_organization.moveToFirst()) {

				myCode = cursor_organization.getString(cursor_organization
						.getColumnIndex("code"));
			}
			cursor_organization.close();
		}
	}

	/**
	 * Returns null for type "-1". An empty type or a non-numeric range resets range to "0" before
	 * filtering. Only people with a bound (isBundled=1) organization row are added, and the
	 * current user is skipped.
	 */
	public ArrayList<WaringReceiverBean> getReceiverData(String type,
			String range) {
		Map<String, WaringReceiverBean> map = new HashMap<String, WaringReceiverBean>();

		if (TextUtils.isEmpty(type)||!DeviceTools.isNum(range)) {
			range="0";
		}
		ArrayList<WaringReceiverBean> list = new ArrayList<WaringReceiverBean>();

		String pointTB = "";
		if ("-1".equals(type)) {
			return null;
		} else {
			if ("0".equals(type)) {
				pointTB = TODAYPOINT;
			} else if ("1".equals(type)) {
				pointTB = WEEKPOINT;
			} else if ("2".equals(type)) {
				pointTB = MONTHPOINT;
			}
			Cursor cursor_point = instance.query(pointTB, new String[] {
					"code", "grayPoint" }, "type=?" , new String[]{"1"}, null, null, null);
			String code, grayPointFromdb;
			if (cursor_point != null) {
				while (cursor_point.moveToNext()) {
					code = cursor_point.getString(cursor_point
							.getColumnIndex("code"));
					if (!myCode.equals(code)) {
						grayPointFromdb = cursor_point.getString(cursor_point
								.getColumnIndex("grayPoint"));
						Log.i(TAG, "灰点率人员code : " + code +"   range:"+range);
						// A person is kept when their gray point is empty, non-numeric, or greater
						// than range; only a numeric value at or below range drops them. Example
						// with range "30": "45", "" and "abc" are kept, "30" and "12" are dropped.
						if (TextUtils.isEmpty(grayPointFromdb)
								|| !DeviceTools.isNum(grayPointFromdb)
								|| Integer.parseInt(grayPointFromdb) >Integer.parseInt(TextUtils.isEmpty(range)?"0":range) ) {// 过滤条件是灰点率小于规定的范围
							// 也就是client提交的range
							Log.i(TAG, "灰点率人员code 过滤之后 : " + code);
							Cursor cursor_organization = instance.query(
									ORGANIZATION, new String[] { "name" },
									"code=? and isBundled=?", new String[] {
											code, "1" }, null, null, null);

							if (cursor_organization != null
									&& cursor_organization.moveToFirst()) {

								String name = cursor_organization
										.getString(cursor_organization
												.getColumnIndex("name"));
								Log.i(TAG, "name:" + name);
								WaringReceiverBean w = new WaringReceiverBean();
								w.setReceiveCode(code);
								w.setReceiveName(name);
								// Non-numeric stored gray points are reported as "0".
								w.setGrayRange(!DeviceTools.isNum(grayPointFromdb)?"0":grayPointFromdb);
								list.add(w);
							}
							if (cursor_organization != null) {
								cursor_organization.close();
							}
						}
					}

				}
				cursor_point.close();
			}
			Set<String> set = map.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				list.add(map.get(iterator.next()));
			}

		}
		return list;
	}

	/**
	 * Applies the same type and range handling and the same gray-point filter as getReceiverData,
	 * but the current user is not excluded at this stage. For each kept person it reads their
	 * parentCode and collects every bound owner (isOwner=1) of that parent unit, leaving out the
	 * current user.
	 */
	public ArrayList<WaringReceiverBean> getSenderData(String type,
			String range) {
		Map<String, WaringReceiverBean> map = new HashMap<String, WaringReceiverBean>();

		if (TextUtils.isEmpty(type)||!DeviceTools.isNum(range)) {
			range="0";
		}
		ArrayList<WaringReceiverBean> list = new ArrayList<WaringReceiverBean>();

		String pointTB = "";
		if ("-1".equals(type)) {
			return null;
		} else {
			if ("0".equals(type)) {
				pointTB = TODAYPOINT;
			} else if ("1".equals(type)) {
				pointTB = WEEKPOINT;
			} else if ("2".equals(type)) {
				pointTB = MONTHPOINT;
			}
			Cursor cursor_point = instance.query(pointTB, new String[] {
					"code", "grayPoint" }, "type='1'", null, null, null, null);

			if (cursor_point != null) {
				while (cursor_point.moveToNext()) {
					String code = cursor_point.getString(cursor_point
							.getColumnIndex("code"));
					String grayPointFromdb = cursor_point.getString(cursor_point
							.getColumnIndex("grayPoint"));
					if (!TextUtils.isEmpty(grayPointFromdb)
							&& DeviceTools.isNum(grayPointFromdb)
							&& Integer.parseInt(grayPointFromdb) <= Integer.parseInt(TextUtils.isEmpty(range)?"0":range)) {// 过滤条件是灰点率小于规定的范围
						// 也就是client提交的range
						continue;
					}
					Cursor cursor_organization = instance.query(ORGANIZATION,
							new String[] { "parentCode" },
							"code=? and isBundled=?", new String[] { code, "1" }, null, null, null);

					if (cursor_organization != null
							&& cursor_organization.moveToFirst()) {

						String parentCode = cursor_organization
								.getString(cursor_organization
										.getColumnIndex("parentCode"));
						// Owners are keyed by code in the map, so an owner reached through several
						// people appears once. That entry carries the gray point of the last
						// person processed.
						Cursor query = instance.query(ORGANIZATION,
							new String[] { "name", "code" },
							"parentCode=? and isOwner=? and isBundled=?",
							new String[] { parentCode, "1" ,"1"}, null, null, null);
						if (query != null) {
							while (query.moveToNext()) {
								String name_leader = query.getString(query
										.getColumnIndex("name"));
								String code_leader = query.getString(query
										.getColumnIndex("code"));
								Log.i(TAG, "myCode.equals(code_leader):::"
										+ myCode.equals(code_leader)
										+ "  name" + name_leader);
								if (!myCode.equals(code_leader)) {
									WaringReceiverBean w = new WaringReceiverBean();
									w.setReceiveCode(code_leader);
									w.setReceiveName(name_leader);
									w.setGrayRange(!DeviceTools.isNum(grayPointFromdb)?"0":grayPointFromdb);
									map.put(w.getReceiveCode(), w);
								}

							}
							query.close();
						}
					}
					if (cursor_organization != null) {
						cursor_organization.close();
					}
				}
				cursor_point.close();
			}
			Set<String> set = map.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				list.add(map.get(iterator.next()));
			}
			// Removes owners who are also receivers, so nobody appears in both lists. Example:
			// owners [A, B] and receivers [B] leave [A]. Here type is not "-1", so getReceiverData
			// does not return null.
			ArrayList<WaringReceiverBean> receiverList =getReceiverData(type, range);
			// After a removal, j is decremented so the element that shifted into position j is
			// checked next.
			for(int j=0;j<list.size();j++){
			for(int i=0;i<receiverList.size();i++){
				if(list.get(j).getReceiveCode().equals(receiverList.get(i).getReceiveCode())){
					list.remove(j);
					j--;
					break;
				}
			}}
			return list;

		}

	}

	/**
	 * Returns the name of the first organization row with this code, bound or not, or an empty
	 * string when no row matches.
	 */
	public String getName(String code) {
		String name = "";

		Cursor cursor_organization = instance.query(ORGANIZATION, new String[] { "name" },
				"code=?", new String[] { code }, null, null, null);
		if (cursor_organization != null && cursor_organization.moveToFirst()) {

			name = cursor_organization.getString(cursor_organization
					.getColumnIndex("name"));
		}
		if (cursor_organization != null) {
			cursor_organization.close();
		}
		return name;
	}

}
