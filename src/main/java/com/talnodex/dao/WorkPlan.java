/*
 * Represents one calendar day with its list of plan details and their total duration, and passes
 * it between Android components as a Parcelable. writeToParcel writes the date, the day number,
 * two flags, the duration and then the detail list. The Parcel constructor reads them back in that
 * order and rebuilds each detail through WorkPlanDetail's CREATOR.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One day cell of the work plan calendar: the day, its plans and their total hours.
 */
public class WorkPlan implements Parcelable {
	private String planDate;
	private int numberOfMonth;
	private boolean today;
	private boolean sameMonth;
	/**
	 * The total duration is held as given. Nothing here sums planDetails to keep the two in step.
	 */
	private double duration;
	private List<WorkPlanDetail> planDetails;

	public String getPlanDate() {
		return planDate;
	}

	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}

	public int getNumberOfMonth() {
		return numberOfMonth;
	}

	public void setNumberOfMonth(int numberOfMonth) {
		this.numberOfMonth = numberOfMonth;
	}

	public boolean isToday() {
		return today;
	}

	public void setToday(boolean today) {
		this.today = today;
	}

	public boolean isSameMonth() {
		return sameMonth;
	}

	public void setSameMonth(boolean sameMonth) {
		this.sameMonth = sameMonth;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public List<WorkPlanDetail> getPlanDetails() {
		return planDetails;
	}

	public void setPlanDetails(List<WorkPlanDetail> planDetails) {
		this.planDetails = planDetails;
	}
	public WorkPlan() {
	}

	protected WorkPlan(Parcel in) {
		planDate = in.readString();
		numberOfMonth = in.readInt();
		// Flags are read as bytes, and any non-zero value means true, matching the 1 or 0 that
		// writeToParcel writes.
		today = in.readByte() != 0;
		sameMonth = in.readByte() != 0;
		duration = in.readDouble();
		// createTypedArrayList restores the list written by writeTypedList, and a null list
		// written there comes back as null.
		planDetails = in.createTypedArrayList(WorkPlanDetail.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(planDate);
		dest.writeInt(numberOfMonth);
		dest.writeByte((byte) (today ? 1 : 0));
		dest.writeByte((byte) (sameMonth ? 1 : 0));
		dest.writeDouble(duration);
		// Must stay last, to match the read order in the Parcel constructor.
		dest.writeTypedList(planDetails);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WorkPlan> CREATOR = new Creator<WorkPlan>() {
		@Override
		public WorkPlan createFromParcel(Parcel in) {
			return new WorkPlan(in);
		}

		@Override
		public WorkPlan[] newArray(int size) {
			return new WorkPlan[size];
		}
	};
}
