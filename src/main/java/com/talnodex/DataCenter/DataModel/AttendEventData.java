package com.talnodex.DataCenter.DataModel;

/**
 * A work-circle attendance event: its type (sign in/out), place and photo.
 */
public class AttendEventData extends WorkEventData {

	private String attendType;
	private String poi;
	private String imgPath;

	public String getAttendType() {
		return attendType;
	}

	public String getPoi() {
		return poi;
	}

	public String getImgPath() {
		return imgPath;
	}
}
