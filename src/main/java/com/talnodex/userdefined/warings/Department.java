package com.talnodex.userdefined.warings;

import java.io.Serializable;

/**
 * One node of the organization tree (v30_md_organization): a group, or a person when type
 * (isEmployee) is "1". Level, expanded and checked hold the row's state in the receiver list.
 */
public class Department implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String parentCode;
	private String type;
	private String isOwner;
	private int level;
	private int expanded;
	private int checked;
	private int count;
	private String visitCount;
	private String greyText;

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

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	/** "1" for a person, else a group. */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The isEmployee column: the same as getType. */
	public String getIsEmployee() {
		return type;
	}

	public String getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(String isOwner) {
		this.isOwner = isOwner;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getExpanded() {
		return expanded;
	}

	public void setExpanded(int expanded) {
		this.expanded = expanded;
	}

	/** Opens (1) or closes (0) a group row: the same as setExpanded. */
	public void setOpen(int open) {
		this.expanded = open;
	}

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}

	/** Number of persons under a group. */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCustomerCount() {
		return count;
	}

	public void setCustomerCount(int count) {
		this.count = count;
	}

	public String getVisitCount() {
		return visitCount;
	}

	public void setAllVisit(String allVisit) {
		this.visitCount = allVisit;
	}

	public String getGreyText() {
		return greyText;
	}

	public void setGreyRate(String greyRate) {
		this.greyText = greyRate;
	}
}
