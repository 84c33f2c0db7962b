/*
 * Carries a received warning into WaringLocationReplyActivity through the intent extra
 * "locationReplyItem", which is why it is Serializable.
 */
package com.talnodex.userdefined.warings.entity;

import java.io.Serializable;

/**
 * A warning received by the user, with the user's read state (status "1" = read) and reply.
 */
public class WaringReceiverItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matched against codeId when the screen marks the warning read and when it stores the reply.
	 */
	private String id;
	/**
	 * The person the reply is addressed to, used as receiverCodes and as the code in the JSON
	 * answer.
	 */
	private String code;
	private String typeName;
	private String title;
	private String content;
	/**
	 * Either digits in milliseconds, shown as "MM-dd HH:mm", or other text shown unchanged.
	 */
	private String time;
	private String status;
	/**
	 * When this is not empty, the reply screen is read-only.
	 */
	private String reply;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}
}
