/*
 * Carries one customer between screens as a Parcelable: String fields for identity, address, visit
 * status, level and remarks, two int visit counters and a list of CusContacts. A Parcel stores
 * values by position, not by name. So writeToParcel and the Parcel constructor must list the same
 * fields in the same order with the same types. Android rebuilds instances through CREATOR.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer as the visit and report screens show it: name, level, visits and its contacts.
 */
public class Customer implements Parcelable {
	private String code;
	private String name;
	private String address;
	private String visitStatus;
	private String target;
	private String coordinate;
	private String icon;
	private String cusLevels;
	private String cusType;
	private String level;
	private String remarks;
	private String signTIme;
	private String distance;
	private String lastVisitDate;
	private String recentlyVisitTime;
	private int visitCount;
	private int visitNum;
	/**
	 * Starts as an empty ArrayList because the Parcel constructor reads into it with readList,
	 * which fills an existing list rather than creating one.
	 */
	private List<CusContacts> contactsList = new ArrayList<CusContacts>();

	public String getCusType() {
		return cusType;
	}

	public void setCusType(String cusType) {
		this.cusType = cusType;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getVisitStatus() {
		return visitStatus;
	}

	public void setVisitStatus(String visitStatus) {
		this.visitStatus = visitStatus;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCusLevels() {
		return cusLevels;
	}

	public void setCusLevels(String cusLevels) {
		this.cusLevels = cusLevels;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getSignTIme() {
		return signTIme;
	}

	public void setSignTIme(String signTIme) {
		this.signTIme = signTIme;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getLastVisitDate() {
		return lastVisitDate;
	}

	public void setLastVisitDate(String lastVisitDate) {
		this.lastVisitDate = lastVisitDate;
	}

	public String getRecentlyVisitTime() {
		return recentlyVisitTime;
	}

	public void setRecentlyVisitTime(String recentlyVisitTime) {
		this.recentlyVisitTime = recentlyVisitTime;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public int getVisitNum() {
		return visitNum;
	}

	public void setVisitNum(int visitNum) {
		this.visitNum = visitNum;
	}

	public List<CusContacts> getContactsList() {
		return contactsList;
	}

	public void setContactsList(List<CusContacts> contactsList) {
		this.contactsList = contactsList;
	}

	public Customer() {
	}

	/**
	 * Reads back in exactly the order writeToParcel wrote. A new field must take the same position
	 * in both methods, or every later value lands in the wrong field.
	 */
	protected Customer(Parcel in) {
		code = in.readString();
		name = in.readString();
		address = in.readString();
		visitStatus = in.readString();
		target = in.readString();
		coordinate = in.readString();
		icon = in.readString();
		cusLevels = in.readString();
		cusType = in.readString();
		level = in.readString();
		remarks = in.readString();
		signTIme = in.readString();
		distance = in.readString();
		lastVisitDate = in.readString();
		recentlyVisitTime = in.readString();
		// The ints follow the fifteen strings, so visitCount is the 16th value read and visitNum
		// the 17th.
		visitCount = in.readInt();
		visitNum = in.readInt();
		// Read with CusContacts' class loader so the Serializable contact objects in the list can
		// be rebuilt.
		in.readList(contactsList, CusContacts.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(visitStatus);
		dest.writeString(target);
		dest.writeString(coordinate);
		dest.writeString(icon);
		dest.writeString(cusLevels);
		dest.writeString(cusType);
		dest.writeString(level);
		dest.writeString(remarks);
		dest.writeString(signTIme);
		dest.writeString(distance);
		dest.writeString(lastVisitDate);
		dest.writeString(recentlyVisitTime);
		dest.writeInt(visitCount);
		dest.writeInt(visitNum);
		// Written last, to match the constructor reading the list last.
		dest.writeList(contactsList);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Android locates this field by its exact name to rebuild Customer objects and arrays from a
	 * Parcel.
	 */
	public static final Creator<Customer> CREATOR = new Creator<Customer>() {
		@Override
		public Customer createFromParcel(Parcel in) {
			return new Customer(in);
		}

		@Override
		public Customer[] newArray(int size) {
			return new Customer[size];
		}
	};
}
