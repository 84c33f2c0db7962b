/*
 * Forwards the achievement HTTP result to the activity in its activity field: a success body goes
 * to handleResponse, and a failure is logged under that activity's tag with its stack trace.
 */
package com.talnodex.userdefined.myachievement;

import com.talnodex.log.Logger;
import com.talnodex.http.TalnodexHttpResponseHandler;

import org.apache.http.Header;

class AchievementRequestCallback extends TalnodexHttpResponseHandler {
    /**
     * Must be set before a response arrives, because both callbacks dereference it.
     */
    AchievementActivity activity;

    AchievementRequestCallback() {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        activity.handleResponse(responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Logger.error(activity.tag, "requestAchievement fail");
        throwable.printStackTrace();
    }
}
