package com.talnodex.messages;

/**
 * EventBus event: the user's chat group list was reloaded, so the screens listing groups refresh.
 */
public class GroupsUpdatedMessage {
}
