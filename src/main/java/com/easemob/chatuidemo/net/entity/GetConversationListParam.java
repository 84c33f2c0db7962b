package com.easemob.chatuidemo.net.entity;

/**
 * Request body for a user's conversation list: the user's account and the enterprise code (the
 * list is asked for without cData).
 */
public class GetConversationListParam extends AddConversationParam {
}
