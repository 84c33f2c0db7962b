/*
 * Holds one visit as a bean that can pass between Android components as a Parcelable, with its
 * customer carried as a nested CustomerModle. Statuses, flags, dates and the timestamp are all
 * kept as text. Several accessors are aliases: the sign-flag pair uses visitStatus, the temp-flag
 * pair uses isTemp, getStatus returns visitStatus and getEditTime returns timestamp. A change made
 * through one name therefore shows through the others.
 */
package com.talnodex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnodex.dao.CustomerModle;

/**
 * One visit of the visit plan or history: customer, dates, status (-1 not visited, 0 visiting, 1 visited) and flags.
 */
public class VisitEntity implements Parcelable {
	private String employeeCode;
	private String customerCode;
	private String customerName;
	private String visitCode;
	private String visitStatus;
	private String planDate;
	private String visitDate;
	private String visitTime;
	private String isTemp;
	private String timestamp;
	/**
	 * Written and read last in the parcel, after the ten strings.
	 */
	private CustomerModle customer;

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getVisitCode() {
		return visitCode;
	}

	public void setVisitCode(String visitCode) {
		this.visitCode = visitCode;
	}

	public String getVisitStatus() {
		return visitStatus;
	}

	public void setVisitStatus(String visitStatus) {
		this.visitStatus = visitStatus;
	}

	public String getPlanDate() {
		return planDate;
	}

	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}

	public String getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(String visitDate) {
		this.visitDate = visitDate;
	}

	public String getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(String visitTime) {
		this.visitTime = visitTime;
	}

	public String getIsTemp() {
		return isTemp;
	}

	public void setIsTemp(String isTemp) {
		this.isTemp = isTemp;
	}

	/** The sign of the latest upload: "1" started (the visit status "visiting"), "0" ended. */
	public String getSignFlag() {
		// Uses the same field as getVisitStatus and getStatus, so setSignFlag also changes the
		// visit status.
		return visitStatus;
	}

	public void setSignFlag(String signFlag) {
		this.visitStatus = signFlag;
	}

	/** Whether the visit is temporary ("1") or planned ("0"): the same flag as isTemp. */
	public String getTempFlag() {
		// getTempFlag and setTempFlag use isTemp, as getIsTemp and setIsTemp do.
		return isTemp;
	}

	public void setTempFlag(String tempFlag) {
		this.isTemp = tempFlag;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public CustomerModle getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerModle customer) {
		this.customer = customer;
	}

	public VisitEntity() {
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them. A field added to one
	 * side but not the other shifts every later read.
	 */
	protected VisitEntity(Parcel in) {
		employeeCode = in.readString();
		customerCode = in.readString();
		customerName = in.readString();
		visitCode = in.readString();
		visitStatus = in.readString();
		planDate = in.readString();
		visitDate = in.readString();
		visitTime = in.readString();
		isTemp = in.readString();
		timestamp = in.readString();
		// CustomerModle's class loader lets the parcel find that class, and a customer written as
		// null reads back as null.
		customer = in.readParcelable(CustomerModle.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(employeeCode);
		dest.writeString(customerCode);
		dest.writeString(customerName);
		dest.writeString(visitCode);
		dest.writeString(visitStatus);
		dest.writeString(planDate);
		dest.writeString(visitDate);
		dest.writeString(visitTime);
		dest.writeString(isTemp);
		dest.writeString(timestamp);
		// flags is passed on so that the customer is written with the same flags as this visit.
		dest.writeParcelable(customer, flags);
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written.
		return 0;
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild parcels of this class.
	 */
	public static final Creator<VisitEntity> CREATOR = new Creator<VisitEntity>() {
		@Override
		public VisitEntity createFromParcel(Parcel in) {
			return new VisitEntity(in);
		}

		@Override
		public VisitEntity[] newArray(int size) {
			return new VisitEntity[size];
		}
	};

	/** The visit status: "-1" not visited, "1" visiting, "0" visited. */
	public String getStatus() {
		return visitStatus;
	}

	/** When the visit was last saved (the millis timestamp stored with it). */
	public String getEditTime() {
		// getEditTime is the only getter for timestamp.
		return timestamp;
	}
}
