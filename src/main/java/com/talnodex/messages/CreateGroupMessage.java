package com.talnodex.messages;

/**
 * EventBus event: a group chat was created (status 1 = done, 2 = failed; a failure carries no
 * group).
 */
public class CreateGroupMessage {

	private String groupId;
	private String groupName;
	private int status;

	public CreateGroupMessage(int status) {
		this.status = status;
	}

	public CreateGroupMessage(String groupId, String groupName, int status) {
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
