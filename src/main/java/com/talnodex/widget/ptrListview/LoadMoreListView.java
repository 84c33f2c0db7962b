package com.talnodex.widget.ptrListview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView that asks its listener for the next page when the user scrolls to its end, showing
 * a "加载中..." footer until loadMoreComplete(); with no more data the footer says so.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Load-more callbacks. Screens implement onLoadMore (or loadMore); the other hooks are
     * optional and named as the screens name them.
     */
    public interface OnLoadMoreListener {
        default void onLoadMore() {
            loadMore();
        }

        default void loadMore() {
        }

        /** A page request started. */
        default void onLoadMoreStart() {
        }

        default void onLoadMoreStarted() {
        }

        default void onLoadStart() {
        }

        /** The page arrived (loadMoreComplete was called). */
        default void onLoadMoreFinish() {
        }

        default void onLoadMoreFinished() {
        }

        default void onLoadMoreDone() {
        }

        default void onLoadMoreEnd() {
        }

        default void onLoadEnd() {
        }

        default void onLoadFinished() {
        }

        default void onLoadComplete() {
        }

        /** The list scrolled. */
        default void onScrollChanged() {
        }

        default void onListViewScrolled() {
        }

        /** Scrolling stopped. */
        default void onScrollIdle() {
        }

        default void onListIdle() {
        }

        /** The user touched the list: an open input panel or popup menu should close. */
        default void onListTouch() {
            onPanelDismiss();
            onPopupDismiss();
        }

        default void onPanelDismiss() {
        }

        default void onPopupDismiss() {
        }

        /** The list went back to its first page (resetLoadMore). */
        default void onPageCleared() {
        }

        default void onScrollStateChanged() {
        }

        /** The end of the list came into view. */
        default void onScrollEnd() {
        }

        /** Refresh hooks of screens that refresh the same list from the top. */
        default void onRefresh() {
        }

        default void onPullRefresh() {
        }

        default void onRefreshStart() {
        }

        default void onRefreshEnd() {
        }

        default void onRefreshComplete() {
        }

        default void onRefreshDone() {
        }

        default void onReload() {
        }

        default void onLoadFailed() {
        }

        default void onLoadMoreCancelled() {
        }
    }

    public interface OnMoreRefreshListener {
        void onMoreRefresh();

        /** The list scrolled. */
        default void onListViewScrolled() {
        }
    }

    private final LinearLayout footer;
    private final ProgressBar footerProgress;
    private final TextView footerText;
    private OnLoadMoreListener loadMoreListener;
    private OnMoreRefreshListener moreRefreshListener;
    private AbsListView.OnScrollListener userScrollListener;
    private boolean loadEnabled = true;
    private boolean hasMore = true;
    private boolean loading;
    private boolean footerAdded;
    /** Set once the user has scrolled, so a short first page does not ask for more by itself. */
    private boolean userScrolled;
    /** Set while the user listener runs: one that hands the event back to this list ends there. */
    private boolean forwarding;
    private String loadingText = "加载中...";
    private String noMoreText = "没有更多数据了";

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(pad, pad, pad, pad);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = new TextView(context);
        footerText.setPadding(pad, 0, 0, 0);
        footerText.setText(loadingText);
        footer.addView(footerProgress);
        footer.addView(footerText);
        footer.setVisibility(GONE);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            addFooterView(footer, null, false);
            footerAdded = true;
        }
        super.setAdapter(adapter);
    }

    public void setOnMoreRefreshListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnMoreRefreshListener(OnMoreRefreshListener listener) {
        this.moreRefreshListener = listener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.userScrollListener = listener;
    }

    /** Whether scrolling to the end asks for more at all. */
    public void setPullLoadEnable(boolean enable) {
        this.loadEnabled = enable;
        if (!enable) {
            footer.setVisibility(GONE);
        }
    }

    /** Whether the server has another page; without one the footer says there is no more data. */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        loading = false;
        if (hasMore) {
            footer.setVisibility(GONE);
        } else {
            showFooter(noMoreText, false);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /** The page arrived: hide the footer and allow the next request. */
    public void loadMoreComplete() {
        loading = false;
        if (hasMore) {
            footer.setVisibility(GONE);
        }
        if (loadMoreListener != null) {
            OnLoadMoreListener l = loadMoreListener;
            l.onLoadMoreFinish();
            l.onLoadMoreFinished();
            l.onLoadMoreDone();
            l.onLoadMoreEnd();
            l.onLoadEnd();
            l.onLoadFinished();
            l.onLoadComplete();
        }
    }

    public void stopLoadMore() {
        loadMoreComplete();
    }

    /** No further pages: the footer says so and scrolling to the end asks nothing. */
    public void showNoMoreData() {
        setHasMore(false);
    }

    public void noMoreData() {
        setHasMore(false);
    }

    public void setNoMoreData() {
        setHasMore(false);
    }

    public void setFooterText(String text) {
        noMoreText = text;
        if (!hasMore) {
            showFooter(noMoreText, false);
        }
    }

    /** Back to the first-page state: more may come, footer hidden. */
    public void resetLoadMore() {
        hasMore = true;
        loading = false;
        footer.setVisibility(GONE);
        if (loadMoreListener != null) {
            loadMoreListener.onPageCleared();
        }
    }

    public void stopRefresh() {
        loadMoreComplete();
    }

    public void finishLoadMore() {
        loadMoreComplete();
    }

    /** The request ended with nothing new: loading stops and no more is asked for. */
    public void stopRefreshWithoutData() {
        setHasMore(false);
    }

    public void stopNoMore() {
        setHasMore(false);
    }

    public void onNoMoreData() {
        setHasMore(false);
    }

    public void hideFooter() {
        footer.setVisibility(GONE);
    }

    public void hideLoadMoreFooter() {
        footer.setVisibility(GONE);
    }

    /** Stops asking for more and takes the footer away. */
    public void removeLoadMoreFooter() {
        setPullLoadEnable(false);
    }

    public void resetFooter() {
        resetLoadMore();
    }

    public void resetFooterState() {
        resetLoadMore();
    }

    public void initLoadMore() {
        resetLoadMore();
    }

    private void showFooter(String text, boolean progress) {
        footerText.setText(text);
        footerProgress.setVisibility(progress ? VISIBLE : GONE);
        footer.setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (loadMoreListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            loadMoreListener.onListTouch();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (forwarding) {
            return;
        }
        if (userScrollListener != null) {
            forwarding = true;
            userScrollListener.onScrollStateChanged(view, scrollState);
            forwarding = false;
        }
        if (scrollState != SCROLL_STATE_IDLE) {
            userScrolled = true;
        }
        if (loadMoreListener != null && scrollState == SCROLL_STATE_IDLE) {
            loadMoreListener.onScrollIdle();
            loadMoreListener.onListIdle();
            loadMoreListener.onScrollStateChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (forwarding) {
            return;
        }
        if (userScrollListener != null) {
            forwarding = true;
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            forwarding = false;
        }
        if (loadMoreListener != null) {
            loadMoreListener.onScrollChanged();
            loadMoreListener.onListViewScrolled();
        }
        if (moreRefreshListener != null) {
            moreRefreshListener.onListViewScrolled();
        }
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (userScrolled && loadEnabled && hasMore && !loading && dataCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount
                && (loadMoreListener != null || moreRefreshListener != null)) {
            loading = true;
            showFooter(loadingText, true);
            if (loadMoreListener != null) {
                loadMoreListener.onScrollEnd();
                loadMoreListener.onLoadMoreStart();
                loadMoreListener.onLoadMoreStarted();
                loadMoreListener.onLoadStart();
                loadMoreListener.onLoadMore();
            } else {
                moreRefreshListener.onMoreRefresh();
            }
        }
    }
}
