package com.talnodex.messages;

/**
 * EventBus event: a group chat was created (status 1 = done, 2 = failed; a failure carries no
 * group).
 */
public class CreateGroupMessage extends GroupMessage {

	public CreateGroupMessage(int status) {
		super(null, null, status);
	}

	public CreateGroupMessage(String groupId, String groupName, int status) {
		super(groupId, groupName, status);
	}
}
