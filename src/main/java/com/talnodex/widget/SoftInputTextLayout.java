package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The comment input bar; tells a listener when it is shown or hidden (the home screen hides its
 * bottom bar meanwhile).
 */
public class SoftInputTextLayout extends RelativeLayout {

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(int visibility);
	}

	private OnVisibilityChangeListener listener;

	public SoftInputTextLayout(Context context) {
		super(context);
	}

	public SoftInputTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnVisiblityChangeListener(OnVisibilityChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setVisibility(int visibility) {
		boolean changed = visibility != getVisibility();
		super.setVisibility(visibility);
		if (changed && listener != null) {
			listener.onVisibilityChange(visibility);
		}
	}
}
