// Stand-in for the Easemob chat SDK (com.easemob.chat.EMChatOptions): chat notification options.
package com.easemob.chat;

public class EMChatOptions {
    private boolean notifyBySoundAndVibrate = true;

    public boolean getNotifyBySoundAndVibrate() {
        return notifyBySoundAndVibrate;
    }

    public void setNotifyBySoundAndVibrate(boolean notify) {
        this.notifyBySoundAndVibrate = notify;
    }
}
