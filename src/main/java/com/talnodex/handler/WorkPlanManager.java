/*
 * Stores and reads daily work plans, plan items, work location records and detail XML in local
 * SQLite tables, and reports results to a caller-supplied Handler as Message codes. Loading
 * methods run the date query on a background thread or after a table sync, and post the resulting
 * detail list to that handler. Starting work chains four steps: insert a start record, queue it
 * for offline upload, mark the plan with status "5", then notify the handler. The requestTag field
 * links uploadWorkRecords to the later onRequestSaved callback, which logs an operator record
 * under that label. Deleting plans posts the flagged codes to the server and drops the local rows
 * only after it answers with result "0".
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.util.DeviceTools;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.WorkPlan;
import com.talnodex.dao.WorkPlanDetail;
import com.talnodex.dao.WorkPlanItem;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.userdefined.upload.UpLoadControler;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

public class WorkPlanManager implements OfflineUploader.UploadListener {
    private Context context;
    /**
     * Receives every result Message this class posts; it is set only by the two-argument
     * constructor.
     */
    private Handler handler;
    /**
     * Writes the pending operator records logged when an offline upload request is saved.
     */
    public OperatorRecordDao operatorRecorder = null;
    /**
     * Label of the most recent upload; onRequestSaved reads whatever value it holds when that
     * callback fires.
     */
    public String requestTag = "";
    private DbHelper database;
    /**
     * Chooses the year and month that loadMonthAsync lays out.
     */
    private Calendar calendar;

    /**
     * Sets only context, database and operator recorder, so handler and calendar stay null here;
     * the handler-posting and month-loading methods need the two-argument constructor.
     */
    public WorkPlanManager(Context context) {
        this.context = context;
        database = DbHelper.getInstance(context);
        operatorRecorder = new OperatorRecordDao(context);
    }

    public WorkPlanManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        database = DbHelper.getInstance(context);
        calendar = Calendar.getInstance();
        operatorRecorder = new OperatorRecordDao(context);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Appends a row each time without checking for an existing code, so one code can end up with
     * several XML rows; create_time is stored as epoch milliseconds in text form.
     */
    public void saveDetailXml(String code, String itemCode, String type, String xmlContent) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("item_code", itemCode);
        values.put("type", type);
        values.put("create_time", new Date().getTime() + "");
        values.put("xml_content", xmlContent);
        database.insert("v30_bd_workplan_details_xml", null,
                values);
    }

    /**
     * Returns the xml_content of the first row matching the code, or an empty string when the
     * cursor is null or no row matches. The query has no ordering, so with duplicate codes the row
     * returned is whichever the database yields first.
     */
    public String loadDetailXml(String code) {
        Cursor cursor = database
                .query("v30_bd_workplan_details_xml", null, "code=?", new String[]{code},
                        null, null, null);
        String result;
        if (cursor != null) {
            result = "";
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("xml_content"));
            }
            cursor.close();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * code is written as both code and id.
     */
    public void saveWorkPlan(String planDate, String workDetailTemp, String category,
                             String code, String records) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("id", code);
        values.put("plan_date", planDate);
        values.put("category", category);
        values.put("work_detail_temp", workDetailTemp);
        values.put("records", records);
        database.insert("v30_bd_workplan", null,
                values);
    }

    /**
     * Removes every plan row whose records column equals the given value.
     */
    public void deleteWorkPlanByRecords(String records) {
        database.delete("v30_bd_workplan", "records=?", new String[]{records});
    }

    /**
     * A null or empty list returns at once and leaves the stored items alone; otherwise the whole
     * item table is cleared before the new items are inserted.
     */
    public void replacePlanItems(List<WorkPlanItem> items) {
        if ((items == null) || (items.size() <= 0)) {
            return;
        }
        // Clears all rows so the table ends up holding exactly the given list.
        database.delete("v30_bd_plan_item", null, null);
        int i = 0;
        while (i < items.size()) {
            WorkPlanItem item = items.get(i);
            ContentValues values = itemToValues(item);
            database.insert("v30_bd_plan_item", null,
                    values);
            i += 1;
        }
    }

    /**
     * Maps only code, name, new_content and work_content; the item's id is not written.
     */
    private ContentValues itemToValues(WorkPlanItem item) {
        ContentValues values = new ContentValues();
        values.put("code", item.getCode());
        values.put("name", item.getName());
        values.put("new_content", item.getNew_content());
        values.put("work_content", item.getWork_content());
        return values;
    }

    /**
     * Sends the codes of plans flagged for deletion; the local rows go only after the server
     * confirms, in DeleteResponseHandler.onSuccess. planDate is passed along but not put into the
     * payload.
     */
    public void uploadDeletedPlans(List<WorkPlanDetail> plans, String planDate) {
        String payload = buildDeletePayload(plans, planDate);
        SOSApplication.getHttpClient().post(context,
                AppConfig.getUrl("workplanDel"),
                new RequestParams("uplinkStr", payload),
                new WorkPlanManager.DeleteResponseHandler(plans));
    }

    /**
     * Deletes by code only those plans whose delete flag is set; unflagged entries in the list are
     * skipped.
     */
    private void deleteMarkedPlans(List<WorkPlanDetail> plans) {
        int i = 0;
        while (i < plans.size()) {
            if (plans.get(i).isDelFlag()) {
                database.delete("v30_bd_workplan", "code=?",
                        new String[]{plans.get(i).getCode()});
            }
            i += 1;
        }
    }

    /**
     * Builds an object with type "workplanDel" and a data object holding the device id and the
     * flagged codes. The codes go in as the JSON array's string form wrapped in single quotes, so
     * the server gets a quoted string rather than a nested array. A JsonException is printed and
     * whatever has been put so far is still returned.
     */
    private String buildDeletePayload(List<WorkPlanDetail> plans, String planDate) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            if (plans.get(i).isDelFlag()) {
                codes.add(plans.get(i).getCode());
            }
        }
        JsonObject2 payload = new JsonObject2();
        try {
            payload.put("type", "workplanDel");
            JsonObject2 data = new JsonObject2();
            data.put("deviceId", UserSession.getDeviceId(context));
            data.put("code", "'" + new JsonArray(codes) + "'");
            payload.put("data", data);
        } catch (JsonException exception) {
            exception.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * The order matters: the record id from the insert feeds the upload, and the handler is told
     * only after the plan's status is set to "5". The label is the work name plus a fixed suffix
     * and becomes the operator record's content.
     */
    public void startWorkLocation(WorkPlanDetail detail, Location location) {
        long recordId = saveWorkRecord(detail, location, true);
        String label = detail.getWorkName() + "-开始工作定位数据";
        uploadWorkRecords(recordId, label);
        updateWorkStatus(detail, "5");
        Message message = new Message();
        message.obj = detail;
        // 10002 carries the started detail back to the handler.
        message.what = 10002;
        handler.sendMessage(message);
    }

    /**
     * Setting requestTag before the upload starts lets the onRequestSaved callback tag its
     * operator record with this label.
     */
    public void uploadWorkRecords(long recordId, String label) {
        requestTag = label;
        // Serializes the stored work record row identified by recordId into the uplink string.
        String uplink = UpLoadControler.uploadString("ixnofen_workrecords_tb", recordId, context);
        OfflineUploader uploader = new OfflineUploader(context);
        uploader.setUploadListener(this);
        RequestParams params = new RequestParams("uplinkStr", uplink);
        // Marks the request persistent; together with function code "8800" it is handed to the
        // offline uploader, which reports back through onRequestSaved.
        params.setPersistent(true);
        uploader.upload(AppConfig.getUrl("workplan"), "8800",
                params);
    }

    /**
     * Logs a pending operator record (status "-1", type "2", function "8800") that ties the upload
     * label and its request data to a record id.
     */
    private void recordOperation(String content, long recordId, String requestData) {
        MyOperatorRecord record = new MyOperatorRecord();
        record.setContent(content);
        record.setRequestData(requestData);
        record.setCreatetime(new Date().getTime() + "");
        record.setStatus("-1");
        record.setFunctionType("8800");
        record.setRecordsId(recordId + "");
        record.setType("2");
        operatorRecorder.insert(record);
    }

    /**
     * Matches on the local _id column, which queryDetailsByDate copies into the detail's id, not
     * on the plan code.
     */
    public void updateWorkStatus(WorkPlanDetail detail, String status) {
        ContentValues values = new ContentValues();
        values.put("work_status", status);
        database.update("v30_bd_workplan", values, "_id=?",
                new String[]{detail.getId() + ""});
    }

    /**
     * With isStart true, this inserts a new start row and returns its row id, which insert
     * gives as -1 on failure. With isStart false, it stamps end fields on every row sharing
     * this detail code and returns the "id" of the first of them, or -1 when none exists.
     */
    public long saveWorkRecord(WorkPlanDetail detail, Location location,
                               boolean isStart) {
        ContentValues values = new ContentValues();
        double longitude;
        double latitude;
        String provider = null;
        // A null location stores coordinates 0.0, 0.0 and, because provider stays null, location
        // type "2".
        if (location != null) {
            provider = location.getProvider();
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        } else {
            longitude = 0.0D;
            latitude = 0.0D;
        }
        // the location type is resolved from the location's provider
        String locationType;
        // "cell" gives type "1", "gps" gives "0", and every other provider name, including null,
        // gives "2".
        if ("cell".equals(provider)) {
            locationType = "1";
        } else if ("gps".equals(provider)) {
            locationType = "0";
        } else {
            locationType = "2";
        }
        long recordId;
        if (isStart) {
            // The record code joins device id and current epoch milliseconds, e.g. a device id
            // followed by "_1700000000000".
            String code = UserSession.getDeviceId(context) + "_" + new Date().getTime();
            values.put("temp_work_flag", detail.getWorkDetailTemp());
            values.put("deviceId", UserSession.getDeviceId(context));
            values.put("detail_code", detail.getCode());
            values.put("code", code);
            values.put("start_time", Long.valueOf(new Date().getTime()));
            values.put("start_longitude", Double.valueOf(longitude));
            values.put("start_latitude", Double.valueOf(latitude));
            values.put("start_location_type", locationType);
            recordId = database.insert("ixnofen_workrecords_tb", null, values);
        } else {
            // Only the first matching row's id is read for the return value, but the update below
            // stamps end fields on all rows with this detail code.
            Cursor cursor = database
                    .query("ixnofen_workrecords_tb", null, "detail_code=?",
                            new String[]{detail.getCode()}, null, null, null);
            recordId = -1L;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    recordId = cursor.getLong(cursor.getColumnIndex("id"));
                }
                cursor.close();
            }
            values.put("end_time", Long.valueOf(new Date().getTime()));
            values.put("end_longitude", Double.valueOf(longitude));
            values.put("end_latitude", Double.valueOf(latitude));
            values.put("end_location_type", locationType);
            values.put("end_flag", "1");
            database.update("ixnofen_workrecords_tb", values, "detail_code=?",
                    new String[]{detail.getCode()});
        }
        return recordId;
    }

    /**
     * Returns a blank WorkPlanItem, never null, when no row matches; with several matches only the
     * first is used.
     */
    public WorkPlanItem getPlanItemByContent(String newContent) {
        WorkPlanItem item = new WorkPlanItem();
        Cursor cursor = database.query("v30_bd_plan_item", null, "new_content=?",
                new String[]{newContent}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item.setId(cursor.getLong(cursor
                        .getColumnIndex("id")));
                item.setCode(cursor.getString(cursor
                        .getColumnIndex("code")));
                item.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                item.setNew_content(cursor.getString(cursor
                        .getColumnIndex("new_content")));
                item.setWork_content(cursor.getString(cursor
                        .getColumnIndex("work_content")));
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Reads every stored plan item in cursor order; a null cursor yields an empty list.
     */
    public List<WorkPlanItem> getAllPlanItems() {
        List<WorkPlanItem> items = new ArrayList<>();
        Cursor cursor = database.query("v30_bd_plan_item", null, null, null, null, null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                WorkPlanItem item = new WorkPlanItem();
                item.setId(cursor.getLong(cursor.getColumnIndex("id")));
                item.setCode(cursor.getString(cursor.getColumnIndex("code")));
                item.setName(cursor.getString(cursor.getColumnIndex("name")));
                item.setNew_content(cursor.getString(cursor
                        .getColumnIndex("new_content")));
                item.setWork_content(cursor.getString(cursor
                        .getColumnIndex("work_content")));
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Runs the date query off the calling thread and posts the detail list with code 10004; the
     * handler delivers it on its own looper.
     */
    public void loadDetailsAsync(final String planDate) {
        new Thread() {
            @Override
            public void run() {
                final Message message = new Message();
                message.what = 10004;
                message.obj = WorkPlanManager.this.queryDetailsByDate(planDate);
                WorkPlanManager.this.handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * With a network, the plan table is synced first and the local rows are then posted as 1048593
     * on success or 1048595 on failure. Without one, the local rows are posted at once on the
     * caller's thread as 1048596. Every path sends the locally stored details for the date.
     */
    public void syncLoadDetails(final String planDate) {
        if (DeviceTools.isNetworkAvailable(context)) {
            new DataSyncManager(context).syncInitial(new String[]{"v30_bd_workplan"},
                    new SyncListener() {
                        @Override
                        public void onSyncFailure() {
                            Message message = WorkPlanManager.this.handler.obtainMessage();
                            message.what = 1048595;
                            message.obj = WorkPlanManager.this.queryDetailsByDate(planDate);
                            WorkPlanManager.this.handler.sendMessage(message);
                        }

                        @Override
                        public void onSyncSuccess() {
                            Message message = WorkPlanManager.this.handler.obtainMessage();
                            message.what = 1048593;
                            message.obj = WorkPlanManager.this.queryDetailsByDate(planDate);
                            WorkPlanManager.this.handler.sendMessage(message);
                        }
                    });
        } else {
            Message message = new Message();
            message.what = 1048596;
            message.obj = queryDetailsByDate(planDate);
            handler.sendMessage(message);
        }
    }

    /**
     * Lays out the 42-cell month grid for the current calendar year and month off the calling
     * thread and posts it with no what code set.
     */
    public void loadMonthAsync() {
        new Thread() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = WorkPlanManager.this.buildMonthPlans(
                        WorkPlanManager.this.calendar.get(Calendar.YEAR),
                        WorkPlanManager.this.calendar.get(Calendar.MONTH));
                WorkPlanManager.this.handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * m is the number of leading cells taken by the previous month, j the days in this month, k
     * the days in the previous month. Example with m = 3, j = 30, k = 31: cells 0 to 2 are days 29
     * to 31 of the previous month, cells 3 to 32 are days 1 to 30, and cells 33 to 41 are days 1
     * to 9 of the next month.
     */
    private List<WorkPlan> buildMonthPlans(int year, int month) {
        List<WorkPlan> plans = new ArrayList<>();
        int m = DateUtil.getFirstWeekdayOffset(year, month);
        int j = DateUtil.getDaysInMonth(year, month);
        int k = DateUtil.getDaysInOffsetMonth(year, month, -1);
        // six weeks of seven days, padded with the neighbouring months
        int i = 0;
        while (i < 42) {
            WorkPlan plan = new WorkPlan();
            int n;
            if (i < m) {
                // Counts back from the previous month's last day: with k = 31 and m = 3, i = 0
                // gives 29.
                n = k - m + 1 + i;
                plan.setNumberOfMonth(n);
                plan.setToday(false);
                // month - 1 is passed unchanged, so for January it is -1; turning it into a date
                // value is left to DateUtil.
                plan.setPlanDate(DateUtil.toDateValue(year,
                        month - 1, n) + "");
                plan.setSameMonth(false);
            } else if (i >= m + j) {
                // Restarts numbering at 1 for the first cell after this month's last day.
                n = i - m - j + 1;
                plan.setNumberOfMonth(n);
                plan.setPlanDate(
                        DateUtil.toDateValue(year, month + 1, n) + "");
                plan.setToday(false);
                plan.setSameMonth(false);
            } else {
                n = i - m + 1;
                // Only cells of the current month can be marked today.
                if (isToday(year, month, n)) {
                    plan.setToday(true);
                } else {
                    plan.setToday(false);
                }
                plan.setNumberOfMonth(n);
                plan.setPlanDate(
                        DateUtil.toDateValue(year, month, n) + "");
                plan.setSameMonth(true);
            }
            // Each cell queries its own date's details and gets a summed duration before it is
            // added.
            plans.add(fillPlanDuration(plan));
            i += 1;
        }
        return plans;
    }

    /**
     * Picks which detail durations count by how the plan date compares with today. For today,
     * durations are summed until a detail with status "10" is met; if one exists, the sum is
     * rebuilt from status "10" details only. Past dates count only status "10" details, and future
     * dates count all details.
     */
    private WorkPlan fillPlanDuration(WorkPlan plan) {
        List<WorkPlanDetail> details = queryDetailsByDate(plan.getPlanDate());
        plan.setPlanDetails(details);
        double duration = 0.0D;
        // Example for today: details of 1.5 hours with status "5" and 2.0 hours with status "10"
        // first add 1.5, stop at the second, then restart and end at 2.0.
        if (plan.isToday()) {
            boolean hasStatusTen = false;
            for (int i = 0; i < details.size(); i++) {
                if (details.get(i).getWorkStatus().equals("10")) {
                    hasStatusTen = true;
                    break;
                }
                duration += details.get(i).getDuration();
            }
            // once a detail has status "10", only details with that status count
            if (hasStatusTen) {
                duration = 0.0D;
                for (int i = 0; i < details.size(); i++) {
                    if (details.get(i).getWorkStatus().equals("10")) {
                        duration += details.get(i).getDuration();
                    }
                }
            }
        } else if (Long.parseLong(plan.getPlanDate()) < NetworkUtil2.getTodayValue()) {
            for (int j = 0; j < details.size(); j++) {
                if (details.get(j).getWorkStatus().equals("10")) {
                    duration += details.get(j).getDuration();
                }
            }
        } else {
            for (int j = 0; j < details.size(); j++) {
                duration += details.get(j).getDuration();
            }
        }
        try {
            // Rounds to one decimal with US symbols so the formatted text always uses a dot and
            // parses back; e.g. 3.46 becomes "3.5" and then 3.5.
            plan.setDuration(Double.parseDouble(
                    new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(duration)));
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            plan.setDuration(0.0D);
        }
        return plan;
    }

    /**
     * Returns the plans for a date newest first by _id; a null cursor yields an empty list. Every
     * detail starts with its delete flag cleared, and work_duration must hold numeric text because
     * it is parsed as a double.
     */
    private List<WorkPlanDetail> queryDetailsByDate(String planDate) {
        List<WorkPlanDetail> details = new ArrayList<>();
        Cursor cursor = database
                .query("v30_bd_workplan", null, "plan_date=?", new String[]{planDate}, null, null,
                        "_id desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                WorkPlanDetail detail = new WorkPlanDetail();
                detail
                        .setId(cursor.getLong(cursor.getColumnIndex("_id")));
                detail
                        .setCode(cursor.getString(cursor.getColumnIndex("code")));
                detail.setPlanDate(planDate);
                detail
                        .setName(cursor.getString(cursor.getColumnIndex("name")));
                String category = cursor.getString(cursor.getColumnIndex("category"));
                detail.setWorkCode(category);
                String startTime = cursor.getString(cursor.getColumnIndex("work_start_time"));
                // Missing start and end times become empty strings so callers can treat them as
                // text.
                if (TextUtils.isEmpty(startTime)) {
                    startTime = "";
                }
                detail.setStartTime(startTime);
                String endTime = cursor.getString(cursor.getColumnIndex("work_end_time"));
                if (TextUtils.isEmpty(endTime)) {
                    endTime = "";
                }
                detail.setEndTime(endTime);
                detail.setDuration(Double.parseDouble(
                        cursor.getString(cursor.getColumnIndex("work_duration"))));
                detail.setWorkStatus(
                        cursor.getString(cursor.getColumnIndex("work_status")));
                // The category doubles as work code and as the key used to look up the display
                // name.
                detail.setWorkName(queryItemName(category));
                detail.setWorkDetailTemp(
                        cursor.getString(cursor.getColumnIndex("work_detail_temp")));
                detail.setDelFlag(false);
                details.add(detail);
            }
            cursor.close();
        }
        return details;
    }

    /**
     * Returns the name of the first plan item whose new_content or work_content equals the given
     * value, or an empty string when none matches or the cursor is null.
     */
    private String queryItemName(String paramString) {
        String str = "";
        Cursor localCursor = database
                .query("v30_bd_plan_item", null, "new_content=? or work_content=?", new String[]{paramString, paramString}, null, null, null);
        paramString = str;
        if (localCursor != null) {
            paramString = str;
            if (localCursor.moveToNext()) {
                paramString = localCursor.getString(localCursor.getColumnIndex("name"));
            }
            localCursor.close();
        }
        return paramString;
    }

    /**
     * month is zero-based, like Calendar's month field.
     */
    private boolean isToday(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        return year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH)
                && day == now.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * id is stored as the record id of a pending operator record, with status "-1".
     */
    @Override
    public void onRequestSaved(int id, String function, String requestData) {
        recordOperation(requestTag, id, requestData);
    }

    /**
     * Holds the submitted plan list so that the same flagged entries are deleted locally once the
     * server confirms.
     */
    private final class DeleteResponseHandler
            extends ResponseHandler2 {
        private List<WorkPlanDetail> plans;

        public DeleteResponseHandler(List<WorkPlanDetail> plans) {
            this.plans = plans;
        }

        /**
         * Any transport failure posts 65555 and leaves the local plans untouched.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable throwable) {
            Message message = handler.obtainMessage();
            message.what = 65555;
            handler.sendMessage(message);
        }

        /**
         * Only a response with result "0" counts as success; a missing or other result, or a parse
         * error sent on to onFailure, ends in 65555.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, String content) {
            Message message = handler.obtainMessage();
            try {
                JsonObject2 ret = new JsonObject2(content);
                if ((ret.has("result")) && (ret.getString("result").equals("0"))) {
                    message.what = 65554;
                    // The success message is posted before the flagged rows are removed locally.
                    handler.sendMessage(message);
                    deleteMarkedPlans(plans);
                } else {
                    message.what = 65555;
                    handler.sendMessage(message);
                }
            } catch (JsonException exception) {
                onFailure(statusCode, headers, content, exception);
            }
        }
    }
}
