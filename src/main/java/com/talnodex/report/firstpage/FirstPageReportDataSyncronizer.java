/*
 * Periodically pulls report tables for the first page and tells a Handler when they arrive. start
 * schedules a daemon Timer that runs SyncReportDataTimerTask every 15 minutes. Each run checks the
 * network, picks table groups from the user's report subscriptions and the last-success times, and
 * hands them to AutoSynczation. Its callbacks post REFRESH_SUCCESS_MSG with the synced type codes,
 * or REFRESH_FAIL_MSG, but only while started; a success moves the matching last-success time
 * forward.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.sync.AutoSynczation;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.DeviceTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirstPageReportDataSyncronizer {
	
	public static final int LOCATION_REPORT_DATA_SYNCED=0;
	public static final int CUSTOMER_VISIT_REPROT_DATA_SYNCED=1;
	public static final int CUSTOMER_REPORT_DATA_SYNCED=2;
	public static final int REFRESH_SUCCESS_MSG=0;
	public static final int REFRESH_FAIL_MSG=1;
	/**
	 * Serves as both the timer period and the start delay when start is asked to delay.
	 */
	private static final int FIFTEEN_MINUTE_MILISECOND = 1000*60*15;
	private static final int NEED_SYNC_LOCATION_DATA_MILISECOND=1000*60*15;
	
	private Context mContext;
	private boolean mStarted;
	private Handler mHandler;
	private Timer mTimer;
	/**
	 * Set to now in the constructor, so the first location sync waits until more than 15 minutes
	 * have passed, and customer tables wait for a later calendar day.
	 */
	private Date mLastSyncLocationDateSuccessTime;
	private Date mLastSynOtherDateSuccessTime;
	/**
	 * Shared by isNextDay and isNextSyncLocationDataTime, which each reset it before reading.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private TimerTask mTask = null;
	
	public FirstPageReportDataSyncronizer(Handler handler, Context context){
		mHandler = handler;
		mContext = context;
		mStarted = false;
		mLastSyncLocationDateSuccessTime = new Date();
		mLastSynOtherDateSuccessTime = new Date();
	}
	
	/**
	 * True only when a location report is subscribed and more than 15 minutes have passed since
	 * the last successful location sync.
	 */
	private boolean needSyncronizeLocationTables() {
		boolean isSubscripted = false;
		ReportSubscription reportSubscription = ReportSubscription.getInstance(mContext);
		List<SubscriptionItem> items = reportSubscription.getSubscriptedItems();
		for (SubscriptionItem item : items) {
			if (item.getType().equals(SubscriptionItem.TYPE_LOCATION)) {
				isSubscripted = true;
				break;
			}
		}
		
		boolean isNextSyncLocationDataTime = false;
		if (isSubscripted) {
			isNextSyncLocationDataTime = this.isNextSyncLocationDataTime();
		}
		
		return isNextSyncLocationDataTime;
	}
	
	private boolean needSyncronizeCustomerReportTable() {
		boolean shouldSyncronizeCustomerReportTable = false;
		if(isNextDay()){
			ReportSubscription reportSubscription = ReportSubscription.getInstance(mContext);
			List<SubscriptionItem> items = reportSubscription.getSubscriptedItems();
			for (SubscriptionItem item : items) {
				if (item.getType().equals(SubscriptionItem.TYPE_NEW_CUSTOMER)||item.getType().equals(SubscriptionItem.TYPE_TOTAL_CUSTOMER)) {
					shouldSyncronizeCustomerReportTable = true;
					break;
				}
			}
		}
		return shouldSyncronizeCustomerReportTable;
	}
	
	/**
	 * Compares only the day of year; a different day counts only from 06:00 on, because the hour
	 * must exceed 5.
	 */
	private boolean isNextDay() {
		boolean isNextDay = false;
		Date nowDate = new Date();
		mCalendar.setTime(nowDate);
		int nowDay = mCalendar.get(Calendar.DAY_OF_YEAR);
		int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
		
		mCalendar.setTime(mLastSynOtherDateSuccessTime);
		int lastTimeDay = mCalendar.get(Calendar.DAY_OF_YEAR);
		//05点以前客户数据以前一天计算，因为有可能5点以前客户数据还未生成
		if(lastTimeDay!=nowDay&&hourOfDay>5){
			isNextDay=true;
		}
		return isNextDay;
	}
	
	private boolean isNextSyncLocationDataTime(){
		Date nowDate = new Date();
		mCalendar.setTime(nowDate);
		long nowMillis = mCalendar.getTimeInMillis();
		
		mCalendar.setTime(mLastSyncLocationDateSuccessTime);
		long lastSyncTimeMillis = mCalendar.getTimeInMillis();
		
		if (nowMillis - lastSyncTimeMillis>NEED_SYNC_LOCATION_DATA_MILISECOND) {
			return true;
		}
		
		return false;
	}

	private boolean needSyncronizeCustomerVisitTable() {
		boolean shouldSyncronizeCustomerVisitTable = false;
		if(isNextDay()){
			ReportSubscription reportSubscription = ReportSubscription.getInstance(mContext);
			List<SubscriptionItem> items = reportSubscription.getSubscriptedItems();
			for (SubscriptionItem item : items) {
				if (item.getType().equals(SubscriptionItem.TYPE_CUSTOMER_VISIT)) {
					shouldSyncronizeCustomerVisitTable = true;
					break;
				}
			}
		}
		return shouldSyncronizeCustomerVisitTable;
	}
	
	/**
	 * Does nothing while already started. A Timer cancelled by stop is replaced here with a new
	 * daemon Timer, since a cancelled Timer cannot schedule again.
	 */
	public void start(boolean hasDelay) {
		if (!mStarted) {
			if(mTask!=null){
				mTask.cancel();
			}
			mTask = new SyncReportDataTimerTask();
			int delay;
			if(hasDelay){
				delay=FIFTEEN_MINUTE_MILISECOND;
			}else{
				delay=0;
			}
			mTimer = new Timer(true);
			mTimer.schedule(mTask, delay, FIFTEEN_MINUTE_MILISECOND);
			mStarted = true;
		}
	}
	
	public void stop() {
		if (mStarted) {
			mTimer.cancel();
			mStarted = false;
		}
	}
	
	/**
	 * Runs on the timer's thread, so results reach the UI only through the Handler.
	 */
	class SyncReportDataTimerTask extends TimerTask{

		@Override
		public void run() {
			boolean isNetWorkConnected = DeviceTools.isNetworkAvailable(mContext);
			if (isNetWorkConnected) {
				final ArrayList<Integer> syncedTypeList = new ArrayList<Integer>();
				final ArrayList<String> needSyncTableNameList = new ArrayList<String>();
				if (needSyncronizeLocationTables()) {
					needSyncTableNameList.add("ixnofen_report_location_tb");
					needSyncTableNameList.add("ixnofen_today_point_tb");
					needSyncTableNameList.add("ixnofen_graypoint_sort_tb");
					needSyncTableNameList.add("v30_md_organization");
					syncedTypeList.add(LOCATION_REPORT_DATA_SYNCED);
				}
				// Either a visit or a customer subscription pulls all three customer tables and
				// reports both type codes together.
				if(needSyncronizeCustomerVisitTable()||needSyncronizeCustomerReportTable()){
					needSyncTableNameList.add("v40_visit_average");
					needSyncTableNameList.add("ixnofen_month_visit_tb");
					syncedTypeList.add(CUSTOMER_VISIT_REPROT_DATA_SYNCED);
					needSyncTableNameList.add("v40_customer_report");
					syncedTypeList.add(CUSTOMER_REPORT_DATA_SYNCED);
				}
				// No request is made and no message is sent when nothing is due.
				if(needSyncTableNameList.size()>0){
					AutoSynczation autosync = new AutoSynczation(mContext);
					String[] tableNames = new String[needSyncTableNameList.size()];
					autosync.initalPart(needSyncTableNameList.toArray(tableNames), new SynchronizedListener() {
						
						@Override
						public void syncSuccess() {
							// The timestamps below are updated even after stop, so a quick restart
							// does not repeat a sync that already succeeded.
							if (mStarted) {
								Message msg = mHandler.obtainMessage();
								msg.what = REFRESH_SUCCESS_MSG;
								msg.obj = syncedTypeList;
								mHandler.sendMessage(msg);
							}
							if(syncedTypeList.contains(LOCATION_REPORT_DATA_SYNCED)){
								mLastSyncLocationDateSuccessTime = new Date();
							}
							if((syncedTypeList.contains(CUSTOMER_VISIT_REPROT_DATA_SYNCED))
									||(syncedTypeList.contains(CUSTOMER_REPORT_DATA_SYNCED))){
								mLastSynOtherDateSuccessTime = new Date();
							}
						}
						
						@Override
						public void syncFailure() {
							if (mStarted) {
								mHandler.sendEmptyMessage(REFRESH_FAIL_MSG);
							}
						}
					});
				}
			} else {
				// Without a network, a failure message is posted on every tick while started.
				if (mStarted) {
					mHandler.sendEmptyMessage(REFRESH_FAIL_MSG);
				}
			}
		}
		
	}

}
