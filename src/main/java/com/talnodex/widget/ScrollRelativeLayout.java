/*
 * Adds nothing to RelativeLayout: its three constructors only pass their arguments on, so it
 * behaves exactly as a RelativeLayout under its own class name.
 */
package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The plan screen's event panel below the calendar; a RelativeLayout. */
public class ScrollRelativeLayout extends RelativeLayout {

	public ScrollRelativeLayout(Context context) {
		super(context);
	}

	public ScrollRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
