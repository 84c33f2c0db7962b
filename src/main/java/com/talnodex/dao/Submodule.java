/*
 * Plain holder of one submodule entry: its id, type, text, title and the id of its parent, with
 * getters and setters only.
 */
package com.talnodex.dao;

public class Submodule {

	private String id;
	private String type;
	private String text;
	private String title;
	/**
	 * The parent is linked by id only, and no reference to a parent object is kept.
	 */
	private String parentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
