package com.talnodex.userdefined.warings.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.userdefined.warings.PushReceiveDataTool;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;

/**
 * Stores the warnings of a sync answer: each entry of its "data" array is a warning or a reply,
 * written like a pushed one; a warning the caller sent ("warning" and its "receivers" as table rows)
 * is kept once, as the device that sent it keeps it.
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
            JsonObject2 row = rows.getJsonObject(i);
            if (row.has("receivers")) {
                keepSent(row);
            } else {
                tool.insertData(row.toString());
            }
        }
    }

    private void keepSent(JsonObject2 row) {
        DbOperator db = DbOperator.getInstance(context);
        JsonObject2 warning = row.getJsonObject("warning");
        Cursor c = db.query("ixnofen_issue_waring_tb", new String[]{"codeId"}, "codeId=?", new String[]{warning.getString("codeId")}, null, null, null);
        boolean kept = c.getCount() > 0;
        c.close();
        if (!kept) {
            db.insertSql("ixnofen_issue_waring_tb", null, values(warning));
            JsonArray receivers = row.getJsonArray("receivers");
            for (int i = 0; i < receivers.length(); i++) {
                db.insertSql("ixnofen_issue_waring_reply_tb", null, values(receivers.getJsonObject(i)));
            }
        }
    }

    private static ContentValues values(JsonObject2 o) {
        ContentValues cv = new ContentValues();
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            cv.put(key, o.getString(key));
        }
        return cv;
    }
}
