/*
 * String constants only; the private constructor keeps the class from being instantiated. Each
 * value is an exact, case-sensitive string.
 */
package com.talnodex.logutil.usertrack;

/**
 * Names of the user-track event types: written as the "type" of each UserTrackEntry, and matched
 * against the method / track names that plugin pages send.
 */
public final class UserTrackEventType {

	public static final String LAUNCH = "launch";
	public static final String SESSION_START = "sessionStart";
	public static final String SESSION_END = "sessionEnd";
	/**
	 * PAGE_RESUME and PAGE_PAUSE are distinct values from PAGE_BEGIN and PAGE_END; string
	 * comparison treats them as different types.
	 */
	public static final String PAGE_RESUME = "pageResume";
	public static final String PAGE_PAUSE = "pagePause";
	public static final String CLICK = "click";
	public static final String LIST_ITEM_CLICK = "listItemClick";
	public static final String NOTIFICATION_OPEN = "notificationOpen";
	public static final String SEARCH = "search";
	public static final String SUBMIT = "submit";
	public static final String SHARE = "share";
	public static final String PUSH = "push";
	public static final String ACTION = "action";
	public static final String EVENT = "event";
	/**
	 * VALUE_EVENT and EVENT_WITH_VALUE are separate strings, so one does not match the other.
	 */
	public static final String VALUE_EVENT = "valueEvent";
	public static final String EVENT_WITH_VALUE = "eventWithValue";
	public static final String EVENT_BEGIN = "eventBegin";
	public static final String EVENT_END = "eventEnd";
	public static final String PAGE_BEGIN = "pageBegin";
	public static final String PAGE_END = "pageEnd";
	public static final String PAGE_CLICK = "pageClick";
	public static final String PAGE_ERROR = "pageError";

	private UserTrackEventType() {
	}
}
