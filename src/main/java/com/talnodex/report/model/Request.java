/*
 * Carries the arguments of a report-service call between Android components as a Parcelable.
 * Callers fill it with the setters. writeToParcel flattens the twelve fields in a fixed order.
 * CREATOR rebuilds a copy through the Parcel constructor, which reads them back in that same
 * order.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to the report service: the report type, the organisation code and its date range and extra arguments.
 */
public class Request implements Parcelable {

	/**
	 * type and action are the only int fields; they are written with writeInt and read with
	 * readInt, and both stay 0 when never set.
	 */
	private int type;
	private String code;
	private String startDate;
	private String endDate;
	private String fromDate;
	private String toDate;
	private String extra;
	private String param;
	private int action;
	private String id;
	private String key;
	private String category;

	public Request() {
	}

	/**
	 * Reads the fields strictly in the order writeToParcel writes them: an int, seven strings, an
	 * int, then three strings. Adding, removing or reordering a field in one method but not the
	 * other shifts every later value into the wrong field.
	 */
	protected Request(Parcel in) {
		type = in.readInt();
		code = in.readString();
		startDate = in.readString();
		endDate = in.readString();
		fromDate = in.readString();
		toDate = in.readString();
		extra = in.readString();
		param = in.readString();
		action = in.readInt();
		id = in.readString();
		key = in.readString();
		category = in.readString();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcelled content holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(code);
		dest.writeString(startDate);
		dest.writeString(endDate);
		dest.writeString(fromDate);
		dest.writeString(toDate);
		dest.writeString(extra);
		dest.writeString(param);
		dest.writeInt(action);
		dest.writeString(id);
		dest.writeString(key);
		dest.writeString(category);
	}

	/**
	 * Android finds this static field by name to rebuild Request objects; newArray only allocates
	 * an empty array of the given size.
	 */
	public static final Creator<Request> CREATOR = new Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel in) {
			return new Request(in);
		}

		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};
}
