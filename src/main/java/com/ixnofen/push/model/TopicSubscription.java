package com.ixnofen.push.model;

/**
 * Topics and their QoS levels (paired by index) of one subscription.
 */
public class TopicSubscription {

	private String[] topics;
	private int[] qosValues;

	public TopicSubscription(String[] topics, int[] qosValues) {
		this.topics = topics;
		this.qosValues = qosValues;
	}

	public String[] getTopics() {
		return topics;
	}

	public int[] getQosValues() {
		return qosValues;
	}
}
