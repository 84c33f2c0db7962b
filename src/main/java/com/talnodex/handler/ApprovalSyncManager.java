/*
 * Applies incremental approval data from a server result to the local database, then passes the
 * whole result on to ApprovalResultHandler on a new thread. The "examine" and "examineFlow"
 * sections are each read from their "data" array. Each record becomes a ContentValues whose keys
 * are mapped to column names through DbFieldMapper. The records are upserted by their "code"
 * column into one table per section inside a single transaction. The sync time under
 * "syncApprovalInfo" moves forward only after examine rows were written, and only if the server
 * sent a lastUpdateTime.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.log.Logger;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbFieldMapper;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApprovalSyncManager {
    private Context context;

    public ApprovalSyncManager(Context context) {
        super();
        this.context = context;
    }

    // 处理审批的增量返回的数据。
    public void handleApprovalResult(final JsonObject2 result) {
        Logger.info("Approve", "审批增量更新返回的数据:" + result.toString());
        if (result.has("examine")) {

            JsonObject2 examine;
            try {
                examine = result.getJsonObject("examine");

                // Parsing and saving share one try block, so if saveRecords throws, control jumps
                // to the catch and the sync time below is not advanced.
                List<ContentValues> contentValuesList = parseRecords(
                        examine, "v40_apply_info");
                saveRecords(contentValuesList, "v40_apply_info");

                // An empty batch leaves the stored time unchanged, so the next request asks again
                // from the same point.
                if (!examine.isNull("lastUpdateTime")
                        && contentValuesList.size() > 0) {
                    String lastUpdateTime = examine.get("lastUpdateTime").toString();
                    Logger.info("Approve", "审批增量更新返回数据，变更lastUpdateTime="
                            + lastUpdateTime);
                    new SyncTimeStore(context).saveLastUpdateTime(lastUpdateTime,
                            "syncApprovalInfo");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This section has its own try block, so a failure while handling "examine" does not stop
        // the flow records from being written.
        if (result.has("examineFlow")) {
            try {
                List<ContentValues> contentValuesList = parseRecords(
                        result.getJsonObject("examineFlow"),
                        "v40_apply_process_info");
                saveRecords(contentValuesList,
                        "v40_apply_process_info");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both table writes above are synchronous and have finished before this thread starts; it
        // receives the same result object that was just parsed.
        new Thread() {

            @Override
            public void run() {
                ApprovalResultHandler approval = new ApprovalResultHandler(context);
                approval.handle(result);
            }
        }.start();

    }

    // 增量数据保存到本地数据库
    private void saveRecords(List<ContentValues> list, String tablename) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        dbHelper.beginTransaction();
        String key = "";
        try {
            // 批量操作
            for (int i = 0; i < list.size(); i++) {
                ContentValues contentValues = list.get(i);
                key = contentValues.getAsString("code");
                // This is an upsert keyed on code: for example, a record with code "A1" updates
                // the existing row where code=A1, otherwise it is inserted as a new row.
                if (rowExists(dbHelper, key, tablename)) {
                    int res = dbHelper.update(
                            tablename,
                            contentValues, "code=?", new String[] {
                                key
                            });
                    Logger.info("Approve", "审批表跟新数据:"
                            + res);

                } else {
                    long res = dbHelper.insert(tablename,
                            null, list.get(i));
                    Logger.info("Approve", "审批表插入数据:"
                            + res);
                }
            }

            // Marked successful only when every row was written; otherwise the whole batch rolls
            // back.
            dbHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("Approve", "批量插入发生错误:" + e.getMessage());
            // The exception is wrapped and rethrown so the caller's catch skips the sync-time
            // update; setTransactionSuccessful was not reached, so endTransaction rolls the whole
            // batch back.
            throw new RuntimeException(e);
        } finally {
            dbHelper.endTransaction();
        }
    }

    /**
     * 查询当前数据库中是否有该条记录
     */
    private boolean rowExists(DbHelper dbHelper, String key, String tablename) {
        // 单引号转义，防止code中的引号破坏SQL
        String sql = "select count(*) from " + tablename + " where code='"
                + String.valueOf(key).replace("'", "''") + "'";
        int count = dbHelper.queryCount(sql);
        if (count != 0) {
            return true;
        } else {
            return false;
        }
    }

    // 处理中间数据
    private List<ContentValues> parseRecords(JsonObject2 object, String tableName)
            throws JsonException {
        List<ContentValues> list = new ArrayList<ContentValues>();
        // A missing or null "data" entry gives an empty list, so saveRecords writes nothing and
        // the sync time is not moved.
        if (!object.isNull("data")) {
            JsonArray contacts = object.getJsonArray("data");
            for (int i = 0; i < contacts.length(); i++) {
                ContentValues contact = toContentValues(tableName,
                        contacts.getJsonObject(i));
                list.add(contact);
            }
        }

        return list;

    }

    // json数据转成contentValues
    private ContentValues toContentValues(String tableName, JsonObject2 object) {
        ContentValues contentValues = new ContentValues();
        Iterator itr = object.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            try {
                String field = DbFieldMapper.getInstance().getColumnName(tableName, key);
                // JSON keys with no mapped column (a null or empty name) are dropped, and every
                // stored value becomes its toString text.
                if (field == null || "".equals(field))
                    continue;
                contentValues.put(field, object.getValue(key).toString());
            } catch (JsonException e) {

                // A key whose value cannot be read is logged and skipped, and the rest of the
                // record is still built.
                e.printStackTrace();
            }
        }
        return contentValues;
    }

}
