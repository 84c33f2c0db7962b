/*
 * Serves both warning lists. RefreshTimeHelper fills every field of a sent warning, while PointDao
 * and VisitWaringQuery fill only code and name for a person picked as receiver or copy.
 */
package com.talnodex.userdefined.warings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A warning shown in the warning lists, with its replies.
 */
public class WaringItem implements Serializable {

	/**
	 * A fixed version number, so a serialized item, with its list of Serializable WaringReply
	 * objects, reads back with this class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * For a picked person this is the person's or group's code; for a sent warning
	 * RefreshTimeHelper stores the warning id here too, the same value as id.
	 */
	private String code;
	private String name;
	private String typeName;
	/**
	 * RefreshTimeHelper writes the same warning text into content and into address.
	 */
	private String content;
	/**
	 * Taken from the bean's responseType as text.
	 */
	private String needReply;
	private String address;
	private String date;
	/**
	 * The counts are text copied as they are: person, unread, read but unreplied, and replied
	 * numbers.
	 */
	private String personCount;
	private String unreadCount;
	private String unreplyCount;
	private String replyCount;
	/**
	 * Filled from unReadShowNum, not from unreadCount's source.
	 */
	private String badgeCount;
	/**
	 * RefreshTimeHelper always sets a list, which may be empty; items built by PointDao or
	 * VisitWaringQuery leave it null.
	 */
	private ArrayList<WaringReply> replies;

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

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNeedReply() {
		return needReply;
	}

	public void setNeedReply(String needReply) {
		this.needReply = needReply;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPersonCount() {
		return personCount;
	}

	public void setPersonCount(String personCount) {
		this.personCount = personCount;
	}

	public String getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(String unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getUnreplyCount() {
		return unreplyCount;
	}

	public void setUnreplyCount(String unreplyCount) {
		this.unreplyCount = unreplyCount;
	}

	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}

	public String getBadgeCount() {
		return badgeCount;
	}

	public void setBadgeCount(String badgeCount) {
		this.badgeCount = badgeCount;
	}

	public ArrayList<WaringReply> getReplies() {
		return replies;
	}

	public void setReplies(ArrayList<WaringReply> replies) {
		this.replies = replies;
	}
}
