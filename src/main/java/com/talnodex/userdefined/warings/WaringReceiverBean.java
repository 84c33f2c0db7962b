package com.talnodex.userdefined.warings;

/**
 * A receiver (or sender) of warnings with the grey range shown for it.
 */
public class WaringReceiverBean {

	private String receiveCode;
	private String receiveName;
	private String grayRange;

	public String getReceiveCode() {
		return receiveCode;
	}

	public void setReceiveCode(String receiveCode) {
		this.receiveCode = receiveCode;
	}

	public String getReceiveName() {
		return receiveName;
	}

	public void setReceiveName(String receiveName) {
		this.receiveName = receiveName;
	}

	public String getGrayRange() {
		return grayRange;
	}

	public void setGrayRange(String grayRange) {
		this.grayRange = grayRange;
	}
}
