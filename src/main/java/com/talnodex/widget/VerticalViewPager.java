/*
 * Turns the horizontal pager vertical. Touch coordinates are mapped across before the base pager
 * sees them. The page transformer cancels each page's sideways offset and moves the page by its
 * height instead.
 */
package com.talnodex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A ViewPager whose pages slide up and down: touches are turned a quarter and pages moved vertically. */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Pages more than one page away are made fully transparent so they do not show
                // through the current one.
                if (position < -1 || position > 1) {
                    page.setAlpha(0f);
                } else {
                    page.setAlpha(1f);
                    // undo the horizontal slide and move the page vertically instead
                    page.setTranslationX(page.getWidth() * -position);
                    // Position 1 places the next page one full height below and -1 one height
                    // above.
                    page.setTranslationY(position * page.getHeight());
                }
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Scales y across the height onto the width and x across the width onto the height, e.g.
        // in a 400x800 view a touch at (100, 600) becomes (300, 200).
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Mapping a second time returns the event to its own coordinates, (300, 200) going back to
        // (100, 600), so children that later get this event see the real touch.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
