package com.talnodex.DataCenter.DataModel;

import java.util.List;

/**
 * A work-circle visit event: the customer and the visit's work items.
 */
public class VisitEventData extends WorkEventData {

	private DCCustomer customer;
	private List<String> visitWork;

	public DCCustomer getCustomer() {
		return customer;
	}

	public List<String> getVisitWork() {
		return visitWork;
	}
}
