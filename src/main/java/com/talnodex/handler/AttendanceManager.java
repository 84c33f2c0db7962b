/*
 * Records daily sign-in and sign-out attendance in the local v40_bd_attendance table, uploads each
 * check through OfflineUploader, and answers queries about today's rows. saveAttendance is the
 * entry point: it stores the call's values in fields, then on a background thread writes or
 * updates the local row via recordAttendance, posts the JSON upload, queues any photo, and reports
 * today's list to mHandlerListener. Status and streak codes come from calcLateMinutes and
 * fillCheckValues, which compare the check time with the work-time string from the location config
 * and with the same-type row of the most recent earlier work day.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.util.DateUtil;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dynamic.DynamicType;
import com.talnodex.dao.Attendance;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.userdefined.photomessage.PhotoMessageDao;
import com.talnodex.userdefined.photomessage.PhotoUploadTask;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;
import com.ixnofen.soslocation.CoordinateConverter;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AttendanceManager extends BaseHandler implements
        OfflineUploader.UploadListener {
    private String locateType;
    /**
     * Coordinates after CoordinateConverter.convert in saveAttendance; the background upload reads
     * these fields, not the raw arguments.
     */
    private double latitude;
    private double longitude;
    /**
     * The work-day mask and work-time string come from this config object, loaded with selector 1;
     * isWorkDay and getWorkTimeText load it again when it is null.
     */
    private LocationCallback locationHelper;

    public AttendanceManager(Context context) {
        super(context);
        locationHelper = (LocationCallback) LocationConfigLoader.load(mContext, 1);
    }

    public void sendRequest(Context context, ResponseHandler2 handler) {
        SOSApplication.getAppDataHolder().request(context,
                AppConfig.getAttendanceUrl(), handler);
    }

    /**
     * Builds the tip from the newest record of today. With no record the text is empty; for
     * check_type -1 the text depends on sign-in (type 0) or sign-out; for check types 1 and 3 a
     * streak count of three or more is put at the front of the text, e.g. count 4 gives a message
     * starting with 4.
     */
    public String getTipMessage() {
        Attendance latestAttendance = findLatestAttendance(NetworkUtil2.getTodayMillis());
        String tipText = "";
        if (latestAttendance == null) {
            tipText = "";
            return tipText;
        } else {
            if (latestAttendance.getCheck_type() == -1) {
                if (latestAttendance.getType() == 0) {
                    tipText = "上班签到，一天工作好心情。";
                } else {
                    tipText = "下班签退，明天请继续加油。";
                }
            } else if (latestAttendance.getCheck_type() == 0) {
                tipText = "";
            } else if (latestAttendance.getCheck_type() == 1) {
                switch (latestAttendance.getCount()) {
                    case 1:
                        tipText = "";
                        break;
                    case 2:
                        tipText = "";
                        break;
                    default:
                        tipText = "" + latestAttendance.getCount()
                                + "天，勤奋是我的座右铭。";
                        break;
                }
            } else if (latestAttendance.getCheck_type() == 2) {
                tipText = "";
            } else if (latestAttendance.getCheck_type() == 3) {
                switch (latestAttendance.getCount()) {
                    case 1:
                        tipText = "";
                        break;
                    case 2:
                        tipText = "";
                        break;
                    default:
                        tipText = "" + latestAttendance.getCount()
                                + "天，勤奋是我的座右铭。";
                        break;
                }
            }
        }
        return tipText;
    }

    /**
     * Tests bit (day-of-week value minus one) of the work-day mask, so a day value of 1 checks the
     * lowest bit and a value of 3 checks the bit worth 4. Any exception while reading the mask is
     * logged and the day counts as not a work day.
     */
    public boolean isWorkDay(Date day) {
        if (locationHelper == null) {
            locationHelper = (LocationCallback) LocationConfigLoader
                    .load(mContext, 1);
        }
        boolean result = false;
        try {
            result = (locationHelper.getWorkDays() & (1 << DateUtil
                    .getDayOfWeek(day)
                    - 1)) == 0 ? false : true;
        } catch (Exception e) {
            Log.i("Test",
                    "split work time exception: " + Log.getStackTraceString(e));
        }
        return result;
    }

    public String getWorkTimeText() {
        if (locationHelper == null) {
            locationHelper = (LocationCallback) LocationConfigLoader
                    .load(mContext, 1);
        }
        String workTime = locationHelper.getWorkTime();
        // A 17-character value laid out like 09:00:00-18:00:00 is cut to hours and minutes, giving
        // 09:00-18:00; any other length is returned unchanged.
        if (workTime.length() == 17) {
            return workTime.substring(0, 5) + "-" + workTime.substring(9, 14);
        }
        return workTime;
    }

    /**
     * Returns the row with the greatest check_time for the given day key, or null when there is
     * none or the query yields no cursor; the break makes the loop body run at most once.
     */
    public Attendance findLatestAttendance(long milliscond) {
        Attendance attendance = null;
        Cursor cursor = mDbOperator.query(
                "v40_bd_attendance", null, "milliscond=?",
                new String[] { String.valueOf(milliscond) }, null, null,
                "check_time desc");
        if (cursor != null) {
            while (cursor.moveToFirst()) {
                attendance = parseAttendance(cursor);
                break;
            }
            cursor.close();
        }
        return attendance;
    }

    /**
     * Reads every matching row and keeps the last one; the query sets no order, so with duplicates
     * the database decides which row wins. Returns null when nothing matches.
     */
    public Attendance findAttendanceByType(long milliscond, int type) {
        Attendance attendance = null;
        Cursor cursor = mDbOperator.query("v40_bd_attendance",
                null,
                "milliscond=? and type=?",
                new String[] { milliscond + "", type + "" }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                attendance = parseAttendance(cursor);
            }
            cursor.close();
        }
        return attendance;
    }

    /**
     * Today's rows, newest check_time first; an empty list, not null, when there are none.
     */
    public List<Attendance> getTodayAttendances() {
        List<Attendance> attendances = new ArrayList<Attendance>();
        Cursor cursor = mDbOperator.query(
                "v40_bd_attendance", null, "milliscond=?",
                new String[] { NetworkUtil2.getTodayMillis() + "" }, null, null,
                "check_time desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                attendances.add(parseAttendance(cursor));
            }
            cursor.close();
        }
        return attendances;
    }

    /**
     * The cursor must already sit on a row and every named column must be in the result.
     */
    private Attendance parseAttendance(Cursor cursor) {
        Attendance attendance = new Attendance();
        attendance
                .setId(cursor.getInt(cursor.getColumnIndex("id")));
        attendance.setMilliscond(cursor.getString(cursor
                .getColumnIndex("milliscond")));
        attendance
                .setType(cursor.getInt(cursor.getColumnIndex("type")));
        attendance.setCheck_time(cursor.getString(cursor
                .getColumnIndex("check_time")));
        attendance.setPoi_name(cursor.getString(cursor
                .getColumnIndex("poi_name")));
        attendance.setAddress(cursor.getString(cursor
                .getColumnIndex("address")));
        attendance.setPhoto_path(cursor.getString(cursor
                .getColumnIndex("photo_path")));
        attendance.setCheck_type(cursor.getInt(cursor
                .getColumnIndex("check_type")));
        attendance
                .setCount(cursor.getInt(cursor.getColumnIndex("count")));
        return attendance;
    }

    /**
     * Fields are set before the thread starts so that onRequestSaved, called back by the uploader,
     * can read them. All database work, the upload and the listener callbacks run off the caller's
     * thread, and this method returns at once.
     */
    public void saveAttendance(final String locateType,double latitude, double longitude,
            final int type, final String address, final String imagePath, final String photoPath,
            final long checkTime) {
        double[] latAndLon = CoordinateConverter.convert(latitude, longitude);
        this.locateType=locateType;
        this.latitude = latAndLon[0];
        this.longitude = latAndLon[1];
        this.signType = type;
        this.address = address;
        this.imagePath = imagePath;

        new Thread(){
            @Override
            public void run() {
                // The local row is written first, so getTodayAttendances and hasCompleteCheck
                // further down already see this check.
                recordAttendance(locateType, AttendanceManager.this.latitude, AttendanceManager.this.longitude, type, address, imagePath, photoPath, checkTime);
                JsonObject2 routJsonObject = new JsonObject2();
                JsonObject2 json = new JsonObject2();
                try {
                    routJsonObject.put("type", "chockingIn");
                    json.put("lat", AttendanceManager.this.latitude);
                    json.put("lng", AttendanceManager.this.longitude);
                    if (TextUtils.isEmpty(photoPath)) {
                        json.put("imageName", "");
                    } else {
                        // Only the file name after the last slash is sent, e.g. /sdcard/a/b.jpg
                        // gives b.jpg.
                        json.put(
                                "imageName",
                                photoPath.substring(photoPath.lastIndexOf("/") + 1));
                    }

                    if (!TextUtils.isEmpty(address)) {
                        json.put("address", address);
                    } else {
                        json.put("address", "");
                    }

                    if (!TextUtils.isEmpty(imagePath)) {
                        json.put("", imagePath);
                    } else {
                        json.put("", "");
                    }
                    json.put("renderTime", checkTime);// 录入时间
                    json.put("deviceId", UserSession.getDeviceId(mContext));
                    String methodCode = "";
                    if ("cell".equals(locateType)) {
                        methodCode = "";
                    } else if ("gps".equals(locateType)){
                        methodCode = "";
                    } else {
                        methodCode = "";
                    }
                    // Sign-in (0) and sign-out (1) use different flag values and location-method
                    // keys; any other type sends neither.
                    if (type == 0) {
                        json.put("flag", "0");
                        json.put("sign_in_place_acq", methodCode);
                    } else if (type == 1) {
                        json.put("flag", "1");
                        json.put("sign_out_place_acq", methodCode);
                    }

                    routJsonObject.put("data", json);
                } catch (JsonException e) {
                    e.printStackTrace();
                }

                // setSynchronous(true) makes this thread wait for the upload; the uploader calls
                // onRequestSaved on this manager, whose fields were set at the start of
                // saveAttendance.
                OfflineUploader uploader = new OfflineUploader(mContext);
                uploader.setUploadListener(AttendanceManager.this);
                RequestParams params = new RequestParams("uplinkStr",
                        routJsonObject.toString());
                params.setSynchronous(true);
                uploader.upload(AppConfig
                        .getUrl("chockingIn"),
                        "33", params);

                if (!TextUtils.isEmpty(photoPath)) {
                    // Built from the method's own latitude and longitude arguments, longitude
                    // first, not from the converted fields used for the upload.
                    String addressAndCoordinate = longitude + "," + latitude;
                    savePhotoAttendance(photoPath, addressAndCoordinate);
                }

                // what 111 tags the refreshed list of today's rows for the listener.
                Message message = new Message();
                message.obj = getTodayAttendances();
                message.what = 111;
                if (mHandlerListener != null) {
                    mHandlerListener.onResult2(message);
                }

                // hasCompleteCheck stays true once both rows exist, so every later save on the
                // same day reaches recordAchievement again.
                if (AppConfig.isIntegralEnabled() && hasCompleteCheck()) {// 签到和签退完成，积分加10
                    Logger.info("IntegralHelper", "已完成当天签到签退的考勤任务");
                    IntegralHelper.recordAchievement(mContext, 10,
                            DynamicType.ATTENDANCE.getCode(), DynamicType.ATTENDANCE.getName());
                }
            }
        }.start();

    }

    /**
     * Creates a photo message header, then a detail row linked by the header id, then starts
     * uploading that message. A path with no slash is used whole as the file name, since
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    public void savePhotoAttendance(String photoName, String addressAndCoordinate) {
        long photoMessageId = insertPhotoMessage();
        int strIndex = photoName.lastIndexOf("/");
        String fileName = photoName.substring(strIndex + 1, photoName.length());
        updatePhotoMessage(photoMessageId, photoName, fileName,
                addressAndCoordinate);
        new PhotoUploadTask(mContext, photoMessageId, "")
                .uploadPhotos();
    }

    /**
     * Returns the id of the new header row as given by PhotoMessageDao.insert; updatePhotoMessage
     * stores it as photo_msg_id.
     */
    private long insertPhotoMessage() {
        ContentValues values = new ContentValues();
        values.put("code", "");
        values.put("name", "");
        values.put("renderTime", DateUtil.getCurrentTime());
        values.put("off_line_identification", "-1");
        return new PhotoMessageDao(mContext).insert(values);
    }

    private void updatePhotoMessage(long photoMessageId, String photoName,
            String fileName, String addressAndCoordinate) {
        ContentValues values = new ContentValues();
        values.put("description", "");
        values.put("category", "");
        values.put("categoryName", "");
        values.put("", photoName);
        values.put("", fileName);
        values.put("photo_msg_id", photoMessageId);
        values.put("",
                addressAndCoordinate);
        new PhotoMessageDao(mContext).insertDetail(values);
    }

    /**
     * Keeps one row per day key and type: an existing row is updated, otherwise a new one is
     * inserted. count and check_type come from the minutes difference and the same-type row of the
     * previous work day. If the query yields no cursor nothing is written.
     */
    private void recordAttendance(String locateType, double latitude, double longitude,
            int type, String address, String imagePath, String photoPath,
            long checkTime) {
        ContentValues values = new ContentValues();
        values.put("photo_path", photoPath);
        values.put("address", address);
        values.put("poi_name", imagePath);
        Cursor cursor = mDbOperator.query("v40_bd_attendance",
                null,
                "milliscond=? and type=?",
                new String[] { NetworkUtil2.getTodayMillis() + "", String.valueOf(type) },
                null, null, null);
        if (cursor != null) {
            // days[0] is the most recent work day before today, so a streak carries over non-work
            // days.
            long[] days = getRecentDayTimes(1);
            Attendance lastDayAttendance = findAttendanceByType(days[0], type);
            int minute = calcLateMinutes(checkTime, type);
            // Acts as a single if: the body closes the cursor and returns on its first pass.
            while (cursor.moveToFirst()) {
                String localTime = cursor.getString(cursor
                        .getColumnIndex("check_time"));
                if (lastDayAttendance == null) {
                    fillCheckValues(values, minute, -1, 0, type);
                } else {
                    fillCheckValues(values, minute,
                            lastDayAttendance.getCheck_type(),
                            lastDayAttendance.getCount(), type);
                }

                // A repeated sign-in always takes the new time; a repeated sign-out is replaced
                // only when the new time is later, so the stored sign-out is the latest of the
                // day. When the sign-out is not later, nothing is written, including the
                // recomputed codes.
                if (type == 0) {
                    values.put("check_time", checkTime);
                    mDbOperator.update("v40_bd_attendance",
                            values,
                            "milliscond=? and type=?",
                            new String[] { NetworkUtil2.getTodayMillis() + "",
                                    String.valueOf(type) });
                } else {
                    // check_time is read back as a long, matching the long values put here.
                    long localMilliscond = Long.parseLong(localTime);
                    if (localMilliscond < checkTime) {
                        values.put("check_time", checkTime);
                        mDbOperator.update("v40_bd_attendance",
                                values,
                                "milliscond=? and type=?",
                                new String[] { NetworkUtil2.getTodayMillis() + "",
                                        String.valueOf(type) });
                    }
                }
                cursor.close();
                return;
            }

            // With no previous work-day row the streak starts fresh, as if that row had check_type
            // -1 and count 0.
            if (lastDayAttendance == null) {
                values.put("milliscond", NetworkUtil2.getTodayMillis());
                values.put("check_time", checkTime);
                values.put("type", type);
                fillCheckValues(values, minute, -1, 0, type);
            } else {
                values.put("milliscond", NetworkUtil2.getTodayMillis());
                values.put("check_time", checkTime);
                values.put("type", type);
                fillCheckValues(values, minute,
                        lastDayAttendance.getCheck_type(),
                        lastDayAttendance.getCount(), type);
            }
            mDbOperator.insert("v40_bd_attendance", null, values);
            cursor.close();
        }
    }

    /**
     * Defaults are check_type -1 and count 0. For sign-in (type 0) minutes is work start minus
     * check time: 30 or more gives 1, below 0 gives 0. For sign-out minutes is check time minus
     * work end: 30 or more gives 3, below 0 gives 2. The count grows from lastDayCount when the
     * previous code matches, else restarts at 1; e.g. a sign-in 40 minutes before start after a
     * previous code 1 with count 4 stores 1 and 5. Values 0 to 29 keep the defaults.
     */
    private ContentValues fillCheckValues(ContentValues values, int minutes,
            int checkType, int lastDayCount, int type) {
        values.put("count", 0);
        values.put("check_type", -1);
        if (type == 0) {
            if (minutes >= 30) {
                if (1 == checkType) {
                    values.put("count", lastDayCount + 1);
                } else {
                    values.put("count", 1);
                }
                values.put("check_type", 1);
            } else if (minutes < 0) {
                if (checkType == 0) {
                    values.put("count", lastDayCount + 1);
                } else {
                    values.put("count", 1);
                }
                values.put("check_type", 0);
            }
        } else {
            if (minutes >= 30) {
                if (3 == checkType) {
                    values.put("count", lastDayCount + 1);
                } else {
                    values.put("count", 1);
                }
                values.put("check_type", 3);
            } else if (minutes < 0) {
                if (2 == checkType) {
                    values.put("count", lastDayCount + 1);
                } else {
                    values.put("count", 1);
                }
                values.put("check_type", 2);
            }
        }
        return values;
    }

    /**
     * Returns count work-day keys walking back from yesterday, each found by stepping a day back
     * from the previous one; with count 1 it holds only the latest work day before today. 24 *
     * 3600 * 1000 is 86,400,000, within int range.
     */
    private long[] getRecentDayTimes(int count) {
        long[] recentDays = new long[count];
        long yesterdayTimes = NetworkUtil2.getTodayMillis() - 24 * 3600 * 1000;
        for (int i = 0; i < recentDays.length; i++) {
            if (i == 0) {
                recentDays[i] = findWorkDayBefore(yesterdayTimes);
            } else {
                recentDays[i] = findWorkDayBefore(recentDays[i - 1] - 24 * 3600
                        * 1000);
            }
        }
        return recentDays;
    }

    /**
     * Steps back one day per recursive call until isWorkDay accepts the day.
     */
    private long findWorkDayBefore(long dateTimes) {
        long workDateTimes = dateTimes;
        if (!isWorkDay(new Date(workDateTimes)) && (locationHelper.getWorkDays() & 0x7f) != 0) {// with no work day in the week, the day itself
            workDateTimes = dateTimes - 24 * 3600 * 1000;
            dateTimes = workDateTimes;
            workDateTimes = findWorkDayBefore(dateTimes);
        }
        return workDateTimes;
    }

    /**
     * Calendar.getInstance puts the configured time onto today's date, so the difference is only
     * meaningful when checkTime falls on the current day. Sign-in returns start minus check,
     * sign-out returns check minus end. The cast applies before the division, which truncates
     * toward zero: 90,000 ms gives 1 and -30,000 ms gives 0, so a check under a minute past start
     * still counts as 0. Any other string length returns 0.
     */
    public int calcLateMinutes(long checkTime, int type) {
        String workDayText = locationHelper.getWorkTime();
        if (workDayText.length() == 17) {
            if (type == 0) {
                String hour = workDayText.substring(0, 2);
                String minute = workDayText.substring(3, 5);
                String second = workDayText.substring(6, 8);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
                calendar.set(Calendar.SECOND, Integer.parseInt(second));
                calendar.set(Calendar.MILLISECOND, 0);
                return (int) (calendar.getTimeInMillis() - checkTime) / (1000 * 60);
            } else {
                String hour = workDayText.substring(9, 11);
                String minute = workDayText.substring(12, 14);
                String second = workDayText.substring(15, 17);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
                calendar.set(Calendar.SECOND, Integer.parseInt(second));
                calendar.set(Calendar.MILLISECOND, 0);
                return (int) (checkTime - calendar.getTimeInMillis()) / (1000 * 60);
            }
        }
        return 0;
    }

    /**
     * Copied from the latest saveAttendance call and read by onRequestSaved.
     */
    private int signType;
    private String address;
    private String imagePath;


    /**
     * Called by OfflineUploader after it saves a request; functionType is passed in the checkTime
     * slot, so it becomes the record's id string.
     */
    @Override
    public void onRequestSaved(int functionType, String reqCode, String reqContent) {
        recordOperation(signType, functionType, address, reqContent, imagePath);
    }

    // 记录考勤信息
    private void recordOperation(int type, long checkTime, String address,
            String reqContent, String imagePath) {
        // Builds an operator record with status -1, function type 33 and type 0, and hands it to
        // operatorHandler.
        MyOperatorRecord record = new MyOperatorRecord();
        // Null or empty address and image path become empty, so the joined content never contains
        // the word null.
        if (address == null || "".equals(address)) {
            address = "";
        }

        if (imagePath == null || "".equals(imagePath)) {
            imagePath = "";
        }

        if (type == 0) {
            record.setContent("" + imagePath + "," + address + "");
        } else {
            record.setContent("" + imagePath + "," + address + "");
        }

        record.setRequestData(reqContent);
        record.setCreatetime(String.valueOf(new Date().getTime()));
        record.setStatus("-1");
        record.setFunctionType("33");
        record.setRecordsId(String.valueOf(checkTime));
        record.setType("0");
        operatorHandler.addRecord(record);
        IMMessageInfo info = new IMMessageInfo();
        info.setDataType("json");
        info.setFunctionType("28");
        try {
            // reqContent is expected to hold params.uplinkStr, itself a JSON string whose data
            // object is the one saveAttendance built; on a parse error the content is set empty.
            JsonObject2 json = new JsonObject2(reqContent);
            JsonObject2 params = json.getJsonObject("params");
            String data = params.get("uplinkStr").toString();
            JsonObject2 dataJson = new JsonObject2(data);
            info.setReqContent(dataJson.getJsonObject("data").toString());
        } catch (JsonException e) {
            e.printStackTrace();
            info.setReqContent("");
        }
    }

    /**
     * True only when today has at least one sign-in row (type 0) and one sign-out row (type 1);
     * false when the query yields no cursor.
     */
    public boolean hasCompleteCheck() {
        boolean signStatus = false;
        boolean loginStatus = false;
        Cursor cursor = mDbOperator.query("v40_bd_attendance",
                null, "milliscond=?", new String[] { NetworkUtil2.getTodayMillis() + "" },
                null, null, "id desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("type")) == 0) {
                    signStatus = true;
                }
                if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
                    loginStatus = true;
                }
            }
            cursor.close();
        }
        return signStatus == false || loginStatus == false ? false : true;
    }

}
