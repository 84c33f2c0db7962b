package com.talnodex.messages;

/**
 * EventBus event: members were added to a group.
 */
public class NewGroupMemberMessage extends GroupMessage {

	public NewGroupMemberMessage(String groupId, String groupName, int status) {
		super(groupId, groupName, status);
	}
}
