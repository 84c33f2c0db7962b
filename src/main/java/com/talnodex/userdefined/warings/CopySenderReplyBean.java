package com.talnodex.userdefined.warings;

import java.util.ArrayList;

/**
 * The copied persons of one section (department) of a warning.
 */
public class CopySenderReplyBean {

	private String sectionName;
	private ArrayList<CopySenderBean> list;

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public ArrayList<CopySenderBean> getList() {
		return list;
	}

	public void setList(ArrayList<CopySenderBean> list) {
		this.list = list;
	}
}
