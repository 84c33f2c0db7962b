/*
 * Wraps a Customer together with the state of its visit in a list, and passes it between Android
 * components as a Parcelable. writeToParcel writes the nested customer first, then the two flags
 * as bytes, then five strings. The Parcel constructor reads them back in the same order when the
 * platform calls CREATOR.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer of today's (or a temporary) visit list with the state of its visit.
 */
public class VisitCustomer implements Parcelable {
	private Customer customer;
	private boolean visit;
	/**
	 * Expand flag for the list row, carried through the parcel like the other fields.
	 */
	private boolean expand;
	private String tempVisitFalg;
	private String promotionNum;
	private String startTime;
	private String endTime;
	/**
	 * Written to and read from the parcel like the other strings, as the last field.
	 */
	private String comment;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isVisit() {
		return visit;
	}

	public void setVisit(boolean visit) {
		this.visit = visit;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public String getTempVisitFalg() {
		return tempVisitFalg;
	}

	public void setTempVisitFalg(String tempVisitFalg) {
		this.tempVisitFalg = tempVisitFalg;
	}

	public String getPromotionNum() {
		return promotionNum;
	}

	public void setPromotionNum(String promotionNum) {
		this.promotionNum = promotionNum;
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

	public void setComment(String comment) {
		this.comment = comment;
	}

	public VisitCustomer() {
	}

	protected VisitCustomer(Parcel in) {
		// The Customer class loader is passed so the nested parcelable can be rebuilt, and a null
		// customer written by writeParcelable comes back as null.
		customer = in.readParcelable(Customer.class.getClassLoader());
		// Each boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte
		// reads back as true.
		visit = in.readByte() != 0;
		expand = in.readByte() != 0;
		tempVisitFalg = in.readString();
		promotionNum = in.readString();
		startTime = in.readString();
		endTime = in.readString();
		comment = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the contract with the Parcel constructor, so a new field must be
		// inserted at the same place in both methods.
		dest.writeParcelable(customer, flags);
		dest.writeByte((byte) (visit ? 1 : 0));
		dest.writeByte((byte) (expand ? 1 : 0));
		dest.writeString(tempVisitFalg);
		dest.writeString(promotionNum);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(comment);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<VisitCustomer> CREATOR = new Creator<VisitCustomer>() {
		@Override
		public VisitCustomer createFromParcel(Parcel in) {
			return new VisitCustomer(in);
		}

		@Override
		public VisitCustomer[] newArray(int size) {
			return new VisitCustomer[size];
		}
	};

}
