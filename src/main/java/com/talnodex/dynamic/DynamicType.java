package com.talnodex.dynamic;

/**
 * Kinds of rewarded activity (integral task codes, as the task screen numbers them: 3001-3006).
 */
public enum DynamicType {

	CONTINUOUS_USE(3001, "连续使用"),
	VISITING_CUSTOMER(3002, "拜访客户"),
	COMPLETE_TODAY_PLAN(3003, "完成今日计划"),
	PUBLISH_PERSONAL_DYNAMIC(3004, "发布个人动态"),
	ATTENDANCE(3005, "考勤"),
	// Achievements have no task row; they may be recorded more than once a day.
	ACHIEVEMENT(3007, "成就");

	private final int code;
	private final String name;

	DynamicType(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return name;
	}

	public String getDescription() {
		return name;
	}

	/** The type with this code, or null. */
	public static DynamicType fromCode(int code) {
		for (DynamicType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
