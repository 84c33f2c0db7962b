/*
 * Carries one reply row. RefreshTimeHelper copies it into a WaringReply, where id becomes the
 * warning id and code fills both the reply code and the code.
 */
package com.talnodex.userdefined.warings;

/**
 * One receiver's reply to a location warning, as stored in the reply table.
 */
public class ReplyContentBean {

	/**
	 * Used by RefreshTimeHelper as the id of the warning this reply belongs to.
	 */
	private String id;
	private String code;
	private String name;
	private String replyContent;
	/**
	 * The read and reply flags stay as text; RefreshTimeHelper passes them on unchanged as the
	 * read state and reply state of a WaringReply.
	 */
	private String unRead;
	private String unReplyFlag;
	private String unReadBaseFlag;
	/**
	 * Becomes the date of the WaringReply.
	 */
	private String renderTime;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getUnRead() {
		return unRead;
	}

	public void setUnRead(String unRead) {
		this.unRead = unRead;
	}

	public String getUnReplyFlag() {
		return unReplyFlag;
	}

	public void setUnReplyFlag(String unReplyFlag) {
		this.unReplyFlag = unReplyFlag;
	}

	public String getUnReadBaseFlag() {
		return unReadBaseFlag;
	}

	public void setUnReadBaseFlag(String unReadBaseFlag) {
		this.unReadBaseFlag = unReadBaseFlag;
	}

	public String getRenderTime() {
		return renderTime;
	}

	public void setRenderTime(String renderTime) {
		this.renderTime = renderTime;
	}
}
