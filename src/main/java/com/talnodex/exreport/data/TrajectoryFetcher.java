package com.talnodex.exreport.data;

import android.content.Context;

import com.talnodex.exreport.dao.TrajectoryInfo;
import com.talnodex.exreport.manager.TrajectoryManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.sync.SynchronizedListener;

/**
 * 轨迹信息获取器: syncs one device's trajectory of a day and reads it from the trajectory table.
 */
public class TrajectoryFetcher {

	private TrajectoryManager manager;

	/** Set by release(): a sync that answers afterwards is not reported. */
	private boolean released;

	public TrajectoryFetcher(Context context) {
		manager = new TrajectoryManager(context);
	}

	/** Fetches the trajectory of the device on the day; the listener hears the outcome unless released first. */
	public void sync(String deviceId, String day, final SyncListener listener) {
		manager.syncReportTypeData(deviceId, day, new SynchronizedListener() {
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

	/** The stored trajectory of the device on the day, or null. */
	public TrajectoryInfo getTrajectory(String deviceId, String day) {
		return manager.getTrajectoryInfoByDeviceIdDay(deviceId, day);
	}

	public void release() {
		released = true;
	}
}
