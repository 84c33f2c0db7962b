package com.talnodex.report.firstpage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports subscribed on the first page, in their order, over the store that FirstPageHelper
 * keeps.
 */
public class ReportSubscription {

	private static ReportSubscription instance;

	private final FirstPageHelper helper;

	private ReportSubscription(Context context) {
		helper = FirstPageHelper.getInstance(context);
	}

	public static synchronized ReportSubscription getInstance(Context context) {
		if (instance == null) {
			instance = new ReportSubscription(context.getApplicationContext());
		}
		return instance;
	}

	/** The subscribed reports in their order. */
	public List<SubscriptionItem> getSubscriptedItems() {
		List<SubscriptionItem> items = new ArrayList<SubscriptionItem>();
		for (ReportItem item : FirstPageHelper.getItems()) {
			items.add(new SubscriptionItem(item));
		}
		return items;
	}

	/** Swaps the reports at the two positions and stores the new order. */
	public void exchange(int first, int second) {
		helper.swapItems(first, second);
	}
}
