/*
 * Holds a sent location warning as WaringLocationDataManager returns it. RefreshTimeHelper turns
 * each bean into a WaringItem and turns its list of ReplyContentBean into the item's replies.
 */
package com.talnodex.userdefined.warings;

import java.util.ArrayList;

/**
 * A location warning with its counts and the replies of its receivers.
 */
public class WaringLocationBean {

	/**
	 * Copied into both id and code of the WaringItem.
	 */
	private String id;
	private String deviceId;
	private String name;
	/**
	 * Shown as both the content and the address of the item.
	 */
	private String content;
	private String pointType;
	/**
	 * titleType becomes the item's typeName, and responseType below becomes its needReply.
	 */
	private String titleType;
	private String responseType;
	/**
	 * Becomes the item's date.
	 */
	private String renderTime;
	/**
	 * personNum, replyNum and unReadNum go to personCount, replyCount and unreadCount.
	 */
	private String personNum;
	private String replyNum;
	private String replyPersonNum;
	private String unReadNum;
	/**
	 * unReadShowNum feeds the badge count, and unReplybutReadNum feeds unreplyCount.
	 */
	private String unReadShowNum;
	private String unReplybutReadNum;
	/**
	 * May be null; RefreshTimeHelper then gives the item an empty reply list.
	 */
	private ArrayList<ReplyContentBean> list;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public String getPointType() {
		return pointType;
	}

	public void setPointType(String pointType) {
		this.pointType = pointType;
	}

	public String getTitleType() {
		return titleType;
	}

	public void setTitleType(String titleType) {
		this.titleType = titleType;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getRenderTime() {
		return renderTime;
	}

	public void setRenderTime(String renderTime) {
		this.renderTime = renderTime;
	}

	public String getPersonNum() {
		return personNum;
	}

	public void setPersonNum(String personNum) {
		this.personNum = personNum;
	}

	public String getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(String replyNum) {
		this.replyNum = replyNum;
	}

	public String getReplyPersonNum() {
		return replyPersonNum;
	}

	public void setReplyPersonNum(String replyPersonNum) {
		this.replyPersonNum = replyPersonNum;
	}

	public String getUnReadNum() {
		return unReadNum;
	}

	public void setUnReadNum(String unReadNum) {
		this.unReadNum = unReadNum;
	}

	public String getUnReadShowNum() {
		return unReadShowNum;
	}

	public void setUnReadShowNum(String unReadShowNum) {
		this.unReadShowNum = unReadShowNum;
	}

	public String getUnReplybutReadNum() {
		return unReplybutReadNum;
	}

	public void setUnReplybutReadNum(String unReplybutReadNum) {
		this.unReplybutReadNum = unReplybutReadNum;
	}

	public ArrayList<ReplyContentBean> getList() {
		return list;
	}

	public void setList(ArrayList<ReplyContentBean> list) {
		this.list = list;
	}
}
