package com.talnodex.DataCenter.report;

import android.content.Context;
import android.util.SparseArray;

import com.talnodex.DataCenter.DataCenter;
import com.talnodex.DataCenter.DataModel.AttendOutRemindData;
import com.talnodex.DataCenter.DataModel.AttendRemindData;
import com.talnodex.DataCenter.DataModel.RemindData;
import com.talnodex.DataCenter.DataModel.VisitRemindData;
import com.talnodex.application.SOSApplication;
import com.talnodex.entity.VisitEntity;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.log.Logger;
import com.talnodex.util.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Writes the secretary's remind cards when a reminder fires or when visits and plans change.
 */
public class DataCenterReporter {

    private static final String TAG = "DataCenterReporter";
    private static final String TOMORROW_NO_PLAN = "VisitTomorrowNoPlanData";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static long today() {
        return DateUtil.startOfDay(Calendar.getInstance());
    }

    /** Today's sign-in card; one that already exists keeps its state and is shown again. */
    public static void recordAttendanceRemind() {
        RemindData old = DataCenter.getRemindData("AttendRemindData", today()).valueAt(0);
        AttendRemindData data = old instanceof AttendRemindData ? (AttendRemindData) old : new AttendRemindData();
        if (old == null) {
            data.setDate(today());
            data.setTime(System.currentTimeMillis());
            data.setDesc("[考勤]签到提醒");
        }
        data.setAlarmConsumed(true);
        data.setIsRead(0);
        data.setIsShow(1);
        data.putJsonData(data.toJson(data));
        DataCenter.addData(data);
    }

    /** Today's sign-out card; one that already exists keeps its state and is shown again. */
    public static void recordAttendanceOutRemind() {
        RemindData old = DataCenter.getRemindData("AttendOutRemindData", today()).valueAt(0);
        AttendOutRemindData data = old instanceof AttendOutRemindData ? (AttendOutRemindData) old : new AttendOutRemindData();
        if (old == null) {
            data.setDate(today());
            data.setTime(System.currentTimeMillis());
            data.setDesc("考勤信息");
        }
        data.setAlarmConsumed(true);
        data.setIsRead(0);
        data.setIsShow(1);
        data.putJsonData(data.toJson(data));
        DataCenter.addData(data);
    }

    /** Today's visit card with the state of today's plan. */
    public static void recordVisitRemind() {
        saveVisitCard(today(), true);
    }

    /** Updates today's visit card after the plan changed. */
    public static void refreshPlan() {
        saveVisitCard(today(), false);
    }

    /** Updates the visit card of the day of a visit to the customer. */
    public static void reportVisit(String customerCode, long planDate) {
        Logger.info(TAG, "visit " + customerCode + " on " + planDate);
        saveVisitCard(DateUtil.startOfDay(planDate), false);
    }

    private static void saveVisitCard(long day, boolean fromAlarm) {
        Context context = SOSApplication.getAppContext();
        List<VisitEntity> visits = VisitDataManager.getVisitsForDate(context, day);
        int planned = 0;
        int done = 0;
        int temp = 0;
        if (visits != null) {
            for (VisitEntity visit : visits) {
                if ("1".equals(visit.getIsTemp())) {
                    temp++;
                } else {
                    planned++;
                    if ("0".equals(visit.getVisitStatus())) {
                        done++;
                    }
                }
            }
        }
        RemindData old = DataCenter.getRemindData("VisitRemindData", day).valueAt(0);
        VisitRemindData data = old instanceof VisitRemindData ? (VisitRemindData) old : new VisitRemindData();
        if (old == null) {
            data.setDate(day);
            data.setTime(System.currentTimeMillis());
            data.setDesc("拜访提醒");
        }
        data.setPlanStatus(planned == 0 ? "0" : (done == planned ? "1" : "2"));
        data.setTempVisitNum_InNoPlanStatus(temp);
        if (fromAlarm) {
            data.setAlarmConsumed(true);
            data.setIsRead(0);
        }
        data.putJsonData(data.toJson(data));
        DataCenter.addData(data);
    }

    /** Today's card saying whether tomorrow has a visit plan yet. */
    public static void recordVisitTomorrowNoPlanRemind() {
        saveTomorrowCard(true);
    }

    /** Updates today's tomorrow-plan card after plans were added. */
    public static void update() {
        saveTomorrowCard(false);
    }

    private static void saveTomorrowCard(boolean fromAlarm) {
        long day = today();
        SparseArray<RemindData> old = DataCenter.getRemindData(TOMORROW_NO_PLAN, day);
        if (!fromAlarm && old.keyAt(0) != 1) {
            return;
        }
        boolean hasPlan = false;
        List<VisitEntity> visits = VisitDataManager.getVisitsForDate(SOSApplication.getAppContext(), day + DAY_MILLIS);
        if (visits != null) {
            for (VisitEntity visit : visits) {
                if (!"1".equals(visit.getIsTemp())) {
                    hasPlan = true;
                    break;
                }
            }
        }
        // The card class belongs to the card views; it is stored by its sub type and rebuilt
        // from this JSON when read.
        RemindData data = old.keyAt(0) == 1 ? old.valueAt(0) : new RemindData();
        data.setSubType(TOMORROW_NO_PLAN);
        data.setDate(day);
        if (old.keyAt(0) != 1) {
            data.setTime(System.currentTimeMillis());
            data.setDesc("明日拜访计划提醒");
        }
        if (fromAlarm) {
            data.setAlarmConsumed(true);
            data.setIsRead(0);
        }
        com.google.gson.JsonObject json = new com.google.gson.Gson().toJsonTree(data).getAsJsonObject();
        json.addProperty("hasTomorrowPlan", hasPlan);
        data.putJsonData(json.toString());
        DataCenter.addData(data);
    }

    /** True while one of the user's visits is still under way. */
    public static boolean hasVisitNotComplete() {
        return VisitDataManager.queryFirstActiveVisit("", false) != null;
    }

    /** Exposure of a campaign plugin at install; kept in the log only. */
    public static void report(Object campaignId, Object campaignType, Object campaignName, Object channel, int appId) {
        Logger.info(TAG, "campaign " + campaignId + " type " + campaignType + " name " + campaignName
                + " channel " + channel + " app " + appId);
    }
}
