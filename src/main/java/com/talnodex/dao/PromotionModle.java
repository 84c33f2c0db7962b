/*
 * Holds a promotion's code, start and end times and description as four strings, and passes them
 * between Android components as a Parcelable. writeToParcel writes them in field order, and the
 * Parcel constructor reads them back in that same order.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class PromotionModle implements Parcelable {

	private String code;
	/**
	 * Start and end times are plain strings, and this class neither parses them nor checks that
	 * the start comes before the end.
	 */
	private String startTime;
	private String endTime;
	private String desc;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public PromotionModle() {
	}

	/**
	 * The read order must match writeToParcel exactly, and a null string written there comes back
	 * as null here.
	 */
	protected PromotionModle(Parcel in) {
		code = in.readString();
		startTime = in.readString();
		endTime = in.readString();
		desc = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(desc);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PromotionModle> CREATOR = new Creator<PromotionModle>() {
		@Override
		public PromotionModle createFromParcel(Parcel in) {
			return new PromotionModle(in);
		}

		@Override
		public PromotionModle[] newArray(int size) {
			return new PromotionModle[size];
		}
	};
}
