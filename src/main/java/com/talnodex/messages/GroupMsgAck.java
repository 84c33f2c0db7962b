package com.talnodex.messages;

/**
 * EventBus event: a group member acknowledged (read) one of our group messages.
 */
public class GroupMsgAck {

	private String from;
	private String msgId;

	public GroupMsgAck(String from, String msgId) {
		this.from = from;
		this.msgId = msgId;
	}

	public String getFrom() {
		return from;
	}

	public String getMsgId() {
		return msgId;
	}
}
