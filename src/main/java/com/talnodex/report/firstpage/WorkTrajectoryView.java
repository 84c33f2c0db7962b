package com.talnodex.report.firstpage;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Body of the work trajectory card: the work execution figures, and how many staff have a
 * position on today's map.
 */
public class WorkTrajectoryView extends WorkAnalysisView {

	public WorkTrajectoryView(Context context) {
		super(context);
	}

	public WorkTrajectoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WorkAnalysisView newView(Context context) {
		return new WorkTrajectoryView(context);
	}

	@Override
	protected String getDetailLine() {
		int located = workExecuteData == null ? 0 : workExecuteData.size();
		return "今日轨迹人数：" + located;
	}
}
