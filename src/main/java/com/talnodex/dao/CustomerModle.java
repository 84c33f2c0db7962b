/*
 * A Parcelable customer record used by customer lists, visit-plan events and search history. It
 * holds identity, location, pin state, last-visit and last-business details, visit progress,
 * assigned employees, an attached PromotionModle and the clear-history flag. writeToParcel and the
 * Parcel constructor mirror each other field by field. Booleans travel as ints 1 or 0, the
 * employee list as a string list and the promotion as a nested Parcelable. getClearHistoryItem
 * builds the special row that ends a search-history list.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public class CustomerModle implements Parcelable {

	private String code;
	private String name;
	private String address;
	private String icon;
	private String level;
	private String remarks;
	private String longitude;
	private String latitude;
	private String distance;
	/**
	 * Parcelled as an int, written as 1 or 0 and read back as true only when it equals 1.
	 */
	private boolean top;
	private String topCreateon;
	private String lastVisitTime;
	private String lastVisitEmp;
	private String lastBusinessType;
	private String lastBusinessTime;
	private String lastBusiness;
	private String letter;
	private int visitState;
	private String visitIngCode;
	private String visitIngName;
	private String isLabel;
	private String locDesc;
	/**
	 * The only long field; it uses writeLong and readLong, and reading it with any other type
	 * would shift every value after it.
	 */
	private long createon;
	private String employeeCode;
	private String employeeName;
	/**
	 * May be null: writeStringList then writes a null marker, and createStringArrayList turns it
	 * back into null.
	 */
	private List<String> employeeList;
	/**
	 * Travels as a nested Parcelable; a null promotion is written as null and read back as null.
	 */
	private PromotionModle promotionModle;
	/**
	 * True only where set, as getClearHistoryItem does, to mark the row that clears search history
	 * rather than a real customer.
	 */
	private boolean clearHistoryItem;
	/** Visit target, visit count and last visit time, as the plan lists show them. */
	private String target;
	private int visitCount;
	private String recentlyVisitTime;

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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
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

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public String getTopCreateon() {
		return topCreateon;
	}

	public void setTopCreateon(String topCreateon) {
		this.topCreateon = topCreateon;
	}

	public String getLastVisitTime() {
		return lastVisitTime;
	}

	public void setLastVisitTime(String lastVisitTime) {
		this.lastVisitTime = lastVisitTime;
	}

	public String getLastVisitEmp() {
		return lastVisitEmp;
	}

	public void setLastVisitEmp(String lastVisitEmp) {
		this.lastVisitEmp = lastVisitEmp;
	}

	public String getLastBusinessType() {
		return lastBusinessType;
	}

	public void setLastBusinessType(String lastBusinessType) {
		this.lastBusinessType = lastBusinessType;
	}

	public String getLastBusinessTime() {
		return lastBusinessTime;
	}

	public void setLastBusinessTime(String lastBusinessTime) {
		this.lastBusinessTime = lastBusinessTime;
	}

	public String getLastBusiness() {
		return lastBusiness;
	}

	public void setLastBusiness(String lastBusiness) {
		this.lastBusiness = lastBusiness;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public int getVisitState() {
		return visitState;
	}

	public void setVisitState(int visitState) {
		this.visitState = visitState;
	}

	public String getVisitIngCode() {
		return visitIngCode;
	}

	public void setVisitIngCode(String visitIngCode) {
		this.visitIngCode = visitIngCode;
	}

	public String getVisitIngName() {
		return visitIngName;
	}

	public void setVisitIngName(String visitIngName) {
		this.visitIngName = visitIngName;
	}

	public String getIsLabel() {
		return isLabel;
	}

	public void setIsLabel(String isLabel) {
		this.isLabel = isLabel;
	}

	public String getLocDesc() {
		return locDesc;
	}

	public void setLocDesc(String locDesc) {
		this.locDesc = locDesc;
	}

	public long getCreateon() {
		return createon;
	}

	public void setCreateon(long createon) {
		this.createon = createon;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public List<String> getEmployeeList() {
		return employeeList;
	}

	public void setEmployeeList(List<String> employeeList) {
		this.employeeList = employeeList;
	}

	public PromotionModle getPromotionModle() {
		return promotionModle;
	}

	public void setPromotionModle(PromotionModle promotionModle) {
		this.promotionModle = promotionModle;
	}

	public boolean isClearHistoryItem() {
		return clearHistoryItem;
	}

	public void setClearHistoryItem(boolean clearHistoryItem) {
		this.clearHistoryItem = clearHistoryItem;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public String getRecentlyVisitTime() {
		return recentlyVisitTime;
	}

	public void setRecentlyVisitTime(String recentlyVisitTime) {
		this.recentlyVisitTime = recentlyVisitTime;
	}

	public CustomerModle() {
	}

	/**
	 * The row that ends a search-history list; tapping it clears the history instead of opening a
	 * customer.
	 */
	public static CustomerModle getClearHistoryItem() {
		// Each call returns a new instance, so the row can be added to several lists without
		// shared state.
		CustomerModle item = new CustomerModle();
		item.setCode("");
		item.setName("清除搜索历史");
		item.setClearHistoryItem(true);
		return item;
	}

	/**
	 * Must read in the same order and types as writeToParcel. For example, top is the tenth value:
	 * nine strings precede it, and it becomes true only when the int read is exactly 1.
	 */
	protected CustomerModle(Parcel in) {
		code = in.readString();
		name = in.readString();
		address = in.readString();
		icon = in.readString();
		level = in.readString();
		remarks = in.readString();
		longitude = in.readString();
		latitude = in.readString();
		distance = in.readString();
		top = in.readInt() == 1;
		topCreateon = in.readString();
		lastVisitTime = in.readString();
		lastVisitEmp = in.readString();
		lastBusinessType = in.readString();
		lastBusinessTime = in.readString();
		lastBusiness = in.readString();
		letter = in.readString();
		visitState = in.readInt();
		visitIngCode = in.readString();
		visitIngName = in.readString();
		isLabel = in.readString();
		locDesc = in.readString();
		createon = in.readLong();
		employeeCode = in.readString();
		employeeName = in.readString();
		// The null-tolerant counterpart of writeStringList, returning a new ArrayList or null.
		employeeList = in.createStringArrayList();
		// Uses PromotionModle's class loader so the nested object can be instantiated when
		// unparcelled.
		promotionModle = in.readParcelable(PromotionModle.class.getClassLoader());
		// Any int other than 1 reads as false, matching the 1 or 0 that writeToParcel writes.
		clearHistoryItem = in.readInt() == 1;
		// The visit-plan fields come last in both methods, so they are read after
		// clearHistoryItem.
		target = in.readString();
		visitCount = in.readInt();
		recentlyVisitTime = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(icon);
		dest.writeString(level);
		dest.writeString(remarks);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(distance);
		// Booleans go out as 1 or 0 to suit the constructor's == 1 test.
		dest.writeInt(top ? 1 : 0);
		dest.writeString(topCreateon);
		dest.writeString(lastVisitTime);
		dest.writeString(lastVisitEmp);
		dest.writeString(lastBusinessType);
		dest.writeString(lastBusinessTime);
		dest.writeString(lastBusiness);
		dest.writeString(letter);
		dest.writeInt(visitState);
		dest.writeString(visitIngCode);
		dest.writeString(visitIngName);
		dest.writeString(isLabel);
		dest.writeString(locDesc);
		dest.writeLong(createon);
		dest.writeString(employeeCode);
		dest.writeString(employeeName);
		dest.writeStringList(employeeList);
		// Passes flags through so the nested promotion writes under the same conditions as this
		// object.
		dest.writeParcelable(promotionModle, flags);
		dest.writeInt(clearHistoryItem ? 1 : 0);
		dest.writeString(target);
		dest.writeInt(visitCount);
		dest.writeString(recentlyVisitTime);
	}

	@Override
	public int describeContents() {
		// No file descriptors are held, so no content flags are reported.
		return 0;
	}

	/**
	 * Android rebuilds CustomerModle objects and arrays through this field; Parcelable requires
	 * this exact name and a static final field.
	 */
	public static final Creator<CustomerModle> CREATOR = new Creator<CustomerModle>() {
		@Override
		public CustomerModle createFromParcel(Parcel in) {
			return new CustomerModle(in);
		}

		@Override
		public CustomerModle[] newArray(int size) {
			return new CustomerModle[size];
		}
	};
}
