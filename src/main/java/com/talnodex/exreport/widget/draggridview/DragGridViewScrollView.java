package com.talnodex.exreport.widget.draggridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view around a DragGridView: while a cell is dragged it leaves the touches to the
 * grid instead of scrolling.
 */
public class DragGridViewScrollView extends ScrollView {

	private boolean interceptTouchEvent = true;

	public DragGridViewScrollView(Context context) {
		super(context);
	}

	public DragGridViewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false while a cell is dragged, true to scroll again. */
	public void setInterceptTouchEvent(boolean interceptTouchEvent) {
		this.interceptTouchEvent = interceptTouchEvent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptTouchEvent && super.onInterceptTouchEvent(ev);
	}
}
