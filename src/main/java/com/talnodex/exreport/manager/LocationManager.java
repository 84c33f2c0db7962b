/*
 * Reads cached location-report rows for a set of codes from the local ixnofen_report_location_tb
 * table and starts its whole-table sync. getLocationsByCode builds literal IN-list queries in
 * batches of up to 999 codes and maps every returned row into a LocationInfo. It reads the geo
 * column only in demo mode. getUpdateTime and syncReportTypeData pass the same table name to
 * SyncDbTools and to the inherited syncWhole.
 */
package com.talnodex.exreport.manager;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.Config;
import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.sync.SyncDbTools;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前位置
 */
public class LocationManager extends BaseManager {
	private Context context;
	private DbOperator db;

	/**
	 * One table name is shared by the query, the update-time lookup and the sync, so all three act
	 * on the same data.
	 */
	private final static String location_db_name = "ixnofen_report_location_tb";

	/**
	 * 位置表相关字段
	 */
	public class LocationTable {
		public final static String COLNUM_ID = "id";
		public final static String COLNUM_COORD = "coordinate";
		public final static String COLNUM_CODE = "code";
		public final static String COLNUM_NAME = "name";
		public final static String COLNUM_PCODE = "parentsCode";
		public final static String COLNUM_PHONE = "phone";
		public final static String COLNUM_LOCATIONTIME = "locationTime";
		public final static String COLNUM_RECEIVETIME = "receiveTime";
		public final static String COLNUM_STATUS = "status";
		public final static String COLNUM_GEO = "geo";
	}

	public LocationManager(Context context) {
		this.context = context;
		this.db = DbOperator.getInstance(context);
	}

	/**
	 * 根据code列表得到位置报表列表
	 * 
	 * @param codeList
	 *            code列表
	 * @return 位置报表列表
	 */
	public ArrayList<LocationInfo> getLocationsByCode(ArrayList<String> codeList) {
		// Consumes the caller's list: each full batch is cleared from its front, so afterwards
		// codeList holds only the last 999 or fewer codes. Example: 2,100 codes run two 999-code
		// batches, then one final query for the remaining 102; exactly 999 codes skip the loop and
		// use only the final query.
		boolean isDemo = Config.isDemo();
		ArrayList<LocationInfo> list = new ArrayList<LocationInfo>();
		StringBuilder sb;
		// 每次最多查询999个code
		while (codeList.size() > 999) {
			sb = new StringBuilder();
			sb.append("select * from ");
			sb.append(location_db_name);
			sb.append(" where code in('");
			// Quotes are doubled so each code stays one SQL string literal. The first code follows
			// the opening quote, later ones are joined with "','", and the last one closes with
			// "');", e.g. codes a and o'k give in('a','o''k');
			for (int i = 0; i < 999; i++) {
				if (i == 0 && codeList.size() > 1) {
					sb.append(codeList.get(i).replace("'", "''"));
				} else if (i == 0 && codeList.size() == 1) {
					sb.append(codeList.get(i).replace("'", "''"));
					sb.append("');");
				} else if (i == 999 - 1) {
					sb.append("','");
					sb.append(codeList.get(i).replace("'", "''"));
					sb.append("');");
				} else {
					sb.append("','");
					sb.append(codeList.get(i).replace("'", "''"));
				}
			}
			Cursor cursor = db.query(sb.toString());
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					LocationInfo location = new LocationInfo();
					location.setId(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_ID)));
					location.setCoordinate(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_COORD)));
					location.setName(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_NAME)));
					location.setCode(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_CODE)));
					location.setPhone(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_PHONE)));
					location.setLocationTime(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_LOCATIONTIME)));
					// geo is read only in demo mode; otherwise the LocationInfo's geo is left
					// unset.
					if (isDemo) {
						location.setGeo(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_GEO)));
					}
					location.setReceiveTime(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_RECEIVETIME)));
					location.setStatus(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_STATUS)));
					location.setParentsCode(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_PCODE)));
					list.add(location);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// Clearing the subList view removes these 999 codes from codeList itself, which
			// shrinks the list and lets the while loop end.
			List<String> codeSublist = codeList.subList(0, 999);
			codeSublist.clear();
		}
		// Only a list that was empty on entry reaches this point empty, since each batch leaves at
		// least one code behind; an empty list returns an empty result without querying.
		if (codeList.isEmpty()) {
			return list;
		}
		sb = new StringBuilder();
		sb.append("select * from ");
		sb.append(location_db_name);
		sb.append(" where code in('");
		for (int i = 0; i < codeList.size(); i++) {
			if (i == 0 && codeList.size() > 1) {
				sb.append(codeList.get(i).replace("'", "''"));
			} else if (i == 0 && codeList.size() == 1) {
				sb.append(codeList.get(i).replace("'", "''"));
				sb.append("');");
			} else if (i == codeList.size() - 1) {
				sb.append("','");
				sb.append(codeList.get(i).replace("'", "''"));
				sb.append("');");
			} else {
				sb.append("','");
				sb.append(codeList.get(i).replace("'", "''"));
			}
		}
		Cursor cursor = db.query(sb.toString());
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				LocationInfo location = new LocationInfo();
				location.setId(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_ID)));
				location.setCoordinate(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_COORD)));
				location.setName(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_NAME)));
				location.setCode(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_CODE)));
				location.setPhone(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_PHONE)));
				location.setLocationTime(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_LOCATIONTIME)));
				if (isDemo) {
					location.setGeo(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_GEO)));
				}
				location.setReceiveTime(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_RECEIVETIME)));
				location.setStatus(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_STATUS)));
				location.setParentsCode(cursor.getString(cursor.getColumnIndex(LocationTable.COLNUM_PCODE)));
				list.add(location);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the sync time that SyncDbTools stores for the location table.
	 */
	public String getUpdateTime() {
		SyncDbTools syncDbTools = new SyncDbTools(context);
		return syncDbTools.queryUpdateTime(location_db_name);
	}

	/**
	 * 执行同步操作
	 * 
	 * @param result
	 */
	public void syncReportTypeData(SynchronizedListener result) {
		// Syncs the whole location table through the inherited syncWhole and passes the listener
		// on.
		this.syncWhole(location_db_name, result, context);
	}
}
