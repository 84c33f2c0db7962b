package com.talnodex.DataCenter.DataModel;

import java.util.List;

/**
 * A work-circle customer photo event: the customer and the photo addresses.
 */
public class PhotoEventData extends WorkEventData {

	private DCCustomer customer;
	private List<String> photoUrlList;

	public DCCustomer getCustomer() {
		return customer;
	}

	public List<String> getPhotoUrlList() {
		return photoUrlList;
	}
}
