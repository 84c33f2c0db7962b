package com.talnodex.messages;

/**
 * Posted when a group gets a new name.
 */
public class NewGroupNameMessage extends GroupMessage {

	public NewGroupNameMessage(String groupId, String groupName, int status) {
		super(groupId, groupName, status);
	}
}
