/*
 * Describes one menu module by id, type, display text and title, together with its list of
 * Submodule entries. subModuleList is null until set, so check it before iterating.
 */
package com.talnodex.dao;

import java.util.ArrayList;

public class Module {

	private String id;
	private String type;
	private String text;
	private String title;
	private ArrayList<Submodule> subModuleList;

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

	public ArrayList<Submodule> getSubModuleList() {
		return subModuleList;
	}

	public void setSubModuleList(ArrayList<Submodule> subModuleList) {
		this.subModuleList = subModuleList;
	}
}
