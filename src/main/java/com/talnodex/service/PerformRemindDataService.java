/*
 * Turns reminder alarms into notifications. onStartCommand reads the remind_alarm_service_intent
 * extra and picks a reminder routine. Each routine checks its own condition before calling
 * sendAlarm, which posts the notification and, unless notification-only is set, also calls
 * MessageAlerter. All of this runs directly in onStartCommand, on the service's main thread, while
 * the IntentService worker's onHandleIntent does nothing.
 */
package com.talnodex.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.talnodex.DataCenter.report.DataCenterReporter;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.pushreceiver.MessageAlerter;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;

import java.util.Calendar;

/*
*  处理各种闹钟提醒事件
*
* */
public class PerformRemindDataService extends IntentService {

	/**
	 * Reminder kinds that sendAlarm understands; the sign-out reminder reuses ATTENDANCE_REMIND
	 * and the unfinished-visit reminder reuses VISIT_REMIND.
	 */
	private static final int ATTENDANCE_REMIND = 0;/*考勤提醒*/
	private static final int VISIT_REMIND = 1;/*拜访提醒*/
	private static final int VISIT_TOMORROW_NO_PLAN_REMIND= 2;/*明天没有拜访计划提醒*/

	public PerformRemindDataService() {
		super("PerformRemindDataService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Nothing is sent when reminders are off or the intent is null; the type must match one
		// flag exactly, and unknown values send nothing.
		if (intent != null && AppConfig.isRemindEnabled()) {
			String intentType = intent.getStringExtra("remind_alarm_service_intent");

			if (intentType.equals("visit_attended_flag")) {
				Logger.info("AlarmTools", "send alarm attendance");
				// Runs first so the workday check in the called method uses refreshed state.
				DateUtil.updateWorkDay(this);/*设置是否工作日*/
				sendAttendanceRemind();

			} else if (intentType.equals("attendance_out_flag")) {
				Logger.info("AlarmTools", "send alarm attendance_out");
				DateUtil.updateWorkDay(this);/*设置是否工作日*/
				sendAttendanceOutRemind();

			} else if (intentType.equals("visit_not_complete_flag")) {
				Logger.info("AlarmTools", "send alarm visit_not_complete");
				// This path skips the workday refresh and sends only when DataCenterReporter
				// reports an unfinished visit.
				sendVisitNotComplete();
			} else if (intentType.equals("visit_flag")) {
				Logger.info("AlarmTools", "send alarm visit");
				DateUtil.updateWorkDay(this);/*设置是否工作日*/
				sendVisitRemind();

			} else if (intentType.equals("visit_no_tomorrow_flag")) {
				Logger.info("AlarmTools", "send alarm visit_no_tomorrow_plan");
				DateUtil.updateWorkDay(this);/*设置是否工作日*/
				sendVisitTomorrowNoPlanRemind();

			} else if (intentType.equals("common_flag")){
				Logger.info("AlarmTools", "send alarm common_flag");
				DateUtil.updateWorkDay(this);/*设置是否工作日*/
				// The common alarm sends both the attendance and the visit reminder, each behind
				// its own workday check.
				sendAttendanceRemind();
				sendVisitRemind();
			}

		}
		// The super call still queues the intent to the worker, which ignores it and then stops
		// the service; START_NOT_STICKY keeps the system from restarting it with a null intent.
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}

	/**
	 * 发考勤提醒
	 */
	private void sendAttendanceRemind() {
		boolean workday = DateUtil.isWorkDay(this);/*是否工作日*/
		if (workday) {
			DataCenterReporter.recordAttendanceRemind();
			sendAlarm(ATTENDANCE_REMIND);
		}
	}

	/**
	 * 发下班签退提醒
	 */
	private void sendAttendanceOutRemind() {
		boolean workday = DateUtil.isWorkDay(this);/*是否工作日*/
		if (workday) {
			DataCenterReporter.recordAttendanceOutRemind();
			sendAlarm(ATTENDANCE_REMIND);
		}
	}

	/**
	 * 发拜访提醒
	 */
	private void sendVisitRemind() {
		boolean workday = DateUtil.isWorkDay(this);/*是否工作日*/
		if (workday) {
			DataCenterReporter.recordVisitRemind();
			sendAlarm(VISIT_REMIND);
		}
	}


	/**
	 * 明天没有拜访计划提醒
	 */
	private void sendVisitTomorrowNoPlanRemind() {
		// Checks tomorrow rather than today; Calendar.add rolls over month and year boundaries.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE,1);
		boolean workday = DateUtil.isWorkDay(this,tomorrow);/*是否工作日*/
		if (workday) {
			DataCenterReporter.recordVisitTomorrowNoPlanRemind();
			sendAlarm(VISIT_TOMORROW_NO_PLAN_REMIND);
		}
	}

	/**
	 * 发拜访未完成提醒
	 */
	private void sendVisitNotComplete() {

		boolean visitNotComplete = DataCenterReporter.hasVisitNotComplete();

		if (visitNotComplete) {
			sendAlarm(VISIT_REMIND);
		}
	}

	@Override
	public void onDestroy() {
		Log.i("Tests", "PerformRemindDataService onDestroy...");
		super.onDestroy();
	}


	/**
	 * 发送提醒通知
	 */
	private void sendAlarm(int type) {
		boolean notiOnly = UserSession.isNotificationOnly();

		// Each known type sets all three strings; the visit and tomorrow-no-plan reminders share
		// the same text.
		String title = "", desc = "", ticker = "";
		switch (type) {
			case ATTENDANCE_REMIND: {
				title = "小秘书提醒啦";
				desc = "考勤提醒";
				ticker = "您有一条考勤提醒";
			}
			break;
			case VISIT_REMIND: {
				title = "小秘书提醒啦";
				desc = "拜访提醒";
				ticker = "您有一条拜访提醒";
			}
			break;
			case VISIT_TOMORROW_NO_PLAN_REMIND: {
				title = "小秘书提醒啦";
				desc = "拜访提醒";
				ticker = "您有一条拜访提醒";
			}
			break;
		}

		Intent notificationIntent = new Intent();
		notificationIntent.setClass(getApplicationContext(), MainFragmentActivity.class);
		notificationIntent.putExtra("CREATE_FROM_NOTIFICATION", true);

		// The pending intent opens MainFragmentActivity marked as coming from a notification, and
		// FLAG_ONE_SHOT lets it be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		DensityUtil.showNotification(SOSApplication.getAppContext(), title, desc, ticker, pendingIntent, R.drawable.ic_launcher, 1000);

		// MessageAlerter is called only when the user has not chosen notification-only.
		if (!notiOnly) {
			MessageAlerter.getInstance(PerformRemindDataService.this).alert();
		}
	}
}
