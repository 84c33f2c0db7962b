package com.talnodex.report.firstpage;

import android.content.Context;
import android.view.View;

/**
 * The work execution and work trajectory card; its body is the WorkAnalysisView or
 * WorkTrajectoryView set on each rebind, each row of the list showing a copy of it.
 */
public class WorkAnalysisReportCard extends ReportCard {

	private View cardView;

	public void setCardView(View cardView) {
		this.cardView = cardView;
	}

	@Override
	protected View createContent(Context context) {
		return cardView instanceof WorkAnalysisView ? ((WorkAnalysisView) cardView).copy(context) : cardView;
	}
}
