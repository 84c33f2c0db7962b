package com.talnodex.report.firstpage;

import android.content.Context;
import android.view.View;

/**
 * The real-time location card; its body is a LocationCardView set on each rebind, each row of the list
 * showing a copy of it.
 */
public class LocationReportCard extends ReportCard {

	private LocationCardView cardView;

	public void setCardView(LocationCardView cardView) {
		this.cardView = cardView;
	}

	@Override
	protected View createContent(Context context) {
		return cardView == null ? null : cardView.copy(context);
	}
}
