/*
 * Makes the dao LocationInfo Parcelable by moving its eleven string properties through their
 * getters and setters. writeToParcel and the Parcel constructor must list them in the same order.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An employee's last location as the report service broadcasts it: the location data, carried in a
 * Parcel.
 */
public class LocationInfo extends com.talnodex.exreport.dao.LocationInfo implements Parcelable {

	public LocationInfo() {
	}

	/**
	 * Reads the fields in writeToParcel's order: id, coordinate, name, code, phone, location time,
	 * geo, receive time, status, parents code and address. A change to one order must be made in
	 * the other.
	 */
	protected LocationInfo(Parcel in) {
		setId(in.readString());
		setCoordinate(in.readString());
		setName(in.readString());
		setCode(in.readString());
		setPhone(in.readString());
		setLocationTime(in.readString());
		setGeo(in.readString());
		setReceiveTime(in.readString());
		setStatus(in.readString());
		setParentsCode(in.readString());
		setAddress(in.readString());
	}

	/** The same "x,y" text as getCoordinate(). */
	public String getCoordinates() {
		return getCoordinate();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId());
		dest.writeString(getCoordinate());
		dest.writeString(getName());
		dest.writeString(getCode());
		dest.writeString(getPhone());
		dest.writeString(getLocationTime());
		dest.writeString(getGeo());
		dest.writeString(getReceiveTime());
		dest.writeString(getStatus());
		dest.writeString(getParentsCode());
		dest.writeString(getAddress());
	}

	/**
	 * Rebuilds each instance through the protected Parcel constructor, so a LocationInfo can
	 * travel in a Bundle or Intent.
	 */
	public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
		@Override
		public LocationInfo createFromParcel(Parcel in) {
			return new LocationInfo(in);
		}

		@Override
		public LocationInfo[] newArray(int size) {
			return new LocationInfo[size];
		}
	};
}
