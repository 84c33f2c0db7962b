package com.talnodex.report.firstpage;

/**
 * A report subscribed on the first page, as the subscription grid and the first-page syncer read
 * it: its type (one of ReportItem's types) and the text it is shown with.
 */
public class SubscriptionItem {

	public static final String TYPE_LOCATION = ReportItem.TYPE_LOCATION;
	public static final String TYPE_CUSTOMER_VISIT = ReportItem.TYPE_CUSTOMER_VISIT;
	public static final String TYPE_NEW_CUSTOMER = ReportItem.TYPE_NEW_CUSTOMER;
	public static final String TYPE_TOTAL_CUSTOMER = ReportItem.TYPE_TOTAL_CUSTOMER;

	private final ReportItem item;

	public SubscriptionItem(ReportItem item) {
		this.item = item;
	}

	public String getType() {
		return item.getType();
	}

	/** The report's title, followed by the name of its sub type when it has one. */
	public String getText() {
		String title = ReportItem.getTitle(item.getType());
		String name = item.getName();
		return name == null || name.length() == 0 ? title : title + "(" + name + ")";
	}
}
