/*
 * One person's reply row under a sent warning, built by RefreshTimeHelper from a ReplyContentBean;
 * it is Serializable so it travels inside a WaringItem.
 */
package com.talnodex.userdefined.warings;

import java.io.Serializable;

/**
 * One reply (or read/reply state) of one person to a warning.
 */
public class WaringReply implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id of the warning this reply belongs to.
	 */
	private String warningId;
	/**
	 * RefreshTimeHelper stores the same person code in replyCode and in code.
	 */
	private String replyCode;
	private String code;
	private String name;
	private String content;
	/**
	 * The read state and reply state are the text flags unRead and unReplyFlag, copied as they
	 * are.
	 */
	private String readState;
	private String replyState;
	/**
	 * The reply's renderTime.
	 */
	private String date;

	public String getWarningId() {
		return warningId;
	}

	public void setWarningId(String warningId) {
		this.warningId = warningId;
	}

	public String getReplyCode() {
		return replyCode;
	}

	public void setReplyCode(String replyCode) {
		this.replyCode = replyCode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReadState() {
		return readState;
	}

	public void setReadState(String readState) {
		this.readState = readState;
	}

	public String getReplyState() {
		return replyState;
	}

	public void setReplyState(String replyState) {
		this.replyState = replyState;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
