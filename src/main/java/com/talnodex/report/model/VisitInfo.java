/*
 * Holds one visit-report row and moves it between Android components as a Parcelable. All
 * twenty-one fields are strings, including counts, distances, rates and amounts, so any number
 * formatting or parsing happens in the code that fills or reads them. writeToParcel and the Parcel
 * constructor pair up field by field in declaration order, and CREATOR ties them together for the
 * framework.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the visit report: an organisation or employee (type "1" a group) with its three figures, their labels and the keys of its location and trajectory.
 */
public class VisitInfo implements Parcelable {

	private String id;
	private String code;
	private String name;
	private String phone;
	private String type;
	/**
	 * staffCount, distance, rate and amount are kept as text exactly as supplied; nothing here
	 * checks that they are numeric.
	 */
	private String staffCount;
	private String distance;
	/**
	 * Each figure has its own label field beside it, so a row carries both the value to show and
	 * its caption.
	 */
	private String distanceLabel;
	private String rate;
	private String rateLabel;
	private String amount;
	private String amountLabel;
	/**
	 * The first, second and third label/value pairs form a further set of captioned figures,
	 * stored independently of distance, rate and amount.
	 */
	private String firstLabel;
	private String firstValue;
	private String secondLabel;
	private String secondValue;
	private String thirdLabel;
	private String thirdValue;
	private String columnTitles;
	/**
	 * locationKey and trajectoryKey are the last two entries in both parcel methods, so a field
	 * appended after them must also go last in each method.
	 */
	private String locationKey;
	private String trajectoryKey;

	public VisitInfo() {
	}

	/**
	 * Reads the twenty-one strings in declaration order, matching writeToParcel exactly;
	 * readString yields null for any field written as null, so unset fields come back as null.
	 */
	protected VisitInfo(Parcel in) {
		id = in.readString();
		code = in.readString();
		name = in.readString();
		phone = in.readString();
		type = in.readString();
		staffCount = in.readString();
		distance = in.readString();
		distanceLabel = in.readString();
		rate = in.readString();
		rateLabel = in.readString();
		amount = in.readString();
		amountLabel = in.readString();
		firstLabel = in.readString();
		firstValue = in.readString();
		secondLabel = in.readString();
		secondValue = in.readString();
		thirdLabel = in.readString();
		thirdValue = in.readString();
		columnTitles = in.readString();
		locationKey = in.readString();
		trajectoryKey = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDistanceLabel() {
		return distanceLabel;
	}

	public void setDistanceLabel(String distanceLabel) {
		this.distanceLabel = distanceLabel;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getRateLabel() {
		return rateLabel;
	}

	public void setRateLabel(String rateLabel) {
		this.rateLabel = rateLabel;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmountLabel() {
		return amountLabel;
	}

	public void setAmountLabel(String amountLabel) {
		this.amountLabel = amountLabel;
	}

	public String getFirstLabel() {
		return firstLabel;
	}

	public void setFirstLabel(String firstLabel) {
		this.firstLabel = firstLabel;
	}

	public String getFirstValue() {
		return firstValue;
	}

	public void setFirstValue(String firstValue) {
		this.firstValue = firstValue;
	}

	public String getSecondLabel() {
		return secondLabel;
	}

	public void setSecondLabel(String secondLabel) {
		this.secondLabel = secondLabel;
	}

	public String getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(String secondValue) {
		this.secondValue = secondValue;
	}

	public String getThirdLabel() {
		return thirdLabel;
	}

	public void setThirdLabel(String thirdLabel) {
		this.thirdLabel = thirdLabel;
	}

	public String getThirdValue() {
		return thirdValue;
	}

	public void setThirdValue(String thirdValue) {
		this.thirdValue = thirdValue;
	}

	public String getColumnTitles() {
		return columnTitles;
	}

	public void setColumnTitles(String columnTitles) {
		this.columnTitles = columnTitles;
	}

	public String getLocationKey() {
		return locationKey;
	}

	public void setLocationKey(String locationKey) {
		this.locationKey = locationKey;
	}

	public String getTrajectoryKey() {
		return trajectoryKey;
	}

	public void setTrajectoryKey(String trajectoryKey) {
		this.trajectoryKey = trajectoryKey;
	}

	@Override
	public int describeContents() {
		// 0 declares that the content holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout: it must mirror the Parcel constructor one to one, or
		// every later field shifts into its neighbour.
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(type);
		dest.writeString(staffCount);
		dest.writeString(distance);
		dest.writeString(distanceLabel);
		dest.writeString(rate);
		dest.writeString(rateLabel);
		dest.writeString(amount);
		dest.writeString(amountLabel);
		dest.writeString(firstLabel);
		dest.writeString(firstValue);
		dest.writeString(secondLabel);
		dest.writeString(secondValue);
		dest.writeString(thirdLabel);
		dest.writeString(thirdValue);
		dest.writeString(columnTitles);
		dest.writeString(locationKey);
		dest.writeString(trajectoryKey);
	}

	/**
	 * Android looks up this field by name to rebuild VisitInfo objects and arrays of them.
	 */
	public static final Creator<VisitInfo> CREATOR = new Creator<VisitInfo>() {
		@Override
		public VisitInfo createFromParcel(Parcel in) {
			return new VisitInfo(in);
		}

		@Override
		public VisitInfo[] newArray(int size) {
			return new VisitInfo[size];
		}
	};
}
