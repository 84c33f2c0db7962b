package com.talnodex.messages;

/**
 * EventBus event: members were removed from a group.
 */
public class RMGroupMemberMessage extends GroupMessage {

	public RMGroupMemberMessage(String groupId, int status) {
		super(groupId, null, status);
	}
}
