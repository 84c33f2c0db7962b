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
    private Handler handler;
    public OperatorRecordDao operatorRecorder = null;
    public String requestTag = "";
    private DbHelper database;
    private Calendar calendar;

    /**
     * This constructor leaves handler and calendar null. Methods that post messages or build the
     * month view need the other constructor.
     */
    public WorkPlanManager(Context paramContext) {
        context = paramContext;
        database = DbHelper.getInstance(paramContext);
        operatorRecorder = new OperatorRecordDao(paramContext);
    }

    public WorkPlanManager(Context paramContext, Handler paramHandler) {
        context = paramContext;
        handler = paramHandler;
        database = DbHelper.getInstance(paramContext);
        calendar = Calendar.getInstance();
        operatorRecorder = new OperatorRecordDao(paramContext);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar paramCalendar) {
        calendar = paramCalendar;
    }

    public void saveDetailXml(String paramString1, String paramString2, String paramString3, String paramString4) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("code", paramString1);
        localContentValues.put("item_code", paramString2);
        localContentValues.put("type", paramString3);
        localContentValues.put("create_time", new Date().getTime() + "");
        localContentValues.put("xml_content", paramString4);
        database.insert("v30_bd_workplan_details_xml", null,
                localContentValues);
    }

    /**
     * Returns the first stored XML for the code, or "" when none exists.
     */
    public String loadDetailXml(String paramString) {
        Cursor localCursor = database
                .query("v30_bd_workplan_details_xml", null, "code=?", new String[]{paramString},
                        null, null, null);
        String result;
        if (localCursor != null) {
            result = "";
            if (localCursor.moveToFirst()) {
                result = localCursor.getString(localCursor.getColumnIndex("xml_content"));
            }
            localCursor.close();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * paramString4 is written as both code and id.
     */
    public void saveWorkPlan(String paramString1, String paramString2, String paramString3,
                             String paramString4, String paramString5) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("code", paramString4);
        localContentValues.put("id", paramString4);
        localContentValues.put("plan_date", paramString1);
        localContentValues.put("category", paramString3);
        localContentValues.put("work_detail_temp", paramString2);
        localContentValues.put("records", paramString5);
        database.insert("v30_bd_workplan", null,
                localContentValues);
    }

    public void deleteWorkPlanByRecords(String paramString) {
        database.delete("v30_bd_workplan", "records=?", new String[]{paramString});
    }

    /**
     * A null or empty list leaves the stored items untouched. Otherwise every existing item is
     * removed first, so the table ends up holding exactly the given list.
     */
    public void replacePlanItems(List<WorkPlanItem> paramList) {
        if ((paramList == null) || (paramList.size() <= 0)) {
            return;
        }
        database.delete("v30_bd_plan_item", null, null);
        int i = 0;
        while (i < paramList.size()) {
            WorkPlanItem localWorkPlanItem = paramList.get(i);
            ContentValues localContentValues = itemToValues(localWorkPlanItem);
            database.insert("v30_bd_plan_item", null,
                    localContentValues);
            i += 1;
        }
    }

    private ContentValues itemToValues(WorkPlanItem paramWorkPlanItem) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("code", paramWorkPlanItem.getCode());
        localContentValues.put("name", paramWorkPlanItem.getName());
        localContentValues.put("new_content", paramWorkPlanItem.getNew_content());
        localContentValues.put("work_content", paramWorkPlanItem.getWork_content());
        return localContentValues;
    }

    /**
     * Local rows are removed only after the server answers with result "0". The same list is
     * handed to the response handler for that purpose.
     */
    public void uploadDeletedPlans(List<WorkPlanDetail> paramList, String paramString) {
        paramString = buildDeletePayload(paramList, paramString);
        SOSApplication.getHttpClient().post(context,
                AppConfig.getUrl("workplanDel"),
                new RequestParams("uplinkStr", paramString),
                new WorkPlanManager.DeleteResponseHandler(paramList));
    }

    /**
     * Only entries with delFlag set are deleted, matched by code.
     */
    private void deleteMarkedPlans(List<WorkPlanDetail> paramList) {
        int i = 0;
        while (i < paramList.size()) {
            if (paramList.get(i).isDelFlag()) {
                database.delete("v30_bd_workplan", "code=?",
                        new String[]{paramList.get(i).getCode()});
            }
            i += 1;
        }
    }

    /**
     * Only details with delFlag set are listed. For codes a and b, data.code becomes the text
     * '["a","b"]', with the array wrapped in single quotes. If the JSON cannot be built, a partly
     * filled object is still returned.
     */
    private String buildDeletePayload(List<WorkPlanDetail> paramList, String paramString) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < paramList.size(); i++) {
            if (paramList.get(i).isDelFlag()) {
                codes.add(paramList.get(i).getCode());
            }
        }
        JsonObject2 localObject = new JsonObject2();
        try {
            localObject.put("type", "workplanDel");
            JsonObject2 localJsonObject2 = new JsonObject2();
            localJsonObject2.put("deviceId", UserSession.getDeviceId(context));
            localJsonObject2.put("code", "'" + new JsonArray(codes) + "'");
            localObject.put("data", localJsonObject2);
        } catch (JsonException exception) {
            exception.printStackTrace();
        }
        return localObject.toString();
    }

    /**
     * The order here matters. The start row must exist before upload, because its id selects what
     * RecordUplinkBuilder sends. The status becomes "5" before the UI is told through 10002. This
     * method needs the Handler constructor.
     */
    public void startWorkLocation(WorkPlanDetail paramWorkPlanDetail, Location paramLocation) {
        long l = saveWorkRecord(paramWorkPlanDetail, paramLocation, true);
        String str = paramWorkPlanDetail.getWorkName() + "-开始工作定位数据";
        uploadWorkRecords(l, str);
        updateWorkStatus(paramWorkPlanDetail, "5");
        Message localMessage = new Message();
        localMessage.obj = paramWorkPlanDetail;
        localMessage.what = 10002;
        handler.sendMessage(localMessage);
    }

    /**
     * requestTag is stored before the upload because onRequestSaved reads it to label the operator
     * record. A second upload started before that callback replaces the label.
     */
    public void uploadWorkRecords(long paramLong, String paramString) {
        requestTag = paramString;
        paramString = UpLoadControler.uploadString("ixnofen_workrecords_tb", paramLong, context);
        OfflineUploader localOfflineUploader = new OfflineUploader(context);
        localOfflineUploader.setUploadListener(this);
        RequestParams localRequestParams = new RequestParams("uplinkStr", paramString);
        localRequestParams.setPersistent(true);
        // Function type "8800" matches the type recordOperation writes. The persistent flag lets
        // OfflineUploader keep the request when it cannot be sent at once.
        localOfflineUploader.upload(AppConfig.getUrl("workplan"), "8800",
                localRequestParams);
    }

    /**
     * Writes a pending entry of type "2" for function "8800". The record id is kept as text.
     */
    private void recordOperation(String paramString1, long paramLong, String paramString2) {
        MyOperatorRecord localMyOperatorRecord = new MyOperatorRecord();
        localMyOperatorRecord.setContent(paramString1);
        localMyOperatorRecord.setRequestData(paramString2);
        localMyOperatorRecord.setCreatetime(new Date().getTime() + "");
        localMyOperatorRecord.setStatus("-1");
        localMyOperatorRecord.setFunctionType("8800");
        localMyOperatorRecord.setRecordsId(paramLong + "");
        localMyOperatorRecord.setType("2");
        operatorRecorder.insert(localMyOperatorRecord);
    }

    /**
     * Rows are matched by local _id, not by code.
     */
    public void updateWorkStatus(WorkPlanDetail paramWorkPlanDetail, String paramString) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("work_status", paramString);
        database.update("v30_bd_workplan", localContentValues, "_id=?",
                new String[]{paramWorkPlanDetail.getId() + ""});
    }

    /**
     * With paramBoolean true, this inserts a new start row and returns its row id, which insert
     * gives as -1 on failure. With paramBoolean false, it stamps end fields on every row sharing
     * this detail code and returns the "id" of the first of them, or -1 when none exists.
     */
    public long saveWorkRecord(WorkPlanDetail paramWorkPlanDetail, Location paramLocation,
                               boolean paramBoolean) {
        ContentValues localContentValues = new ContentValues();
        double d2;
        double d1;
        String provider = null;
        // A null location is stored as 0.0 longitude and latitude rather than being rejected.
        if (paramLocation != null) {
            provider = paramLocation.getProvider();
            d2 = paramLocation.getLongitude();
            d1 = paramLocation.getLatitude();
        } else {
            d2 = 0.0D;
            d1 = 0.0D;
        }
        // the location type is resolved from the location's provider
        String locationType;
        if ("cell".equals(provider)) {
            locationType = "1";
        } else if ("gps".equals(provider)) {
            locationType = "0";
        } else {
            locationType = "2";
        }
        long recordId;
        if (paramBoolean) {
            // The record code is the device id plus the current millisecond. Two starts in the
            // same millisecond on one device would get the same code.
            String code = UserSession.getDeviceId(context) + "_" + new Date().getTime();
            localContentValues.put("temp_work_flag", paramWorkPlanDetail.getWorkDetailTemp());
            localContentValues.put("deviceId", UserSession.getDeviceId(context));
            localContentValues.put("detail_code", paramWorkPlanDetail.getCode());
            localContentValues.put("code", code);
            localContentValues.put("start_time", Long.valueOf(new Date().getTime()));
            localContentValues.put("start_longitude", Double.valueOf(d2));
            localContentValues.put("start_latitude", Double.valueOf(d1));
            localContentValues.put("start_location_type", locationType);
            recordId = database.insert("ixnofen_workrecords_tb", null, localContentValues);
        } else {
            Cursor localCursor = database
                    .query("ixnofen_workrecords_tb", null, "detail_code=?",
                            new String[]{paramWorkPlanDetail.getCode()}, null, null, null);
            recordId = -1L;
            if (localCursor != null) {
                if (localCursor.moveToFirst()) {
                    recordId = localCursor.getLong(localCursor.getColumnIndex("id"));
                }
                localCursor.close();
            }
            localContentValues.put("end_time", Long.valueOf(new Date().getTime()));
            localContentValues.put("end_longitude", Double.valueOf(d2));
            localContentValues.put("end_latitude", Double.valueOf(d1));
            localContentValues.put("end_location_type", locationType);
            localContentValues.put("end_flag", "1");
            database.update("ixnofen_workrecords_tb", localContentValues, "detail_code=?",
                    new String[]{paramWorkPlanDetail.getCode()});
        }
        return recordId;
    }

    /**
     * Returns an empty item, never null, when no item has this new_content.
     */
    public WorkPlanItem getPlanItemByContent(String paramString) {
        WorkPlanItem localWorkPlanItem = new WorkPlanItem();
        Cursor localCursor = database.query("v30_bd_plan_item", null, "new_content=?",
                new String[]{paramString}, null, null, null);
        if (localCursor != null) {
            if (localCursor.moveToFirst()) {
                localWorkPlanItem.setId(localCursor.getLong(localCursor
                        .getColumnIndex("id")));
                localWorkPlanItem.setCode(localCursor.getString(localCursor
                        .getColumnIndex("code")));
                localWorkPlanItem.setName(localCursor.getString(localCursor
                        .getColumnIndex("name")));
                localWorkPlanItem.setNew_content(localCursor.getString(localCursor
                        .getColumnIndex("new_content")));
                localWorkPlanItem.setWork_content(localCursor.getString(localCursor
                        .getColumnIndex("work_content")));
            }
            localCursor.close();
        }
        return localWorkPlanItem;
    }

    public List<WorkPlanItem> getAllPlanItems() {
        List<WorkPlanItem> localArrayList = new ArrayList<>();
        Cursor localCursor = database.query("v30_bd_plan_item", null, null, null, null, null,
                null);
        if (localCursor != null) {
            while (localCursor.moveToNext()) {
                WorkPlanItem localWorkPlanItem = new WorkPlanItem();
                localWorkPlanItem.setId(localCursor.getLong(localCursor.getColumnIndex("id")));
                localWorkPlanItem.setCode(localCursor.getString(localCursor.getColumnIndex("code")));
                localWorkPlanItem.setName(localCursor.getString(localCursor.getColumnIndex("name")));
                localWorkPlanItem.setNew_content(localCursor.getString(localCursor
                        .getColumnIndex("new_content")));
                localWorkPlanItem.setWork_content(localCursor.getString(localCursor
                        .getColumnIndex("work_content")));
                localArrayList.add(localWorkPlanItem);
            }
            localCursor.close();
        }
        return localArrayList;
    }

    /**
     * The query runs off the calling thread, and the result reaches the handler as 10004.
     */
    public void loadDetailsAsync(final String planDate) {
        new Thread() {
            @Override
            public void run() {
                final Message localMessage = new Message();
                localMessage.what = 10004;
                localMessage.obj = new ArrayList();
                localMessage.obj = WorkPlanManager.this.queryDetailsByDate(planDate);
                WorkPlanManager.this.handler.sendMessage(localMessage);
            }
        }.start();
    }

    /**
     * Local details are always delivered, whether or not syncing runs. 1048593 means sync
     * succeeded, 1048595 means sync failed and 1048596 means there was no network.
     */
    public void syncLoadDetails(final String planDate) {
        if (DeviceTools.isNetworkAvailable(context)) {
            new DataSyncManager(context).syncInitial(new String[]{"v30_bd_workplan"},
                    new SyncListener() {
                        @Override
                        public void onSyncFailure() {
                            Message localMessage = WorkPlanManager.this.handler.obtainMessage();
                            localMessage.what = 1048595;
                            localMessage.obj = new ArrayList();
                            localMessage.obj = WorkPlanManager.this.queryDetailsByDate(planDate);
                            WorkPlanManager.this.handler.sendMessage(localMessage);
                        }

                        @Override
                        public void onSyncSuccess() {
                            Message localMessage = WorkPlanManager.this.handler.obtainMessage();
                            localMessage.what = 1048593;
                            localMessage.obj = new ArrayList();
                            localMessage.obj = WorkPlanManager.this.queryDetailsByDate(planDate);
                            WorkPlanManager.this.handler.sendMessage(localMessage);
                        }
                    });
        } else {
            Message localMessage = new Message();
            localMessage.what = 1048596;
            localMessage.obj = new ArrayList();
            localMessage.obj = queryDetailsByDate(planDate);
            handler.sendMessage(localMessage);
        }
    }

    /**
     * Uses the calendar's year and zero-based month. The message carries no what code, so
     * receivers see 0. This needs the Handler constructor, which sets calendar.
     */
    public void loadMonthAsync() {
        new Thread() {
            @Override
            public void run() {
                Message localMessage = new Message();
                localMessage.obj = WorkPlanManager.this.buildMonthPlans(
                        WorkPlanManager.this.calendar.get(1),
                        WorkPlanManager.this.calendar.get(2));
                WorkPlanManager.this.handler.sendMessage(localMessage);
            }
        }.start();
    }

    /**
     * Builds 42 cells, six weeks of seven days, for the month given as year and zero-based month.
     * Cells before offset m count up to the last day of the previous month. For example, with m =
     * 3 and a 30-day previous month (k = 30), the first cells are 28, 29 and 30, and then day 1
     * follows.
     */
    private List<WorkPlan> buildMonthPlans(int paramInt1, int paramInt2) {
        List<WorkPlan> localArrayList = new ArrayList<>();
        int m = DateUtil.getFirstWeekdayOffset(paramInt1, paramInt2);
        int j = DateUtil.getDaysInMonth(paramInt1, paramInt2);
        int k = DateUtil.getDaysInOffsetMonth(paramInt1, paramInt2, -1);
        // six weeks of seven days, padded with the neighbouring months
        int i = 0;
        while (i < 42) {
            WorkPlan localObject = new WorkPlan();
            int n;
            if (i < m) {
                n = k - m + 1 + i;
                localObject.setNumberOfMonth(n);
                localObject.setToday(false);
                // For January the month passed here is -1, and for December it is 12 below.
                // DateUtil.toDateValue receives these values unchanged.
                localObject.setPlanDate(DateUtil.toDateValue(paramInt1,
                        paramInt2 - 1, n) + "");
                localObject.setSameMonth(false);
            } else if (i >= m + j) {
                // Trailing cells restart at 1. With m = 3 and j = 31, cell 34 is day 1 of the next
                // month.
                n = i - m - j + 1;
                localObject.setNumberOfMonth(n);
                localObject.setPlanDate(
                        DateUtil.toDateValue(paramInt1, paramInt2 + 1, n) + "");
                localObject.setToday(false);
                localObject.setSameMonth(false);
            } else {
                n = i - m + 1;
                if (isToday(paramInt1, paramInt2, n)) {
                    localObject.setToday(true);
                } else {
                    localObject.setToday(false);
                }
                localObject.setNumberOfMonth(n);
                localObject.setPlanDate(
                        DateUtil.toDateValue(paramInt1, paramInt2, n) + "");
                localObject.setSameMonth(true);
            }
            localArrayList.add(fillPlanDuration(localObject));
            i += 1;
        }
        return localArrayList;
    }

    /**
     * Sums detail durations for one calendar cell, and the rule depends on the day. For today, the
     * sum covers only status "10" once any detail has it; otherwise it covers all details. For
     * past days it covers only status "10", and for future days it covers all details.
     */
    private WorkPlan fillPlanDuration(WorkPlan paramWorkPlan) {
        List<WorkPlanDetail> localList = queryDetailsByDate(paramWorkPlan.getPlanDate());
        paramWorkPlan.setPlanDetails(localList);
        double d = 0.0D;
        if (paramWorkPlan.isToday()) {
            boolean hasStatusTen = false;
            // This first pass stops at the first status "10". Its partial sum is thrown away when
            // that happens.
            for (int i = 0; i < localList.size(); i++) {
                if (localList.get(i).getWorkStatus().equals("10")) {
                    hasStatusTen = true;
                    break;
                }
                d += localList.get(i).getDuration();
            }
            // once a detail has status "10", only details with that status count
            if (hasStatusTen) {
                d = 0.0D;
                for (int i = 0; i < localList.size(); i++) {
                    if (localList.get(i).getWorkStatus().equals("10")) {
                        d += localList.get(i).getDuration();
                    }
                }
            }
        } else if (Long.parseLong(paramWorkPlan.getPlanDate()) < NetworkUtil2.getTodayValue()) {
            for (int j = 0; j < localList.size(); j++) {
                if (localList.get(j).getWorkStatus().equals("10")) {
                    d += localList.get(j).getDuration();
                }
            }
        } else {
            for (int j = 0; j < localList.size(); j++) {
                d += localList.get(j).getDuration();
            }
        }
        try {
            // Rounds to one decimal, for example 1.5 + 2.34 = 3.84 becomes 3.8. If the formatted
            // text cannot be parsed back, the duration falls back to 0.0.
            paramWorkPlan.setDuration(Double.parseDouble(
                    new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(d)));
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            paramWorkPlan.setDuration(0.0D);
        }
        return paramWorkPlan;
    }

    /**
     * Rows come newest _id first. Missing start or end times become "". work_duration must hold
     * numeric text, since a null or non-numeric value makes parseDouble throw. Every detail starts
     * with delFlag cleared.
     */
    private List<WorkPlanDetail> queryDetailsByDate(String paramString) {
        List<WorkPlanDetail> localArrayList = new ArrayList<>();
        Cursor localCursor = database
                .query("v30_bd_workplan", null, "plan_date=?", new String[]{paramString}, null, null,
                        "_id desc");
        if (localCursor != null) {
            while (localCursor.moveToNext()) {
                WorkPlanDetail localWorkPlanDetail = new WorkPlanDetail();
                localWorkPlanDetail
                        .setId(localCursor.getLong(localCursor.getColumnIndex("_id")));
                localWorkPlanDetail
                        .setCode(localCursor.getString(localCursor.getColumnIndex("code")));
                localWorkPlanDetail.setPlanDate(paramString);
                localWorkPlanDetail
                        .setName(localCursor.getString(localCursor.getColumnIndex("name")));
                String str1 = localCursor.getString(localCursor.getColumnIndex("category"));
                localWorkPlanDetail.setWorkCode(str1);
                String str2 = localCursor.getString(localCursor.getColumnIndex("work_start_time"));
                if (TextUtils.isEmpty(str2)) {
                    str2 = "";
                }
                localWorkPlanDetail.setStartTime(str2);
                String str3 = localCursor.getString(localCursor.getColumnIndex("work_end_time"));
                if (TextUtils.isEmpty(str3)) {
                    str3 = "";
                }
                localWorkPlanDetail.setEndTime(str3);
                localWorkPlanDetail.setDuration(Double.parseDouble(
                        localCursor.getString(localCursor.getColumnIndex("work_duration"))));
                localWorkPlanDetail.setWorkStatus(
                        localCursor.getString(localCursor.getColumnIndex("work_status")));
                localWorkPlanDetail.setWorkName(queryItemName(str1));
                localWorkPlanDetail.setWorkDetailTemp(
                        localCursor.getString(localCursor.getColumnIndex("work_detail_temp")));
                localWorkPlanDetail.setDelFlag(false);
                localArrayList.add(localWorkPlanDetail);
            }
            localCursor.close();
        }
        return localArrayList;
    }

    /**
     * The category code may match either content column. The first matching item's name is used,
     * or "" when none matches.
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
     * paramInt2 is zero-based, like Calendar's month field.
     */
    private boolean isToday(int paramInt1, int paramInt2, int paramInt3) {
        Calendar localCalendar = Calendar.getInstance();
        return paramInt1 == localCalendar.get(1) && paramInt2 == localCalendar.get(2)
                && paramInt3 == localCalendar.get(5);
    }

    /**
     * paramInt is stored as the record id of a pending operator record, with status "-1".
     */
    @Override
    public void onRequestSaved(int paramInt, String paramString1, String paramString2) {
        recordOperation(requestTag, paramInt, paramString2);
    }

    private final class DeleteResponseHandler
            extends ResponseHandler2 {
        private List<WorkPlanDetail> plans;

        public DeleteResponseHandler(List<WorkPlanDetail> paramList) {
            plans = paramList;
        }

        @Override
        public void onFailure(int paramInt, Header[] paramArrayOfHeader, String paramString,
                              Throwable paramThrowable) {
            Message localMessage = handler.obtainMessage();
            localMessage.what = 65555;
            handler.sendMessage(localMessage);
        }

        /**
         * A reply that is not JSON is treated like a failed request, so the UI gets 65555 either
         * way. On success the 65554 message is posted before the marked rows are deleted.
         */
        @Override
        public void onSuccess(int paramInt, Header[] paramArrayOfHeader, String paramString) {
            Message localMessage = handler.obtainMessage();
            try {
                JsonObject2 ret = new JsonObject2(paramString);
                if ((ret.has("result")) && (ret.getString("result").equals("0"))) {
                    localMessage.what = 65554;
                    handler.sendMessage(localMessage);
                    deleteMarkedPlans(plans);
                } else {
                    localMessage.what = 65555;
                    handler.sendMessage(localMessage);
                }
            } catch (JsonException exception) {
                onFailure(paramInt, paramArrayOfHeader, paramString, exception);
            }
        }
    }
}
