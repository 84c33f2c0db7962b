/*
 * Database row and Gson model of one friend's pin state. The column names and the JSON names are
 * the same, so one object fills the local table and reads the server's JSON.
 */
package com.talnodex.im.dao;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 好友设置: whether a friend's chat is pinned to the top, and since when.
 */
@Table(name = "com_talnodex_im_dao_FriendSettings")
public class FriendSettings {

	/**
	 * The table key, separate from loginId.
	 */
	@Column(column = "id")
	@Id
	private int _id;

	@Column(column = "loginId")
	@SerializedName("loginId")
	private String loginId;

	@Column(column = "is_top")
	@SerializedName("is_top")
	private boolean is_top;

	/**
	 * When the pin state was last set, as a long; it is only written here, through
	 * setTop_updateon.
	 */
	@Column(column = "top_updateon")
	@SerializedName("top_updateon")
	private long top_updateon;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public boolean is_top() {
		return is_top;
	}

	public void setIs_top(boolean is_top) {
		this.is_top = is_top;
	}

	public void setTop_updateon(long top_updateon) {
		this.top_updateon = top_updateon;
	}
}
