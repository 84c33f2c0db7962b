/*
 * Carries the record as a plain mutable bean whose eighteen fields are all Strings, each with a
 * setter and most with a getter. The class does no validation, parsing or computing, so values
 * such as coordinates, distance, end time and the draft flag stay text that callers must
 * interpret. Instances share no state, and setters may be called in any order.
 */
package com.talnodex.dao;

/**
 * One employee's execution of a work task (a row of the task detail table): his text, photos, report persons, location and draft flag.
 */
public class WorkTaskDl {
	private String code;
	private String content;
	private String photo;
	/**
	 * Kept as one opaque string; nothing here splits it into separate persons, so its format is
	 * set entirely by whoever fills it.
	 */
	private String report_employee_info;
	/**
	 * Longitude, latitude and distance are stored as text, not numbers: no parsing or range check
	 * happens here, and an empty or null value passes through unchanged to any caller that
	 * converts it.
	 */
	private String longitude;
	private String latitude;
	private String distance;
	private String locationType;
	private String poiName;
	private String locDesc;
	private String empName;
	private String empCode;
	private String empHeadurl;
	private String empStatus;
	/**
	 * Held as text with no format imposed or checked by this class.
	 */
	private String endTime;
	/**
	 * A String rather than a boolean, so callers must compare its text; it stays null until
	 * setDraft is called.
	 */
	private String draft;
	private String locationImg;
	private String locationImgDesc;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getReport_employee_info() {
		return report_employee_info;
	}

	public void setReport_employee_info(String report_employee_info) {
		this.report_employee_info = report_employee_info;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getLocationType() {
		return locationType;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public String getLocDesc() {
		return locDesc;
	}

	public void setLocDesc(String locDesc) {
		this.locDesc = locDesc;
	}

	public String getEmpName() {
		return empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	public String getEmpCode() {
		return empCode;
	}

	public void setEmpCode(String empCode) {
		this.empCode = empCode;
	}

	public String getEmpHeadurl() {
		return empHeadurl;
	}

	public void setEmpHeadurl(String empHeadurl) {
		this.empHeadurl = empHeadurl;
	}

	public void setEmpStatus(String empStatus) {
		this.empStatus = empStatus;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public String getLocationImg() {
		return locationImg;
	}

	public void setLocationImg(String locationImg) {
		this.locationImg = locationImg;
	}

	public String getLocationImgDesc() {
		return locationImgDesc;
	}

	public void setLocationImgDesc(String locationImgDesc) {
		this.locationImgDesc = locationImgDesc;
	}
}
