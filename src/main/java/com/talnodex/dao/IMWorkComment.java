/*
 * Holds one comment or like of a work-circle post as plain fields. IMWorkInfo fills these from its
 * innerMessage JSON and sorts them into its likes or comments list by type.
 */
package com.talnodex.dao;

/**
 * A comment or a like (fabulous) on a work-circle post.
 */
public class IMWorkComment {
	private String id;
	private String userId;
	private String nickname;
	private String type;
	private String message;
	/**
	 * replyCommentId starts as an empty string, not null. While it stays empty, IMWorkInfo writes
	 * the entry back without an areCommentId key, so it is not treated as a reply.
	 */
	private String replyCommentId = "";
	/**
	 * time holds the entry's createon value as a long.
	 */
	private long time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReplyCommentId() {
		return replyCommentId;
	}

	public void setReplyCommentId(String replyCommentId) {
		this.replyCommentId = replyCommentId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
