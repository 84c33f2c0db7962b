/*
 * Loads dealer rows (type "dis", status "0") from the local customer table and posts them as a
 * List<Agency> in Message.obj to the Handler given at construction. When the network is up,
 * loadCustomers first runs an initial sync of the customer and visit-history tables. Whatever the
 * sync outcome, it then queries the local store, so the list always reflects whatever is stored
 * locally. buildAgency turns each row into an Agency, making extra lookups for dictionary texts
 * and visit counts. The value in Message.what tells the receiver which path produced the list.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.util.DeviceTools;
import com.talnodex.dao.Agency;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 经销商数据的加载与查询
 */
public class AgencyLoader {
	private Context context = null;
	private DbHelper dbOperator = null;
	private Handler handler = null;

	public AgencyLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// All queries in this class go through this shared DbHelper instance.
		dbOperator = DbHelper.getInstance(context);
	}

	/**
	 * 下载经销商数据
	 */
	public void loadCustomers() {
		// Online path: the sync runs first, and each callback then queries locally and posts
		// 1048593 on success or 1048595 on failure, so the receiver gets a list in both cases.
		if (DeviceTools.isNetworkAvailable(context)) {
			new DataSyncManager(context).syncInitial(new String[]{
					"v30_md_customer", "ixnofen_workplan_history"
			}, new SyncListener() {
				@Override
				public void onSyncSuccess() {
					Message msg = handler.obtainMessage();
					msg.what = 1048593;
					msg.obj = queryAgencies();
					handler.sendMessage(msg);

				}

				@Override
				public void onSyncFailure() {
					Message msg = handler.obtainMessage();
					msg.what = 1048595;
					msg.obj = queryAgencies();
					handler.sendMessage(msg);
				}
			});
		} else {
			// Offline path: no sync is attempted, and the query runs on the calling thread before
			// the message is posted with 1048596.
			Message msg = new Message();
			msg.what = 1048596;
			msg.obj = queryAgencies();
			handler.sendMessage(msg);
		}
	}

	/**
	 * 刷新数据
	 */
	public void refreshAgencies() {
		// Queries on a new worker thread and posts 1048592 without any sync, so the caller's
		// thread is not held up by the database reads.
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1048592;
				msg.obj = queryAgencies();
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 按关键字搜索经销商
	 */
	public void searchAgencies(String keyword) {
		// 特殊字符转义处理
		keyword = keyword.replace("/", "//").replace("_", "/_").replace("%", "/%");
		// The escaping above must replace / first, or the slashes it adds for _ and % would be
		// doubled again; for example a_b% becomes a/_b/%, which ESCAPE '/' then matches literally.
		// The keyword must not be null, and this search runs on the caller's thread.
		List<Agency> onResult = new ArrayList<Agency>();
		Cursor cursor = dbOperator
				.query("v30_md_customer",
						null,
						"status=? and type=? and (name like ? ESCAPE '/' or name_py like ?  ESCAPE '/')",
						new String[]{
								"0", "dis", "%" + keyword + "%",
								"%" + keyword + "%"
						}, null, null, "name_py");
		// A null cursor still posts an empty list, under the same code 1048592 that
		// refreshAgencies uses.
		if (cursor!=null){
			while (cursor.moveToNext()) {
				onResult.add(buildAgency(cursor));
			}
			cursor.close();
		}
		Message msg = new Message();
		msg.what = 1048592;
		msg.obj = onResult;
		handler.sendMessage(msg);
	}

	/**
	 * Uses the same dealer filter as searchAgencies but without a keyword, ordered by the name_py
	 * column.
	 */
	private List<Agency> queryAgencies() {
		List<Agency> onResult = new ArrayList<Agency>();
		Cursor cursor = dbOperator.query("v30_md_customer",
				null, "type=? and status=?",
				new String[]{ "dis", "0" }, null, null, "name_py");
		if (cursor!=null){
			while (cursor.moveToNext()) {
				onResult.add(buildAgency(cursor));
			}
			cursor.close();
		}
		return onResult;
	}

	/**
	 * @param cursor 通过cursor构造经销商对象返回
	 */
	private Agency buildAgency(Cursor cursor) {
		Agency agency = new Agency();
		agency.setCode(cursor.getString(cursor.getColumnIndex("code")));
		agency.setName(cursor.getString(cursor.getColumnIndex("name")));
		// Dictionary codes are stored on the row and translated to display text here; a missing
		// code becomes "".
		agency.setIsUniqueSale(getDictionaryText(cursor.getString(cursor
				.getColumnIndex("isUniqueSale"))));// 是否独家经销
		// Runs one count query per dealer row against the visit-history table.
		agency.setVisitHistory(countVisitHistory(cursor.getString(cursor
				.getColumnIndex("code"))) + "");// 拜访历史
		// A null amountFarmer becomes "0"; sowAmount and fatAmount are passed through as stored
		// and may be null.
		agency.setAmountFarmer(cursor.getString(cursor
				.getColumnIndex("amountFarmer")) == null ? "0" : cursor
				.getString(cursor.getColumnIndex("amountFarmer")));// 养殖户数量
		agency.setSow(cursor.getString(cursor.getColumnIndex("sowAmount")));// 母猪数量
		agency.setFatteningPig(cursor.getString(cursor
				.getColumnIndex("fatAmount")));// 育肥猪数量
		agency.setFundAbility(getDictionaryText(cursor.getString(cursor
				.getColumnIndex("fundAbility"))));// 资金实力
		agency.setCustomerStatus(getDictionaryText(cursor.getString(cursor
				.getColumnIndex("customerStatus"))));// 客情状态
		return agency;
	}

	/**
	 * Returns "" for a null or empty code, or when no dictionary row matches; otherwise it returns
	 * the text of the first matching row.
	 */
	private String getDictionaryText(String code) {
		String result = "";
		if (TextUtils.isEmpty(code)) {
			return result;
		}
		if (code != null) {
			Cursor cursor = dbOperator.query("v30_md_ent_dictionary", null,
					"code=?", new String[]{ code }, null, null, null);
			if (cursor!=null){
				if (cursor.moveToFirst()){
					result = cursor.getString(cursor.getColumnIndex("text"));
				}
				cursor.close();
			}
		}
		return result;

	}

	/**
	 * @param agencyCode 经销商编号
	 * @return 返回指定经销商编号的拜访历史条数
	 */
	public int countVisitHistory(String agencyCode) {
		// The code is placed inside a quoted SQL literal, so escapeSql doubles each single quote;
		// for example O'Neil becomes 'O''Neil', which keeps the literal closed.
		String sql = "select count(*) from ixnofen_workplan_history where customer_code='"
				+ escapeSql(agencyCode) + "'";
		return dbOperator.queryCount(sql);
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
