package com.talnodex.messages;

/**
 * What the group EventBus events carry: the group, its name and a status (0 = in progress,
 * 1 = done, 2 = failed).
 */
public class GroupMessage {

	private String groupId;
	private String groupName;
	private int status;

	GroupMessage(String groupId, String groupName, int status) {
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
