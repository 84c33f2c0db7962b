/*
 * Static chat helpers that share no state: a check of an @-mention map for the current
 * conversation, a failure toast after a message send, and a test of whether a conversation's id
 * appears in the stored aheadGroup preference string, which is read again on each call.
 */
package com.talnodex.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.easemob.chat.EMConversation;
import com.talnodex.sales.R;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImTools {


	/**
	 * 是否有人@我
	 *
	 * @param username   当前会话户名
	 * @param atUserName @我的用户名
	 * @return
	 */
	public static boolean isAtConversation(String username, Map<String, String> atUserName) {

		// A null or empty map means no mentions. Only keys are compared, which amounts to
		// containsKey, and username must be non-null once the map has entries.
		if (atUserName == null || atUserName.size() == 0) return false;

		Set<String> keys = atUserName.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (username.equals(key)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 消息发送失败的提示
	 *
	 * @param context
	 * @param isDemo
	 */
	public static void showSendMsgFailToast(final Context context, final boolean isDemo) {

		// Demo mode suppresses the toast.
		if (!isDemo) {

			// The send_fail text is followed directly by connect_failuer_toast, with no separator.
			Toast.makeText(context, context.getString(R.string.send_fail)+context.getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 *班组是否提前
	 * @param conversation
	 * @param context
     * @return
     */
	public static boolean isAheadGroup(EMConversation conversation, Context context){
		// A null conversation, an empty id or an empty stored string all give false.
		if (conversation == null) return false;
		String curGroupId = conversation.getUserName();
		String aheadGroups = SharedPreferenceTools.getInstance(context).getString("aheadGroup");
		// contains is a plain substring test, so with a stored value of "1234" a group id of "12"
		// also matches.
		if(!TextUtils.isEmpty(curGroupId) && !TextUtils.isEmpty(aheadGroups) && aheadGroups.contains(curGroupId)){
			return true;
		}else {
			return false;
		}
	}
}
