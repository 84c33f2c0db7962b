// Stand-in for the Easemob chat SDK (com.easemob.chat.EMChat): SDK entry point; the sign-in state is
// the in-process EMChatManager's.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        EMChatManager.getInstance().setContext(context);
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }
}
