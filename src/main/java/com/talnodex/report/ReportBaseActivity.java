/*
 * Base for report activities that holds the current filter and two refresh flags, and shows a
 * loading dialog. Subclasses supply loadSift and updateDeptVisibility; updateDeptVisibility runs
 * on the first onResume only. Dialog calls are made against the parent activity when one exists,
 * and against this activity otherwise.
 */
package com.talnodex.report;

import android.app.Activity;

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogCancelListener;
import com.talnodex.report.module.ReportSift;

public abstract class ReportBaseActivity extends UserTrackActivity {

    public boolean needRefresh = false;
    public boolean pendingResume = true;

    private ReportSift sift;

    /**
     * Cancelling the loading dialog, which showLoading makes cancelable, reloads the filter
     * through the subclass's loadSift.
     */
    private final DialogCancelListener cancelListener = new DialogCancelListener() {

        @Override
        public void onCancel() {
            loadSift();
        }
    };

    /** 获取当前的筛选条件 */
    public ReportSift getSift() {
        return sift;
    }

    /** 标记需要刷新 */
    public void markNeedRefresh() {
        needRefresh = true;
    }

    public abstract void loadSift();

    public abstract void updateDeptVisibility();

    @Override
    protected void onResume() {
        super.onResume();
        // pendingResume starts true and is cleared here, so later resumes skip
        // updateDeptVisibility.
        if (pendingResume) {
            pendingResume = false;
            updateDeptVisibility();
        }
    }

    public void showLoading(String message) {
        Activity parent = this;
        if (getParent() != null) {
            parent = getParent();
        }
        DialogHelper.getInstance(parent).show("请稍候...", message, this.cancelListener);
        DialogHelper.getInstance(parent).setCancelable(true);
    }

    public void hideLoading() {
        Activity parent = this;
        if (getParent() != null) {
            parent = getParent();
        }
        DialogHelper.getInstance(parent).dismiss();
    }

    public boolean isLoading() {
        Activity parent = this;
        if (getParent() != null) {
            parent = getParent();
        }
        return DialogHelper.getInstance(parent).isShowing();
    }

}
