package com.talnodex.messages;

/**
 * EventBus event: the IM login finished, successfully or not.
 */
public class IMLoginEvent {

	private boolean success;

	public IMLoginEvent(boolean success) {
		this.success = success;
	}
}
