package com.talnodex.messages;

/**
 * EventBus event: a new notice arrived by push and was stored.
 */
public class NewNoticeMessage {
}
