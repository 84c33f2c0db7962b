package com.talnodex.customer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.talnodex.widget.MyListView;

/** The reminder cards' list inside a scrolling page: a MyListView, as tall as all its rows. */
public class ListViewInScrollView extends MyListView {

	public ListViewInScrollView(Context context) {
		super(context);
	}

	public ListViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
