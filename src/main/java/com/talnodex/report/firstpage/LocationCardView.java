package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Body of the real-time location card: staff located today, staff counted today and the average
 * gray point (share of time without a location).
 */
public class LocationCardView extends LinearLayout {

	private int todayVisits;
	private int todayCollections;
	private String averageCollections = "---";
	private boolean showDetail;

	public LocationCardView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LocationCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setTodayVisits(int todayVisits) {
		this.todayVisits = todayVisits;
	}

	public void setTodayCollections(int todayCollections) {
		this.todayCollections = todayCollections;
	}

	public void setAverageCollections(String averageCollections) {
		this.averageCollections = averageCollections == null ? "---" : averageCollections;
	}

	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	/** A new view with the same figures (a card builds its body anew for every row). */
	public LocationCardView copy(Context context) {
		LocationCardView copy = new LocationCardView(context);
		copy.todayVisits = todayVisits;
		copy.todayCollections = todayCollections;
		copy.averageCollections = averageCollections;
		copy.showDetail = showDetail;
		copy.refresh();
		return copy;
	}

	/** Rebuilds the figures from the values set. */
	public void refresh() {
		removeAllViews();
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.addView(ReportCard.figure(getContext(), "今日已定位", String.valueOf(todayVisits)));
		row.addView(ReportCard.figure(getContext(), "今日应定位", String.valueOf(todayCollections)));
		row.addView(ReportCard.figure(getContext(), "平均灰度", averageCollections));
		addView(row);
		if (showDetail) {
			TextView detail = new TextView(getContext());
			int missing = Math.max(0, todayCollections - todayVisits);
			detail.setText("今日未定位：" + missing);
			detail.setTextColor(Color.GRAY);
			addView(detail);
		}
	}
}
