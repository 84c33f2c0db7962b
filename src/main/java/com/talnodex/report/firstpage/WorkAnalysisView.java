package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.exreport.view.workexecute.WorkExecute;

import java.util.List;

/**
 * Body of the work execution card: today's staff by status (executed, idle, on leave) and a line
 * of detail.
 */
public class WorkAnalysisView extends LinearLayout {

	protected List<WorkExecute> workExecuteData;
	protected int[] stats = new int[3];
	protected String detail;

	public WorkAnalysisView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public WorkAnalysisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setWorkExecuteData(List<WorkExecute> data) {
		this.workExecuteData = data;
		refresh();
	}

	/** stats: staff executed, idle and on leave. */
	public void setWorkExecuteStats(int[] stats) {
		if (stats != null && stats.length >= 3) {
			this.stats = stats;
		}
		refresh();
	}

	public void setWorkExecuteDetail(String detail) {
		this.detail = detail;
		refresh();
	}

	/** A new view of the same kind with the same figures (a card builds its body anew for every row). */
	public WorkAnalysisView copy(Context context) {
		WorkAnalysisView copy = newView(context);
		copy.workExecuteData = workExecuteData;
		copy.stats = stats;
		copy.detail = detail;
		copy.refresh();
		return copy;
	}

	protected WorkAnalysisView newView(Context context) {
		return new WorkAnalysisView(context);
	}

	protected void refresh() {
		removeAllViews();
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.addView(ReportCard.figure(getContext(), "已执行", String.valueOf(stats[0])));
		row.addView(ReportCard.figure(getContext(), "未执行", String.valueOf(stats[1])));
		row.addView(ReportCard.figure(getContext(), "请假", String.valueOf(stats[2])));
		addView(row);
		String line = getDetailLine();
		if (line != null && line.length() > 0) {
			TextView text = new TextView(getContext());
			text.setText(line);
			text.setTextColor(Color.GRAY);
			addView(text);
		}
	}

	protected String getDetailLine() {
		return detail;
	}
}
