/*
 * Passes touches to ViewPager only while scrollable is true. It starts false, so swiping is off
 * until setScanScroll(true).
 */
package com.talnodex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose pages turn by swiping only while setScanScroll(true) allows it. */
public class IndexViewPager extends ViewPager {

    private boolean scrollable;

    public IndexViewPager(Context context) {
        super(context);
    }

    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super neither intercepts nor consumes, so children still
        // get the touches, and page changes made in code still work.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
