package com.talnodex.exreport.data;

import android.content.Context;

import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.manager.LocationManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.sync.SynchronizedListener;

import java.util.ArrayList;

/**
 * 位置信息获取器: syncs the location table and reads employees' last locations from it.
 */
public class LocationFetcher {

	private LocationManager manager;

	/** Set by release(): a sync that answers afterwards is not reported. */
	private boolean released;

	public LocationFetcher(Context context) {
		manager = new LocationManager(context);
	}

	/** Brings the location table up to date; the listener hears the outcome unless released first. */
	public void sync(final SyncListener listener) {
		manager.syncReportTypeData(new SynchronizedListener() {
			@Override
			public void syncSuccess() {
				if (!released) {
					listener.onSyncSuccess();
				}
			}

			@Override
			public void syncFailure() {
				if (!released) {
					listener.onSyncFailure();
				}
			}
		});
	}

	/** The stored locations of the employees with these codes. */
	public ArrayList<LocationInfo> getLocations(ArrayList<String> codes) {
		return manager.getLocationsByCode(codes);
	}

	/** The time the location table was last synced. */
	public String getLastUpdateTime() {
		return manager.getUpdateTime();
	}

	public void release() {
		released = true;
	}
}
