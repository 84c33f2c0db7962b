package com.talnodex.report.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that is refreshed by pulling it down from its top (or by startRefresh()) and that tells
 * which item is first on screen as it scrolls.
 */
public class ListViewEx extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnFirstItemVisibleListener {
        void onFirstItemVisible(int position);
    }

    /** How far (px) the list must be pulled down from its top to refresh. */
    private static final int PULL_DISTANCE = 120;

    private OnRefreshListener refreshListener;
    private OnFirstItemVisibleListener firstItemListener;
    private boolean refreshing;
    private float pullStartY = -1;
    private int firstVisible = -1;

    public ListViewEx(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnFirstItemVisibleListener(OnFirstItemVisibleListener listener) {
        this.firstItemListener = listener;
    }

    /** Starts a refresh unless one is running. */
    public void startRefresh() {
        if (!refreshing) {
            refreshing = true;
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    /** Ends the running refresh. */
    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (pullStartY >= 0 && getFirstVisiblePosition() == 0 && ev.getY() - pullStartY > PULL_DISTANCE) {
                    startRefresh();
                }
                pullStartY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem != firstVisible) {
            firstVisible = firstVisibleItem;
            if (firstItemListener != null) {
                firstItemListener.onFirstItemVisible(firstVisibleItem);
            }
        }
    }
}
