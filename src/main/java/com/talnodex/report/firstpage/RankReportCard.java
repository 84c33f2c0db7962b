/*
 * Draws the body of a ranking card: the first three rows of its data at most, numbered from 1,
 * then the data's detail line. With no data, null rows or no rows, it shows only a placeholder
 * line.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A card that lists the first rows of a ranking (visit rank, new customer rank).
 */
public class RankReportCard extends ReportCard {

	private static final int SHOWN_ROWS = 3;

	private CardData data;

	public void setData(CardData data) {
		this.data = data;
	}

	@Override
	protected View createContent(Context context) {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		List<String[]> rows = data == null ? null : data.getRows();
		if (rows == null || rows.isEmpty()) {
			TextView empty = new TextView(context);
			empty.setText("暂无数据");
			empty.setTextColor(Color.GRAY);
			box.addView(empty);
			return box;
		}
		// Both bounds end the loop: 5 rows print 1. to 3., and 2 rows print only 1. and 2.
		for (int i = 0; i < rows.size() && i < SHOWN_ROWS; i++) {
			TextView line = new TextView(context);
			line.setText((i + 1) + ". " + rows.get(i)[0] + "    " + rows.get(i)[1]);
			line.setTextColor(Color.DKGRAY);
			box.addView(line);
		}
		// The detail sits under the rows as a caption, such as the fixed title that
		// NewCustomerRankData returns.
		if (data.getDetail() != null) {
			TextView detail = new TextView(context);
			detail.setText(data.getDetail());
			detail.setTextColor(Color.GRAY);
			box.addView(detail);
		}
		return box;
	}
}
