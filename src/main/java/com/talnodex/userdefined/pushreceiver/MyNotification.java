package com.talnodex.userdefined.pushreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.talnodex.config.GlobalConstant;
import com.talnodex.sales.R;
import com.talnodex.userdefined.notice.NoticeActivity;
import com.talnodex.userdefined.notice.NoticeDataManager;
import com.talnodex.userdefined.warings.PushReceiveDataTool;
import com.talnodex.userdefined.warings.tab.WaringTabActivity;

public class MyNotification {

	private static void noticeNotifi(Context context, int noticCardNum,
			String unReadNoticeTime, boolean isInActivity) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (noticCardNum > 0) {
			if (isInActivity) {
				mNotificationManager.cancel(1);
			}

			String text = context.getString(R.string.notification_content);
			text = String.format(text, new StringBuilder(noticCardNum + "")
					.toString());

			Intent notificationIntent = new Intent(context, NoticeActivity.class);
			PendingIntent hircus = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationManager.notify(1, createSystemNotification(context,
					text, hircus));
			
		} else {
			mNotificationManager.cancel(1);
			AutoRingManager.getInstance(context).cancelViberTimer();
		}
	}
	
	  public static void clearnotifi(Context context)
	  {
		  
	    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	    mNotificationManager.cancelAll();
	  }

	// 预警到了
	private static void noticeNotifiWaring(Context context, int noticCardNum,
			String unReadNoticeTime, boolean isInActivity) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (noticCardNum > 0) {

			if (isInActivity) {
				mNotificationManager.cancel(1);
			}

			String text = context.getString(R.string.notification_waring_content);
			text = String.format(text, new StringBuilder(noticCardNum + "")
					.toString());

			Intent notificationIntent = new Intent(context,
					WaringTabActivity.class);
			PendingIntent hircus = PendingIntent.getActivity(context, 1,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationManager.notify(1, createSystemNotification(context,
					text, hircus));

		} else {

			mNotificationManager.cancel(1);
			AutoRingManager.getInstance(context).cancelViberTimer();
		}
	}

	public static void updatePushView(Context context, boolean isInActivity) {
		NoticeDataManager mDataProvider = new NoticeDataManager(context);
		int noticeCardNum = mDataProvider.countUnread();
		String unReadNoticeTime = mDataProvider.queryLatestSendTime();
		// 发送广播，通知未读数量
		Intent intent = new Intent("com.ixnofen.push.notice");
		intent.putExtra("noticeSum", noticeCardNum);
		context.sendBroadcast(intent);
		noticeNotifi(context, noticeCardNum, unReadNoticeTime, isInActivity);
	}

	// 预警更新界面
	public static void updateWaringView(Context context, boolean isInActivity,
			String noticeType) {
		PushReceiveDataTool mDataProvider = new PushReceiveDataTool(context);
		int noticeCardNum = mDataProvider.getUnReadWaring(noticeType);
		String unReadNoticeTime = new NoticeDataManager(context)
				.queryLatestSendTime();
		// 发送广播，通知未读预警数量
		Intent intent = new Intent("com.ixnofen.push.waring");
		intent.putExtra("waringSum", noticeCardNum);
		context.sendBroadcast(intent);
		noticeNotifiWaring(context, noticeCardNum, unReadNoticeTime,
				isInActivity);
	}

	// 有未读消息时声音震动提醒
	public static void warningControl(Context context) {
		NoticeDataManager mDataProvider = new NoticeDataManager(context);
		int noticeCardNum = mDataProvider.countUnread();

		if (noticeCardNum > 0) {

			MessageAlerter.getInstance(context).alert();
			AutoRingManager.getInstance(context).viberRingTools();
		}

	}

	// 有未读预警时声音震动提醒
	public static void warningControlForWaring(Context context) {
		PushReceiveDataTool mDataProvider = new PushReceiveDataTool(context);
		int noticeCardNum = mDataProvider
				.getUnReadWaring(GlobalConstant.NOTICETYPE);

		if (noticeCardNum > 0) {

			MessageAlerter.getInstance(context).alert();
			AutoRingManager.getInstance(context).viberRingTools();
		}

	}

	// 预警
	private static Notification createContentViewWaring(Context context,
			int noticCardNum, String unReadNoticeTime) {
		unReadNoticeTime = convertTime(unReadNoticeTime);
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = context.getString(R.string.notification_title);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		contentView.setImageViewResource(R.id.image, icon);
		contentView.setTextViewText(R.id.title,
				context.getString(R.string.notification_title));
		String text = context.getString(R.string.notification_waring_content);
		text = String.format(text, new StringBuilder(noticCardNum + "")
				.toString());
		contentView.setTextViewText(R.id.text, text);
		contentView.setTextViewText(R.id.push_notifi_time, unReadNoticeTime);

		notification.contentView = contentView;
		Intent notificationIntent = new Intent(context,
				WaringTabActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;
		return notification;
	}

	private static Notification createSystemNotification(Context context,
			String text, PendingIntent hircus) {
		String contentTitle = context.getString(R.string.notification_title);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = context.getString(R.string.notification_title);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.contentIntent = hircus;
		notification.tickerText = text;

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, contentTitle, text, hircus);
		return notification;
	}

	private static Notification createContentView(Context context,
			int noticCardNum, String unReadNoticeTime) {
		unReadNoticeTime = convertTime(unReadNoticeTime);
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = context.getString(R.string.notification_title);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		contentView.setImageViewResource(R.id.image, icon);
		contentView.setTextViewText(R.id.title,
				context.getString(R.string.notification_title));
		String text = context.getString(R.string.notification_content);
		text = String.format(text, new StringBuilder(noticCardNum + "")
				.toString());
		contentView.setTextViewText(R.id.text, text);
		contentView.setTextViewText(R.id.push_notifi_time, unReadNoticeTime);

		notification.contentView = contentView;
		Intent notificationIntent = new Intent(context, NoticeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;
		return notification;
	}

	// 截取时间串末尾14位中的前11位
	private static String convertTime(String time) {
		if (time.length() > 14) {
			time = time.substring(time.length() - 14,
					time.length() - 3);
		} else {
			time = "";
		}
		return time;
	}
}
