/*
 * Reads agency customers (type dis, status 0) from v30_md_customer and posts them as a List of
 * Agency to the Android Handler given at construction. syncAgency syncs the customer and
 * visit-history tables, then re-reads the list whatever the outcome. getAgencys reads on a new
 * thread, and queryAgencys filters by name or pinyin name on the calling thread. setVO turns each
 * row into an Agency by looking up dictionary text and counting visit-history rows, so building
 * one list costs several extra queries per row.
 */
package com.talnodex.server;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.util.DeviceTools;
import com.talnodex.dao.Agency;
import com.talnodex.sync.AutoSynczation;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * [Des:代理商通讯录]
 */
public class AgencyHandler
{

	private Context context = null;

	private DbOperator db = null;

	private Handler handler = null;

	/**
	 * Together with TYPE_AGENCY, this selects which customer rows count as agencies in both
	 * queries.
	 */
	public static final String STATUS = "0";

	public static final String TYPE_AGENCY = "dis";

	public static final String TABLE_NAME = "v30_md_customer";

	public static final String TABLE_NAME_HISTORY = "ixnofen_workplan_history";

	/**
	 * These are the message what codes, and every message sent here carries the agency list in
	 * obj, even on sync error or with no network.
	 */
	public static final int GET_AGENCY_DATABASE = 0x100010;

	public static final int SYNC_SUCCESS = 0x100011;

	public static final int SYNC_TIMEOUT = 0x100012;

	public static final int SYNC_ERROR = 0x100013;

	public static final int SYNC_NONET = 0x100014;

	public AgencyHandler(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
		this.db = DbOperator.getInstance(context);

	}

	/*--------------- 同步数据库 ----------------*/
	public void syncAgency()
	{
		// syncAgency starts no thread itself, so with no network the local list is read and sent
		// from the calling thread.
		boolean isnetwork = DeviceTools.isNetworkAvailable(context);
		if (isnetwork){
			AutoSynczation autosync = new AutoSynczation(context);
			String[] tableNames = { TABLE_NAME, TABLE_NAME_HISTORY };
			autosync.initalPart(tableNames, new SynchronizedListener(){

				@Override
				public void syncSuccess()
				{
					Message msg = handler.obtainMessage();
					msg.what = SYNC_SUCCESS;
					msg.obj = getAgency();
					handler.sendMessage(msg);
				}

				@Override
				public void syncFailure()
				{
					Message msg = handler.obtainMessage();
					msg.what = SYNC_ERROR;
					msg.obj = getAgency();
					handler.sendMessage(msg);
				}});}
		else
		{
			Message msg = new Message();
			msg.what = SYNC_NONET;
			msg.obj = getAgency();
			handler.sendMessage(msg);
		}
	}

	public void getAgencys()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = GET_AGENCY_DATABASE;
				msg.obj = getAgency();
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	/*--------- 数据库操作 -------------*/
	public void queryAgencys(String query_key)
	{
		//过滤搜索字符中的_和%
		query_key = query_key.replace("_", "/_").replace("%", "/%");
		
		List<Agency> lis = new ArrayList<Agency>();

		// Both name and name_py are matched by substring: the key zh becomes %zh%.
		Cursor cursor = this.db.query(TABLE_NAME, null,
				"status=? and type=? and (name like ? ESCAPE '/' or name_py like ?  ESCAPE '/')",
				new String[] { STATUS, TYPE_AGENCY, "%"+query_key+"%", "%"+query_key+"%" }, null, null,
				"name_py");
		if (cursor != null){
			while (cursor.moveToNext()){
				Agency agency = setVO(cursor);
				lis.add(agency);
			}
			cursor.close();
		}
		Message msg = new Message();
		msg.what = GET_AGENCY_DATABASE;
		msg.obj = lis;
		handler.sendMessage(msg);
	}

	private List<Agency> getAgency()
	{
		List<Agency> lis = new ArrayList<Agency>();

		Cursor cursor = this.db.query(TABLE_NAME, null, "type=? and status=?",
				new String[] { TYPE_AGENCY, STATUS }, null, null, "name_py");
		if (cursor != null){
			while (cursor.moveToNext()){
				Agency agency = setVO(cursor);
				lis.add(agency);
			}
			cursor.close();
		}
		return lis;
	}

	private Agency setVO(Cursor cursor)
	{

		Agency agency = new Agency();

		agency.setCode(cursor.getString(cursor.getColumnIndex("code")));

		agency.setName(cursor.getString(cursor.getColumnIndex("name")));

		// Dictionary-coded columns are replaced by their display text, and a missing code gives an
		// empty string.
		agency.setIsUniqueSale(getDictValue(cursor.getString(cursor.getColumnIndex("isUniqueSale"))));

		agency.setVisitHistory(String.valueOf(getVisitNumber(cursor.getString(cursor.getColumnIndex("code")))));

		// A null farmer amount is stored as "0", while the sow and fat amounts keep null.
		agency.setAmountFarmer(cursor.getString(cursor.getColumnIndex("amountFarmer")) == null ? "0" : cursor.getString(cursor.getColumnIndex("amountFarmer")));

		agency.setSow(cursor.getString(cursor.getColumnIndex("sowAmount")));

		agency.setFatteningPig(cursor.getString(cursor.getColumnIndex("fatAmount")));

		agency.setFundAbility(getDictValue(cursor.getString(cursor.getColumnIndex("fundAbility"))));

		agency.setCustomerStatus(getDictValue(cursor.getString(cursor.getColumnIndex("customerStatus"))));

		return agency;
	}

	/**
	 * Returns the text column of the first dictionary row whose code matches. It returns "" for
	 * empty input, a null cursor or no match.
	 */
	private String getDictValue(String code)
	{

		String text = "";
		if (TextUtils.isEmpty(code)) return text;
		if (code != null)
		{
			Cursor c = db.query("v30_md_ent_dictionary", null, "code=?", new String[] { code }, null, null, null);
			if (c == null) return text;
			if (c.moveToFirst())
			{
				text = c.getString(c.getColumnIndex("text"));
			}
			c.close();
		}
		return text;
	}

	// 获取拜访次数
	public int getVisitNumber(String code)
	{
		// 转义单引号，防止SQL注入
		String safeCode = String.valueOf(code).replace("'", "''");
		// Single quotes in the code are doubled before it is placed in the SQL literal, and a null
		// code becomes the string "null" through String.valueOf.
		String sql = "select count(*) from " + TABLE_NAME_HISTORY
				+ " where customer_code='" + safeCode + "'";
		return db.getCounts(sql);
	}

}
