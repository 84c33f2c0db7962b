package com.talnodex.im.dao;

/**
 * One owner entry of a group: the owner's loginId and the kind of owner (0 = creator,
 * 1 = manager).
 */
public class IMGroupInfo {

	private String ownerId;
	private int type;

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
