/*
 * Groups a list of Module entries under one id, type, text and icon, one level above Module and
 * its submodules.
 */
package com.talnodex.dao;

import java.util.List;

public class Modules {

	private String id;
	private String type;
	private String text;
	/**
	 * icon is an int and reads 0 until set.
	 */
	private int icon;
	private List<Module> moduleList;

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

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public List<Module> getModuleList() {
		return moduleList;
	}

	public void setModuleList(List<Module> moduleList) {
		this.moduleList = moduleList;
	}
}
