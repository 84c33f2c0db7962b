/*
 * Holds one located point as plain fields behind getters and setters, and carries it between
 * Android components as a Parcelable. writeToParcel writes the six fields in a fixed order, and
 * the Parcel constructor reads them back in that same order when the platform calls CREATOR.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A located point (GPS/network/poi): coordinates, address, poi name, location type and distance.
 */
public class PointInfo implements Parcelable {
	private double latitude;
	private double longitude;
	private String address;
	private String poiName;
	private String locationType;
	/**
	 * Distance is a float, and this class does not fix its unit or what it is measured from.
	 */
	private float distance;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public String getLocationType() {
		return locationType;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public PointInfo() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: two doubles, then three
	 * strings, then one float. Adding or reordering a field means changing both methods together,
	 * or every later value is read from the wrong place.
	 */
	protected PointInfo(Parcel in) {
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.readString();
		poiName = in.readString();
		locationType = in.readString();
		distance = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeString(poiName);
		dest.writeString(locationType);
		dest.writeFloat(distance);
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * The platform uses this to rebuild instances from a Parcel and to allocate arrays of them.
	 */
	public static final Creator<PointInfo> CREATOR = new Creator<PointInfo>() {
		@Override
		public PointInfo createFromParcel(Parcel in) {
			return new PointInfo(in);
		}

		@Override
		public PointInfo[] newArray(int size) {
			return new PointInfo[size];
		}
	};

}
