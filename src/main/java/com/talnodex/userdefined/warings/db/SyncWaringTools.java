package com.talnodex.userdefined.warings.db;

import android.content.Context;

import com.talnodex.userdefined.warings.handler.IssueWarningHandler;
import com.talnodex.util.json.JSONObject;

/**
 * Stores the rows of a warning or warning reply table sync.
 */
public class SyncWaringTools {

    private Context context;

    public SyncWaringTools(Context context) {
        this.context = context;
    }

    public void syncTab(JSONObject json) {
        new IssueWarningHandler(context).handleData(json);
    }
}
