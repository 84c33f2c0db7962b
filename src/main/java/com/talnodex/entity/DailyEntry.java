package com.talnodex.entity;

import java.io.Serializable;

/**
 * One work daily report as the daily list service returns it (Gson, field names as sent), plus the flags the screens set on it: local (the unsent draft header), missing/deleted (author not among the friends).
 */
public class DailyEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private long time;
	private long syncTime;
	private String userCode;
	private String name;
	private String headUrl;
	private String employeeCode;
	private String employeeName;
	private String headImage;
	private String image;
	private String createTime;
	private String dailyTime;
	private boolean draft;
	private boolean userDeleted;
	private boolean deleted;
	private boolean local;
	private boolean missing;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	/** The author's code; an entry made from a work message carries it as its user code. */
	public String getEmployeeCode() {
		return employeeCode != null ? employeeCode : userCode;
	}

	public String getEmployeeName() {
		return employeeName != null ? employeeName : name;
	}

	public String getHeadImage() {
		return headImage != null ? headImage : headUrl;
	}

	public String getImage() {
		return image;
	}

	/** The create time in ms as text; an entry made from a work message carries it as its time. */
	public String getCreateTime() {
		return createTime != null ? createTime : String.valueOf(time);
	}

	public String getDailyTime() {
		return dailyTime;
	}

	public boolean isDraft() {
		return draft;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isMissing() {
		return missing;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}
}
