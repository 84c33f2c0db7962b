package com.talnodex.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The gray point trend of one organisation: one point (date, gray point percent) a day.
 */
public class GrayTrendEntity implements Serializable {

	private String orgCode;
	private List<TrendPoint> points;

	public String getOrgCode() {
		return orgCode;
	}

	public List<TrendPoint> getPoints() {
		return points;
	}

	public static class TrendPoint implements Serializable {
		private String date;
		private String value;

		public String getDate() {
			return date;
		}

		public String getValue() {
			return value;
		}
	}
}
