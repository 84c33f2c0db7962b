/*
 * Reads, writes and announces operator activity records kept in a single database table reached
 * through DbOperator. Paged reads go through getOperRecordsByPage, which advances a shared page
 * counter and passes the resulting list to the registered listener inside a Message. Other reads
 * return whole lists filtered by status, by age in days, or both, always newest first by
 * createtime. Writes insert from a MyOperatorRecord, update status by records id, or delete by row
 * id; an update that sets the failed status also sends a tips broadcast. sendInfoToIMGroup runs
 * several cached per-user checks before broadcasting a message intent.
 */
package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.handler.ModuleManager;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.List;

public class MyOperatorRecordHandler {

    private static final String TAG = "MyOperatorRecordHandler";

    /**
     * Action of the intent broadcast at the end of sendInfoToIMGroup.
     */
    private static final String OPERATE_RECORD_ACTION = "ixnofen.intent.action.OPERATE_RECORD";

    public static final int QUERY_RECORDS_DB = 0x100010;

    /**
     * Values kept in the status column; within this class only STATUS_FAILD is tested, in
     * updateOperRecords, to decide whether to send the tips broadcast.
     */
    public static final String STATUS_SUCCESS = "0";
    public static final String STATUS_FAILD = "1";
    public static final String STATUS_OFFLINE = "-1";

    private DbOperator db = null;

    /**
     * Last page handed out by getOperRecordsByPage; starting at 0 makes the first call load page
     * 1, and nothing here resets it, so paging restarts from the newest rows only with a new
     * instance.
     */
    private int pageNo = 0;

    private Context context;

    /**
     * Receiver of paged results; while it is null, pages are still read and the counter still
     * advances, but the lists are dropped.
     */
    private BaseHandler.IHandlerListener mHandlerListener;


    public MyOperatorRecordHandler(Context context) {
        this.context = context;
        db = DbOperator.getInstance(context);
    }

    public void setmHandlerListener(BaseHandler.IHandlerListener mHandlerListener) {
        this.mHandlerListener = mHandlerListener;
    }

    /**
     * The counter is incremented before the query, so each call returns the next ten rows; the
     * listener gets what = 1 and the list in obj, and an empty list means the end of the table has
     * been passed.
     */
    public void getOperRecordsByPage() {
        pageNo++;

        Message msg = new Message();
        msg.what = 1;
        msg.obj = queryOperRecordsByPage(pageNo);

        if (mHandlerListener != null) {
            mHandlerListener.onHandlerListener(msg);
        }
    }


    /**
     * Page size is fixed at 10 and the offset is (pageNo - 1) * 10, so pageNo 3 gives "limit 10
     * offset 20", the 21st to 30th newest rows by createtime.
     */
    private List<MyOperatorRecord> queryOperRecordsByPage(int pageNo) {
        List<MyOperatorRecord> list = new ArrayList<MyOperatorRecord>();
        String sql = "select * from " + OperaotrRecord.TABLENAME + " order by " + OperaotrRecord.COLNUM_CREATETIME + " desc" + " limit " + 10 + " offset " + (pageNo - 1) * 10;
        Cursor cursor = db.query(sql);
        while (cursor.moveToNext()) {
            MyOperatorRecord vo = new MyOperatorRecord();
            // Each field is read by column name through getColumnIndex, so these names have to
            // match the table's columns exactly; every value is read as a string.
            vo.setId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_ID)));
            vo.setContent(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CONTENT)));
            vo.setCreatetime(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CREATETIME)));
            vo.setStatus(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_STATUS)));
            vo.setType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_TYPE)));
            vo.setRecordsId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_RECORDSID)));
            vo.setRequestData(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REQUESTDATA)));
            vo.setReason(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REASON)));
            vo.setFunctionType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_FUNCTION)));
            list.add(vo);
        }
        if (cursor != null)
            cursor.close();
        return list;
    }

    /**
     * Counts every row whatever its status; with ten rows per page, 25 rows mean pages 1 to 3, and
     * the fourth call to getOperRecordsByPage returns an empty list.
     */
    public int getOperCount() {
        String sql = "select count(*) from " + OperaotrRecord.TABLENAME;
        return db.getCounts(sql);
    }

    public List<MyOperatorRecord> queryOperRecords() {
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords begin");
        List<MyOperatorRecord> list = new ArrayList<MyOperatorRecord>();
        // No selection and no limit, so the whole table is loaded at once; a null cursor leaves
        // the list empty.
        Cursor cursor = db.query(OperaotrRecord.TABLENAME, null, null, null, null, null, OperaotrRecord.COLNUM_CREATETIME + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyOperatorRecord vo = new MyOperatorRecord();
                vo.setId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_ID)));
                vo.setContent(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CONTENT)));
                vo.setCreatetime(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CREATETIME)));
                vo.setStatus(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_STATUS)));
                vo.setType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_TYPE)));
                vo.setRecordsId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_RECORDSID)));
                vo.setRequestData(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REQUESTDATA)));
                vo.setReason(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REASON)));
                vo.setFunctionType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_FUNCTION)));
                list.add(vo);
            }
            cursor.close();
        }
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords end list = " + list.size());
        return list;
    }

    public List<MyOperatorRecord> queryOperRecords(String state) {
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords begin");
        List<MyOperatorRecord> list = new ArrayList<MyOperatorRecord>();
        // The status is bound as a selection argument, so it is matched as a literal value, for
        // example STATUS_OFFLINE.
        Cursor cursor = db.query(OperaotrRecord.TABLENAME, null, OperaotrRecord.COLNUM_STATUS + " =? ", new String[]{state}, null, null, OperaotrRecord.COLNUM_CREATETIME + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyOperatorRecord vo = new MyOperatorRecord();
                vo.setId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_ID)));
                vo.setContent(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CONTENT)));
                vo.setCreatetime(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CREATETIME)));
                vo.setStatus(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_STATUS)));
                vo.setType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_TYPE)));
                vo.setRecordsId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_RECORDSID)));
                vo.setRequestData(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REQUESTDATA)));
                vo.setReason(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REASON)));
                vo.setFunctionType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_FUNCTION)));
                list.add(vo);
            }
            cursor.close();
        }
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords end list = " + list.size());
        return list;
    }

    public List<MyOperatorRecord> queryOperRecords(int days) {
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords begin");
        List<MyOperatorRecord> list = new ArrayList<MyOperatorRecord>();
        // Keeps rows strictly newer than the cutoff; with days = 7 the cutoff is the getTodayMills
        // value minus 604,800,000 ms, so createtime has to be stored in the same millisecond units
        // for the comparison to work.
        Cursor cursor = db.query(OperaotrRecord.TABLENAME, null, OperaotrRecord.COLNUM_CREATETIME + " >?", new String[]{String.valueOf(getMillsBeforeDay(days))}, null, null, OperaotrRecord.COLNUM_CREATETIME + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyOperatorRecord vo = new MyOperatorRecord();
                vo.setId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_ID)));
                vo.setContent(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CONTENT)));
                vo.setCreatetime(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CREATETIME)));
                vo.setStatus(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_STATUS)));
                vo.setType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_TYPE)));
                vo.setRecordsId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_RECORDSID)));
                vo.setRequestData(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REQUESTDATA)));
                vo.setReason(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REASON)));
                vo.setFunctionType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_FUNCTION)));
                list.add(vo);
            }
            cursor.close();
        }
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords end list = " + list.size());
        return list;
    }

    public List<MyOperatorRecord> queryOperRecords(int days, String state) {
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords begin");
        List<MyOperatorRecord> list = new ArrayList<MyOperatorRecord>();
        Cursor cursor = null;
        // Unlike the single-argument days version, a days value of 0 or less drops the time
        // condition here and filters by status alone.
        if (days > 0) {
            cursor = db.query(OperaotrRecord.TABLENAME, null, OperaotrRecord.COLNUM_CREATETIME + " >? and " + OperaotrRecord.COLNUM_STATUS + " =? ", new String[]{String.valueOf(getMillsBeforeDay(days)), state}, null, null, OperaotrRecord.COLNUM_CREATETIME + " desc");

        } else {
            cursor = db.query(OperaotrRecord.TABLENAME, null, OperaotrRecord.COLNUM_STATUS + " =? ", new String[]{state}, null, null, OperaotrRecord.COLNUM_CREATETIME + " desc");
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyOperatorRecord vo = new MyOperatorRecord();
                vo.setId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_ID)));
                vo.setContent(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CONTENT)));
                vo.setCreatetime(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_CREATETIME)));
                vo.setStatus(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_STATUS)));
                vo.setType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_TYPE)));
                vo.setRecordsId(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_RECORDSID)));
                vo.setRequestData(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REQUESTDATA)));
                vo.setReason(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_REASON)));
                vo.setFunctionType(cursor.getString(cursor.getColumnIndex(OperaotrRecord.COLNUM_FUNCTION)));
                list.add(vo);
            }
            cursor.close();
        }
        LogApi.getInstance("talnodex/log/").info(TAG, "queryOperRecords end list = " + list.size());
        return list;
    }

    /**
     * True when at least one row has createtime strictly below the cutoff for the given days; only
     * the row count is used, and no fields are read.
     */
    public boolean isHaveBeforeData(int days) {
        boolean isHave = false;
        String mills = String.valueOf(getMillsBeforeDay(days));
        Cursor cursor = db.query(OperaotrRecord.TABLENAME, null, OperaotrRecord.COLNUM_CREATETIME + " <?", new String[]{mills}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isHave = true;
            }
            cursor.close();
        }
        return isHave;
    }


    /**
     * Returns the insertSql result unchanged; id, status and reason are not put by TransVo, so
     * they are not written by this insert.
     */
    public long insertOperRecords(MyOperatorRecord vo) {
        return db.insertSql(OperaotrRecord.TABLENAME, null, TransVo(vo));
    }

    /**
     * The id argument is matched against the recordsId column, not the id column that delete uses.
     * The broadcast fires only when at least one row changed and status equals "1"; because of the
     * short-circuit, a null status throws only after a row changed, and that exception is caught
     * and logged, like any failure of the update.
     */
    public void updateOperRecords(String id, String status, String reason) {
        ContentValues cv = new ContentValues();
        cv.put(OperaotrRecord.COLNUM_STATUS, status);
        cv.put(OperaotrRecord.COLNUM_REASON, reason);
        try {
            int success = db.updateSql(OperaotrRecord.TABLENAME, cv, OperaotrRecord.COLNUM_RECORDSID + "=?", new String[]{id});
            if (success != 0 && status.equals(STATUS_FAILD)) {
                sendTipsBroadcast();
            }
        } catch (Exception e) {
            LogApi.getInstance("talnodex/log/").debug(TAG, "updateOperRecords e = " + e.toString());
        }

    }

    /**
     * Sent with a fixed action and tips = true; nothing in this class sends a false value.
     */
    private void sendTipsBroadcast() {
        Intent intent = new Intent("com.ixnofen.NOTICE_MAIN_LEFT_TIPS");
        intent.putExtra("tips", true);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes by the id column, unlike the two update methods, which select rows by recordsId;
     * true when one or more rows were removed.
     */
    public boolean delete(String id) {
        int success = db.deleteSql(OperaotrRecord.TABLENAME, OperaotrRecord.COLNUM_ID + "=?", new String[]{id});
        return success > 0;
    }

    /**
     * Changes status only, leaving reason untouched, sends no broadcast, and, unlike
     * updateOperRecords, lets database exceptions reach the caller.
     */
    public boolean updateOperRecordsById(String recordsId, String status) {
        ContentValues cv = new ContentValues();
        cv.put(OperaotrRecord.COLNUM_STATUS, status);
        int success = db.updateSql(OperaotrRecord.TABLENAME, cv, OperaotrRecord.COLNUM_RECORDSID + "=?", new String[]{recordsId});
        return success > 0;
    }


    /**
     * Builds the insert values from the record's getters; a field whose getter returns null is put
     * as a null value.
     */
    private ContentValues TransVo(MyOperatorRecord vo) {
        ContentValues cv = new ContentValues();
        cv.put(OperaotrRecord.COLNUM_TYPE, vo.getType());
        cv.put(OperaotrRecord.COLNUM_CONTENT, vo.getContent());
        cv.put(OperaotrRecord.COLNUM_CREATETIME, vo.getCreatetime());
        cv.put(OperaotrRecord.COLNUM_RECORDSID, vo.getRecordsId());
        cv.put(OperaotrRecord.COLNUM_REQUESTDATA, vo.getRequestData());
        cv.put(OperaotrRecord.COLNUM_FUNCTION, vo.getFunctionType());
        return cv;
    }

    /**
     * The cast to long before multiplying keeps the product from overflowing int: 30 days is
     * 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647. A negative days value moves the
     * cutoff after the base time.
     */
    private long getMillsBeforeDay(int days) {
        long mills = DeviceTools.getTodayMills();
        long differ = (long) days * 24 * 60 * 60 * 1000;
        mills = mills - differ;
        return mills;
    }

    /**
     * Returns without broadcasting in demo mode, for a null message, when the cached selfAuthType
     * is "2", or when the message's function type appears in either cached module id list; all
     * three cache keys are prefixed with the current user id, so the checks are per user.
     */
    public void sendInfoToIMGroup(IMMessageInfo messageInfo) {
        if (Config.isDemo() || messageInfo == null) {
            return;
        }
        String selfAuthType = SharedPreferenceTools.getInstance(context).getCache(PersistentSharedConfig.getUserId(context) + "_" + "selfAuthType");
        // The cached value is dereferenced directly, so a missing cache entry is not treated as
        // "not 2" by this code.
        if (selfAuthType.equals("2")) {
            return;
        }
        String circleNoDisplayModuleIds = SharedPreferenceTools.getInstance(context).getCache(PersistentSharedConfig.getUserId(context) + "_" + "NoDisplayModulesId");
        // The no-display list is checked before the share list, but either match stops the
        // broadcast, so the order does not change the outcome.
        if (ModuleManager.containsId(circleNoDisplayModuleIds, messageInfo.getFunctionType())) {
            return;
        }
        String circleShareModuleIds = SharedPreferenceTools.getInstance(context).getCache(PersistentSharedConfig.getUserId(context) + "_" + "ModulesId");
        if (ModuleManager.containsId(circleShareModuleIds, messageInfo.getFunctionType())) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(OPERATE_RECORD_ACTION);
        // The whole IMMessageInfo object is attached as an extra, which requires a putExtra
        // overload that accepts its type.
        intent.putExtra("message", messageInfo);
        context.sendBroadcast(intent);
    }

    /**
     * Holds the table and column names used by every query and write above; renaming a constant
     * here changes the SQL in every method, so it has to keep matching the real schema.
     */
    public class OperaotrRecord {
        public static final String TABLENAME = "ixnofen_my_records";

        // ColumnName
        public static final String COLNUM_ID = "id";
        public static final String COLNUM_TYPE = "type";
        public static final String COLNUM_CONTENT = "content";
        public static final String COLNUM_CREATETIME = "createtime";
        public static final String COLNUM_STATUS = "status";
        public static final String COLNUM_RECORDSID = "recordsId";
        public static final String COLNUM_REQUESTDATA = "requestData";
        public static final String COLNUM_REASON = "reason";
        public static final String COLNUM_FUNCTION = "functionType";

    }
}
