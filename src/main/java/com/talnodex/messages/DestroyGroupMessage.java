package com.talnodex.messages;

/**
 * EventBus event: a group was dissolved.
 */
public class DestroyGroupMessage extends GroupMessage {

	public DestroyGroupMessage(String groupId, String groupName, int status) {
		super(groupId, groupName, status);
	}
}
