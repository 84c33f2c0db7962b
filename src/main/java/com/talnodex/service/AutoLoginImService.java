/*
 * Retries the chat login on each tick of TimedService using the "loginId" and "password" extras,
 * until a login succeeds or fails with one of two specific error codes. On success it imports seed
 * messages, loads groups and conversations, optionally updates the user's nickname, then posts
 * IMLoginEvent(true) and stops the timer. The callback runs asynchronously, so a tick only starts
 * an attempt and a later tick may start another while one is pending.
 */
package com.talnodex.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.messages.IMLoginEvent;
import com.talnodex.util.GroupSeedMessages;
import com.talnodex.util.IMHelper;

import de.greenrobot.event.EventBus;

public class AutoLoginImService extends TimedService {

	private int mRetryTime;
	private int mInterval;

	@Override
	public void onCreate() {
		super.onCreate();
		super.setDeamonService(false);
		Logger.info("IM", "create AutoLoginImService");
		mRetryTime = 0;
		mInterval = 10;
	}

	@Override
	public boolean needDoWork() {

		// Work runs only when isAppForeground returns false; while it returns true, ticks skip the
		// login.
		if (SOSApplication.getInstance().isAppForeground()) {
			Logger.info("IM", "on background, do not try to login im");
			return false;
		} else {
			Logger.info("IM", "on foreground, try to login im");
			// to login im
			return true;
		}
	}

	private void loginIm(final String id, final String pwd, final Context context) {
		Logger.info("IM", "retry id: " + id);
		// login returns at once; the result arrives in the callback below.
		EMChatManager.getInstance().login(id, pwd, new EMCallBack() {

			@Override
			public void onSuccess() {
				Logger.info("IM", "-----  login im onSuccess------");

				GroupSeedMessages.importSeedMessages();
				try {
					Logger.info("IM", "login im success: " + mRetryTime);
					// If any of these calls throws EaseMobException, the success event is not
					// posted and the timer keeps running, so the login is tried again on a later
					// tick.
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
					EMGroupManager.getInstance().getGroupsFromServer(); // 从服务器获取群列表
					if(!AppConfig.isImNickUpdateDisabled())
						EMChatManager.getInstance().updateCurrentUserNick(IMHelper.getCurrentUserNick());

					EventBus.getDefault().post(new IMLoginEvent(true));
					stopTimedService();
				} catch (EaseMobException e) {
					Logger.info("IM", "login im exception: " + Log.getStackTraceString(e));
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				Logger.info("IM", "------login im progress------");
			}

			@Override
			public void onError(int code, String message) {
				// mRetryTime counts failed attempts and is logged on success as well.
				Logger.info("IM", "login im fail: " + ++mRetryTime);
				if (code == -1006
						|| code == -1005) {
					// Only these two codes end the retries with a failure event; any other error
					// leaves the timer running for the next attempt.
					EventBus.getDefault().post(new IMLoginEvent(false));
					stopTimedService();
				}
			}
		});

	}

	@Override
	public void execute(Intent intent) {
		String id = intent.getStringExtra("loginId");
		String pwd = intent.getStringExtra("password");
		// Without both extras the tick does nothing, so the timer keeps ticking with no login.
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(pwd))
			loginIm(id, pwd, this);
		
	}

	@Override
	public long getTimeInterval() {

		// A zero interval is replaced by the default of 10.
		if (mInterval == 0)
			mInterval = 10;

		return mInterval;
	}
}
