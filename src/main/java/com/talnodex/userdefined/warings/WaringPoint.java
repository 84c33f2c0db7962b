/*
 * Plain data holder for one row of a point table, filled by WaringPointDao; the point fields keep
 * the raw text from the database, and only code and grayPoint have getters.
 */
package com.talnodex.userdefined.warings;

public class WaringPoint {
	private int id;
	private String code;
	private String type;
	private String grayPoint;
	private String bluePoint;
	private String redPoint;


	public void setId(int id){
		this.id = id;
	}

	public void setCode(String code){
		this.code = code;
	}

	public String getCode(){
		return code;
	}

	public void setType(String type){
		this.type = type;
	}

	public String getGrayPoint(){
		return grayPoint;
	}

	public void setGrayPoint(String grayPoint){
		this.grayPoint = grayPoint;
	}

	public void setBluePoint(String bluePoint){
		this.bluePoint = bluePoint;
	}

	public void setRedPoint(String redPoint){
		this.redPoint = redPoint;
	}
}
