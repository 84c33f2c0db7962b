package com.easemob.chatuidemo.net.entity;

import java.util.List;

/**
 * Reply with the latest messages of several chats, one ChatMessageInfo per chat.
 */
public class GetMultChatMessagesResult extends BaseStandartResult<List<ChatMessageInfo>> {
}
