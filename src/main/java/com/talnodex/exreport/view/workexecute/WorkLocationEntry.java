/*
 * Holds one located work event of an employee: coordinates and time as strings, plus the raw
 * message payload in imData that the trajectory cards decode; toString lists every field.
 */
package com.talnodex.exreport.view.workexecute;

import com.talnodex.util.json.JsonObject2;

import java.util.List;

public class WorkLocationEntry {

	private String employeeCode;
	private String customerCode;
	private String customerName;
	/**
	 * Decimal degrees as text; TrajectoryMapHelper parses it with Double.parseDouble, so a null or
	 * non-numeric value throws there.
	 */
	private String longitude;
	private String latitude;
	/**
	 * Read by WorkTrajectoryAdapter as epoch milliseconds; non-numeric text shows as an empty
	 * time.
	 */
	private String locationTime;
	private String workName;
	/**
	 * When null, the trajectory card for this entry is left unbound.
	 */
	private JsonObject2 imData;
	private List<String> workItemList;

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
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

	public String getLocationTime() {
		return locationTime;
	}

	public void setLocationTime(String locationTime) {
		this.locationTime = locationTime;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public JsonObject2 getImData() {
		return imData;
	}

	public void setImData(JsonObject2 imData) {
		this.imData = imData;
	}

	@Override
	public String toString() {
		return "WorkLocationEntry [employeeCode=" + employeeCode
				+ ", customerCode=" + customerCode + ", customerName="
				+ customerName + ", longitude=" + longitude + ", latitude="
				+ latitude + ", locationTime=" + locationTime + ", workName="
				+ workName + ", imData=" + imData + ", workItemList="
				+ workItemList + "]";
	}

}
