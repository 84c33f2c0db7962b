/*
 * Carries one record to upload as three strings and travels as a Parcelable: writeToParcel writes
 * the fields, and the Parcel constructor reached through CREATOR reads them back.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An operator record to upload: data type, function type and the request content (JSON).
 */
public class IMMessageInfo implements Parcelable {
	private String dataType;
	private String functionType;
	private String reqContent;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFunctionType() {
		return functionType;
	}

	public void setFunctionType(String functionType) {
		this.functionType = functionType;
	}

	public String getReqContent() {
		return reqContent;
	}

	public void setReqContent(String reqContent) {
		this.reqContent = reqContent;
	}

	public IMMessageInfo() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them (dataType, functionType,
	 * reqContent); changing one order without the other mixes the fields up.
	 */
	protected IMMessageInfo(Parcel in) {
		dataType = in.readString();
		functionType = in.readString();
		reqContent = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dataType);
		dest.writeString(functionType);
		dest.writeString(reqContent);
	}

	@Override
	public int describeContents() {
		// 0 reports that no file descriptors are among the contents.
		return 0;
	}

	/**
	 * Android looks up this public static CREATOR field to rebuild instances; newArray returns an
	 * array of nulls of the requested size.
	 */
	public static final Creator<IMMessageInfo> CREATOR = new Creator<IMMessageInfo>() {
		@Override
		public IMMessageInfo createFromParcel(Parcel in) {
			return new IMMessageInfo(in);
		}

		@Override
		public IMMessageInfo[] newArray(int size) {
			return new IMMessageInfo[size];
		}
	};

}
