/*
 * Holds one city's customer count for one level code and status, plus the map point drawn for it.
 */
package com.talnodex.customer.dao;

import android.graphics.Point;

/**
 * 简略的城市用户数及中心点
 *
 */
public class CityCustomeNumber {

	public String cityName;
	public String clientCityId;
	/**
	 * Kept as a string; totals parse it and add it as an integer.
	 */
	public String num;
	public String levelCode;
	public Point latlon;
	public BriefCustomerInfo.CustomerStatus customerStatus;

	@Override
	public String toString() {
		return "CityCustomeNumber [cityName=" + cityName + ", clientCityId="
				+ clientCityId + ", num=" + num + ", levelCode=" + levelCode
				+ ", latlon=" + latlon + ", customerStatus=" + customerStatus
				+ "]";
	}
}
