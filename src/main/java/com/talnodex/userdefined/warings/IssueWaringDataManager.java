/*
 * Writes warning issues and their replies into two local database tables through the shared
 * DbHelper instance, and logs each attempt with its result.
 */
package com.talnodex.userdefined.warings;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.log.Logger;
import com.talnodex.util.storage.DbHelper;

public class IssueWaringDataManager
{

    private DbHelper dbHelper;

    public IssueWaringDataManager(Context context) {
        dbHelper = DbHelper.getInstance(context);
    }

    /**
     * Inserts one issue row and returns the row id from DbHelper.insert, or -1 when the values are
     * null and nothing is written.
     */
    public long insertIssue(ContentValues contentValues) {
        long i = -1;
        Logger.log("IssueWaringDataManager", "insertData beign");
        if (contentValues != null)
        {
            i = dbHelper.insert("ixnofen_issue_waring_tb", null, contentValues);
            Logger.log("IssueWaringDataManager", "insertData beign result i = " + i);
        }
        return i;
    }

    /**
     * Follows the same flow as insertIssue but writes to the reply table; null values return -1
     * without touching the database.
     */
    public long insertReply(ContentValues contentValues) {
        long i = -1;
        Logger.log("IssueWaringDataManager", "insertData beign");
        if (contentValues == null || contentValues == null)
            return i;
        i = dbHelper.insert("ixnofen_issue_waring_reply_tb", null, contentValues);
        Logger.log("IssueWaringDataManager", "insertData beign result i = " + i);
        return i;

    }
}
