/*
 * Response of the conversation-list call; Gson fills its payload as a list of ChatInfo.
 */
package com.easemob.chatuidemo.net.entity;

import java.util.List;

public class GetConversationListResult extends BaseStandartResult<List<ChatInfo>> {
}
