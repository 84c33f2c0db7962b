/*
 * Base activity that adds user-tracking records. Back-key presses are logged through
 * UserTrackLogger, and checkCreateByNotification records a notification open at most once per
 * instance. Both use a page name that comes from an Intent extra or, failing that, from the
 * @NickName annotation on the concrete subclass.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;

/**
 * 功能：记录打开方式及返回键点击
 */
public abstract class UserTrackActivity extends FragmentActivity {
    public static String INTENT_USER_TRACK_PAGE_ID = "USER_TRACK_PAGE_ID";
    /**
     * Set after the first notification-open record, so later checks on the same instance return
     * false without logging again.
     */
    private boolean mTrackedNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 功能：是否由于通知引起Activity的显示
     *
     * @return true是，false不是
     */
    public boolean checkCreateByNotification() {
        if (mTrackedNotification) {
            return false;
        }

        // Needs the boolean extra CREATE_FROM_NOTIFICATION to be true; a missing extra counts as
        // false.
        if (getIntent() != null
                && getIntent().getBooleanExtra(
                "CREATE_FROM_NOTIFICATION", false)) {
            UserTrackLogger.recordNotificationOpen(getUserTrackPageName());
            mTrackedNotification = true;
            return true;
        }
        return false;
    }

    /**
     * 功能：返回页面名称
     *
     * @return 页面名
     */
    public String getUserTrackPageName() {
        // Example: UploadLogActivity opened without the extra has no Intent id, so its annotation
        // value "scrz" is returned. The result is null when there is neither a non-empty extra nor
        // an annotation.
        String userTrackId = getUserTrackPageIdFromIntent();
        if (TextUtils.isEmpty(userTrackId)) {
            Class<?> cls = this.getClass();
            if (cls.isAnnotationPresent(NickName.class)) {
                NickName ann = cls.getAnnotation(NickName.class);
                userTrackId = ann.value();
                if (null != userTrackId) {
                    return userTrackId;
                }
            }
        }
        return userTrackId;
    }

    /**
     * 功能：获取通过Intent传入的页面id
     *
     * @return 页面ID
     */
    protected final String getUserTrackPageIdFromIntent() {
        String userTrackId = null;
        // An extra that is present but empty is treated like a missing one and yields null.
        if (getIntent() != null
                && getIntent().hasExtra(INTENT_USER_TRACK_PAGE_ID)) {
            userTrackId = getIntent().getStringExtra(INTENT_USER_TRACK_PAGE_ID);
            if (!TextUtils.isEmpty(userTrackId)) {
                return userTrackId;
            }
        }
        return null;
    }

    /**
     * 功能：键盘事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is matched, so each back press is recorded once rather than again on
        // release; the event is always passed on to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    UserTrackLogger.recordTitleClick("KEY_BACK");
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
