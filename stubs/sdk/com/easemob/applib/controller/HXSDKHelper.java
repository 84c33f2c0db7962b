// Stand-in for the Easemob demo library (com.easemob.applib.controller.HXSDKHelper): starts the chat
// SDK once for the app and holds its settings model and notifier.
package com.easemob.applib.controller;

import android.content.Context;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.util.PathUtil;

public abstract class HXSDKHelper {
    private static HXSDKHelper instance;
    protected Context appContext;
    private HXSDKModel model;
    private HXNotifier notifier;
    private boolean inited;

    protected HXSDKHelper() {
        instance = this;
    }

    public static HXSDKHelper getInstance() {
        return instance;
    }

    /** The app's settings model. */
    protected abstract HXSDKModel createModel();

    /** Starts the SDK; later calls return true at once. */
    public synchronized boolean onInit(Context context) {
        if (!inited) {
            appContext = context.getApplicationContext();
            EMChat.getInstance().init(appContext);
            PathUtil.getInstance().init(appContext);
            model = createModel();
            notifier = new HXNotifier(appContext);
            EMChatManager.getInstance().getChatOptions()
                    .setNotifyBySoundAndVibrate(model.getSettingMsgSound() || model.getSettingMsgVibrate());
            inited = true;
        }
        return true;
    }

    public HXSDKModel getModel() {
        return model;
    }

    public HXNotifier getNotifier() {
        return notifier;
    }
}
