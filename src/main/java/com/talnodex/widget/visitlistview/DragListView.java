package com.talnodex.widget.visitlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The visit list under the calendar. It tells whether it is scrolled to its top (the parent
 * DragRelativeLayout only drags the calendar then) and asks its listener for more rows when the
 * last row comes into view.
 */
public class DragListView extends ListView implements AbsListView.OnScrollListener {

    public interface DragListener {
        /** The last row came into view. */
        void onLoadMore();

        /** The calendar was dragged by this many pixels (positive is upward). */
        void onDragProgress(int progress);

        /** The drag ended; true when it ended moving up, toward the week view. */
        void onDragFinished(boolean isToWeek);

        /** Drag step as DragRelativeLayout reports it. */
        default void onDragMove(int dy) {
            onDragProgress(dy);
        }

        /** Drag end as DragRelativeLayout reports it. */
        default void onDragEnd(boolean movedUp) {
            onDragFinished(movedUp);
        }
    }

    private DragListener listener;
    private int lastRequestedCount = -1;

    public DragListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    /** True when the first row is fully shown (or the list is empty). */
    public boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // once per list length, so a short page does not ask again and again; back at the top
        // (as after a reload from the first page) the same length may ask once more
        if (firstVisibleItem == 0) {
            lastRequestedCount = -1;
        }
        if (listener != null && totalItemCount > 0 && visibleItemCount < totalItemCount
                && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != lastRequestedCount) {
            lastRequestedCount = totalItemCount;
            listener.onLoadMore();
        }
    }
}
