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
	public PlugRecordHandler(Context paramContext) {
		super(paramContext);
	}

	/**
	 * 查询所有的插件信息
	 */
	public List<PluginInfo> getAllPlugs() {
		// parsePlugs closes this cursor; a missing cursor yields an empty list.
		Cursor cursor = mDbOperator.query("v40_plug_record", null, null, null,
				null, null, null);
		return parsePlugs(cursor);
	}

	/**
	 * Consumes the cursor from its current position and closes it. Booleans are stored as 1/0 and
	 * compaign as Gson JSON, with a null column giving a null campaign.
	 */
	private List<PluginInfo> parsePlugs(Cursor paramCursor) {
		List<PluginInfo> plugs = new ArrayList<PluginInfo>();
		if (null != paramCursor) {
			while (paramCursor.moveToNext()) {
				PluginInfo plug = new PluginInfo();
				plug.setAppid(paramCursor.getInt(paramCursor
						.getColumnIndex("appid")));
				plug.setAppname(paramCursor.getString(paramCursor
						.getColumnIndex("appname")));
				plug.setSuiteid(paramCursor.getInt(paramCursor
						.getColumnIndex("suiteid")));
				plug.setSuitename(paramCursor.getString(paramCursor
						.getColumnIndex("suitename")));
				plug.setIcon(paramCursor.getString(paramCursor
						.getColumnIndex("icon")));
				plug.setDesc(paramCursor.getString(paramCursor
						.getColumnIndex("desc")));
				String plugCampaign = paramCursor.getString(paramCursor
						.getColumnIndex("compaign"));
				PluginCampaign compaign = (plugCampaign == null ? null
						: new Gson().fromJson(plugCampaign,
								PluginCampaign.class));
				plug.setCompaign(compaign);
				// Read here by the plain name "index"; writes must quote it as "[index]" because
				// INDEX is an SQL keyword.
				plug.setIndex(paramCursor.getString(paramCursor
						.getColumnIndex("index")));
				plug.setInstalltype(paramCursor.getInt(paramCursor
						.getColumnIndex("installtype")));
				plug.setApptype(paramCursor.getInt(paramCursor
						.getColumnIndex("apptype")));
				plug.setRpurl(paramCursor.getString(paramCursor
						.getColumnIndex("rpurl")));
				plug.setVers(paramCursor.getInt(paramCursor
						.getColumnIndex("vers")));
				plug.setUrlpre(paramCursor.getString(paramCursor
						.getColumnIndex("urlpre")));
				plug.setDlurl(paramCursor.getString(paramCursor
						.getColumnIndex("dlurl")));
				plug.setChecksum(paramCursor.getString(paramCursor
						.getColumnIndex("checksum")));
				plug.setCacheFileDownload(paramCursor.getInt(paramCursor
						.getColumnIndex("cacheFileDownload")) == 1 ? true
						: false);
				plug.setHasSeen(paramCursor.getInt(paramCursor
						.getColumnIndex("hasSeen")) == 1 ? true : false);
				plugs.add(plug);
			}
			paramCursor.close();
		}
		return plugs;
	}

	/**
	 * 插入或更新插件的历史纪录
	 * 
	 * @param paramPluginInfo
	 */
	public void insertOrUpdatePlugs(PluginInfo paramPluginInfo) {
		// A null plugin is ignored. There is one row per appid: the appid lookup decides between
		// update and insert, and all columns are rewritten either way.
		if (paramPluginInfo != null) {
			Log.d("PlugRecordHandler", "insertOrUpdatePlugs,plug="
					+ paramPluginInfo);
			ContentValues localContentValues = new ContentValues();
			localContentValues.put("appid", paramPluginInfo.getAppid());
			localContentValues.put("appname", paramPluginInfo.getAppname());
			localContentValues.put("suiteid", paramPluginInfo.getSuiteid());
			localContentValues.put("suitename", paramPluginInfo.getSuitename());
			localContentValues.put("icon", paramPluginInfo.getIcon());
			localContentValues.put("desc", paramPluginInfo.getDesc());
			localContentValues.put(
					"compaign",
					paramPluginInfo.getCompaign() == null ? null : new Gson()
							.toJson(paramPluginInfo.getCompaign()));
			localContentValues.put("[index]", paramPluginInfo.getIndex());
			localContentValues.put("installtype",
					paramPluginInfo.getInstalltype());
			localContentValues.put("apptype", paramPluginInfo.getApptype());
			localContentValues.put("rpurl", paramPluginInfo.getRpurl());
			localContentValues.put("vers", paramPluginInfo.getVers());
			localContentValues.put("urlpre", paramPluginInfo.getUrlpre());
			localContentValues.put("dlurl", paramPluginInfo.getDlurl());
			localContentValues.put("checksum", paramPluginInfo.getChecksum());
			localContentValues.put("cacheFileDownload", paramPluginInfo
					.isCacheFileDownload() ? 1 : 0);
			localContentValues.put("hasSeen", paramPluginInfo.isHasSeen() ? 1
					: 0);
			Cursor localCursor = mDbOperator.query("v40_plug_record",
					null, "appid=?", new String[] { "" + paramPluginInfo.getAppid() }, null,
					null, null);
			// If the lookup yields no cursor, nothing is written.
			if (localCursor != null) {
				int i = localCursor.getCount();
				localCursor.close();
				if (i > 0) {
					mDbOperator.update("v40_plug_record",
							localContentValues, "appid=?",
							new String[] { "" + paramPluginInfo.getAppid() });
				} else {
					mDbOperator.insert("v40_plug_record", null,
							localContentValues);
				}
			}
		}
	}

	/**
	 * 通过插件的id来删除该插件
	 * 
	 * @param paramInt
	 */
	public void deletePlug(int paramInt) {
		// Deleting an appid that has no row changes nothing.
		mDbOperator.delete("v40_plug_record",
				"appid=?", new String[] { paramInt + "" });
	}
}
