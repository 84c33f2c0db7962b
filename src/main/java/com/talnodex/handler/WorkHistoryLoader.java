/*
 * Reads work-history records from the local ixnofen_workplan_history table and delivers them as a
 * List<WorkHistory> in Message.obj to the Handler given at construction. Records can be filtered
 * by customer or by work type, or returned unfiltered. The request* methods first run an
 * incremental sync of that table when the network is available, then query whether or not the sync
 * succeeded. The fetch* methods skip the sync and query on a new thread. Rows are mapped using
 * lookups into the dictionary, plan-item and customer tables, and the class also stores and reads
 * per-record detail XML keyed by record code and module id.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.dao.WorkHistory;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.NetworkUtil;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作历史记录的加载与查询
 */
public class WorkHistoryLoader {
	private Context context;
	private Handler handler;
	private DbHelper dbOperator;
	public WorkHistoryLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		dbOperator = DbHelper.getInstance(context);
	}
	/**
	 * Posts 1048592 after a successful sync, 1048594 after a failed sync, and 1048595 when
	 * offline. In all three cases the list comes from the local table, so a failed sync still
	 * delivers the rows stored earlier.
	 */
	public void requestCustomerHistory(final String customerCode){
		if(NetworkUtil.isNetworkAvailable(context)){
			new DataSyncManager2(context).startIncrementalSync("ixnofen_workplan_history",  new SyncListener() {
				@Override
				public void onSyncSuccess() {
					Message msg = handler.obtainMessage();
					msg.obj = queryCustomerHistory(customerCode);
					msg.what = 1048592;
					handler.sendMessage(msg);
				}

				@Override
				public void onSyncFailure() {
					Message msg = handler.obtainMessage();
					msg.obj =  queryCustomerHistory(customerCode);
					msg.what = 1048594;
					handler.sendMessage(msg);
				}
			});
		}else{
			// Offline path: the query runs on the calling thread, not on a worker thread.
			Message msg = new Message();
			msg.obj = queryCustomerHistory(customerCode);
			msg.what = 1048595;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Follows the same flow and message codes as requestCustomerHistory, with the rows filtered by
	 * work type.
	 */
	public void requestTypeHistory(final String type){
		if(NetworkUtil.isNetworkAvailable(context)){
			new DataSyncManager2(context).startIncrementalSync("ixnofen_workplan_history",  new SyncListener() {
				@Override
				public void onSyncSuccess() {
					Message msg = handler.obtainMessage();
					msg.obj = queryTypeHistory(type);
					msg.what = 1048592;
					handler.sendMessage(msg);
				}

				@Override
				public void onSyncFailure() {
					Message msg = handler.obtainMessage();
					msg.obj =  queryTypeHistory(type);
					msg.what = 1048594;
					handler.sendMessage(msg);
				}
			});
		}else{
			Message msg = new Message();
			msg.obj = queryTypeHistory(type);
			msg.what = 1048595;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Follows the same flow and message codes, delivering the list from queryAllHistory with its
	 * date header entries included.
	 */
	public void requestAllHistory(){
		if(NetworkUtil.isNetworkAvailable(context)){
			new DataSyncManager2(context).startIncrementalSync("ixnofen_workplan_history",  new SyncListener() {
				@Override
				public void onSyncSuccess() {
					Message msg = handler.obtainMessage();
					msg.obj = queryAllHistory();
					msg.what = 1048592;
					handler.sendMessage(msg);
				}

				@Override
				public void onSyncFailure() {
					Message msg = handler.obtainMessage();
					msg.obj =  queryAllHistory();
					msg.what = 1048594;
					handler.sendMessage(msg);
				}
			});
		}else{
			Message msg = new Message();
			msg.obj = queryAllHistory();
			msg.what = 1048595;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The fetch* methods never sync; each queries on a new thread and posts 1048596, so the
	 * receiver can tell these results apart from the request* results.
	 */
	public void fetchTypeHistory(final String type){
		new Thread(){
			@Override
			public void run() {
				Message message= new Message();
				message.obj = queryTypeHistory(type);
				message.what = 1048596;
				handler.sendMessage(message);
			}
		}.start();
	}

	public void fetchCustomerHistory(final String customerCode){
		new Thread(){
			@Override
			public void run() {
				Message message= new Message();
				message.obj = queryCustomerHistory(customerCode);
				message.what = 1048596;
				handler.sendMessage(message);
			}
		}.start();
	}

	public void fetchAllHistory(){
		new Thread(){
			@Override
			public void run() {
				Message message= new Message();
				message.obj = queryAllHistory();
				message.what = 1048596;
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Rows come back ordered by code DESC as the column stores it. The customer code is taken from
	 * the argument, since the filter guarantees the column holds the same value.
	 */
	private List<WorkHistory> queryCustomerHistory(String customerCode) {
		List<WorkHistory> result = new ArrayList<WorkHistory>();
		Cursor cursor = dbOperator.query("ixnofen_workplan_history", null,
				"customer_code=?", new String[] { customerCode }, null, null,
				"code DESC");
		if (cursor!=null){
			while (cursor.moveToNext()) {
				WorkHistory wh = new WorkHistory();
				wh.setId(cursor.getLong(cursor.getColumnIndex("id")));
				wh.setCode(cursor.getString(cursor.getColumnIndex("code")));// 工作记录编号
				wh.setCustomerCode(customerCode);
				wh.setDuration(cursor.getString(cursor.getColumnIndex("duration")));// 工作时间
				wh.setDate(cursor.getString(cursor.getColumnIndex("date")));
				wh.setType(cursor.getString(cursor.getColumnIndex("type")));// 工作项
				wh.setFarmerNum(cursor.getString(cursor.getColumnIndex("farmerNum")));// 带看农户
				wh.setAgencyNum(cursor.getString(cursor.getColumnIndex("agencyNum")));// 带看经销商
				// The desc column holds a dictionary code that is translated to its text; it
				// becomes "" when no dictionary row matches.
				wh.setDesc(findDictionaryText(cursor.getString(cursor.getColumnIndex("desc"))));// 描述
				wh.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				wh.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				wh.setAddress(cursor.getString(cursor.getColumnIndex("address")));// 地址
				wh.setDeposit(cursor.getString(cursor.getColumnIndex("deposit")));// 押金
				wh.setSubjectName(cursor.getString(cursor
						.getColumnIndex("subjectName")));// 标题
				wh.setDetailXml(buildDetailXml(cursor.getString(cursor
						.getColumnIndex("code"))));
				result.add(wh);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * @param type 类型
	 * @return 查询指定类型的工作历史
	 */
	private List<WorkHistory> queryTypeHistory(String type) {
		// The type field is first set from the argument and later overwritten from the column; the
		// filter type=? makes the two equal.
		List<WorkHistory> result = new ArrayList<WorkHistory>();
		Cursor cursor = dbOperator.query("ixnofen_workplan_history", null,
				"type=?", new String[] { type }, null, null,
				"code DESC");
		if (cursor!=null){
			while (cursor.moveToNext()) {
				WorkHistory wh = new WorkHistory();
				wh.setId(cursor.getLong(cursor.getColumnIndex("id")));
				wh.setCode(cursor.getString(cursor.getColumnIndex("code")));// 工作记录编号
				wh.setCustomerCode(cursor.getString(cursor.getColumnIndex("customer_code")));
				wh.setDuration(cursor.getString(cursor.getColumnIndex("duration")));// 工作时间
				wh.setDate(cursor.getString(cursor.getColumnIndex("date")));
				wh.setType(type);// 工作项
				wh.setFarmerNum(cursor.getString(cursor.getColumnIndex("farmerNum")));// 带看农户
				wh.setAgencyNum(cursor.getString(cursor.getColumnIndex("agencyNum")));// 带看经销商
				wh.setDesc(findDictionaryText(cursor.getString(cursor.getColumnIndex("desc"))));// 描述
				wh.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				wh.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				wh.setAddress(cursor.getString(cursor.getColumnIndex("address")));// 地址
				wh.setDeposit(cursor.getString(cursor.getColumnIndex("deposit")));// 押金
				// 如果是参观交流就设置为客户名称，否则取标题
				if ("参观交流".equals(findItemName(type))) {
					wh.setSubjectName(queryCustomerName(cursor.getString(cursor
							.getColumnIndex("customer_code"))));
				} else {
					wh.setSubjectName(cursor.getString(cursor
							.getColumnIndex("subjectName")));// 标题
				}

				wh.setDetailXml(buildDetailXml(cursor.getString(cursor
						.getColumnIndex("code"))));
				wh.setType(cursor.getString(cursor.getColumnIndex("type")));
				result.add(wh);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Builds one flat list in which header entries, which carry only a date, are interleaved with
	 * full records. For example, rows dated A, A, B in code DESC order give header A, record,
	 * record, header B, record. A date that comes back after a different date gets a second
	 * header.
	 */
	public List<WorkHistory> queryAllHistory() {
		// temp remembers the date of the last header added; starting from "" means the first
		// matching row always gets a header, unless its date column is itself empty.
		String temp = "";
		List<WorkHistory> response = new ArrayList<WorkHistory>();
		Cursor cursor = dbOperator.query("ixnofen_workplan_history", null, null,
				null, null, null, "code DESC");
		if (cursor!=null){
			while (cursor.moveToNext()) {
				// 拜访历史的类型
				String type = cursor.getString(cursor.getColumnIndex("type"));
				// 获取工作项
				Cursor cursor_item = dbOperator.query("v30_bd_plan_item", new String[] {
								"work_content", "name" }, "name=? or name=?",
						new String[]{ "拜访经销商", "拜访养殖户" }, null, null, null);

				if (cursor_item!=null){
					while (cursor_item.moveToNext()) {
						String workcontent = cursor_item.getString(cursor_item.getColumnIndex("work_content"));
						String typename = cursor_item.getString(cursor_item.getColumnIndex("name"));
						// Rows with an empty type are skipped. Rows whose type matches neither
						// item's work_content are also left out of the result.
						if (TextUtils.isEmpty(type)) {
							continue;
						}
						// 循环比较,符合条件穿插着放进集合
						if (type.equals(workcontent)) {
							String date = cursor.getString(cursor.getColumnIndex("date"));
							if (!temp.equals(date)) {// 新的日期先添加日期项
								temp = date;
								WorkHistory wh = new WorkHistory();
								wh.setDate(cursor.getString(cursor.getColumnIndex("date")));
								response.add(wh);
							}
							WorkHistory wh = new WorkHistory();
							wh.setId(cursor.getLong(cursor.getColumnIndex("id")));
							wh.setCode(cursor.getString(cursor.getColumnIndex("code")));// 工作记录编号
							wh.setCustomerCode(cursor.getString(cursor.getColumnIndex("customer_code")));
							// Looks up the customer name for every record; it is "" when no
							// customer row matches.
							wh.setFarmerOrAgencyName(queryCustomerName(cursor.getString(cursor.getColumnIndex("customer_code"))));
							wh.setDuration(cursor.getString(cursor.getColumnIndex("duration")));// 工作时间
							wh.setDate(cursor.getString(cursor.getColumnIndex("date")));
							wh.setTypeName(typename);
							wh.setType(cursor.getString(cursor.getColumnIndex("type")));// 工作项
							wh.setFarmerNum(cursor.getString(cursor.getColumnIndex("farmerNum")));// 带看农户
							wh.setAgencyNum(cursor.getString(cursor.getColumnIndex("agencyNum")));// 带看经销商
							wh.setDesc(findDictionaryText(cursor.getString(cursor.getColumnIndex("desc"))));// 描述
							wh.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
							wh.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
							wh.setAddress(cursor.getString(cursor.getColumnIndex("address")));// 地址
							wh.setDeposit(cursor.getString(cursor.getColumnIndex("deposit")));// 押金
							wh.setSubjectName(cursor.getString(cursor.getColumnIndex("subjectName")));// 标题
							wh.setDetailXml(buildDetailXml(cursor.getString(cursor.getColumnIndex("code"))));

							response.add(wh);
						}
					}
					cursor_item.close();
				}
			}
			cursor.close();
		}
		return response;
	}

	/**
	 * Returns the name of the first customer row with this code, or "" when none matches.
	 */
	private String queryCustomerName(String customerCode) {
		Cursor cursor = dbOperator.query("v30_md_customer", null, "code=?", new String[]{customerCode}, null, null, null);
		if (cursor!=null){
			if (cursor.moveToFirst()){
				String name = cursor.getString(cursor.getColumnIndex("name"));
				cursor.close();
				return name;
			} else{
				cursor.close();
			}
		}
		return "";
	}

	private String buildDetailXml(String code) {
		return "";
	}

	/**
	 * 保存工作记录的明细
	 */
	public void saveHistoryDetail(String xmlContent,String workCode,String moduleId) {
		ContentValues cv = new ContentValues();
		cv.put("code", workCode);
		cv.put("detailXml", xmlContent);
		cv.put("moduleId", moduleId);
		if (hasHistoryDetail(workCode,moduleId)) {
			dbOperator.update("ixnofen_history_detail_tb", cv, "code=? and moduleId=?", new String[]{workCode,moduleId});
		} else {
			dbOperator.insert("ixnofen_history_detail_tb", null, cv);
		}
	}

	/**
	 * 本地是否已存储该工作记录的明细
	 */
	private boolean hasHistoryDetail(String code,String moduleId) {
		boolean result = false;
		// Both values are placed inside quoted literals, so their single quotes are doubled; for
		// example a'b becomes 'a''b'.
		String sql = "select count(*) from ixnofen_history_detail_tb where code='" + escapeSql(code) + "' and moduleId='" + escapeSql(moduleId) + "'";
		if (dbOperator.queryCount(sql) > 0) {
			result = true;
		}
		return result;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the detailXml of the first row for the pair, or "" when none exists.
	 */
	public String loadHistoryDetail(String code,String moduleId) {
		String xmlDetail = "";
		Cursor cursor = dbOperator.query("ixnofen_history_detail_tb", null,
				"code=? and moduleId=?", new String[] { code,moduleId }, null, null, null);
		if (cursor!=null){
			if (cursor.moveToFirst()){
				xmlDetail = cursor.getString(cursor.getColumnIndex("detailXml"));
				cursor.close();
			} else{
				cursor.close();
			}
		}
		return xmlDetail;
	}

	/**
	 * @param name 根据名称查找工作内容
	 */
	public String findWorkContent(String name){
		String content = "";
		Cursor temp = dbOperator.query("v30_bd_plan_item", null, "name=?", new String[] { name }, null, null, null);
		if (temp!=null){
			if (temp.moveToFirst()){
				content = temp.getString(temp.getColumnIndex("work_content"));
				temp.close();
			} else{
				temp.close();
			}
		}
		return content;
	}

	/**
	 * @param name 根据名称查找new_content内容
	 */
	public String findNewContent(String name){
		String content = "";
		Cursor temp = dbOperator.query("v30_bd_plan_item", null, "name=?", new String[] { name }, null, null, null);
		if (temp!=null){
			if (temp.moveToFirst()){
				content = temp.getString(temp.getColumnIndex("new_content"));
				temp.close();
			} else{
				temp.close();
			}
		}
		return content;
	}
	/**
	 * @param code 字典里面的code转化成text
	 */
	public String findDictionaryText(String code){
		String content = "";
		Cursor temp = dbOperator.query("v30_md_ent_dictionary", null, "code=?", new String[] { code }, null, null, null);
		if (temp!=null){
			if (temp.moveToFirst()){
				content = temp.getString(temp.getColumnIndex("text"));
				temp.close();
			} else{
				temp.close();
			}
		}
		return content;
	}

	/**
	 * @param type 根据工作内容获取名称
	 */
	public String findItemName(String type) {
		String name = "";
		Cursor temp = dbOperator.query("v30_bd_plan_item", null, "work_content=?", new String[]{type}, null, null, null);
		if (temp!=null){
			if (temp.moveToFirst()){
				name = temp.getString(temp.getColumnIndex("name"));
				temp.close();
			} else{
				temp.close();
			}
		}
		return name;
	}
}
