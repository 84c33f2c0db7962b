/*
 * Alarm target that collects device status only when DensityUtil.isInRange accepts the start and
 * end times of the loaded LocationCallback; otherwise the broadcast is ignored.
 */
package com.talnodex.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnodex.util.DensityUtil;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;

public class StatisticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationCallback callback = (LocationCallback) LocationConfigLoader
				.load(context, 2);
		if (DensityUtil.isInRange(callback.getStartTime(), callback.getEndTime())) {
			StatisticsUploader.collectDeviceStatus(context);
		}
	}

}
