package com.talnodex.messages;

/**
 * EventBus event: the guide's welcome image was tapped, so the visit screen shows its tip.
 */
public class TipEventType {
}
