package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.talnodex.report.view.ListViewForScrollView;

/** A ListView that is as tall as all its rows, for lists placed inside scrolling layouts. */
public class MyListView extends ListViewForScrollView {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
