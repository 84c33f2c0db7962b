/*
 * Base activity that listens for the report service's broadcast while it is in the foreground and
 * hands each result to the subclass through onReportData. The receiver is registered in onResume
 * and unregistered in onPause, so these two calls must stay paired. A Request parcelable in the
 * broadcast picks which payload type is unpacked. Service start and stop requests are pinned to
 * this app's package, and page resume and pause are reported to PageTracker.
 */
package com.talnodex.report;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.KeyEvent;

import com.talnodex.application.PageTracker;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.model.LocationInfo;
import com.talnodex.report.model.OrganizationInfo;
import com.talnodex.report.model.Request;
import com.talnodex.report.model.TrajectoryInfo;

import java.util.ArrayList;

public abstract class BaseActivity extends Activity {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // A broadcast that lacks the Request extra is dropped before any payload is read.
            Request type = data.getParcelableExtra("REQUEST_TYPE");
            if (type == null) {
                return;
            }

            // The type picks how the payload extra is read: 0, 2, 5, 6, 7 and 10 deliver a
            // parcelable list; 1 and 9 a LocationInfo; 3 and 12 a TrajectoryInfo; and 11 an
            // OrganizationInfo. Any other type calls nothing. The checks are disjoint, so one
            // broadcast yields at most one onReportData call.
            int rtype = type.getType();
            if (rtype == 0) {
                String time = data.getStringExtra("REPORT_UPDATETIME");
                // A missing exception extra defaults to 0, and the time is null if its extra is
                // absent.
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                ArrayList request_data = data.getParcelableArrayListExtra("com.ixnofen.report.broadcast.data");
                onReportData(request_data, type, time, exception);
            }

            if (rtype == 5) {
                String time = data.getStringExtra("REPORT_UPDATETIME");
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                ArrayList request_data = data.getParcelableArrayListExtra("com.ixnofen.report.broadcast.data");
                onReportData(request_data, type, time, exception);
            }

            if (rtype == 6) {
                String time = data.getStringExtra("REPORT_UPDATETIME");
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                ArrayList request_data = data.getParcelableArrayListExtra("com.ixnofen.report.broadcast.data");
                onReportData(request_data, type, time, exception);
            }

            if (rtype == 7) {
                String time = data.getStringExtra("REPORT_UPDATETIME");
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                ArrayList request_data = data.getParcelableArrayListExtra("com.ixnofen.report.broadcast.data");
                onReportData(request_data, type, time, exception);
            }

            if (rtype == 9 || rtype == 1) {
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                LocationInfo request_data = data.getParcelableExtra("com.ixnofen.report.broadcast.data");
                String time = data.getStringExtra("REPORT_UPDATETIME");

                onReportData(request_data, type, time, exception);
            }

            if (rtype == 10 || rtype == 2) {
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                ArrayList request_data = data.getParcelableArrayListExtra("com.ixnofen.report.broadcast.data");
                String time = data.getStringExtra("REPORT_UPDATETIME");
                onReportData(request_data, type, time, exception);
            }

            if (rtype == 12 || rtype == 3) {
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                TrajectoryInfo request_data = data.getParcelableExtra("com.ixnofen.report.broadcast.data");
                String time = data.getStringExtra("REPORT_UPDATETIME");
                onReportData(request_data, type, time, exception);
            }

            if (rtype == 11) {
                int exception = data.getIntExtra("REPORT_SERVICE_EXCEPTION", 0);
                String time = data.getStringExtra("REPORT_UPDATETIME");
                OrganizationInfo request_data = data.getParcelableExtra("com.ixnofen.report.broadcast.data");
                onReportData(request_data, type, time, exception);
            }

        }
    };

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixnofen.report.service.broadcast");
        // API 33 and later require an export flag on dynamically registered receivers;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        super.onResume();
        PageTracker.onPageResume(this);
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in onResume, so no report data reaches a paused activity.
        unregisterReceiver(receiver);
        super.onPause();
        PageTracker.onPagePause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Logs the back press for user tracking, then leaves the key to the default handling.
            UserTrackLogger.recordEntry(null, "返回键");
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The report service is started by its action; Android 5+ takes a service intent only with its package. */
    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service.setPackage(getPackageName()));
    }

    @Override
    public boolean stopService(Intent service) {
        return super.stopService(service.setPackage(getPackageName()));
    }

    /**
     * Receives the unpacked payload, which is a list, a LocationInfo, a TrajectoryInfo or an
     * OrganizationInfo depending on type, so implementations must cast by type.getType(). It is
     * called on the main thread from the receiver.
     */
    public abstract void onReportData(Object data, Request type, String time, int exception);

}
