/*
 * A plain record of one node of the report tree that can be carried in a Parcel. Its seven strings
 * are written in declaration order and the int level is written last. The Parcel constructor reads
 * them back in exactly that order, so any field added must be placed the same way in both methods.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An organisation or employee of the report tree (type "1" a group): its code, parent, phone, level and member counts.
 */
public class Organization implements Parcelable {

	private String code;
	private String name;
	private String parentCode;
	private String phone;
	private String type;
	/**
	 * The counts are kept as text and parcelled as text, with no parsing here.
	 */
	private String staffCount;
	private String dept_members;
	private int level;

	public Organization() {
	}

	/**
	 * Reads code, name, parent code, phone, type, staff count, members and level in
	 * writeToParcel's order. The level comes last, as an int.
	 */
	protected Organization(Parcel in) {
		code = in.readString();
		name = in.readString();
		parentCode = in.readString();
		phone = in.readString();
		type = in.readString();
		staffCount = in.readString();
		dept_members = in.readString();
		level = in.readInt();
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

	public String getParentCode() {
		return parentCode;
	}

	/** The same as getParentCode(), under the name some callers use. */
	public String getparentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStaffCount() {
		return staffCount;
	}

	public void setStaffCount(String staffCount) {
		this.staffCount = staffCount;
	}

	public String getDept_members() {
		return dept_members;
	}

	public void setDept_members(String dept_members) {
		this.dept_members = dept_members;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(parentCode);
		dest.writeString(phone);
		dest.writeString(type);
		dest.writeString(staffCount);
		dest.writeString(dept_members);
		dest.writeInt(level);
	}

	/**
	 * Rebuilds nodes through the Parcel constructor. OrganizationInfo passes it to readTypedList
	 * to restore its lists.
	 */
	public static final Creator<Organization> CREATOR = new Creator<Organization>() {
		@Override
		public Organization createFromParcel(Parcel in) {
			return new Organization(in);
		}

		@Override
		public Organization[] newArray(int size) {
			return new Organization[size];
		}
	};
}
