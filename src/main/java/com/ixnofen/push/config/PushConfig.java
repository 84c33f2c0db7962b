package com.ixnofen.push.config;

/**
 * Run-time settings of the push service.
 */
public class PushConfig {

	/** Whether this device may use push; stored by PushServiceHelper.setPermission. */
	public static boolean permission = true;

	/** Base URL of the app's server (taken from AppConfig when the service starts). */
	public static String dateText = "";

	/** Path, under dateText, that takes the message status reports. */
	public static String statusTag = "push/messageStatus";

	/** MQTT broker URI, e.g. "tcp://host:1883"; a setting, empty until the app sets it. */
	public static String brokerUrl = "";

	/** Interval of the polling alarm. */
	public static long pollIntervalMillis = 1000 * 60 * 5;
}
