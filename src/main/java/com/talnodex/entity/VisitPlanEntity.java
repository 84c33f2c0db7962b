package com.talnodex.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One day of the visit plan calendar: the plan stored for it (code, customer codes, employee codes
 * of subordinates' plans) and how the calendar cell shows it. The public fields are those of the
 * display copy that toDisplayEntity() makes for the calendar view.
 */
public class VisitPlanEntity implements Parcelable {

	private Date dayDate;
	private String code;
	private String customerCodes;
	private String planDate;
	private String employeeCodes;
	private String date;
	private boolean hasPlan;
	private String dateMillis;
	private int dayOfMonth;
	private boolean otherMonth;
	private boolean today;

	public boolean isSelected;
	public boolean isToday;
	public boolean isGray;
	public boolean hasEvent;
	public int day;

	public VisitPlanEntity() {
	}

	public VisitPlanEntity(Date dayDate) {
		this.dayDate = dayDate;
	}

	/** The day as yyyy-MM-dd. */
	public static String formatDate(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
	}

	public String getDateText() {
		if (dayDate == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dayDate);
		return formatDate(calendar);
	}

	/** A copy of this day for the calendar view (shown day, today, other month, has a plan). */
	public VisitPlanEntity toDisplayEntity() {
		VisitPlanEntity display = new VisitPlanEntity(dayDate);
		display.code = code;
		display.customerCodes = customerCodes;
		display.planDate = planDate;
		display.employeeCodes = employeeCodes;
		display.dateMillis = dateMillis;
		display.dayOfMonth = dayOfMonth;
		display.otherMonth = otherMonth;
		display.today = today;
		display.hasPlan = hasPlan;
		display.day = dayOfMonth;
		display.isToday = today;
		display.isGray = otherMonth;
		display.hasEvent = hasPlan;
		return display;
	}

	/** The same day of the month in the previous month (its last day when that month is shorter). */
	public Calendar getDayInPrevMonth() {
		return shiftMonth(-1);
	}

	public Calendar getDayInNextMonth() {
		return shiftMonth(1);
	}

	private Calendar shiftMonth(int months) {
		Calendar calendar = Calendar.getInstance();
		if (dayDate != null) {
			calendar.setTime(dayDate);
		}
		calendar.add(Calendar.MONTH, months);
		return calendar;
	}

	/** The code of the plan of this day (null when there is none). */
	public String getPlanCode() {
		return code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCustomerCodes() {
		return customerCodes;
	}

	public void setCustomerCodes(String customerCodes) {
		this.customerCodes = customerCodes;
	}

	public String getPlanDate() {
		return planDate;
	}

	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}

	public String getEmployeeCodes() {
		return employeeCodes;
	}

	public void setEmployeeCodes(String employeeCodes) {
		this.employeeCodes = employeeCodes;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isHasPlan() {
		return hasPlan;
	}

	public boolean hasPlan() {
		return hasPlan;
	}

	public void setHasPlan(boolean hasPlan) {
		this.hasPlan = hasPlan;
	}

	public String getDateMillis() {
		return dateMillis;
	}

	public void setDateMillis(String dateMillis) {
		this.dateMillis = dateMillis;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public void setOtherMonth(boolean otherMonth) {
		this.otherMonth = otherMonth;
	}

	public void setToday(boolean today) {
		this.today = today;
	}

	protected VisitPlanEntity(Parcel in) {
		long time = in.readLong();
		dayDate = time == -1 ? null : new Date(time);
		code = in.readString();
		customerCodes = in.readString();
		planDate = in.readString();
		employeeCodes = in.readString();
		date = in.readString();
		hasPlan = in.readInt() == 1;
		dateMillis = in.readString();
		dayOfMonth = in.readInt();
		otherMonth = in.readInt() == 1;
		today = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(dayDate == null ? -1 : dayDate.getTime());
		dest.writeString(code);
		dest.writeString(customerCodes);
		dest.writeString(planDate);
		dest.writeString(employeeCodes);
		dest.writeString(date);
		dest.writeInt(hasPlan ? 1 : 0);
		dest.writeString(dateMillis);
		dest.writeInt(dayOfMonth);
		dest.writeInt(otherMonth ? 1 : 0);
		dest.writeInt(today ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<VisitPlanEntity> CREATOR = new Creator<VisitPlanEntity>() {
		@Override
		public VisitPlanEntity createFromParcel(Parcel in) {
			return new VisitPlanEntity(in);
		}

		@Override
		public VisitPlanEntity[] newArray(int size) {
			return new VisitPlanEntity[size];
		}
	};
}
