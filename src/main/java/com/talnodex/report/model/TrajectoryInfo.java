/*
 * Makes the trajectory record from the exreport data layer parcelable without adding fields. The
 * Parcel constructor fills the inherited state through twelve setters, and writeToParcel writes
 * twelve strings taken from the inherited getters.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A trajectory as the report service broadcasts it: the trajectory data, carried in a Parcel.
 */
public class TrajectoryInfo extends com.talnodex.exreport.dao.TrajectoryInfo implements Parcelable {

	public TrajectoryInfo() {
	}

	/**
	 * Reads twelve strings by position, so the n-th setter here receives whatever the n-th getter
	 * in writeToParcel wrote; the two sequences must change together.
	 */
	protected TrajectoryInfo(Parcel in) {
		setId(in.readString());
		setDeviceId(in.readString());
		setCode(in.readString());
		setName(in.readString());
		setPhone(in.readString());
		setGeo(in.readString());
		setLocationTime(in.readString());
		setReceiveTime(in.readString());
		setTrajectoryDate(in.readString());
		setStatus(in.readString());
		setTrajectory(in.readString());
		setUpdateTime(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId());
		dest.writeString(getDeviceId());
		dest.writeString(getCode());
		dest.writeString(getName());
		dest.writeString(getPhone());
		dest.writeString(getGeo());
		dest.writeString(getTime());
		dest.writeString(getReceiveTime());
		dest.writeString(getDate());
		dest.writeString(getStatus());
		dest.writeString(getTrajectoryPoints());
		dest.writeString(getUpdateTime());
	}

	/**
	 * Android finds this field by name to recreate TrajectoryInfo objects from a Parcel.
	 */
	public static final Creator<TrajectoryInfo> CREATOR = new Creator<TrajectoryInfo>() {
		@Override
		public TrajectoryInfo createFromParcel(Parcel in) {
			return new TrajectoryInfo(in);
		}

		@Override
		public TrajectoryInfo[] newArray(int size) {
			return new TrajectoryInfo[size];
		}
	};
}
