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
	private String signFlag;
	private String tempFlag;
	private String timestamp;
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

	public String getSignFlag() {
		return signFlag;
	}

	public void setSignFlag(String signFlag) {
		this.signFlag = signFlag;
	}

	public String getTempFlag() {
		return tempFlag;
	}

	public void setTempFlag(String tempFlag) {
		this.tempFlag = tempFlag;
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
		signFlag = in.readString();
		tempFlag = in.readString();
		timestamp = in.readString();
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
		dest.writeString(signFlag);
		dest.writeString(tempFlag);
		dest.writeString(timestamp);
		dest.writeParcelable(customer, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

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

	/** The visit status: "-1" not visited, "0" visiting, "1" visited. */
	public String getStatus() {
		return visitStatus;
	}

	/** When the visit was last saved (the millis timestamp stored with it). */
	public String getEditTime() {
		return timestamp;
	}
}
