/*
 * Reads locally stored orders into maps keyed by the COLUMN_* names and adds each customer name
 * with one DbOperator lookup per row. The no-argument getOrder first prunes orders outside a
 * seven-day window measured from the table's last sync time, then returns every order, newest
 * order number first. getOrder(state) returns one state without pruning, in ascending order-number
 * order. getStates supplies the filter values with a leading all-data entry, and
 * getLastUpdateTimeOfOrder formats the sync time for display.
 */
package com.talnodex.userdefined.order;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnodex.sync.SyncDbTools;
import com.talnodex.util.DateTool;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads ixnofen_order_tb into maps keyed by the COLUMN_* names. COLUMN_NAME is not read from this
 * table. It is filled by a customer lookup on the code.
 */
public class OrderDataManager {
	public static final String COLUMN_ID = "code";
	public static final String COLUMN_NAME = "poiName";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_TIME = "createTime";
	public static final String COLUMN_ORDER_ID = "orderNum";

	private static final String TAG = "OrderDataManager";

	private static final String ORDER_TABLE_NAME = "ixnofen_order_tb";

	private DbOperator dataBaseHelper;

	private static OrderDataManager instance = null;

	private Context context;

	public OrderDataManager(Context ctx) {
		this.dataBaseHelper = DbOperator.getInstance(ctx);
		context = ctx;
	}

	/**
	 * 查询订单状态
	 */
	public String[] getStates() {
		LogApi.getInstance("talnodex/log/").debug(TAG, "getStates begin");
		StringBuffer sb = new StringBuffer();
		sb.append("select distinct(").append(COLUMN_STATE).append(") as ")
				.append(COLUMN_STATE).append(" from ")
				.append(ORDER_TABLE_NAME);
		Cursor orderQuery = dataBaseHelper.querySql(sb.toString(), null);
		String[] states = null;
		if (orderQuery != null && orderQuery.getCount() > 0) {
			// One extra slot holds the leading all-data entry. Example: distinct states A and B
			// give ["全部数据", "A", "B"].
			states = new String[orderQuery.getCount() + 1];
			ArrayList<String> list = new ArrayList<String>();
			while (orderQuery.moveToNext()) {
				list.add(orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_STATE)));
			}
			states[0] = "全部数据";
			for (int i = 0; i < list.size(); i++) {
				states[i + 1] = list.get(i);
			}
			orderQuery.close();
		} else {
			if (orderQuery != null) {
				orderQuery.close();
			}
			// With no rows the array holds a single no-data entry, so states is never null and
			// states[0] is safe to log.
			states = new String[] { "无数据" };
		}
		LogApi.getInstance("talnodex/log/").debug(TAG,
				"getStates end states[0] = " + states[0]);
		return states;

	}

	/**
	 * 查找本地所有订单数据
	 */
	public ArrayList<HashMap<String, Object>> getOrder() {
		LogApi.getInstance("talnodex/log/").debug(TAG,
				"getOrder begin");
		// Pruning runs before every full read, so this call also deletes rows.
		clearHistoryOrder();
		ArrayList<HashMap<String, Object>> orderData = new ArrayList<HashMap<String, Object>>();
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(ORDER_TABLE_NAME);
		sql.append(" order by ").append(COLUMN_ORDER_ID).append(" desc");
		Cursor orderQuery = dataBaseHelper.query(sql.toString());
		if (orderQuery != null && orderQuery.getCount() > 0) {
			while (orderQuery.moveToNext()) {
				HashMap<String, Object> order = new HashMap<String, Object>();
				String code = orderQuery
						.getString(orderQuery.getColumnIndex(COLUMN_ID));
				order.put(COLUMN_ID, code);
				order.put(COLUMN_STATE, orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_STATE)));
				order.put(COLUMN_TIME, orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_TIME)));
				order.put(COLUMN_ORDER_ID, orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_ORDER_ID)));
				// One customer lookup per order, so the cost grows with the row count.
				order.put(COLUMN_NAME, dataBaseHelper.getCustomerName(code));
				
				orderData.add(order);
			}
			orderQuery.close();
		} else if (orderQuery != null) {
			orderQuery.close();
		}
		LogApi.getInstance("talnodex/log/").debug(TAG,
				"getOrder end size = " + orderData.size());
		return orderData;
	}
	
	public void clearHistoryOrder(){
		LogApi.getInstance("talnodex/log/").debug(TAG,
				"clearHistoryOrder begin 7 days");
		SyncDbTools mSyncDbTools = new SyncDbTools(context);
		String lastUpdateTime =  mSyncDbTools.queryUpdateTime(ORDER_TABLE_NAME);
		// With no recorded sync time nothing is deleted.
		if(!"".equals(lastUpdateTime)){
			// The stored value must parse as a long or Long.valueOf throws. DateTool turns it into
			// a time string that SQLite's datetime() must be able to read.
			lastUpdateTime = DateTool.getInstance().getCurrentTime(Long.valueOf(lastUpdateTime));
			// The cutoff is the start of the sync day plus one day minus seven days. Example:
			// after a sync at any hour on day D, rows created before midnight at the start of day
			// D-6 are deleted, so days D-6 through D are kept.
			String sql = "delete from "+ORDER_TABLE_NAME+" where datetime("+COLUMN_TIME+") < datetime('"+lastUpdateTime+"','start of day','1 day','-7 day')";
			dataBaseHelper.executeSQL(sql);
		}
		LogApi.getInstance("talnodex/log/").debug(TAG,
				"clearHistoryOrder end");
	}

	/**
	 * 根据状态获取订单数据
	 */
	public ArrayList<HashMap<String, Object>> getOrder(String state) {

		LogApi.getInstance("talnodex/log/").debug(TAG,
				"getOrder state begin");
		ArrayList<HashMap<String, Object>> orderData = new ArrayList<HashMap<String, Object>>();

		StringBuffer sb = new StringBuffer();
		sb.append("select ").append(COLUMN_ID).append(",");
		sb.append(COLUMN_STATE).append(",");
		sb.append(COLUMN_TIME).append(",");
		sb.append(COLUMN_ORDER_ID);
		sb.append(" from ").append(ORDER_TABLE_NAME);
		// 单引号转义，防止拼接SQL出错
		sb.append(" where ").append(COLUMN_STATE).append("='").append(state == null ? null : state.replace("'", "''"))
				.append("' order by ").append(COLUMN_ORDER_ID);
		Cursor orderQuery = dataBaseHelper.query(sb.toString());
		if (orderQuery != null && orderQuery.getCount() > 0) {
			while (orderQuery.moveToNext()) {
				HashMap<String, Object> order = new HashMap<String, Object>();
				String code = orderQuery
						.getString(orderQuery.getColumnIndex(COLUMN_ID));
				order.put(COLUMN_ID, code);
				order.put(COLUMN_STATE, orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_STATE)));
				order.put(COLUMN_TIME, orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_TIME)));
				order.put(COLUMN_ORDER_ID, orderQuery.getString(orderQuery
						.getColumnIndex(COLUMN_ORDER_ID)));
				order.put(COLUMN_NAME, dataBaseHelper.getCustomerName(code));
				orderData.add(order);
			}
			orderQuery.close();
		} else if (orderQuery != null) {
			orderQuery.close();
		}
		LogApi.getInstance("talnodex/log/").debug(TAG,
				"getOrder state end size = " + orderData.size());
		return orderData;
	}
	
	/**
	 * 获取订单最后一次更新时间，无记录时返回null
	 */
	public String getLastUpdateTimeOfOrder(){
		String lastupdatetime = null;
		// Reads this table's row in tsclient_records.
		Cursor cursor = dataBaseHelper.query("tsclient_records",new String[]{"lastupdatetime"},"tablename=?", new String[]{ORDER_TABLE_NAME}, null, null, null);                                                                                              
		// A missing row returns null.
		if(cursor != null && cursor.moveToFirst()){
			lastupdatetime = cursor.getString(cursor.getColumnIndex("lastupdatetime"));
			cursor.close();
			// A stored empty time returns an empty string rather than null, so callers can tell
			// the two cases apart.
			if(TextUtils.isEmpty(lastupdatetime)){
				lastupdatetime = "";
			} else {
				// The time is reformatted to a month-day, hour:minute pattern for display.
				lastupdatetime = DeviceTools.format(lastupdatetime, "MM月dd日 HH:mm");
			}
				                                                                                          
		}else if(cursor != null){
		    cursor.close();
		}
		return lastupdatetime;
	}

}
