/*
 * Holds one plan item as a plain mutable bean: a numeric id and four text fields. Each setter
 * stores its argument unchanged, null included, and each getter returns it, with no validation,
 * copying or derived values.
 */
package com.talnodex.dao;

public class WorkPlanItem {

	private long id;
	private String code;
	private String name;
	private String new_content;
	private String work_content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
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

	public String getNew_content() {
		return new_content;
	}

	public void setNew_content(String new_content) {
		this.new_content = new_content;
	}

	public String getWork_content() {
		return work_content;
	}

	public void setWork_content(String work_content) {
		this.work_content = work_content;
	}
}
