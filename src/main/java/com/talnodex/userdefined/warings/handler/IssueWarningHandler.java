package com.talnodex.userdefined.warings.handler;

import android.content.Context;

import com.talnodex.userdefined.warings.PushReceiveDataTool;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;

/**
 * Stores the warnings of a sync answer: each entry of its "data" array is a warning or a reply,
 * written like a pushed one.
 */
public class IssueWarningHandler {

    private Context context;

    public IssueWarningHandler(Context context) {
        this.context = context;
    }

    public void handleData(JsonObject2 json) {
        if (json == null || !json.has("data") || json.isNull("data")) {
            return;
        }
        JsonArray rows = json.getJsonArray("data");
        PushReceiveDataTool tool = new PushReceiveDataTool(context);
        for (int i = 0; i < rows.length(); i++) {
            tool.insertData(rows.getJsonObject(i).toString());
        }
    }
}
