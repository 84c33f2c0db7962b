/*
 * Contract for producing a list of messages of a caller-chosen type.
 */
package com.easemob.chatuidemo.roam.model.chat.message.interfaces;

import java.util.List;

public interface MessageAdapterInterface<Message> {
    List<Message> createMsgList();
}
