/*
 * Keeps the user's integral score, continuous-use and accumulative-use counts, built from two
 * sources. One is a server baseline saved at login in per-session SharedPreferences; the other is
 * task records stored locally through IntegralItem.TaskRecordDao. recordAchievement and
 * recordContinuousUse add records, at most one per type per day except achievement records.
 * refreshIntegralReward adds the baseline to the local sums, derives the level and the points
 * still needed for the next level, saves the LevelInfo and posts the totals. Network calls are
 * made only when a connection is reported, and their outcome is only logged.
 */
package com.talnodex.userdefined.integral;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dynamic.DynamicType;
import com.talnodex.level.LevelConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.IntegralItem;
import com.talnodex.entity.LevelInfo;
import com.talnodex.log.Logger;
import com.talnodex.userdefined.myachievement.AchievementHelper;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分成就工具类
 */
public class IntegralHelper {

    /**
     * The preferences file is named after the session id, so each session id has its own baseline
     * and upgrade flags.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                UserSession.getSessionId(context), Context.MODE_PRIVATE);
    }

    /**
     * Returns the server baseline. Until saveServerIntegral has set the flag, the counts are not
     * copied, so the LevelInfo keeps its defaults.
     */
    public static LevelInfo loadIntegral(Context context) {
        SharedPreferences preferences = getPreferences(context);
        int integralCount = preferences.getInt("integralCount", 0);
        int continuousUse = preferences.getInt("continuousUse", 0);
        int accumulativeUse = preferences.getInt("accumulativeUse", 0);
        int saveServerSideIntegralReward = preferences.getInt(
                "saveServerSideIntegralReward", 0);
        LevelInfo info = new LevelInfo();
        if (saveServerSideIntegralReward != 0) {// 从服务器来的
            info.setIntegralCount(integralCount);
            info.setContinuousUse(continuousUse);
            info.setAccumulativeUse(accumulativeUse);
            Logger.debug("IntegralHelper", "@ServerSide  integralCount:"
                    + integralCount + "continuousUse:" + continuousUse
                    + "accumulativeUse:" + accumulativeUse);
        }

        return info;
    }

    /**
     * Keeps the server's counts of a login answer (integral, conDay, useDay) where loadIntegral
     * reads them, at every login, less this phone's own records of the account: refreshIntegralReward
     * adds those on, so the two together are what the server holds.
     */
    public static void saveServerIntegral(Context context, JSONObject answer) {
        IntegralItem.TaskRecordDao dao = new IntegralItem.TaskRecordDao(context);
        getPreferences(context).edit().putInt("integralCount", answer.optInt("integral") - dao.sumIntegralCount())
                .putInt("continuousUse", answer.optInt("conDay"))
                .putInt("accumulativeUse", answer.optInt("useDay") - dao.sumAccumulativeUse())
                .putInt("saveServerSideIntegralReward", 1).commit();
    }

    /**
     * When no connection is reported, nothing is sent and nothing is queued for later. The session
     * id is sent under the "deviceId" key.
     */
    public static void pushIntegralToServer(Context context, int integral, int conDay, int useDay) {
        String url = AppConfig.getIntegralUrl();
        if (NetworkUtil2.isConnected(context)) {// 网络OK
            Logger.debug("IntegralHelper",
                    AppConfig.getBaseUrl() + ", 请求json:");
            HttpClient client = SOSApplication.getAppDataHolder();
            RequestParams params = new RequestParams("deviceId",
                    UserSession.getSessionId(context));
            params.put("integral", integral + "");
            params.put("conDay", conDay + "");
            params.put("useDay", useDay + "");
            client.postParams(context, url, params, new ResponseHandler2() {

                @Override
                public boolean isDemo() {
                    return false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseBody, Throwable error) {
                    Logger.error("IntegralHelper", "pushDataToServer网络请求返回值:"
                            + statusCode);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      String responseBody) {
                    Logger.debug("IntegralHelper", "pushDataToServer网络请求返回值:"
                            + responseBody);
                }
            });
        }
    }

    /**
     * load 用户等级信息
     */
    public static LevelInfo loadOrInitIntegral(Context context) {
        // An existing stored record is returned as it is. Only a missing one is seeded with level
        // 1, today's date, one day of continuous and accumulative use, and 3 points, and then
        // saved.
        LevelInfo info = new LevelInfo.IntegralInfoDao(context).query();
        if (info == null) {
            // 初始化
            synchronized (IntegralHelper.class) {
                info = new LevelInfo();
                info.setLevel(1);
                info.setLastUseDate(NetworkUtil2.formatDate(new Date()
                        .getTime(), "yyyy-MM-dd"));
                info.setContinuousUse(1);
                info.setAccumulativeUse(1);
                info.setIntegralCount(3);
                new LevelInfo.IntegralInfoDao(context).save(info);
            }
        }
        return info;
    }

    /**
     * 分数奖励数据重新查询一遍，并且刷新缓存数据
     */
    public static synchronized void refreshIntegralReward(Context context) {
        // The baseline must be read before the local sums are added. Adding to the stored
        // LevelInfo instead would count local records twice on each refresh.
        LevelInfo infoFromServer = loadIntegral(context);
        LevelInfo info = loadOrInitIntegral(context);
        // 1.连续使用
        IntegralItem.TaskRecordDao dao = new IntegralItem.TaskRecordDao(context);
        List<IntegralItem> list = dao.getAll();
        // The i-th distinct record date is compared with today minus i days, and the loop does not stop at a
        // mismatch. Records dated today, yesterday and three days ago give 2. An empty list leaves
        // the stored continuous count unchanged.
        if (list != null && list.size() > 0) {
            String currentDate = NetworkUtil2.formatDate(
                    new Date().getTime(), "yyyy-MM-dd");
            int continuousCount = 0;
            Iterator<IntegralItem>iter = list.iterator();
            String lastDate = null;
            while (iter.hasNext()) {
                IntegralItem item_r = iter.next();
                // Several records on the same date count once, because only a change of date moves
                // the expected day back.
                if (lastDate != null && lastDate.equals(item_r.getDate())) {
                    continue;
                }
                lastDate = item_r.getDate();
                if (currentDate.equals(item_r.getDate())) {
                    continuousCount++;
                }
                currentDate = NetworkUtil2.shiftDate(currentDate, -1);
            }
            info.setContinuousUse(continuousCount);
        }

        // 2.累计使用
        int accumulativeCount = infoFromServer.getAccumulativeUse() + dao.sumAccumulativeUse();
        info.setAccumulativeUse(accumulativeCount);

        // 3.总分数
        int integralCount = infoFromServer.getIntegralCount() + dao.sumIntegralCount();
        info.setIntegralCount(integralCount);

        // 4.总等级
        info.setLevel(LevelConfig.getLevelByIntegral(info.getIntegralCount()));

        // 5.距离下级还需 >0
        int integralLeft = LevelConfig.getIntegralForLevel(info.getLevel() + 1)
                - info.getIntegralCount();

        info.setIntegralToNext(integralLeft < 0 ? 0 : integralLeft);

        // The LevelInfo is saved before the push, so the local totals stay stored even when the
        // network call is skipped or fails.
        new LevelInfo.IntegralInfoDao(context).save(info);

        Logger.debug("IntegralHelper", "setIntegralReward 后总分"
                + info.getIntegralCount() + " 连续使用："
                + info.getContinuousUse() + ":累计使用:"
                + info.getAccumulativeUse());

        pushIntegralToServer(context, info.getIntegralCount(), info.getContinuousUse(), info.getAccumulativeUse());

    }

    public static synchronized void startNoopThread(Context context) {
        new Thread() {

            @Override
            public void run() {
            }

        }
                .start();
    }

    /**
     * 作业记录 积分记录
     */
    public static void recordAchievement(Context context, int integral, int type, String rewardType) {
        // The same Date instance supplies both the day used for the lookup and the record's date
        // and time fields, so they cannot fall on different days around midnight.
        Date date = new Date();
        List<IntegralItem> todayList = new IntegralItem.TaskRecordDao(context)
                .getByDateAndType(
                        NetworkUtil2.formatDate(date.getTime(), "yyyy-MM-dd"),
                        type);
        // Achievement-type records skip the once-per-day check, so they can be recorded several
        // times a day. Every other type is recorded only if none of that type exists for today.
        if (todayList == null || (todayList != null && todayList.size() < 1) || type == DynamicType.ACHIEVEMENT.getCode() //允许多次获取的成就动态
                ) {
            IntegralItem item = new IntegralItem();
            item.setDate(NetworkUtil2.formatDate(date.getTime(), "yyyy-MM-dd"));
            item.setTime(NetworkUtil2.formatDate(date.getTime(), "HH:mm"));
            item.setIntegral(integral);
            item.setType(type);
            item.setRemark(rewardType);
            new IntegralItem.TaskRecordDao(context).insert(item);
            // Only a newly inserted complete-today-plan record also adds an achievement, so a
            // repeat on the same day adds none.
            if (DynamicType.COMPLETE_TODAY_PLAN.getCode() == type) {//成就:成功制定一次计划
                AchievementHelper.addAchievement(context, 1);
            }

        }

    }

    /**
     * 作业记录充当 连续使用
     */
    public static int countContinuousDays(Context context) {
        // Counts the run of consecutive days before today, matching distinct dates in list order
        // and stopping at the first gap. lastDate starts at today, so leading records dated today
        // are skipped. For example, records for today, yesterday and two days ago give 2, while
        // records for today and two days ago give 0.
        List<IntegralItem> list = new IntegralItem.TaskRecordDao(context)
                .getAll();
        int continuousCount = 0;
        if (list != null && list.size() > 0) {
            String currentDate = NetworkUtil2.formatDate(
                    new Date().getTime(), "yyyy-MM-dd");
            String lastDate = currentDate;
            currentDate = NetworkUtil2.shiftDate(currentDate,-1);//从昨天开始回溯
            Iterator<IntegralItem> iter = list.iterator();
            while (iter.hasNext()) {
                IntegralItem item_r = iter.next();
                if (lastDate != null && lastDate.equals(item_r.getDate())) {
                    continue;
                }
                lastDate = item_r.getDate();
                if(currentDate.equals(item_r.getDate())){
                    continuousCount++;
                }else{
                    break;//跳出赶紧
                }
                currentDate = NetworkUtil2.shiftDate(currentDate, -1);
            }
        }
        return continuousCount;
    }

    public static void recordContinuousUse(Context context) {
        Date date = new Date();
        // 连续使用积分记录唯一性限制，只准有一次
        List<IntegralItem> todayList = new IntegralItem.TaskRecordDao(context)
                .getByDateAndType(
                        NetworkUtil2.formatDate(date.getTime(), "yyyy-MM-dd"),
                        DynamicType.CONTINUOUS_USE.getCode());
        Logger.error(
                "IntegralHelper",
                todayList
                        + "--todayList--"
                        + (todayList != null ? todayList.size() : 0));
        // The reward uses the run before today. For example, a run of 2 gives (2 + 1) * 3 = 9
        // points, a run of 6 gives 21, and any run of 7 or more is capped at 21.
        if (todayList == null || (todayList != null && todayList.size() < 1)) {
            int continuousCount = countContinuousDays(context);
            IntegralItem item = new IntegralItem();
            item.setDate(NetworkUtil2.formatDate(date.getTime(), "yyyy-MM-dd"));
            item.setTime(NetworkUtil2.formatDate(date.getTime(), "HH:mm"));
            if(continuousCount<7){
                item.setIntegral((continuousCount + 1) * 3);//奖励随连续使用天数递增
            }
            else{//超量奖励
                item.setIntegral(21);//时间段7天以上，一次性奖励21分
            }

            Logger.debug(
                    "IntegralHelper",
                    "计算前连续使用天:"
                            + continuousCount
                            + "今天奖励多少分：" + item.getIntegral());
            item.setType(DynamicType.CONTINUOUS_USE.getCode());
            item.setRemark(DynamicType.CONTINUOUS_USE.getDescription());
            new IntegralItem.TaskRecordDao(context).insert(item);
            startNoopThread(context);
        }

    }

    /**
     * 请求服务器发放升级奖励积分
     */
    public static void pushUpgradeIntegral(Context context, String version) {
        // The version name is sent as its own parameter. The device id is wrapped in a JSON string
        // under "integralReqStr".
        if (NetworkUtil2.isConnected(context)) {// 网络OK

            Logger.debug("IntegralHelper",
                    AppConfig.getBaseUrl() + ", 请求json:");
            JSONObject object = new JSONObject();
            try {
                object.put("deviceId", UserSession.getSessionId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpClient client = SOSApplication.getAppDataHolder();
            RequestParams params = new RequestParams("version",
                    version);
            params.put("integralReqStr", object + "");
            client.postParams(context, AppConfig.getUpgradeIntegralUrl(), params,
                    new ResponseHandler2() {

                        @Override
                        public boolean isDemo() {
                            return false;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseBody, Throwable error) {
                            Logger.error("IntegralHelper",
                                    "pushDataToServer网络请求返回值:" +
                                            statusCode
                            );

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String responseBody) {
                            // 积分添加成功以后，
                            Logger.debug("IntegralHelper",
                                    "pushDataToServer网络请求返回值:" +
                                            responseBody
                            );
                            // The key includes the version, so each version gets its own marker.
                            // The marker is written only after a successful response.
                            getPreferences(context).edit().putString("UPGRADE_ADD_INTEGRAL"+version,
                                    "true").commit();//每个版本奖励一次

                        }

                    });

        }
    }

}
