/*
 * Static helpers that turn stored unread counts into status-bar notifications and alerts.
 * notifyNewNotice and notifyNewWarning read a count from their data manager, post an EventBus
 * message, and then show or clear the notification. The alertIf methods call MessageAlerter only
 * when the unread count is above zero. Notice, warning and apply notifications all use
 * notification id 1 and request code 1, so each posting replaces the one shown before.
 */
package com.talnodex.userdefined.pushreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talnodex.activity.ApplyAndApproveActivity;
import com.talnodex.config.LoginExtras;
import com.talnodex.messages.NewNoticeMessage;
import com.talnodex.messages.NewWarningMessage;
import com.talnodex.sales.R;
import com.talnodex.userdefined.notice.NoticeActivity;
import com.talnodex.userdefined.notice.NoticeDataManager;
import com.talnodex.userdefined.warings.WarningDataManager;
import com.talnodex.userdefined.warings.tab.WaringTabActivity;

import de.greenrobot.event.EventBus;

public class PushNotifier {

    private static void showNoticeNotification(Context context, int unreadCount, String lastUpdate,  boolean asNew) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A count of zero removes the notification and resets NotificationStateHelper instead of
        // showing "0".
        if (unreadCount > 0) {
            if (asNew) {
                // Cancelling first makes the following notify a fresh posting rather than an
                // in-place update of the one already shown.
                nm.cancel(1);
            }
            // The count goes into the resource template as a string; an unread count of 3 fills
            // the placeholder with "3".
            String text = String.format(context.getString(R.string.notification_content), "" + unreadCount);

            Intent intent = new Intent(context, NoticeActivity.class);
            // Lets NoticeActivity know it was opened from the notification.
            intent.putExtra("CREATE_FROM_NOTIFICATION", true);
            PendingIntent pi = PendingIntent.getActivity(context,
                    1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            nm.notify(1, buildNotification(context, text, pi));
        } else {
            nm.cancel(1);
            NotificationStateHelper.getInstance(context).reset();
        }
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
    
    private static void showWarningNotification(Context context, int unreadCount, String lastUpdate,  boolean asNew) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (unreadCount > 0) {
            if (asNew) {
                nm.cancel(1);
            }
            
            String text = String.format(context.getString(R.string.notification_waring_content), unreadCount + "");

            PendingIntent pi = PendingIntent.getActivity(context,
                    1, new Intent(context, WaringTabActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
           
            nm.notify(1, buildNotification(context, text, pi));
            
        } else {
            // Same zero-count path as notices: clear id 1 and reset the shared notification state.
            nm.cancel(1);
            NotificationStateHelper.getInstance(context).reset();
        }
    }

    public static void notifyNewNotice(Context context, boolean promptNewApply) {
        NoticeDataManager dataManager = new NoticeDataManager(context);
        showNoticeNotification(context, dataManager.countUnread(), dataManager.queryLatestSendTime(), promptNewApply);
        EventBus.getDefault().post(new NewNoticeMessage());

    }
    
    public static void notifyNewWarning(Context context, boolean promptNewApply,String noticeType) {
        // The count is limited to the given noticeType, while alertIfUnreadWarning counts
        // LoginExtras.DEFAULT_WARNING_TYPE, so the two counts can differ.
        int lastCount =  new WarningDataManager(context).countUnread(noticeType);
        String lastupdatetime = new NoticeDataManager(context).queryLatestSendTime(); 
        // Unlike notifyNewNotice, the event is posted before the notification is updated.
        EventBus.getDefault().post(new NewWarningMessage());
        showWarningNotification(context, lastCount, lastupdatetime, promptNewApply);

    }

    public static void alertIfNewNotice(Context context) {
        int unread = new NoticeDataManager(context).countUnread();
        if (unread > 0) {
            MessageAlerter.getInstance(context).alert();
        }
    }
    
    public static void alertIfUnreadWarning(Context context) {
        int unread = new WarningDataManager(context).countUnread(LoginExtras.DEFAULT_WARNING_TYPE);
        if (unread > 0) {
            MessageAlerter.getInstance(context).alert();
        }
    }

    private static Notification buildNotification(Context context, String info, PendingIntent pi) {
        String title = context.getString(R.string.notification_title);
        String ticker = context.getString(R.string.notification_title);
        long when = System.currentTimeMillis();
        // setAutoCancel removes the notification when tapped; the title string is also used as the
        // ticker.
        return new Notification.Builder(context).setAutoCancel(true).setContentTitle(title).setContentText(info)
                .setContentIntent(pi).setSmallIcon(R.drawable.ic_launcher).setWhen(when)
                .setTicker(ticker).getNotification();
    }

    public static void showApplyNotification(Context context, String text) {

        // Unlike the alertIf helpers, this alerts every time without checking any unread count.
        MessageAlerter.getInstance(context).alert();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ApplyAndApproveActivity.class);
        intent.putExtra("CREATE_FROM_NOTIFICATION", true);

        PendingIntent pi = PendingIntent.getActivity(context,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(1, buildNotification(context, text, pi));
    }
}
