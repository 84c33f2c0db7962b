package com.ixnofen.push.config;

import com.ixnofen.push.api.PushTypes.MessageType;
import com.ixnofen.push.api.PushTypes.QosLevel;

/**
 * Topics every device subscribes to besides its own; qosValues[i] belongs to topics[i].
 */
public class DefaultTopics {

	public static final String[] topics = { MessageType.COMMON.getValue() };

	public static final int[] qosValues = { QosLevel.HIGH.getValue() };
}
