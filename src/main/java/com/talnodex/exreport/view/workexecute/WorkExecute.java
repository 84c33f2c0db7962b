/*
 * Holds one employee's latest work-execution status, position and summed inspection count, and
 * turns server JSON into lists of these records or of single location points. parseWorkExecuteList
 * reads the first element of the root "data" array. It builds one record per usable
 * "workExecuteDistribution" entry, then adds totals from "workExecuteData" by matching employee
 * codes through a map. parseWorkLocationList reads the "workLocation" array of that same element
 * and flattens each employee's "data" points into WorkLocationEntry objects. Both parsers share
 * optString and isValidCoordinate, and return an empty list instead of throwing when parsing
 * fails.
 */
package com.talnodex.exreport.view.workexecute;

import com.talnodex.log.Logger;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作执行 数据类 
 */
public class WorkExecute implements Comparable {
	
	private static String TAG = "WorkExecute";
	/**
	 * Set from the numeric "type" field through WorkExecuteStatus.fromCode; the map manager
	 * switches on it to pick the record's list and icon.
	 */
	private WorkExecuteStatus type;
	private String employeeCode;
	private String employeeParentCode;
	/**
	 * Sum of the "count" values from the matching workExecuteData entry; stays 0 when the employee
	 * has no such entry.
	 */
	private int totalNum;
	private List<WorkLocationEntry> workLocationEntries;
	private String employeeName;
	private String longitude;
	private String latitude;
	private String locationTime;
	private String address;
	/**
	 * Read only when address is empty: 0 makes the map info window show the loading prompt, and
	 * any other value shows the failure prompt.
	 */
	private int addressStatus;

	@Override
	public int compareTo(Object another) {
		// Sorting a list of these puts the highest totalNum first; the argument must be a
		// WorkExecute, or the cast throws ClassCastException.
		return compareByTotalNumDesc((WorkExecute) another);
	}

	public WorkExecuteStatus getType() {
		return type;
	}

	public void setType(WorkExecuteStatus type) {
		this.type = type;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	/**
	 * @return the workLocationEntries
	 */
	public List<WorkLocationEntry> getWorkLocationEntries() {
		return workLocationEntries;
	}

	/**
	 * @param workLocationEntries
	 *            the workLocationEntries to set
	 */
	public void setWorkLocationEntries(List<WorkLocationEntry> workLocationEntries) {
		this.workLocationEntries = workLocationEntries;
	}

	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the locationTime
	 */
	public String getLocationTime() {
		return locationTime;
	}

	/**
	 * @param locationTime
	 *            the locationTime to set
	 */
	public void setLocationTime(String locationTime) {
		this.locationTime = locationTime;
	}

	public String getAddress() {
		return address;
	}

	
	public int getAddressStatus() {
		return addressStatus;
	}

	public void setAddressStatus(int addressStatus) {
		this.addressStatus = addressStatus;
	}

	@Override
	public int hashCode() {
		// The hash uses employeeCode alone, matching equals, so records with the same code hash
		// alike whatever their status or position.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((employeeCode == null) ? 0 : employeeCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkExecute other = (WorkExecute) obj;
		// Records are equal when both codes are null or both codes match; currentList.indexOf in
		// the map manager finds records by this rule.
		if (employeeCode == null) {
			if (other.employeeCode != null)
				return false;
		} else if (!employeeCode.equals(other.employeeCode))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Address and addressStatus are left out of this text.
		return "WorkExecute [type=" + type + ", employeeCode=" + employeeCode + ", employeeParentCode="
				+ employeeParentCode + ", totalNum=" + totalNum + ", workLocationEntryList="
				+ workLocationEntries + ", employeeName=" + employeeName + ", longitude="
				+ longitude + ", latitude=" + latitude + ", locationTime=" + locationTime + "]";
	}

	private static String optString(JsonObject2 jsonObject, String name) throws  JsonException {
		// Returns the field's value as a string whatever its JSON type, or null when the key is
		// absent, so callers test for null rather than catch a missing key.
		return jsonObject.has(name)?String.valueOf(jsonObject.get(name)):null;
	}
	
	/**
	 * 验证坐标是否有效
	 */
	private static boolean isValidCoordinate(String longitude, String latitude){
		// Both strings must parse as numbers, longitude must be at least 50 and latitude above 0;
		// for example "116.4","39.9" passes, while "30","39.9" fails.
		boolean flag = false;
		try {
			double lon = Double.parseDouble(longitude);
			double lat = Double.parseDouble(latitude);
			if (lon < 50 || lat <= 0 ) {
				flag = false;
			} else {
				flag = true;
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public static List<WorkExecute> parseWorkExecuteList(String jsonData) {
		List<WorkExecute> result = null;
		Map<String,WorkExecute> map = new HashMap<String,WorkExecute>();
		result = new ArrayList<WorkExecute>();
		JsonArray jsonArray = null;
		JsonObject2 jsonObject = null;
		JsonObject2 workLocationJsonObject = null;
		String employeeCode = null;
		JsonArray workLocation = null;
		WorkExecute workExecute = null;
		
		try {
			// Only the first element of "data" is read; a non-array or empty "data" yields an
			// empty list.
			JsonObject2 root = new JsonObject2(jsonData);
			Object dataObject = root.get("data");
			if (dataObject instanceof JsonArray) {
				JsonArray dataArray = (JsonArray) dataObject;
				if (dataArray.length() > 0) {
					jsonObject = dataArray.getItem(0);
					
					//加入员工的状态、坐标
					if(!jsonObject.has("workExecuteDistribution")){
						Logger.log("TestMap", "no workExecuteDistribution: " + jsonData);
					}else {
						Logger.log("TestMap", "workExecuteDistribution: " + jsonObject.get("workExecuteDistribution"));
						
						// When "workExecuteDistribution" is absent or not an array, the
						// "workExecuteData" totals are also skipped, since they are read inside
						// this branch.
						if(!(jsonObject.get("workExecuteDistribution") instanceof  JsonArray)){
							Logger.log("TestMap", "workExecuteDistribution is not array");
						}else{
							jsonArray = jsonObject.getArray("workExecuteDistribution");
									
							for (int i = 0; i < jsonArray.length(); i++) {
								workLocationJsonObject = jsonArray.getItem(i);
								workExecute = new WorkExecute();
								workExecute.setEmployeeCode(optString(workLocationJsonObject,"employeeCode"));
								workExecute.setLocationTime(optString(workLocationJsonObject,"locationTime"));
								// A missing or non-numeric "type" makes parseInt throw; the outer
								// catch then returns an empty list for the whole response.
								workExecute.setType(WorkExecuteStatus.fromCode(Integer.parseInt(optString(workLocationJsonObject,"type"))));
								workExecute.setLongitude(optString(workLocationJsonObject,"longitude"));
								workExecute.setLatitude(optString(workLocationJsonObject,"latitude"));
								// Records with bad coordinates or no employee code are dropped, so
								// they never reach the map or the totals below.
								if(isValidCoordinate(workExecute.getLongitude(), workExecute.getLatitude())){
									if (workExecute.getEmployeeCode() != null) {
										// A repeated employee code replaces the earlier record in
										// the map, so only the later one receives totalNum, though
										// both stay in the result.
										map.put(workExecute.getEmployeeCode(),workExecute);
										result.add(workExecute);
									}
								}
							}
									
							//加入巡检次数
							if(jsonObject.has("workExecuteData")){
								if(jsonObject.get("workExecuteData") instanceof  JsonArray){
									jsonArray = jsonObject.getArray("workExecuteData");
									for (int i = 0; i < jsonArray.length(); i++) {
										workLocationJsonObject = jsonArray.getItem(i);
										employeeCode = optString(workLocationJsonObject,"employeeCode");
										if(employeeCode != null){
											// Totals for employees with no kept distribution
											// record are ignored.
											workExecute = map.get(employeeCode);
											if(workExecute != null){
												if (workLocationJsonObject.has("data")) {
													if (workLocationJsonObject.get("data") instanceof JsonArray) {
														workLocation = workLocationJsonObject.getArray("data");
														int totalNum = 0;
														for (int j = 0; j < workLocation.length(); j++) {
															JsonObject2 workLocationObject = workLocation
																	.getItem(j);
															String count = optString(workLocationObject,"count");
															try {
																// Each numeric "count" is added and other values are
																// logged and skipped; counts "3", "x", "2" give a
																// total of 5.
																totalNum += Integer.parseInt(count);
															} catch (NumberFormatException e) {
																Logger.log(TAG, "workItemObject count" + count);
															}
														}
														// Set only when "data" is an array; otherwise
														// totalNum stays at its default of 0.
														workExecute.setTotalNum(totalNum);
													}
												}
											}
										}
									}
								}
							}
							
						}
					}
					
				}
			}
		} catch (Exception e) {
			Logger.log(TAG, "解析工作执行json数据出现异常", e);
			// Any exception discards records already added, so callers get all or nothing.
			result = new ArrayList<WorkExecute>();
		}
		return result;
	}

	public static List<WorkLocationEntry> parseWorkLocationList(String jsonData) {
		List<WorkLocationEntry> result = null;
		result = new ArrayList<WorkLocationEntry>();
		JsonObject2 jsonObject = null;
		JsonArray jsonArray = null;
		try {
			JsonObject2 root = new JsonObject2(jsonData);
			Object dataObject = root.get("data");
			if (dataObject instanceof JsonArray) {
				JsonArray dataArray = (JsonArray) dataObject;
				if (dataArray.length() > 0) {
					jsonObject = dataArray.getItem(0);
					// A missing or non-array "workLocation" gives an empty list without logging.
					if (jsonObject.has("workLocation")) {
						if (jsonObject.get("workLocation") instanceof JsonArray) {
							jsonArray = jsonObject.getArray("workLocation");
							for (int i = 0; i < jsonArray.length(); i++) {
								JsonObject2 workLocationJsonObject = jsonArray.getItem(i);
								String employeeCode = optString(workLocationJsonObject,"employeeCode");
								// The outer employee code only decides whether the group is read;
								// each point takes its own "employeeCode" field below.
								if (employeeCode == null) {
									continue;
								}
								if (workLocationJsonObject.has("data")) {
									if (workLocationJsonObject.get("data") instanceof JsonArray) {
										JsonArray workLocation = workLocationJsonObject.getArray("data");
										for (int j = 0; j < workLocation.length(); j++) {
											JsonObject2 workLocationObject = workLocation.getItem(j);
											WorkLocationEntry workLocationEntity = new WorkLocationEntry();
											workLocationEntity.setEmployeeCode(optString(workLocationObject,"employeeCode"));	
										
											workLocationEntity.setCustomerCode(optString(workLocationObject,"customerCode"));
											
											String longitude = optString(workLocationObject,"longitude");
											String latitude = optString(workLocationObject,"latitude");
											workLocationEntity.setLongitude(longitude);
											workLocationEntity.setLatitude(latitude);
											// Points with bad coordinates are dropped here, before
											// the remaining fields are read.
											if(!isValidCoordinate(longitude,latitude)){
												continue;
											}
											workLocationEntity.setLocationTime(optString(workLocationObject,"locationTime"));
											workLocationEntity.setWorkName(optString(workLocationObject,"workName"));
											workLocationEntity.setImData(workLocationObject.getObject("imData"));
											result.add(workLocationEntity);
										}
									}
								} else {
									Logger.log(TAG, "workLocationObject has no data");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log(TAG, "解析工作执行json数据出现异常", e);
			// Any exception drops the points already gathered and returns an empty list.
			result = new ArrayList<WorkLocationEntry>();
		}
		return result;
	}

	/**
	 * 根据巡检次数降序排列
	 */
	public int compareByTotalNumDesc(WorkExecute o) {
		// Positive when the other record has the larger total; for totals 3 and 7, comparing the 3
		// record gives 7 - 3 = 4, so it sorts after.
		return o.totalNum - this.totalNum;
	}

}
