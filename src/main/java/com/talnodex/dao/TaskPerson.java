package com.talnodex.dao;

/**
 * One report person of a work task: his name, head picture and login id, and his status on the task. The add tile of the person grid carries a drawable id as its head url.
 */
public class TaskPerson {
	private String loginId;
	private String name;
	private String headUrl;
	private String statu;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getStatu() {
		return statu;
	}

	public void setStatu(String statu) {
		this.statu = statu;
	}
}
