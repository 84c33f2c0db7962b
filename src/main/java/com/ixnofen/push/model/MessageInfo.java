/*
 * Holds one status report and turns it into and out of a JSON object with the keys userId, status,
 * code and topic.
 */
package com.ixnofen.push.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message status report: who received which message of which topic, and its status.
 */
public class MessageInfo {

	private String userId;
	private String status;
	private String code;
	private String topic;

	public MessageInfo(String userId, String status, String code, String topic) {
		this.userId = userId;
		this.status = status;
		this.code = code;
		this.topic = topic;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("userId", userId);
		o.put("status", status);
		o.put("code", code);
		o.put("topic", topic);
		return o;
	}

	/**
	 * optString gives an empty string for a missing key, so a partial object still yields a
	 * report.
	 */
	public static MessageInfo fromJson(JSONObject o) {
		return new MessageInfo(o.optString("userId"), o.optString("status"), o.optString("code"),
				o.optString("topic"));
	}
}
