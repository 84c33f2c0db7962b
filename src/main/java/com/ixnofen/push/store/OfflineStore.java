package com.ixnofen.push.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnofen.push.model.PendingMessage;
import com.ixnofen.push.model.TopicSubscription;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the push subscription and the unsent status reports across restarts (shared preferences).
 */
public class OfflineStore {

	/** Preferences that hold unsent status reports; cleared by PushTopicConverter.markCached. */
	public static final String PENDING_PREFS = "Push_cached_http";
	private static final String TOPIC_PREFS = "Push_cached_topics";

	private static TopicSubscription subscription;

	public static synchronized void saveTopics(Context context, String[] topics, int[] qosValues) {
		subscription = new TopicSubscription(topics, qosValues);
		JSONArray t = new JSONArray();
		JSONArray q = new JSONArray();
		for (int i = 0; i < topics.length; i++) {
			t.put(topics[i]);
			q.put(qosValues[i]);
		}
		context.getSharedPreferences(TOPIC_PREFS, Context.MODE_PRIVATE).edit()
				.putString("topics", t.toString()).putString("qos", q.toString()).commit();
	}

	/** The subscription held in memory, or null when none was saved in this process. */
	public static synchronized TopicSubscription getSubscription(Context context) {
		return subscription;
	}

	/** The saved subscription; empty arrays when none was ever saved. */
	public static synchronized TopicSubscription loadSubscription(Context context) {
		SharedPreferences sp = context.getSharedPreferences(TOPIC_PREFS, Context.MODE_PRIVATE);
		try {
			JSONArray t = new JSONArray(sp.getString("topics", "[]"));
			JSONArray q = new JSONArray(sp.getString("qos", "[]"));
			int n = Math.min(t.length(), q.length());
			String[] topics = new String[n];
			int[] qos = new int[n];
			for (int i = 0; i < n; i++) {
				topics[i] = t.getString(i);
				qos[i] = q.getInt(i);
			}
			subscription = new TopicSubscription(topics, qos);
		} catch (JSONException e) {
			subscription = new TopicSubscription(new String[0], new int[0]);
		}
		return subscription;
	}

	/** Adds the reports to those already waiting. */
	public static synchronized void save(Context context, PendingMessage message) {
		PendingMessage all = load(context);
		if (all == null) {
			all = new PendingMessage();
		}
		all.add(message);
		try {
			context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE).edit()
					.putString("pending", all.toJsonArray().toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The waiting reports, or null when there are none. */
	public static synchronized PendingMessage load(Context context) {
		String s = context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE).getString("pending", null);
		if (s == null) {
			return null;
		}
		try {
			PendingMessage pending = PendingMessage.fromJsonArray(new JSONArray(s));
			return pending.isEmpty() ? null : pending;
		} catch (JSONException e) {
			return null;
		}
	}
}
