package com.ixnofen.push.util;

import android.content.Context;

import com.talnodex.util.DeviceInfo;

/**
 * Builds the device's own topic names ("type/deviceId") and the MQTT client id.
 */
public class PushTopicConverter {

	/** The MQTT client id: the device id, which stays the same between runs. */
	public static String getClientId(Context context) {
		return DeviceInfo.getDeviceId(context);
	}

	/** Turns each type into "type/deviceId", in place (a topic that already has it is kept). */
	public static String[] convert(String[] topics, Context context) {
		if (topics == null) {
			return null;
		}
		String suffix = "/" + getClientId(context);
		for (int i = 0; i < topics.length; i++) {
			if (topics[i] != null && !topics[i].endsWith(suffix)) {
				topics[i] = topics[i] + suffix;
			}
		}
		return topics;
	}

	public static String[] concatTopics(String[] first, String[] second) {
		String[] all = new String[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	public static int[] concatQosValues(int[] first, int[] second) {
		int[] all = new int[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/** Marks the cache named name as delivered: what it held has reached the server. */
	public static void markCached(Context context, String name) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
