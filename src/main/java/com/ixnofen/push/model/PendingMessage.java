/*
 * Collects status reports in order and converts the whole list to and from a JSON array; add
 * appends another batch's reports after these.
 */
package com.ixnofen.push.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Status reports waiting to be sent to the server.
 */
public class PendingMessage {

	private final List<MessageInfo> messages = new ArrayList<MessageInfo>();

	public PendingMessage() {
	}

	public PendingMessage(MessageInfo info) {
		messages.add(info);
	}

	public void add(PendingMessage other) {
		messages.addAll(other.messages);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public JSONArray toJsonArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (MessageInfo info : messages) {
			array.put(info.toJson());
		}
		return array;
	}

	public static PendingMessage fromJsonArray(JSONArray array) {
		PendingMessage pending = new PendingMessage();
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not JSON objects are skipped, so the result may hold fewer reports
			// than the array has entries.
			if (array.optJSONObject(i) != null) {
				pending.messages.add(MessageInfo.fromJson(array.optJSONObject(i)));
			}
		}
		return pending;
	}
}
