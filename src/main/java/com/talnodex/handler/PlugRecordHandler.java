/*
 * Stores plugin records in the v40_plug_record table and reads them back as PluginInfo objects.
 * getAllPlugs reads every row through parsePlugs, insertOrUpdatePlugs writes one plugin keyed by
 * appid, and deletePlug removes rows by appid. The campaign object is kept as a Gson JSON string
 * and the two flags as the integers 1 or 0, so the writer and the reader must stay in step on
 * column names and encodings.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.campaign.PluginCampaign;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要用于保存插件信息
 */
public class PlugRecordHandler extends BaseHandler {
	public PlugRecordHandler(Context context) {
		super(context);
	}

	/**
	 * 查询所有的插件信息
	 */
	public List<PluginInfo> getAllPlugs() {
		// No selection is given, so every row is returned in the table's natural order; an empty
		// table gives an empty list.
		Cursor cursor = mDbOperator.query("v40_plug_record", null, null, null,
				null, null, null);
		return parsePlugs(cursor);
	}

	/**
	 * Builds one PluginInfo per row and closes the cursor when done; a null cursor yields an empty
	 * list rather than null.
	 */
	private List<PluginInfo> parsePlugs(Cursor cursor) {
		List<PluginInfo> plugs = new ArrayList<PluginInfo>();
		if (null != cursor) {
			while (cursor.moveToNext()) {
				PluginInfo plug = new PluginInfo();
				plug.setAppid(cursor.getInt(cursor
						.getColumnIndex("appid")));
				plug.setAppname(cursor.getString(cursor
						.getColumnIndex("appname")));
				plug.setSuiteid(cursor.getInt(cursor
						.getColumnIndex("suiteid")));
				plug.setSuitename(cursor.getString(cursor
						.getColumnIndex("suitename")));
				plug.setIcon(cursor.getString(cursor
						.getColumnIndex("icon")));
				plug.setDesc(cursor.getString(cursor
						.getColumnIndex("desc")));
				// The campaign column holds the JSON written by insertOrUpdatePlugs; a null column
				// leaves the campaign null instead of being parsed.
				String plugCampaign = cursor.getString(cursor
						.getColumnIndex("compaign"));
				PluginCampaign compaign = (plugCampaign == null ? null
						: new Gson().fromJson(plugCampaign,
								PluginCampaign.class));
				plug.setCompaign(compaign);
				plug.setIndex(cursor.getString(cursor
						.getColumnIndex("index")));
				plug.setInstalltype(cursor.getInt(cursor
						.getColumnIndex("installtype")));
				plug.setApptype(cursor.getInt(cursor
						.getColumnIndex("apptype")));
				plug.setRpurl(cursor.getString(cursor
						.getColumnIndex("rpurl")));
				plug.setVers(cursor.getInt(cursor
						.getColumnIndex("vers")));
				plug.setUrlpre(cursor.getString(cursor
						.getColumnIndex("urlpre")));
				plug.setDlurl(cursor.getString(cursor
						.getColumnIndex("dlurl")));
				plug.setChecksum(cursor.getString(cursor
						.getColumnIndex("checksum")));
				// Only the stored value 1 reads as true; 0, or any other number, reads as false.
				plug.setCacheFileDownload(cursor.getInt(cursor
						.getColumnIndex("cacheFileDownload")) == 1 ? true
						: false);
				plug.setHasSeen(cursor.getInt(cursor
						.getColumnIndex("hasSeen")) == 1 ? true : false);
				plugs.add(plug);
			}
			cursor.close();
		}
		return plugs;
	}

	/**
	 * 插入或更新插件的历史纪录
	 * 
	 * @param plug
	 */
	public void insertOrUpdatePlugs(PluginInfo plug) {
		if (plug != null) {
			Log.d("PlugRecordHandler", "insertOrUpdatePlugs,plug="
					+ plug);
			ContentValues values = new ContentValues();
			values.put("appid", plug.getAppid());
			values.put("appname", plug.getAppname());
			values.put("suiteid", plug.getSuiteid());
			values.put("suitename", plug.getSuitename());
			values.put("icon", plug.getIcon());
			values.put("desc", plug.getDesc());
			values.put(
					"compaign",
					plug.getCompaign() == null ? null : new Gson()
							.toJson(plug.getCompaign()));
			// The key is wrapped in square brackets because index is an SQL keyword, and SQLite
			// accepts brackets as identifier quoting.
			values.put("[index]", plug.getIndex());
			values.put("installtype",
					plug.getInstalltype());
			values.put("apptype", plug.getApptype());
			values.put("rpurl", plug.getRpurl());
			values.put("vers", plug.getVers());
			values.put("urlpre", plug.getUrlpre());
			values.put("dlurl", plug.getDlurl());
			values.put("checksum", plug.getChecksum());
			values.put("cacheFileDownload", plug
					.isCacheFileDownload() ? 1 : 0);
			values.put("hasSeen", plug.isHasSeen() ? 1
					: 0);
			// Looks up rows with the same appid to choose between update and insert, so repeated
			// calls for one appid update the stored row rather than adding another.
			Cursor cursor = mDbOperator.query("v40_plug_record",
					null, "appid=?", new String[] { "" + plug.getAppid() }, null,
					null, null);
			// If the query returns a null cursor, neither update nor insert runs and the plugin is
			// not written.
			if (cursor != null) {
				int count = cursor.getCount();
				cursor.close();
				if (count > 0) {
					mDbOperator.update("v40_plug_record",
							values, "appid=?",
							new String[] { "" + plug.getAppid() });
				} else {
					mDbOperator.insert("v40_plug_record", null,
							values);
				}
			}
		}
	}

	/**
	 * 通过插件的id来删除该插件
	 * 
	 * @param appid
	 */
	public void deletePlug(int appid) {
		// Removes every row with this appid; an id with no rows changes nothing.
		mDbOperator.delete("v40_plug_record",
				"appid=?", new String[] { appid + "" });
	}
}
