package com.talnodex.util;

import android.content.Context;
import android.content.Intent;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.GlobalConstant;
import com.talnodex.service.AutoDistrubService;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.util.storage.PreferenceHelper;

/** Applies changed local settings: writes them out, and tells the services that depend on them. */
public class LocalDataHelper {

    private static Context context() {
        return SOSApplication.getAppContext();
    }

    /** Waits until the settings saved so far are on disk. */
    public static void flush() {
        context().getSharedPreferences("share_session", Context.MODE_PRIVATE).edit().commit();
    }

    /** Re-arms (or stops) the no-disturb service after its switch or times changed. */
    public static void syncSettings() {
        Context context = context();
        boolean on = PreferenceHelper.getInstance(context).getBoolean("IS_DISTURB_MODE");
        Intent intent = new Intent(context, AutoDistrubService.class);
        intent.setAction(on ? GlobalConstant.START_DISTURB_SERVICE_ACTION : GlobalConstant.END_DISTURB_SERVICE_ACTION);
        context.startService(intent);
    }

    /** Lets the upgrade service check again under the new download network setting. */
    public static void refreshDownloadState() {
        Context context = context();
        context.startService(new Intent(context, UpgradeService.class));
    }
}
