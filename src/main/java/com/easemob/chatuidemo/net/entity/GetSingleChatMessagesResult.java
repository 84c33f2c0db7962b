package com.easemob.chatuidemo.net.entity;

import java.util.List;

/**
 * Reply with one chat's history, each message as the server's JSON text (see HXMessageBody).
 */
public class GetSingleChatMessagesResult extends BaseStandartResult<List<String>> {
}
