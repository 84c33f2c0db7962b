package com.talnodex.messages;

/**
 * EventBus event: the user joined or created a group.
 */
public class NewGroupMessage {

	private String groupId;
	private String groupName;

	public NewGroupMessage(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
