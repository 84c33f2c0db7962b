package com.talnodex.workinfo.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One like (type "1") or comment (type "2", a reply "3") on a work-circle post. It is the entry
 * of the post's innerMessage array itself (keys comment, createon, login_id, type, id), so a
 * list of them is written back as that array; the nickname is looked up and not stored.
 */
public class WorkComment extends JSONObject {

	private String nickname;

	public WorkComment(String json) throws JSONException {
		super(json);
	}

	public String getType() {
		return optString("type");
	}

	public String getMessage() {
		return optString("comment");
	}

	public String getUserId() {
		return optString("login_id");
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
