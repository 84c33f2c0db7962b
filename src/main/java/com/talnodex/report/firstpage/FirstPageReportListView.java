package com.talnodex.report.firstpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list of report cards. Cards move by one place at a time (moveItem); a card picked up with
 * startDrag is shown lifted until the finger leaves the screen.
 */
public class FirstPageReportListView extends ListView {

	private View draggedView;

	public FirstPageReportListView(Context context) {
		super(context);
	}

	public FirstPageReportListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ReportCardAdapter getCardAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ReportCardAdapter ? (ReportCardAdapter) adapter : null;
	}

	/** Moves the card at from to to (card positions, headers not counted). */
	public void moveItem(int from, int to) {
		ReportCardAdapter adapter = getCardAdapter();
		if (adapter != null) {
			adapter.swap(from, to);
		}
	}

	/** Lifts the card at position (card position) until the touch ends. */
	public void startDrag(int position) {
		View view = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		if (view != null) {
			draggedView = view;
			view.setAlpha(0.6f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (draggedView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			draggedView.setAlpha(1f);
			draggedView = null;
		}
		return super.onTouchEvent(ev);
	}
}
