/*
 * Keeps the achievement data in the local database and tells one static listener when it changes.
 * loadAchievements posts the device id to the achievement URL and writes each returned row into
 * v40_achievement_info. It reports the outcome to the listener and, when given one, to a
 * SyncCallback. addAchievement counts a module locally and logs it in a history table, while
 * queryAchievements turns a select into AchievementItem objects. showLevelUp and
 * showAchievementDialog start AchievementDialogActivity with extras. The listener and attached
 * screen are static, shared by every caller, and each setListener or attach call replaces the
 * previous one.
 */
package com.talnodex.userdefined.myachievement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.RequestParams;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.sales.R;
import com.talnodex.sync.SyncCallback;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's achievements, medals and level (rows of v40_achievement_info): fetching them from
 * the server, counting them up, reading them, and showing one in AchievementDialogActivity.
 */
public class AchievementHelper {

    /** Module id of the level, shown when the level goes up. */
    public static final int MODULE_LEVEL = 1004;

    /** Told when the achievements were (re)loaded or a module changed. */
    public interface AchievementHelperListener {
        /**
         * In this class filePath is always null. type is 0 from addAchievement and the new level
         * from showLevelUp.
         */
        void onTaskFinished(int taskId, String filePath, int type);

        /**
         * Receives false when the request failed, the result was not "0", data was missing, or a
         * row could not be parsed.
         */
        void onDataLoaded(boolean isSuccessGet);
    }

    /**
     * Only one listener at a time; null stops all callbacks.
     */
    private static AchievementHelperListener listener;
    /**
     * Held weakly so a closed screen is not kept in memory by this static field.
     */
    private static WeakReference<Activity> attached;

    public static void setListener(AchievementHelperListener l) {
        listener = l;
    }

    /** The screen that shows the achievements; the level-up dialog opens over it while it lives. */
    public static void attach(Activity activity) {
        attached = new WeakReference<Activity>(activity);
    }

    /** Fetches the user's medals and achievements from the server into v40_achievement_info; the listener reloads them. */
    public static void loadAchievements(Context context, DbHelper helper) {
        loadAchievements(context, helper, null, null);
    }

    /** Same, and reports the step to the startup sync under syncName. */
    public static void loadAchievements(Context context, final DbHelper helper, final SyncCallback callback, final String syncName) {
        // If put throws, the request still goes out, without the device id.
        JSONObject query = new JSONObject();
        try {
            query.put("deviceId", UserSession.getDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SOSApplication.getAppDataHolder().post(context, AppConfig.getAchievementUrl(),
                new RequestParams("integralReqStr", query.toString()), new TalnodexHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // stored becomes true only for result "0" with a data array. A JSONException
                // midway reports failure, though rows written before it stay stored.
                boolean stored = false;
                try {
                    JSONObject answer = new JSONObject(responseString);
                    JSONArray rows = answer.optJSONArray("data");
                    stored = "0".equals(answer.optString("result")) && rows != null;
                    // Testing stored in the loop condition means a rejected answer writes nothing.
                    for (int i = 0; stored && i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // Synced rows get showflag '1', unlike the hidden '0' rows made by
                        // addAchievement. A row without module_id makes getInt throw, which ends
                        // the loop.
                        helper.execSQL("insert or replace into v40_achievement_info (module_id,module_title,module_description,counts,unit,update_time,showflag)"
                                + " values (?,?,?,?,?,?,'1')", new Object[]{row.getInt("module_id"), row.optString("module_title"),
                                row.optString("module_description"), row.optInt("counts"), row.optString("unit"), String.valueOf(System.currentTimeMillis())});
                    }
                } catch (JSONException e) {
                    stored = false;
                    e.printStackTrace();
                }
                loaded(stored);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loaded(false);
            }

            // The listener field is read when the answer arrives, so whichever listener is
            // registered then is told.
            private void loaded(boolean success) {
                if (listener != null) {
                    listener.onDataLoaded(success);
                }
                if (callback != null) {
                    callback.SyncResult(success, syncName);
                }
            }
        });
    }

    /** The rows that sql selects (module_id, module_title, module_description, counts, ..., unit). */
    public static List<AchievementItem> queryAchievements(DbHelper helper, String sql) {
        // The result is an empty list, never null, when no cursor comes back.
        List<AchievementItem> list = new ArrayList<AchievementItem>();
        // sql must select the five columns read below by name; getColumnIndex returns -1 for one
        // that is absent.
        Cursor cursor = helper.rawQuery(sql, null);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                AchievementItem item = new AchievementItem();
                item.setModuleId(cursor.getInt(cursor.getColumnIndex("module_id")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("module_title")));
                item.setDescription(cursor.getString(cursor.getColumnIndex("module_description")));
                item.setCounts(cursor.getInt(cursor.getColumnIndex("counts")));
                item.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                list.add(item);
            }
        } finally {
            // The finally block closes the cursor even when a read throws.
            cursor.close();
        }
        return list;
    }

    /** Counts one more of the module; a module not stored yet is kept hidden until it is synced. */
    public static void addAchievement(Context context, int moduleId) {
        DbHelper helper = DbHelper.getInstance(context);
        String now = String.valueOf(System.currentTimeMillis());
        Cursor cursor = helper.rawQuery("select counts from v40_achievement_info where module_id=?",
                new String[]{String.valueOf(moduleId)});
        boolean exists = false;
        if (cursor != null) {
            // Only existence is checked; the stored count is not read.
            exists = cursor.moveToFirst();
            cursor.close();
        }
        if (exists) {
            // ifnull treats a NULL count as 0, so the first increment gives 1.
            helper.execSQL("update v40_achievement_info set counts=ifnull(counts,0)+1,update_time=? where module_id=?",
                    new Object[]{now, moduleId});
        } else {
            // The new row holds only id, count 1, time and showflag '0'; title and description
            // stay unset.
            helper.execSQL("insert into v40_achievement_info (module_id,counts,update_time,showflag) values (?,1,?,'0')",
                    new Object[]{moduleId, now});
        }
        // Each call adds a history row, in either branch.
        helper.execSQL("insert into v40_achievement_history_info (module_id,update_time) values (?,?)",
                new Object[]{moduleId, now});
        if (listener != null) {
            listener.onTaskFinished(moduleId, null, 0);
        }
    }

    /** Stored data behind the achievements changed; the listener reloads them. */
    public static void updateAchievement(Context context) {
        if (listener != null) {
            listener.onDataLoaded(true);
        }
    }

    /** Shows the new level, e.g. levelName "学徒" for level 2. */
    public static void showLevelUp(Context context, String levelName, int level) {
        // The attached screen, while alive and not finishing, is preferred as the launch context
        // over the one passed in.
        Activity screen = attached == null ? null : attached.get();
        if (screen != null && !screen.isFinishing()) {
            context = screen;
        }
        Intent intent = new Intent(context, AchievementDialogActivity.class);
        intent.putExtra("moduleId", MODULE_LEVEL);
        intent.putExtra("title", "星途等级");
        intent.putExtra("description", "Lv" + level);
        intent.putExtra("countsText", levelName);
        // Starting an activity from a non-activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (listener != null) {
            // The listener hears MODULE_LEVEL with the level as type, after the dialog is started.
            listener.onTaskFinished(MODULE_LEVEL, null, level);
        }
    }

    /** Shows one module with its stored description. */
    public static void showAchievementDialog(Activity activity, int moduleId, String title, int credit, String countsText) {
        // Stays "" when the module has no row or a null description.
        String description = "";
        Cursor cursor = DbHelper.getInstance(activity).rawQuery(
                "select module_description from v40_achievement_info where module_id=?",
                new String[]{String.valueOf(moduleId)});
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                description = cursor.getString(0);
            }
            cursor.close();
        }
        Intent intent = new Intent(activity, AchievementDialogActivity.class);
        intent.putExtra("moduleId", moduleId);
        intent.putExtra("credit", credit);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("countsText", countsText);
        activity.startActivity(intent);
    }

    /** The module's icon; every module uses the app icon. */
    public static Drawable getIcon(Context context, int moduleId, boolean large) {
        return ContextCompat.getDrawable(context, R.drawable.ic_launcher);
    }
}
