/*
 * Reads, filters and prunes promotion rows in the local table ixnofen_promotions_tb through the
 * shared DbHelper. Each row becomes a map with the keys the list adapter reads. getAllPromotions
 * first deletes rows older than a window measured from the table's last sync time. getStates
 * supplies the filter choices, and getLastUpdateTime formats the sync time from tsclient_records
 * for the refresh header.
 */
package com.talnodex.userdefined.promotion.apply;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnodex.log.Logger;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PromotionsDataManager {

	private DbHelper dbHelper;
	private Context context;

	public PromotionsDataManager(Context context) {
		dbHelper = DbHelper.getInstance(context);
		this.context = context;
	}

	public ArrayList<HashMap<String, Object>> getAllPromotions() {
		Logger.debug("PromotionsDataManager", "getSalesData begin");
		// Old rows are pruned on every full load, before the query runs.
		clearHistory();
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ")
				.append("ixnofen_promotions_tb")
				.append(" order by promotionNum desc ");
		Cursor cursor = dbHelper.rawQuery(sql.toString(), null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String code = cursor
						.getString(cursor
								.getColumnIndex("code"));
				map.put("code", code);
				map.put("state",
						cursor.getString(cursor
								.getColumnIndex("state")));
				map.put("createTime",
						cursor.getString(cursor
								.getColumnIndex("createTime")));
				map.put("promotionNum",
						cursor.getString(cursor
								.getColumnIndex("promotionNum")));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				// The row's own name is preferred, and the place name is looked up by code only
				// when it is empty.
				if (TextUtils.isEmpty(name)) {
					map.put("poiName", dbHelper.getPoiName(code));
				} else {
					map.put("poiName", name);
				}
				listItems.add(map);
			}
			// The cursor is closed in both branches so it is not left open.
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		Logger.debug("PromotionsDataManager", "getSalesData end size = "
				+ listItems.size());
		return listItems;
	}

	public void clearHistory() {
		Logger.debug("PromotionsDataManager", "clearHistoryProApply begin 7 days");
		SyncTimeStore timeStore = new SyncTimeStore(context);
		String ts = timeStore.getLastSyncTime("ixnofen_promotions_tb");
		// If no sync time is recorded, nothing is deleted.
		if (!"".equals(ts)) {
			DateUtil.init();
			// The stored value is parsed as epoch milliseconds; text that is not a number throws
			// NumberFormatException here.
			String createDate = DateUtil.formatTime(Long
					.valueOf(ts).longValue());
			StringBuffer sb = new StringBuffer();
			// The cutoff is the start of the sync day plus 1 day minus 7 days. A sync on day 10 at
			// 15:00 gives day 11 00:00 minus 7 days, which is day 4 00:00, and rows created before
			// that are deleted.
			sb.append("delete from ")
					.append("ixnofen_promotions_tb")
					.append(" where datetime(createTime)")
					.append(" < ")
					.append("datetime('"
							+ createDate
							+ "','start of day','1 day','" + "-7 day')");
			dbHelper.execSQL(sb.toString());
		}
		Logger.debug("PromotionsDataManager", "clearHistoryProApply end");
	}

	public ArrayList<HashMap<String, Object>> getPromotionsByState(String state) {
		Logger.debug("PromotionsDataManager", "getSalesData begin");
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		StringBuffer sql = new StringBuffer();
		// 转义单引号，防止状态值破坏 SQL 语句
		sql.append("select * from ")
				.append("ixnofen_promotions_tb")
				.append(" where state='"
						+ String.valueOf(state).replace("'", "''") + "'")
				.append(" order by promotionNum desc");

		Cursor cursor = dbHelper.rawQuery(sql.toString(), null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String code = cursor
						.getString(cursor
								.getColumnIndex("code"));
				map.put("code", code);
				map.put("state",
						cursor.getString(cursor
								.getColumnIndex("state")));
				map.put("createTime",
						cursor.getString(cursor
								.getColumnIndex("createTime")));
				map.put("promotionNum",
						cursor.getString(cursor
								.getColumnIndex("promotionNum")));
				// Unlike getAllPromotions, the place name always comes from the code lookup, and
				// the name column is not read.
				map.put("poiName", dbHelper.getPoiName(code));
				listItems.add(map);
			}
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		Logger.debug("PromotionsDataManager", "getSalesData end size = "
				+ listItems.size());
		return listItems;
	}

	public String[] getStates() {
		Logger.debug("PromotionsDataManager", "getStates begin");
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct(state) as state from ")
				.append("ixnofen_promotions_tb");

		String[] states = null;
		Cursor cursor = dbHelper.rawQuery(sql.toString(), null);
		if (cursor != null && cursor.getCount() > 0) {
			ArrayList<String> tmp = new ArrayList<String>();
			while (cursor.moveToNext()) {
				tmp.add(cursor
						.getString(cursor
								.getColumnIndex("state")));
			}

			// Slot 0 holds the show-all entry, so two distinct states give an array of length 3.
			states = new String[cursor.getCount() + 1];
			states[0] = "全部数据";
			for (int i = 0; i < tmp.size(); i++) {
				states[i + 1] = tmp.get(i);
			}
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// With no rows the only choice is the "无数据" placeholder, and there is no show-all
			// entry.
			states = new String[]{"无数据"};
		}
		Logger.debug("PromotionsDataManager", "getStates end states[0] = "
				+ states[0]);
		return states;
	}

	public String getLastUpdateTime() {
		String[] columns = new String[]{"lastupdatetime"};
		String selection = "tablename=?";
		String[] selectionArgs = new String[]{"ixnofen_promotions_tb"};
		Cursor cursor = dbHelper.query("tsclient_records",
				columns, selection, selectionArgs, null, null, null);
		// Only the first matching record is read.
		if (cursor != null && cursor.moveToFirst()) {
			String lastUpdateTime = cursor.getString(cursor
					.getColumnIndex("lastupdatetime"));
			cursor.close();
			// Returns an empty string when the record exists but has no time, and null when there
			// is no record.
			if (TextUtils.isEmpty(lastUpdateTime))
				return "";
			// Formats the stored time as month, day, hour and minute for the refresh header.
			return NetworkUtil2.formatDate(lastUpdateTime, "MM月dd日 HH:mm");
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}
}
