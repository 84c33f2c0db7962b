package com.talnodex.userdefined.notice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the notices stored on the device (see NoticeLoader).
 */
public class LocalNoticeLoader extends NoticeLoader {

    public LocalNoticeLoader(Activity activity, Context context) {
        super(activity, context);
    }

    public ArrayList<HashMap<String, Object>> load() {
        return getPublizeData();
    }
}
