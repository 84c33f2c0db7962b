/*
 * Base for the chart and table fragments of a report screen. Subclasses load data for the given
 * filter and extra parameters, and each lifecycle and visibility change is passed on to the
 * GrowingIO VdsAgent after the framework's own handling.
 */
package com.talnodex.report;

import android.support.v4.app.Fragment;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.report.module.ReportSift;

import java.util.HashMap;

@Instrumented
public abstract class BaseReportFragment extends Fragment {
    /**
     * @param otherParam
     * @param sift    统计范围(部门，成员, 时间)
     */
    protected abstract void loadData(final HashMap<String, Object> otherParam, ReportSift sift);

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Fires when BaseReportActivity hides or shows this fragment while switching between chart
        // and table.
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
