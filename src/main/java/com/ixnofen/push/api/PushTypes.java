/*
 * Enums whose codes PushServiceHelper puts into service intents. QosLevel maps to ints, while
 * MessageType and MessageStatus map to strings.
 */
package com.ixnofen.push.api;

public class PushTypes {

	public static enum QosLevel {
		/**
		 * Each value equals the constant's ordinal, from 0 to 2.
		 */
		LOW(0), NORMAL(1), HIGH(2);
		private int value;

		private QosLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static enum MessageType {
		/**
		 * Each lowercase string is sent as the topics extra in sendMessageToUser.
		 */
		NOTICE("notice"),//
		LOGOUT("logout"),//
		WARNING("warning"),//
		APPROVAL("approval"),//
		COMMAND("command"),//
		COMMON("common"),//
		INTEGRAL("integral"),//
		TEST("test");

		private String value;

		private MessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public static enum MessageStatus {
		/**
		 * These codes are sent as the message status extra.
		 */
		RECEIVED("20"),//
		READED("30");

		private String value;

		private MessageStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

}
