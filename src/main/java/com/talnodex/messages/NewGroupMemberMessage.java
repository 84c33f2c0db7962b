package com.talnodex.messages;

/**
 * EventBus event: members were added to a group (status 0 = in progress, 1 = done, 2 = failed).
 */
public class NewGroupMemberMessage {

	private String groupId;
	private String groupName;
	private int status;

	public NewGroupMemberMessage(String groupId, String groupName, int status) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.status = status;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getStatus() {
		return status;
	}
}
