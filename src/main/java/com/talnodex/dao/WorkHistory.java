/*
 * Mutable holder of one finished work entry for the history lists, with plain getters and setters
 * and no behaviour. Besides a numeric id and a text code, it holds the customer, date and type,
 * two counts, times and an address. It also holds a deposit, a subject, a farmer or agency name
 * and an XML detail string, all of them as text.
 */
package com.talnodex.dao;

/**
 * One finished work (visit, market survey, promotion...) in the history lists.
 */
public class WorkHistory {
	/**
	 * The numeric id defaults to 0 until it is set and is separate from the text code.
	 */
	private long id;
	private String code;
	private String customerCode;
	private String duration;
	private String date;
	/**
	 * Type holds the stored code and typeName its display text. They are set separately, and
	 * nothing here keeps them in step.
	 */
	private String type;
	private String typeName;
	/**
	 * The farmer and agency numbers are stored as strings, so counting or summing them is left to
	 * the callers.
	 */
	private String farmerNum;
	private String agencyNum;
	private String desc;
	private String startTime;
	private String endTime;
	private String address;
	/**
	 * The deposit is text as well, and no amount parsing happens here.
	 */
	private String deposit;
	private String subjectName;
	private String farmerOrAgencyName;
	/**
	 * The XML detail is kept as a raw string, and this class does not parse it.
	 */
	private String detailXml;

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

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getFarmerNum() {
		return farmerNum;
	}

	public void setFarmerNum(String farmerNum) {
		this.farmerNum = farmerNum;
	}

	public String getAgencyNum() {
		return agencyNum;
	}

	public void setAgencyNum(String agencyNum) {
		this.agencyNum = agencyNum;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDeposit() {
		return deposit;
	}

	public void setDeposit(String deposit) {
		this.deposit = deposit;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getFarmerOrAgencyName() {
		return farmerOrAgencyName;
	}

	public void setFarmerOrAgencyName(String farmerOrAgencyName) {
		this.farmerOrAgencyName = farmerOrAgencyName;
	}

	public String getDetailXml() {
		return detailXml;
	}

	public void setDetailXml(String detailXml) {
		this.detailXml = detailXml;
	}
}
