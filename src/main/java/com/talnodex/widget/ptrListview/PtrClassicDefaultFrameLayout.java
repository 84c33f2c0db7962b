/*
 * Builds a header row of a small spinner beside two stacked texts and hands it to PtrFrameLayout
 * through setHeaderView; afterwards the frame calls onStateChanged on each state change and this
 * class swaps the text and spinner to match. The state texts live in one array read by fixed
 * index, and the refresh time line stays hidden until a non-empty time arrives, unless
 * setRefreshTimeVisibility hid it. The control methods delegate to the frame's autoRefresh or
 * refreshComplete.
 */
package com.talnodex.widget.ptrListview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The pull-to-refresh container with the classic header: a progress spinner, the state text
 * ("下拉刷新" / "松开刷新" / "正在刷新..." / "刷新完成", replaceable) and the last refresh time.
 */
public class PtrClassicDefaultFrameLayout extends PtrFrameLayout {

    private final LinearLayout headerLayout;
    private final TextView titleView;
    private final TextView timeView;
    private final ProgressBar progressBar;
    /**
     * Index 0 is pull (also idle), 1 release, 2 refreshing and 3 done; onStateChanged reads them
     * by these fixed indexes.
     */
    private String[] titles = {"下拉刷新", "松开刷新", "正在刷新...", "刷新完成"};
    private String refreshTime;

    public PtrClassicDefaultFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicDefaultFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicDefaultFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER);
        headerLayout.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        headerLayout.addView(progressBar);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding(pad, 0, 0, 0);
        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#666666"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setText(titles[0]);
        timeView = new TextView(context);
        timeView.setTextColor(Color.parseColor("#999999"));
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeView.setVisibility(GONE);
        texts.addView(titleView);
        texts.addView(timeView);
        headerLayout.addView(texts);
        setHeaderView(headerLayout);
    }

    @Override
    protected void onStateChanged(int state) {
        switch (state) {
            // Release changes only the text; the spinner keeps whatever visibility it had, and
            // STATE_IDLE and STATE_PULL both use the default branch.
            case STATE_RELEASE_TO_REFRESH:
                titleView.setText(titles[1]);
                break;
            case STATE_REFRESHING:
                titleView.setText(titles[2]);
                progressBar.setVisibility(VISIBLE);
                break;
            case STATE_COMPLETE:
                titleView.setText(titles[3]);
                progressBar.setVisibility(GONE);
                break;
            default:
                titleView.setText(titles[0]);
                progressBar.setVisibility(GONE);
                break;
        }
    }

    /** Texts for pull, release, refreshing and done, in that order. */
    public void setTitleTexts(String[] texts) {
        // Null or shorter arrays are ignored; the caller's array is stored as given, so changing
        // it later changes the texts shown on the next state change.
        if (texts != null && texts.length >= 4) {
            titles = texts;
            // Replays the current state so the new text appears at once instead of on the next
            // change.
            onStateChanged(getState());
        }
    }

    /** Shows "最后更新：" and the time under the state text. */
    public void setRefreshTime(String time) {
        refreshTime = time;
        timeView.setText("最后更新：" + time);
        // A null or empty time neither shows nor hides the line, and the label text is updated
        // even while the line is hidden.
        if (time != null && time.length() > 0 && timeView.getTag() == null) {
            timeView.setVisibility(VISIBLE);
        }
    }

    public String getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTimeVisibility(int visibility) {
        // a hidden time stays hidden when the time changes
        timeView.setTag(visibility == VISIBLE ? null : Boolean.TRUE);
        timeView.setVisibility(visibility);
    }

    /**
     * Takes a color resource id, resolved through the resources, not a color value.
     */
    public void setRefreshBackGroundColor(int colorRes) {
        headerLayout.setBackgroundColor(getResources().getColor(colorRes));
    }

    /**
     * Goes through autoRefresh, so it does nothing while a refresh is already running.
     */
    public void startOnRefresh() {
        autoRefresh();
    }

    /**
     * stopRefresh, resetStatus and finishLoading all end a refresh the same way, through
     * refreshComplete.
     */
    public void stopRefresh() {
        refreshComplete();
    }

    public void resetStatus() {
        refreshComplete();
    }

    public void finishLoading() {
        refreshComplete();
    }

    public void c_() {
        refreshComplete();
    }
}
