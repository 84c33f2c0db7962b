package com.talnodex.DataCenter.DataModel;

/**
 * A work-circle event carried as a custom form (order, promotion, new customer, form): the work's name; its sub type and xml are the base data.
 */
public class XmlEventData extends WorkEventData {

	private String workName;

	public String getWorkName() {
		return workName;
	}
}
