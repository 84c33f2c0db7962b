/*
 * Location tables need refreshing once more than 60000 ms have passed since the stored update
 * time.
 */
package com.talnodex.report.firstpage;

import android.content.Context;

/**
 * 判断位置数据需不需要刷新的策略
 *
 */
class LocationNeedSyncStrategy extends NeedSyncStrategy{

	public LocationNeedSyncStrategy(Context context, String tableName) {
		super(context, tableName);
	}

	@Override
	public boolean needSync() {
		//如果距上一次刷新已经超过1分钟即需要刷新
		return nowTimeStamp - lastUpdateTimeStamp > 60000;
	}

}
