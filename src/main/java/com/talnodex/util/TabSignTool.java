package com.talnodex.util;

import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

/** The unread mark on the chat tab. */
public class TabSignTool {

    public static boolean haveUnReadMsgInConversitions() {
        for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
            if (c.getUnreadMsgCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Tells the tab bar (through a broadcast with this action) to show or hide its mark. */
    public static void sendBroadForTabSign(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }
}
