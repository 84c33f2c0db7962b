/*
 * Holds one node of the organization tree, an employee or a department, as string and int fields
 * with getters and setters, and moves it between Android components through Parcelable.
 * writeToParcel and the Parcel constructor handle the same sixteen fields in the same order,
 * twelve strings then four ints, so the two must change together. The loaders read isEmployee,
 * isOwner, code, parentCode and level to build the tree, and OrganizationTreeLoader assigns level
 * as it walks that tree.
 */
package com.talnodex.exreport.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnodex.base.SortLetterProvider;

/**
 * 组织结构节点，isEmployee为"1"时表示员工，为"0"时表示部门
 * @Package com.talnodex.exreport.dao 
 * @File Organization.java 
 *
 */
public class Organization implements Parcelable, SortLetterProvider {
	/** 唯一标识 */
	private String id;
	/** 是否为员工 */
	private String isEmployee;
	/** 名称 */
	private String name;
	/** 名称拼音*/
	private String name_py;
	/** 编码 */
	private String code;
	/** 操作类型 */
	private String actionType;
	/** 部门成员 */
	private String dept_members;
	/** 是否是组织的拥有者 */
	private String isOwner;
	/** 设备ID */
	private String deviceId;
	/** 电话 */
	private String telphone;
	/** 父级编码 */
	private String parentCode;
	/** 首字母 */
	public char firstChar;

	/** 是否有子项 */
	private int hasChild;

	/** 是否折叠 */
	private int fold;

	/** 层次 */
	private int level;

	public void setNamePy(String name_py) {
		this.name_py = name_py;
	}

	public String getIsEmployee() {
		return isEmployee;
	}

	public void setIsEmployee(String isEmployee) {
		this.isEmployee = isEmployee;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getIsOwner() {
		return isOwner;
	}
	public void setIsOwner(String isOwner) {
		this.isOwner = isOwner;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	public String getParentCode() {
		return parentCode;
	}
	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
	/**
	 * Depth in the tree built by OrganizationTreeLoader: 0 for the parent department, 1 for its
	 * direct sub-departments, and one more for each step below that.
	 */
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * 返回父级编码
	 * 
	 * @return 父级编码
	 */
	public String getParentCodeAlias() {
		// Reads the same field as getParentCode, but the two can still differ in a subclass, as
		// OrganizationNone overrides each one separately.
		return parentCode;
	}

	/** The parent code, under the name some callers use (the same as getParentCodeAlias()). */
	public String getparentCode() {
		return getParentCodeAlias();
	}

	/**
	 * 获取排序首字符
	 * @return 排序首字符
	 */
	@Override
	public String getSortLetter() {
		// Filled by the Parcel constructor; an object made with the no-arg constructor and never
		// read from a Parcel returns null here.
		return this.sortLetter;
	}

	private String sortLetter;
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.isEmployee);
		dest.writeString(this.name);
		dest.writeString(this.name_py);
		dest.writeString(this.code);
		dest.writeString(this.actionType);
		dest.writeString(this.dept_members);
		dest.writeString(this.isOwner);
		dest.writeString(this.deviceId);
		dest.writeString(this.telphone);
		dest.writeString(this.parentCode);
		// sortLetter goes between parentCode and the ints, and the constructor reads it at the
		// same position.
		dest.writeString(this.sortLetter);
		// The char is written as its int value and cast back to char when it is read.
		dest.writeInt(this.firstChar);
		dest.writeInt(this.hasChild);
		dest.writeInt(this.fold);
		dest.writeInt(this.level);
	}
	
	/**
	 * Rebuilds objects through the protected Parcel constructor, so each object read back is a
	 * plain Organization.
	 */
	public static final Parcelable.Creator<Organization> CREATOR = new Creator<Organization>() {
		public Organization createFromParcel(Parcel source) {
			return new Organization(source);
		};
		public Organization[] newArray(int size) {
			return new Organization[size];
		};
	};
	
	public Organization() {}
	/**
	 * Reads must follow writeToParcel's order exactly, because a shifted read would put each value
	 * into the wrong field.
	 */
	protected Organization(Parcel in) {
		this.id = in.readString();
		this.isEmployee = in.readString();
		this.name = in.readString();
		this.name_py = in.readString();
		this.code = in.readString();
		this.actionType = in.readString();
		this.dept_members = in.readString();
		this.isOwner = in.readString();
		this.deviceId = in.readString();
		this.telphone = in.readString();
		this.parentCode = in.readString();
		this.sortLetter = in.readString();
		this.firstChar = (char)in.readInt();
		this.hasChild = in.readInt();
		this.fold = in.readInt();
		this.level = in.readInt();
	}
	
}
