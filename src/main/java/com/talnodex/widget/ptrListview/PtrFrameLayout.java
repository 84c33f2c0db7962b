/*
 * Moves its content child and optional header together by one offset, changed by drags caught in
 * onInterceptTouchEvent and handled in onTouchEvent, and by animateTo after release or completion.
 * While dragging the state moves between PULL and RELEASE_TO_REFRESH; release past threshold()
 * goes to REFRESHING, otherwise back to IDLE, and refreshComplete goes through COMPLETE to IDLE
 * once the close animation ends. Every change passes through setState, which calls the
 * onStateChanged hook that subclasses use to redraw their header.
 */
package com.talnodex.widget.ptrListview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh container. Its content is its first child; when the content is scrolled to its
 * top, dragging down pulls the content (and the header, if there is one) down. Released past the
 * header height it starts refreshing and tells the listener; refreshComplete() puts it back.
 */
public class PtrFrameLayout extends FrameLayout {

    /** Refresh callbacks; screens implement onRefresh or onRefreshBegin (both get the frame). */
    public interface OnRefreshListener {
        /**
         * Default onRefresh forwards to onRefreshBegin, so implementing either one is enough; an
         * onRefresh override that does not call super skips onRefreshBegin.
         */
        default void onRefresh(PtrFrameLayout frame) {
            onRefreshBegin(frame);
        }

        default void onRefreshBegin(PtrFrameLayout frame) {
        }

        /** The header is closed again after a refresh. */
        default void onRefreshIdle() {
        }
    }

    public interface OnPtrRefreshListener extends OnRefreshListener {
    }

    public interface PtrHandler extends OnRefreshListener {
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_PULL = 1;
    public static final int STATE_RELEASE_TO_REFRESH = 2;
    public static final int STATE_REFRESHING = 3;
    public static final int STATE_COMPLETE = 4;

    /**
     * Half the finger travel becomes offset: a 100 px drag moves the content about 50 px.
     */
    private static final float RESISTANCE = 0.5f;
    private static final int DEFAULT_HEADER_DP = 60;

    private View header;
    private OnRefreshListener refreshListener;
    private boolean pullEnabled = true;
    private int state = STATE_IDLE;
    /**
     * Current downward shift of the content in pixels; the header sits at offset minus its own
     * height. It never goes below zero.
     */
    private int offset;
    private float downY;
    private float lastY;
    private boolean dragging;
    private final int touchSlop;
    private ValueAnimator animator;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Puts a header above the content; it slides in as the content is pulled down. */
    protected void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected View getHeaderView() {
        return header;
    }

    /** Called whenever the pull state changes (one of the STATE_ values). */
    protected void onStateChanged(int state) {
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        this.pullEnabled = enable;
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    public int getState() {
        return state;
    }

    /**
     * Content is the first child that is not the header; with only a header, or no children, it is
     * null and nothing is moved or checked.
     */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header) {
                return child;
            }
        }
        return null;
    }

    /**
     * Pixels needed to trigger a refresh and the height held open while refreshing: the header's
     * measured height, or 60 dp when that is zero, e.g. 120 px at density 2.
     */
    private int threshold() {
        int h = header == null ? 0 : header.getMeasuredHeight();
        return h > 0 ? h : (int) (DEFAULT_HEADER_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * True when the view or any descendant can still scroll toward its top; then a downward drag
     * belongs to it, not to the pull. Null or hidden views count as already at the top.
     */
    private static boolean canScrollUp(View view) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            // A list also counts as scrolled when its first row is clipped above the top padding,
            // even if canScrollVertically said no.
            return list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0
                    || list.getChildAt(0).getTop() < list.getPaddingTop());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Translation is reapplied after every layout so a relayout during a pull or refresh keeps
        // the content and header in place.
        applyOffset();
    }

    private void applyOffset() {
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (header != null) {
            header.setTranslationY(offset - header.getMeasuredHeight());
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            onStateChanged(newState);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, touches go straight to the content, so the open header cannot be
        // dragged.
        if (!pullEnabled || state == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the touch slop, with the content already at its top,
                // starts a pull; a running animation is stopped so the finger takes over from the
                // current offset.
                if (ev.getY() - downY > touchSlop && !canScrollUp(content())) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    dragging = true;
                    lastY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // delta is truncated to whole pixels and lastY advances only by the finger travel
                // that produced it, so fractions carry over: a 5 px move gives delta 2 and
                // advances lastY by 4.
                int delta = (int) ((ev.getY() - lastY) * RESISTANCE);
                offset = Math.max(0, offset + delta);
                lastY += delta / RESISTANCE;
                applyOffset();
                setState(offset >= threshold() ? STATE_RELEASE_TO_REFRESH : STATE_PULL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A cancelled gesture never refreshes, even past the threshold; it only animates
                // closed.
                if (offset >= threshold() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    beginRefresh();
                } else {
                    setState(STATE_IDLE);
                    animateTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void beginRefresh() {
        setState(STATE_REFRESHING);
        // The header is held open at threshold height, and the listener is called at once, not
        // after the animation.
        animateTo(threshold());
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    /** Shows the refreshing header and calls the listener, as if the user had pulled. */
    public void autoRefresh() {
        if (state != STATE_REFRESHING) {
            beginRefresh();
        }
    }

    /** Ends the refresh: the header closes. */
    public void refreshComplete() {
        // Called outside a refresh it just returns to IDLE and closes; COMPLETE is shown only
        // after a real refresh, and onRefreshIdle fires before the header has finished closing.
        if (state == STATE_REFRESHING) {
            setState(STATE_COMPLETE);
        } else {
            setState(STATE_IDLE);
        }
        animateTo(0);
        if (state == STATE_COMPLETE) {
            // COMPLETE turns into IDLE when the close animation ends, also when a later cancel
            // ends it early, unless another state was set first.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (state == STATE_COMPLETE) {
                        setState(STATE_IDLE);
                    }
                }
            });
        }
        if (refreshListener != null) {
            refreshListener.onRefreshIdle();
        }
    }

    private void animateTo(int target) {
        // Cancelling first keeps two animators from writing offset at once; the new one starts
        // from the current offset and runs for 200 ms.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Integer) animation.getAnimatedValue();
                applyOffset();
            }
        });
        animator.start();
    }
}
