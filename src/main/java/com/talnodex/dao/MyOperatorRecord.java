/*
 * Holds one operator record as text fields and formats its creation time for display.
 * getTimeFormat parses createtime as epoch milliseconds and formats it with the caller's pattern,
 * using the default locale and time zone.
 */
package com.talnodex.dao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyOperatorRecord {

	private String id;
	private String type;
	private String content;
	private String createtime;
	private String status;
	private String recordsId;
	private String requestData;
	private String reason;
	private String functionType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRecordsId() {
		return recordsId;
	}

	public void setRecordsId(String recordsId) {
		this.recordsId = recordsId;
	}

	public String getRequestData() {
		return requestData;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getFunctionType() {
		return functionType;
	}

	public void setFunctionType(String functionType) {
		this.functionType = functionType;
	}

	/**
	 * The creation time (milliseconds in createtime) in the given pattern; empty when it is not a number.
	 */
	public String getTimeFormat(String pattern) {
		try {
			// Long.parseLong throws on null or non-numeric text, and an invalid pattern makes
			// SimpleDateFormat throw; the catch turns every such failure into "". For example,
			// createtime "0" with pattern "yyyy" gives "1970" in UTC. A new formatter is made on
			// each call because SimpleDateFormat is not safe to share between threads.
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(createtime)));
		} catch (Exception e) {
			return "";
		}
	}
}
