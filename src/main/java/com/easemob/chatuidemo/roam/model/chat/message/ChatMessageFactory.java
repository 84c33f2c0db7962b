/*
 * Holds an EMMessageAdapter set through a chainable setter and returns the messages it builds;
 * setAdapter must come before getMessages.
 */
package com.easemob.chatuidemo.roam.model.chat.message;

import com.easemob.chat.EMMessage;

import java.util.List;

public class ChatMessageFactory {

    private EMMessageAdapter mAdapter;

    public ChatMessageFactory setAdapter(EMMessageAdapter adapter) {
        this.mAdapter = adapter;
        return this;
    }

    public List<EMMessage> getMessages() {
        return mAdapter.createMsgList();
    }
}
