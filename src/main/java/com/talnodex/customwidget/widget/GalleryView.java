/*
 * A Gallery with only the two standard constructors, so it can be built in code or inflated from
 * XML; it adds no behaviour.
 */
package com.talnodex.customwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The report home's gallery of report cards. */
@SuppressWarnings("deprecation")
public class GalleryView extends Gallery {

	public GalleryView(Context context) {
		super(context);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
