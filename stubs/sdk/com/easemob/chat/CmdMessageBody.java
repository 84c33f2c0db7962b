// Stand-in for the Easemob chat SDK (com.easemob.chat.CmdMessageBody): a command message's action;
// command messages are not stored in conversations, they reach the receiver as a broadcast.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "cmd:\"" + action + "\"";
    }
}
