package com.talnodex.messages;

/**
 * EventBus event: the user joined or created a group (status 1, done).
 */
public class NewGroupMessage extends GroupMessage {

	public NewGroupMessage(String groupId, String groupName) {
		super(groupId, groupName, 1);
	}
}
