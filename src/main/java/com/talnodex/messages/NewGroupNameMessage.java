package com.talnodex.messages;

/**
 * Posted when a group gets a new name; status 0 while processing, 1 done, 2 failed.
 */
public class NewGroupNameMessage {
	private String groupId;
	private String groupName;
	private int status;

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getStatus() {
		return status;
	}

	public NewGroupNameMessage(String groupId, String groupName, int status) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.status = status;
	}
}
