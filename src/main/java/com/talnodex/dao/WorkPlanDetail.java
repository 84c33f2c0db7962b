/*
 * Holds one planned work of a day and passes it between Android components as a Parcelable. Its
 * twelve fields cover a numeric id and a code, the day, names and the work type, start and end
 * times, a duration, a status, a detail template string and a delete flag. writeToParcel writes
 * them in field order and the Parcel constructor reads them in that same order when the platform
 * calls CREATOR. Both lists must therefore change together.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One work of a work plan day: its work type, times, status and the filled detail.
 */
public class WorkPlanDetail implements Parcelable {
	/**
	 * The numeric id defaults to 0 and is separate from the text code.
	 */
	private long id;
	private String code;
	private String planDate;
	private String name;
	private String workCode;
	private String workName;
	private String startTime;
	private String endTime;
	/**
	 * The duration is a double, so a fractional value such as 1.5 is kept exactly as given.
	 * Nothing here computes it from the start and end times.
	 */
	private double duration;
	private String workStatus;
	/**
	 * The filled detail is kept as a raw string and is not parsed here.
	 */
	private String workDetailTemp;
	/**
	 * The delete flag defaults to false and travels through the parcel as one byte.
	 */
	private boolean delFlag;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPlanDate() {
		return planDate;
	}

	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWorkCode() {
		return workCode;
	}

	public void setWorkCode(String workCode) {
		this.workCode = workCode;
	}

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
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

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(String workStatus) {
		this.workStatus = workStatus;
	}

	public String getWorkDetailTemp() {
		return workDetailTemp;
	}

	public void setWorkDetailTemp(String workDetailTemp) {
		this.workDetailTemp = workDetailTemp;
	}

	public boolean isDelFlag() {
		return delFlag;
	}

	public void setDelFlag(boolean delFlag) {
		this.delFlag = delFlag;
	}

	public WorkPlanDetail() {
	}

	protected WorkPlanDetail(Parcel in) {
		id = in.readLong();
		code = in.readString();
		planDate = in.readString();
		name = in.readString();
		workCode = in.readString();
		workName = in.readString();
		startTime = in.readString();
		endTime = in.readString();
		duration = in.readDouble();
		workStatus = in.readString();
		workDetailTemp = in.readString();
		// writeToParcel writes a byte of 1 or 0, and any non-zero byte reads back as true.
		delFlag = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(code);
		dest.writeString(planDate);
		dest.writeString(name);
		dest.writeString(workCode);
		dest.writeString(workName);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeDouble(duration);
		dest.writeString(workStatus);
		dest.writeString(workDetailTemp);
		// This is the last field written, and it is the last one read in the Parcel constructor.
		dest.writeByte((byte) (delFlag ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WorkPlanDetail> CREATOR = new Creator<WorkPlanDetail>() {
		@Override
		public WorkPlanDetail createFromParcel(Parcel in) {
			return new WorkPlanDetail(in);
		}

		@Override
		public WorkPlanDetail[] newArray(int size) {
			return new WorkPlanDetail[size];
		}
	};

}
