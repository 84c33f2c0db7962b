package com.talnodex.im.dao;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.exception.DbException;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.util.storage.DaoConfigFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 草稿: text typed into a chat and not sent yet, kept per chat id.
 */
@Table(name = "com_talnodex_im_dao_Draft")
public class Draft {

	@Column(column = "id")
	@Id
	private int id;

	@Column(column = "chatId")
	private String chatId;

	@Column(column = "content")
	private String content;

	/**
	 * Reads the saved drafts from the IM database.
	 */
	public static class DraftDao {

		private DbUtils mDbUtils;

		public DraftDao(Context context) {
			mDbUtils = DbUtils.create(DaoConfigFactory.createConfig(context.getApplicationContext(),
					AppConfig.getDbName(context)));
		}

		/** Every draft, keyed by its chat id. */
		public Map<String, Draft> getAllDraftToMap() {
			Map<String, Draft> map = new HashMap<String, Draft>();
			try {
				List<Draft> list = mDbUtils.findAll(Draft.class);
				if (list != null) {
					for (Draft draft : list) {
						map.put(draft.chatId, draft);
					}
				}
			} catch (DbException e) {
				Logger.debug("Draft", "getAllDraftToMap: " + Log.getStackTraceString(e));
			}
			return map;
		}
	}
}
