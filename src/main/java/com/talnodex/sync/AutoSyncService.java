/*
 * Timed background service that, when auto sync is on and a user is logged in, pulls base, config
 * and initial table data and then the server time. A successful, non-empty server time reply
 * clears expired customers and old notices, then calls PushNotifier.notifyNewNotice.
 */
package com.talnodex.sync;

import android.content.Intent;
import android.os.IBinder;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.service.TimedService;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.util.DateUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;

import org.apache.http.Header;

public class AutoSyncService extends TimedService {
    private static final String TAG = AutoSyncService.class.getSimpleName();

    private DataSyncManager syncTool;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "AutoSyncService oncreate");
    }

    @Override
    public long getTimeInterval() {
        // Multiplies the configured sync interval by 60, so a setting of 5 gives 300.
        return ConfigConstant.getSyncInterval() * 60;
    }

    @Override
    public boolean needDoWork() {
    	boolean needDoFlag = false;
    	if(AppConfig.isAutoSyncEnabled()&&UserSession.getCurrentUser()!=null){
    		String syncFlag=PreferenceHelper.getInstance(getApplicationContext()).getString("syncFlag");
        	// The first eligible tick only stores syncFlag "1" and returns false, so work starts
        	// on the next tick.
        	if(syncFlag!=null&&"1".equals(syncFlag)){
    			needDoFlag=true;
    		}else{
    			PreferenceHelper.getInstance(getApplicationContext()).putString("syncFlag","1");
    		}
    	}
        return needDoFlag;
    }

    @Override
    public void execute(Intent intent) {
        // Rebuilt on each run and kept in the field, because clearHistoryData, called later from
        // the callback, uses it.
        syncTool = new DataSyncManager(getApplicationContext());
        syncTool.syncBase(null);
	    syncTool.syncConfig(null);
	    syncTool.syncInitial(new String[]{"ixnofen_report_location_tb", "ixnofen_report_trajectory_tb"}, null);
        syncTool.syncServerTime(new ResponseHandler2() {
			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				// An empty body skips both cleanup and notification; any non-empty body must be
				// numeric, or Long.valueOf throws.
				if(!"".equals(s)){
					clearHistoryData(s);
					PushNotifier.notifyNewNotice(getApplicationContext(), false);
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

			}
		});
    }
    
    private void clearHistoryData(String value){
    	String timeString = DateUtil.formatDateTime(Long.valueOf(value));
    	syncTool.clearExpiredCustomers();
		// Notice rows are matched on noticeSendTime against the server time as formatted by
		// DateUtil, with ConfigConstant.getOfflineDataTime() passed along.
		syncTool.syncRelatedInfoDeleteOldRecords("ixnofen_notice_tb", "%s", ConfigConstant.getOfflineDataTime(), "noticeSendTime", timeString);
    }
}
