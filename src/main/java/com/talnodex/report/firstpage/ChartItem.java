/*
 * Base class for first-page report rows that build their view once and refill it on every request.
 * getView calls the subclass's initViews the first time, wires click handling, then always calls
 * setViewData. Taps and long presses on the row, or on its scrolling chart, go to whichever
 * ReportListOnClickListener is set when the event fires.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.view.View;

import com.talnodex.report.view.ChartHorizontalScrollView;

public abstract class ChartItem {
	public static final int TYPE_FIRSTPAGE_LOCATION_REPORT = 0;
	public static final int TYPE_FIRSTPAGE_CUSTOMER_VISIT_REPORT = 1;
	public static final int TYPE_FIRSTPAGE_NEWCUSTOMER_REPORT = 2;
	public static final int TYPE_FIRSTPAGE_CUSTOMER_TOTAL = 3;

	private SubscriptionItem subscriptionItem;
	protected ViewLongPress.OnViewLongPressListener onViewLongPressListener;
	protected ChartHorizontalScrollView chartView;
	protected View mView;
	protected ReportListOnClickListener reportOnClickListener;

	public abstract void initViews(Context context);

	public abstract int getItemType();

	/**
	 * initViews must assign mView, and chartView if the row has one, before registListener runs;
	 * if mView stays null, nothing is wired and the next call tries to build it again.
	 */
	public View getView(int position, View convertView, Context context) {
		if (mView == null) {
			initViews(context);
			registListener();
		}
		setViewData();
		return mView;
	}

	private void registListener() {
		if (mView != null) {
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (reportOnClickListener != null) {
						reportOnClickListener.itemOnClick(ChartItem.this);
					}
				}
			});

			// Always returns true, so the long press is consumed even when no listener is set.
			mView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (reportOnClickListener != null) {
						reportOnClickListener.itemOnLongClick(mView);
					}
					return true;
				}
			});

			// Touches taken by the horizontal chart are replayed on mView, so they reach the same
			// two handlers above.
			if (chartView != null) {
				chartView.setInOnclickListener(new ChartHorizontalScrollView.InOnclickListener() {

					@Override
					public void inOnClick() {
						mView.performClick();
					}

					@Override
					public void inOnLongClick() {
						mView.performLongClick();
					}
				});
			}
		}
	}

	public View getView() {
		return mView;
	}

	public abstract void setViewData();

	public void setSubscriptionItem(SubscriptionItem item) {
		subscriptionItem = item;
	}

	public SubscriptionItem getSubscriptionItem() {
		return subscriptionItem;
	}

	public void setOnViewLongPressListener(ViewLongPress.OnViewLongPressListener l) {
		onViewLongPressListener = l;
	}

	public abstract void refreshView();

	public void setReportOnClickListener(ReportListOnClickListener l) {
		reportOnClickListener = l;
	}

	public interface ReportListOnClickListener {
		void itemOnClick(ChartItem item);

		void itemOnLongClick(View v);
	}
}
