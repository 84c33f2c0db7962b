// Stand-in for the ViewFlow library (org.taptwo.android.widget): a horizontal pager that shows
// one adapter view per page, is swiped page by page and tells its indicator the current page.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * This stub extends ViewGroup, unlike the library's ViewFlow, which is an AdapterView, so
 * AdapterView calls such as item-click listeners are not available here.
 */
public class ViewFlow extends ViewGroup {
    private static final int SNAP_VELOCITY = 600;

    private final Scroller scroller;
    private final int touchSlop;
    private Adapter adapter;
    private CircleFlowIndicator indicator;
    private int currentPage;
    private float lastX;
    private float downX;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows one page for each item of the adapter, starting at the given position. */
    public void setAdapter(Adapter adapter, int initialPosition) {
        // This stub builds one child for every adapter item up front and never watches the adapter
        // for changes, unlike the library, which keeps only a small buffer of views around the
        // current page and reloads when the data set changes.
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        currentPage = Math.max(0, Math.min(initialPosition, adapter.getCount() - 1));
        requestLayout();
        notifyIndicator();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        if (indicator != null) {
            indicator.setViewFlow(this);
            notifyIndicator();
        }
    }

    public int getSelectedItemPosition() {
        return currentPage;
    }

    public void setSelection(int position) {
        snapToPage(position, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        if (scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            dragging = !scroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - downX) > touchSlop) {
                dragging = true;
            }
            break;
        default:
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            lastX = ev.getX();
            return true;
        case MotionEvent.ACTION_MOVE:
            int dx = (int) (lastX - ev.getX());
            lastX = ev.getX();
            int max = (getChildCount() - 1) * getWidth();
            scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            int target;
            if (velocity > SNAP_VELOCITY) {
                target = currentPage - 1;
            } else if (velocity < -SNAP_VELOCITY) {
                target = currentPage + 1;
            } else {
                target = getWidth() == 0 ? currentPage : (getScrollX() + getWidth() / 2) / getWidth();
            }
            snapToPage(target, true);
            velocityTracker.recycle();
            velocityTracker = null;
            dragging = false;
            return true;
        default:
            return true;
        }
    }

    private void snapToPage(int page, boolean animate) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = page * getWidth() - getScrollX();
        if (animate) {
            scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400));
            invalidate();
        } else {
            scrollTo(page * getWidth(), 0);
        }
        if (page != currentPage) {
            currentPage = page;
            notifyIndicator();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * In this stub the indicator hears only of page changes, unlike the library, which also feeds
     * it scroll offsets so its dot slides and calls a view-switch listener, which this stub lacks.
     */
    private void notifyIndicator() {
        if (indicator != null) {
            indicator.onSwitched(currentPage);
        }
    }
}
