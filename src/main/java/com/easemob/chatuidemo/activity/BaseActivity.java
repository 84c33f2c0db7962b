package com.easemob.chatuidemo.activity;

import android.view.View;

import com.talnodex.activity.UserTrackActivity;

/**
 * Base of the chat screens: page tracking from UserTrackActivity, and the title bar's back button.
 */
public class BaseActivity extends UserTrackActivity {

    /** The back button of the title bar (android:onClick="back"). */
    public void back(View view) {
        finish();
    }
}
