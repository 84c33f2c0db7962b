/*
 * Loads accompany organisations from the local table v40_accompany_org and reports them to the
 * listener inherited from BaseHandler as Message objects. syncAccompany checks the network, syncs
 * that one table and, on success, reads the table. getAccompanyOrg reads the table without
 * syncing. Both run on a new background thread, so the listener is called off the calling thread,
 * and each message carries one of the three codes below.
 */
package com.talnodex.server;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.dao.AccompanyOrg;
import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.CharacterParser;
import com.talnodex.util.DeviceTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类说明:同行人业务逻辑处理类
 */
public class AccompanyVisitHandler extends BaseHandler
{
	/**
	 * These are the what codes for listener messages, and only the success code carries a List of
	 * AccompanyOrg in obj.
	 */
	public static final int SYNC_DATA_SUCCESS = 0x10001;
	public static final int SYNC_DATA_ERROR = 0x10002;
	public static final int SYNC_DATA_NONET = 0x10003;

	public AccompanyVisitHandler(Context context,
			IHandlerListener iHandlerListener)
	{
		super(context, iHandlerListener);
	}

	public void syncAccompany()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				// With no network, no sync is attempted and the listener gets SYNC_DATA_NONET with
				// no obj.
				boolean isnetwork = DeviceTools.isNetworkAvailable(mContext);
				if (isnetwork)
				{
					Synchronization sync = new Synchronization(mContext);
					sync.syncTables("v40_accompany_org",
							new SynchronizedListener()
							{

								@Override
								public void syncSuccess()
								{
									Message message = new Message();
									message.what = SYNC_DATA_SUCCESS;
									// The table is read only after the sync reports success, so
									// the list reflects the synced rows.
									message.obj = queryAccompanyOrg();
									if (mHandlerListener != null)
									{
										mHandlerListener
												.onHandlerListener(message);
									}
								}

								@Override
								public void syncFailure()
								{
									Message message = new Message();
									message.what = SYNC_DATA_ERROR;
									if (mHandlerListener != null)
									{
										mHandlerListener
												.onHandlerListener(message);
									}
								}
							});
				}
				else
				{
					Message message = new Message();
					message.what = SYNC_DATA_NONET;
					if (mHandlerListener != null)
					{
						mHandlerListener.onHandlerListener(message);
					}
				}

			}
		};
		thread.start();
	}

	public void getAccompanyOrg()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				Message message = new Message();
				message.what = SYNC_DATA_SUCCESS;
				message.obj = queryAccompanyOrg();
				if (mHandlerListener != null)
				{
					mHandlerListener.onHandlerListener(message);
				}
			}
		};
		thread.start();
	}

	private List<AccompanyOrg> queryAccompanyOrg()
	{
		List<AccompanyOrg> lis = new ArrayList<AccompanyOrg>();
		// Rows come back sorted by code, and the index letter derived below does not change that
		// order.
		Cursor cursor = mDbOperator.query("v40_accompany_org", null,
				null, null, null, null, "code");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				AccompanyOrg org = new AccompanyOrg();
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String code = cursor.getString(cursor.getColumnIndex("code"));
				org.setCode(code);
				org.setName(name);
				org.setOrgCode(cursor.getString(cursor.getColumnIndex("orgCode")));
				org.setOrgName(cursor.getString(cursor.getColumnIndex("orgName")));
				// 汉字转换成拼音
				CharacterParser characterParser = CharacterParser.getInstance();
				String pinyin = characterParser.getSelling(name);
				if (!TextUtils.isEmpty(pinyin))
				{
					// The first pinyin character becomes the index letter: pinyin starting with
					// 'z' gives Z, and pinyin starting with '3' gives #. If the pinyin is empty,
					// no letter is set, but namePy is still set to that value.
					String sortString = pinyin.substring(0, 1).toUpperCase();
					// 正则表达式，判断首字母是否是英文字母
					if (sortString.matches("[A-Z]"))
					{
						org.setLetter(sortString.toUpperCase());
					}
					else
					{
						org.setLetter("#");
					}
				}
				org.setNamePy(pinyin);
				lis.add(org);
			}
			cursor.close();
		}
		return lis;
	}
}
