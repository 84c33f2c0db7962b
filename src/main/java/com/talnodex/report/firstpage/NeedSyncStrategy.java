/*
 * Base for deciding whether a synced table needs refreshing. The constructor records the current
 * time and the table's last update time once, so needSync in subclasses judges against the moment
 * the strategy was built.
 */
package com.talnodex.report.firstpage;

import android.content.Context;

import com.talnodex.sync.SyncDbTools;

import java.util.Calendar;
import java.util.Date;

abstract class NeedSyncStrategy {
	protected Context context;
	protected String tableName;
	protected Long nowTimeStamp;
	protected Long lastUpdateTimeStamp;
	protected SyncDbTools syncTools;
	protected Calendar cal ;
	
	public NeedSyncStrategy(Context context,String tableName) {
		this.syncTools = new SyncDbTools(context);
		this.cal = Calendar.getInstance();
		this.context = context;
		this.tableName = tableName;
		getTimeStamps();
	}
	
	public String getTableName(){
		return this.tableName;
	}

	private void getTimeStamps() {
		Date now = new Date();
		cal.setTime(now);
		this.nowTimeStamp = cal.getTimeInMillis();
		
		// Stays 0 when the stored time is missing, empty or not a number, so any positive
		// threshold reads as due.
		this.lastUpdateTimeStamp = (long)0;
		String updateTimeStampString = syncTools.queryUpdateTime(tableName);
		if (updateTimeStampString!=null&&!updateTimeStampString.equals("")) {
			try {
				this.lastUpdateTimeStamp = Long.valueOf(updateTimeStampString);
			} catch (NumberFormatException e) {
				//do nothing
			}
		}
	}
	
	public abstract boolean needSync();
}
