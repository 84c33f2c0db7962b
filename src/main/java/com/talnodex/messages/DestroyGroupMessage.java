package com.talnodex.messages;

/**
 * EventBus event: a group was dissolved (status 0 = in progress, 1 = done, 2 = failed).
 */
public class DestroyGroupMessage {

	private String groupId;
	private String groupName;
	private int status;

	public DestroyGroupMessage(String groupId, String groupName, int status) {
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
