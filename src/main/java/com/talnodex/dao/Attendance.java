/*
 * Holds one attendance record exactly as its callers fill it; there is no logic beyond getters and
 * setters.
 */
package com.talnodex.dao;

/**
 * One sign-in or sign-out record of the attendance table (type 0 = sign-in, else sign-out); check_type and count carry the streak the tip text is built from.
 */
public class Attendance {
	private int id;
	/**
	 * Kept as a String rather than a number, and only settable here.
	 */
	private String milliscond;
	/**
	 * 0 marks a sign-in; any other value marks a sign-out.
	 */
	private int type;
	private String check_time;
	private String poi_name;
	private String address;
	private String photo_path;
	/**
	 * check_type and count are 0 until set, as Java ints default to 0. Code that builds the streak
	 * tip from them should not treat 0 as a recorded streak unless it was set.
	 */
	private int check_type;
	private int count;

	public void setId(int id) {
		this.id = id;
	}

	public void setMilliscond(String milliscond) {
		this.milliscond = milliscond;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCheck_time() {
		return check_time;
	}

	public void setCheck_time(String check_time) {
		this.check_time = check_time;
	}

	public String getPoi_name() {
		return poi_name;
	}

	public void setPoi_name(String poi_name) {
		this.poi_name = poi_name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhoto_path() {
		return photo_path;
	}

	public void setPhoto_path(String photo_path) {
		this.photo_path = photo_path;
	}

	public int getCheck_type() {
		return check_type;
	}

	public void setCheck_type(int check_type) {
		this.check_type = check_type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
