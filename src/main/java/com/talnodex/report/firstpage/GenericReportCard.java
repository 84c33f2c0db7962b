package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card that shows the figures of its data (new customers, customer totals, visits, plugin
 * reports, visited customers). The data is read when the card is drawn, so it may be filled after
 * being set.
 */
public class GenericReportCard extends ReportCard {

	private final String type;
	private CardData data;

	public GenericReportCard(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setData(CardData data) {
		this.data = data;
	}

	public CardData getData() {
		return data;
	}

	@Override
	protected View createContent(Context context) {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		if (data == null) {
			return box;
		}
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (String[] figure : data.getFigures()) {
			row.addView(figure(context, figure[0], figure[1]));
		}
		box.addView(row);
		String detail = data.getDetail();
		if (detail != null && detail.length() > 0) {
			TextView detailView = new TextView(context);
			detailView.setText(detail);
			detailView.setTextColor(Color.GRAY);
			box.addView(detailView);
		}
		return box;
	}
}
