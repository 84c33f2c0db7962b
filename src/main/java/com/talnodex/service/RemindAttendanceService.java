/*
 * Schedules and delivers daily sign-in and sign-out reminders. onStartCommand either arms or
 * cancels the chain. Each time the REMIND_ATTENDANCE_ACTION alarm fires, it shows a notification
 * if today is a work day and no matching attendance record exists, then calls checkTime to arm the
 * next one. checkTime turns the configured work hours and the user's offsets into the next alarm
 * time. setAlarmManager keeps a single pending alarm because every alarm uses the same action and
 * request code.
 */
package com.talnodex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.talnodex.util.DateUtil;
import com.talnodex.activity.AttendanceManageActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.handler.AttendanceManager;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.pushreceiver.MessageAlerter;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;

import java.util.Calendar;
import java.util.Date;

public class RemindAttendanceService extends Service
{
    private Context mContext;
    public final static String TAG = "RemindAttendanceService";
    private AttendanceManager mAttendanceHandler;
    /**
     * Supplies the work-day bit mask and the work time string; it is reloaded lazily wherever it
     * is found null.
     */
    private LocationCallback locationConfigEntity;
    /**
     * Lead time before sign-in and delay after sign-out, in milliseconds; each checkTime call
     * recomputes them from preferences.
     */
    private long goTointerval;
    private long goOffinterval;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = getApplicationContext();
        mAttendanceHandler = new AttendanceManager(mContext);
        locationConfigEntity = (LocationCallback) LocationConfigLoader.load(mContext, 1);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With reminders off or no login id, any pending alarm is cancelled so the chain stops.
        if (AppConfig.isRemindEnabled() && UserSession.getLoginId() != null)
        {
            if (intent != null)
            {
                Logger.info(TAG, "onStartCommand getAction: " + intent.getAction());
                if (intent.getAction().equals("com.talnodex.SET_REMIND_ATTENDANCE_ACTION"))
                {
                    // True arms the next alarm relative to the current time; false cancels the
                    // pending one.
                    boolean remind = intent.getBooleanExtra("remind", false);
                    if (remind)
                    {
                        checkTime();
                    }
                    else
                    {
                        cancelAlarmManager();
                    }
                }
                else if (intent.getAction().equals("com.talnodex.REMIND_ATTENDANCE_ACTION"))
                {

                    boolean serverHas = false;
                    // attendanceType 0 is sign-in and 1 is sign-out, as set by setAlarmManager;
                    // serverHas is true when a record of that type exists for today, and a missing
                    // extra (-1) leaves it false.
                    if (intent.getIntExtra("attendanceType", -1) == 0)
                    {
                        if (mAttendanceHandler != null)
                        {
                            serverHas = mAttendanceHandler.findAttendanceByType(
                                    NetworkUtil2.getCurrentDate(), 0) != null ? true : false;
                        }
                    }
                    else if (1 == intent.getIntExtra("attendanceType", -1))
                    {
                        if (mAttendanceHandler != null)
                        {
                            serverHas = mAttendanceHandler.findAttendanceByType(
                                    NetworkUtil2.getCurrentDate(), 1) != null ? true : false;
                        }
                    }
                    if (isWorkDay() && !serverHas)
                    {
                        String title = intent.getStringExtra("title");
                        Intent notificationIntent = new Intent(mContext, AttendanceManageActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        DensityUtil.showNotification(mContext, "您有考勤的提醒",
                                "考勤提醒", title, pendingIntent, R.drawable.ic_launcher,
                                -1);
                        MessageAlerter.getInstance(mContext).alert();
                    }
                    // Re-armed after every firing, even when no notification was shown, so the
                    // reminder recurs each day.
                    checkTime();
                }
            }
            else
            {
                Logger.info(TAG, "intent is null");
                // A null intent, as after a sticky restart, falls back to the stored preference to
                // decide whether to re-arm or cancel.
                if (PreferenceHelper.getInstance(mContext).getBoolean("need_to_remind_attandence_boolean"))
                {
                    checkTime();
                }
                else
                {
                    cancelAlarmManager();
                }
            }
        }
        else
        {
            cancelAlarmManager();
        }
        // Returns Service's default start mode, which is sticky, so a killed service restarts with
        // the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 是否当天工作日
     */
    public boolean isWorkDay()
    {
        if (locationConfigEntity == null)
        {
            locationConfigEntity = (LocationCallback) LocationConfigLoader.load(mContext, 1);
        }
        boolean isWorkDay = false;
        try
        {
            // Shift binds looser than minus, and & looser than shift, so this tests bit (day - 1)
            // of the mask. For day 3 it tests 1 << 2 = 4; a mask of 31 gives 4 & 31 = 4, a work
            // day. Any exception yields false.
            isWorkDay = (1 << DateUtil.getDayOfWeek(new Date()) - 1 & locationConfigEntity.getWorkDays()) != 0;
        }
        catch (Exception e)
        {
            Log.i("Test", "split work time exception: " + Log.getStackTraceString(e));
        }
        return isWorkDay;
    }

    private void checkTime()
    {
        if (locationConfigEntity == null)
        {
            locationConfigEntity = (LocationCallback) LocationConfigLoader.load(this, 1);
        }
        String time = locationConfigEntity.getWorkTime();
        // Expects two HH:mm:ss times at fixed positions, for example "08:30:00-17:30:00"; the
        // separator characters are not checked, and any other length leaves the alarms as they
        // are.
        if (time.length() != 17)
        {
            return;
        }
        String goToTimeH = time.substring(0, 2);
        String goToTimeM = time.substring(3, 5);
        String goToTimeS = time.substring(6, 8);

        String goOffTimeH = time.substring(9, 11);
        String goOffTimeM =  time.substring(12, 14);
        String goOffTimeS =  time.substring(15, 17);

        Calendar goToWorkTime = Calendar.getInstance();
        goToWorkTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(goToTimeH));
        goToWorkTime.set(Calendar.MINUTE, Integer.parseInt(goToTimeM));
        goToWorkTime.set(Calendar.SECOND, Integer.parseInt(goToTimeS));
        goToWorkTime.set(Calendar.MILLISECOND, 0);

        Calendar goOffWorkTime = Calendar.getInstance();
        goOffWorkTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(goOffTimeH));
        goOffWorkTime.set(Calendar.MINUTE, Integer.parseInt(goOffTimeM));
        goOffWorkTime.set(Calendar.SECOND, Integer.parseInt(goOffTimeS));
        goOffWorkTime.set(Calendar.MILLISECOND, 0);

        Date now = new Date();
        long nowLong = now.getTime();
        String setting = PreferenceHelper.getInstance(mContext).getString("attendance_goto_work_time");
        
        // Converts preference minutes to milliseconds; an empty value means no offset. Example:
        // "10" gives 600000.
        goTointerval = 60 * 1000 * Long.parseLong(setting.equals("") ? "0" : setting);
        
        setting = PreferenceHelper.getInstance(mContext).getString("attendance_gooff_work_time");
        
        goOffinterval = 60 * 1000 * Long.parseLong(setting.equals("") ? "0" : setting);
        // Picks the next alarm. Example with an 08:30 start, a 17:30 end and 10-minute offsets: at
        // 08:00 the sign-in alarm fires in 20 minutes, at 08:20; at 12:00 the sign-out alarm fires
        // at 17:40; at 18:00 the next sign-in is tomorrow at 08:20, 86400000 ms being one day.
        if (nowLong < goToWorkTime.getTimeInMillis() - goTointerval)
        {
            setAlarmManager(goToWorkTime.getTimeInMillis() - goTointerval - nowLong, true);

        }
        else if (nowLong >= goOffWorkTime.getTimeInMillis() + goOffinterval)
        {
            setAlarmManager(goToWorkTime.getTimeInMillis() + 86400000L
                    - goTointerval - nowLong, true);
        }
        else
        {
            setAlarmManager(goOffWorkTime.getTimeInMillis() + goOffinterval - nowLong, false);
        }
    }

    /**
     * time is a delay from now that is added to elapsedRealtime, so wall-clock changes do not
     * shift it; flag true builds the sign-in intent and false the sign-out intent.
     */
    private void setAlarmManager(long time, boolean flag)
    {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.talnodex.REMIND_ATTENDANCE_ACTION");
        if (flag)
        {
            intent.putExtra("attendanceType", 0);
            intent.putExtra("title", "您应该上班签到了，别忘记哦");
        }
        else
        {
            intent.putExtra("attendanceType", 1);
            intent.putExtra("title", "您应该下班签退了，别忘记哦");
        }
        // Extras do not distinguish PendingIntents, so the same action and request code with
        // FLAG_UPDATE_CURRENT make this alarm replace any earlier one; only the newest stays
        // pending.
        PendingIntent sender = PendingIntent.getService(this,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + time, sender);

    }

    private void cancelAlarmManager()
    {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // 与 setAlarmManager 中的 Intent 一致，才能取消已设置的闹钟
        Intent intent = new Intent("com.talnodex.REMIND_ATTENDANCE_ACTION");
        PendingIntent sender = PendingIntent.getService(this,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
    }

}
