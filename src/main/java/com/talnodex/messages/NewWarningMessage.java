package com.talnodex.messages;

/**
 * EventBus event: a new warning arrived by push and was stored.
 */
public class NewWarningMessage {
}
