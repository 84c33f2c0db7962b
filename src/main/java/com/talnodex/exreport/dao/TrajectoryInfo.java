package com.talnodex.exreport.dao;

/**
 * The trajectory of one employee's device on one day (a row of the trajectory table): the points
 * ("x,y" pairs joined by "-"), the day, its state and the times it was located, received and updated.
 */
public class TrajectoryInfo {

	private String id;
	private String deviceId;
	private String code;
	private String name;
	private String phone;
	private String geo;
	private String locationTime;
	private String receiveTime;
	private String trajectoryDate;
	private String status;
	private String trajectory;
	private String updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	/** The last location time of the trajectory (milliseconds as text). */
	public String getTime() {
		return locationTime;
	}

	public void setLocationTime(String locationTime) {
		this.locationTime = locationTime;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

	/** The day of the trajectory, "yyyy-MM-dd". */
	public String getDate() {
		return trajectoryDate;
	}

	public void setTrajectoryDate(String trajectoryDate) {
		this.trajectoryDate = trajectoryDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The points, "x,y" pairs joined by "-". */
	public String getTrajectoryPoints() {
		return trajectory;
	}

	/** The same points as getTrajectoryPoints(). */
	public String getCoordinates() {
		return trajectory;
	}

	public void setTrajectory(String trajectory) {
		this.trajectory = trajectory;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	/** The time the trajectory was last brought up to date. */
	public String getLastTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
