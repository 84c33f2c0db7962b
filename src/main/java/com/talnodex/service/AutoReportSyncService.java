/*
 * Periodically asks DataSyncManager to resync a fixed list of point and visit tables, every 120
 * minutes while report sync is enabled in AppConfig. When sync is disabled the service stops
 * itself as soon as it is created.
 */
package com.talnodex.service;

import android.content.Intent;
import android.os.IBinder;

import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.sync.DataSyncManager;

public class AutoReportSyncService extends TimedService {
    private static final String TAG = "AutoReportSyncService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    	Logger.info(TAG, "AutoReportSyncService oncreate");
    	
		// The check is made once at creation; a setting changed later does not stop a running
		// service.
		if(!AppConfig.isReportSyncEnabled()){
			
			stopSelf();
			return;
		}
    	
    }

    private int minutes =120;//定时器时间间隔 单位是分钟
    @Override
	public long getTimeInterval() {
		// 120 times 60 gives 7200, the interval expressed in seconds.
		return minutes*60;
	}
    @Override
	public boolean needDoWork() {
		return true;
	}
    @Override
	public void execute(Intent intent) {
    	String[] tables = new String[]{"ixnofen_today_point_tb",
		"ixnofen_week_point_tb",
		"ixnofen_month_point_tb",
		"ixnofen_graypoint_sort_tb",
		"ixnofen_today_visit_tb",
		"ixnofen_week_visit_tb",
		"ixnofen_month_visit_tb",
		"ixnofen_visit_sort_tb"};
    	DataSyncManager manager = new DataSyncManager(getApplicationContext());
		// A new manager is built on each run with the application context.
		manager.syncInitial(tables, null);
    }
}
