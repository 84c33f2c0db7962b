/*
 * Submits a customer visit sign-in or sign-out. submitVisit validates its input, builds a
 * VisitEntity, picks or generates the visit code, starts a background thread that saves visit
 * history and updates reminders, and uploads a JSON payload through OfflineUploader with function
 * type "29". The class is itself the uploader's listener: onRequestSaved labels the operation
 * record from the address, POI, customer name and flags that the most recent submitVisit left in
 * fields. saveCustomerInfo is a separate static helper that stores a customer's code and name in
 * preferences.
 */
package com.talnodex.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.talnodex.DataCenter.DataCenter;
import com.talnodex.DataCenter.DataModel.RemindData;
import com.talnodex.DataCenter.DataModel.VisitRemindData;
import com.talnodex.DataCenter.report.DataCenterReporter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.Customer;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.PointInfo;
import com.talnodex.entity.VisitEntity;
import com.talnodex.http.RequestParams;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.remote.OfflineUploader.UploadListener;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.ReminderInitializer;
import com.talnodex.util.UserSession;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.Calendar;
import java.util.Date;

public class VisitHandler extends BaseHandler implements UploadListener {

    private String TAG = "CustomerVisitHandler";
    /**
     * Used only to mark a customer as having a visit record when a visit ends.
     */
    private CustomerInfoDao visitCodeStore;
    private Context context;

    /**
     * Set by submitVisit and read by onRequestSaved. visitDate holds the customer name, not a
     * date, and starts each record label.
     */
    private String address, poiName, visitDate, signFlag, tempFlag;

    public VisitHandler(Context context) {
        super(context);
        this.context = context;
        visitCodeStore = new CustomerInfoDao(context);
    }

    /**
     * Returns null when a check fails. tempVisitFlag "0" needs remindInterval, and "1" needs
     * dateStr. Neither may be empty, "null" or "0".
     * dateStr is the visit date, remindInterval the plan date, templateId the back-filled plan date.
     */
    public VisitEntity submitVisit(PointInfo pointInfo, final String cusCode, String cusName,
            String dateStr, String remindInterval, String templateId,
            String tempVisitFlag, boolean isVisitStart, String relatedVisitCode, String filePath,
            String remark) {
        if (TextUtils.isEmpty(cusCode)) {
            Logger.warn(TAG, "cusCode is empty");
            return null;
        }
        if (TextUtils.isEmpty(tempVisitFlag)) {
            Logger.warn(TAG, "isTemp is empty");
            return null;
        }
        // Example: tempVisitFlag "0" with remindInterval "null" fails this check and returns null
        // before anything is stored or uploaded.
        if ((TextUtils.isEmpty(remindInterval) || remindInterval.equals("null") || remindInterval
                .equals("0")) && tempVisitFlag.equals("0")) {
            Logger.warn(TAG, "planDate is empty");
            return null;
        }

        if ((TextUtils.isEmpty(dateStr) || dateStr.equals("null") || dateStr.equals("0"))
                && tempVisitFlag.equals("1")) {
            Logger.warn(TAG, "visitDate is empty");
            return null;
        }

        VisitEntity oneTimeVisitDto = new VisitEntity();
        oneTimeVisitDto.setCustomerCode(cusCode);
        oneTimeVisitDto.setEmployeeCode(UserSession.getEmployeeCode());// the visit history rows are looked up by employee

        oneTimeVisitDto.setCustomerName(cusName);

        // Concatenation turns a null dateStr into the text "null", which gets past the checks when
        // tempVisitFlag is "0".
        oneTimeVisitDto.setVisitDate("" + dateStr);
        oneTimeVisitDto.setPlanDate(remindInterval);
        oneTimeVisitDto.setTempFlag(tempVisitFlag);
        // isVisitStart true marks a sign-in (signFlag "1"), and false marks a sign-out (signFlag
        // "0"). The rest of the class branches on that flag.
        if (isVisitStart) {
            oneTimeVisitDto.setSignFlag("1");
        } else {
            oneTimeVisitDto.setSignFlag("0");
        }

        // Kept in fields because onRequestSaved receives only the record id, the function type and
        // the request data.
        address = pointInfo == null ? null : pointInfo.getAddress();
        poiName = pointInfo == null ? null : pointInfo.getPoiName();
        visitDate = cusName;
        signFlag = oneTimeVisitDto.getSignFlag();
        tempFlag = oneTimeVisitDto.getTempFlag();

        String visitCode;
        // On sign-out the existing visit code is looked up by start date, customer and temp flag.
        // The start date is the visit date for a temporary visit ("1") and the plan date for "0";
        // any other flag queries with an empty date.
        if ("0".equals(oneTimeVisitDto.getSignFlag())) {
            String startDate = "";
            if (tempFlag.equals("1")) {
                startDate = oneTimeVisitDto.getVisitDate();
            } else if (tempFlag.equals("0")) {
                startDate = oneTimeVisitDto.getPlanDate();
            }
            visitCode = VisitDataManager.queryVisitCode(startDate, oneTimeVisitDto.getCustomerCode(), tempFlag);
            com.talnodex.server.CustomerHandler customers = new com.talnodex.server.CustomerHandler(context);
            Customer started = customers.queryCustome(cusCode);
            if (started != null && "1".equals(started.getVisitStatus())) {// started by server.CustomerVisitHandler: ended as it ends one (its code under "httpId", the customer's state)
                visitCode = SharedPreferenceTools.getInstance(context).getCache("httpId");
                SharedPreferenceTools.getInstance(context).setCache("httpId", "");
                customers.updateCustomerByCode(started);
            }
            // Runs for every sign-out, whichever branch supplied the code.
            cacheVisitCode(cusCode);
        } else {
            // A sign-in always gets a fresh code from DensityUtil.generateCode.
            visitCode = DensityUtil.generateCode(context);
        }
        oneTimeVisitDto.setVisitCode(visitCode);

        // Starts a thread that also sets the entity's timestamp, so the object returned below may
        // still be changed by that thread after this method returns.
        scheduleVisitAlarm(oneTimeVisitDto);

        final String json = buildVisitPayload(oneTimeVisitDto, visitDate, pointInfo, templateId,
                visitCode, relatedVisitCode, filePath, remark);

        OfflineUploader uploader = new OfflineUploader(context);
        uploader.setUploadListener(this);
        // recordVisitOperation looks for this key under params in the request data it is given.
        RequestParams param = new RequestParams("uplinkStr", json);
        param.setUploadFlag(true);
        uploader.upload(AppConfig.getUrl("visit"), "29", param);
        Logger.info(TAG, "uploadVisit end json = " + json);
        return oneTimeVisitDto;
    }

    private void scheduleVisitAlarm(final VisitEntity oneTimeVisitDto) {
        // The thread works in a fixed order: it sets the timestamp, saves the history, then does
        // the sign-out or sign-in handling.
        new Thread() {
            @Override
            public void run() {
                String lastTimeStamp = "";
                lastTimeStamp = DensityUtil.getTimestamp();
                oneTimeVisitDto.setTimestamp(lastTimeStamp);
                VisitDataManager.saveVisitHistory(oneTimeVisitDto, true);
                if (oneTimeVisitDto.getSignFlag().equals("0")) {
                    SparseArray<RemindData> remindDatas;
                    remindDatas = DataCenter.getRemindData("VisitRemindData", DateUtil
                            .getDayStart(Calendar.getInstance()));
                    // Only key 1 is handled. When the first entry of today's visit reminders has
                    // that key and its plan status is "0" or "2", the plan is refreshed.
                    switch (remindDatas.keyAt(0)) {
                        case 1:
                            RemindData remindData = remindDatas.valueAt(0);
                            VisitRemindData data = remindData.fromJson(remindData.getData(),
                                    VisitRemindData.class);
                            if (data.getPlanStatus().equals("0")
                                    || data.getPlanStatus().equals("2")) {
                                DataCenterReporter.refreshPlan();
                            }
                            break;

                    }

                    ReminderInitializer.refresh(SOSApplication.getAppContext());

                    String templateId = "";
                    if (oneTimeVisitDto.getTempFlag().equals("0")) {
                        templateId = oneTimeVisitDto.getPlanDate();
                    } else if (oneTimeVisitDto.getTempFlag().equals("1")) {
                        templateId = oneTimeVisitDto.getVisitDate();
                    }
                    // templateId is the plan date for a planned visit and the visit date for a
                    // temporary one, and it must be a decimal long for Long.parseLong. Any other
                    // temp flag leaves it empty, and an empty or non-numeric value makes parseLong
                    // throw, which ends this thread.
                    DataCenterReporter.reportVisit(oneTimeVisitDto.getCustomerCode(), Long.parseLong(templateId));
                } else if (oneTimeVisitDto.getSignFlag().equals("1")) {
                    Calendar curCal = Calendar.getInstance();
                    // 第二天
                    curCal.add(Calendar.DATE, 1);
                    long tBigDay = DateUtil.getDayStart(curCal);
                    curCal = Calendar.getInstance();
                    long tToday = curCal.getTimeInMillis();
                    // distance is the time left until the next day starts, in milliseconds. At
                    // 23:30 it is 1,800,000, under one hour, so 1000 is passed; at 22:30 it is
                    // 5,400,000, so 3600000 is passed; earlier in the day 7200000 is passed.
                    long distance = tBigDay - tToday;
                    // 距离某天越接近的时候，采用增加闹钟通知时间频率，否则通知周期可以拉长。
                    if (distance < 3600000) {
                        ReminderInitializer.scheduleAlarm(SOSApplication.getAppContext(), 1000);
                    } else if (distance < 3600000 * 2) {
                        ReminderInitializer.scheduleAlarm(SOSApplication.getAppContext(), 3600000);
                    } else {
                        ReminderInitializer.scheduleAlarm(SOSApplication.getAppContext(), 3600000 * 2);
                    }
                }
            }
        }.start();
    }

    private void cacheVisitCode(final String cusCode) {
        visitCodeStore.markVisited(cusCode);// 标记为有拜访记录
    }

    private String buildVisitPayload(VisitEntity oneTimeVisitDto, String cusName, PointInfo pointInfo,
            String templateId, String visitCode, String yCode, String filePath, String remark) {
        JsonObject2 json = new JsonObject2();
        JsonObject2 data = new JsonObject2();
        try {
            json.put("type", "visit");
            data.put("code", oneTimeVisitDto.getCustomerCode());
            data.put("name", cusName);
            if (pointInfo == null || TextUtils.isEmpty(pointInfo.getAddress())) {
                data.put("address", "");
            } else {
                data.put("address", pointInfo.getAddress());
            }
            if (pointInfo == null || TextUtils.isEmpty(pointInfo.getPoiName())) {
                data.put("poiName", "");
            } else {
                data.put("poiName", pointInfo.getPoiName());
            }

            data.put("deviceId", UserSession.getDeviceId(context));
            // Without a location, lat and lng are sent as "0" and locationType as "2". Otherwise
            // "cell" maps to "1", "gps" to "0", and any other value to "2".
            if (pointInfo != null) {
                data.put("lat", pointInfo.getLatitude());
                data.put("lng", pointInfo.getLongitude());
            } else {
                data.put("lat", "0");
                data.put("lng", "0");
            }

            String locationType = "2";
            if (pointInfo != null) {
                locationType = pointInfo.getLocationType();
            }

            if ("cell".equals(locationType)) {
                data.put("locationType", "1");
            } else if ("gps".equals(locationType)) {
                data.put("locationType", "0");
            } else {
                data.put("locationType", "2");
            }
            // On sign-out (signFlag "0") the payload carries signType "1" and the 结束拜访 label. On
            // sign-in it carries signType "0" and 开始拜访.
            if ("0".equals(oneTimeVisitDto.getSignFlag())) {
                data.put("signName", "结束拜访");
            } else {
                data.put("signName", "开始拜访");
            }

            data.put("poiId", "");
            data.put("signTime", NetworkUtil2.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
            if (oneTimeVisitDto.getSignFlag().equals("0")) {
                data.put("signType", "1");
            } else {
                data.put("signType", "0");
            }
            data.put("temp_visit_falg", oneTimeVisitDto.getTempFlag());

            data.put("visit_code", visitCode);
            data.put("repairPlanDate", templateId);
            // The accompanying-visit code is added only when relatedVisitCode is non-empty.
            if (yCode != null && !TextUtils.isEmpty(yCode)) {
                data.put("accompanyVisitCode", yCode);
            }

            String fileName = "";
            if (!TextUtils.isEmpty(filePath)) {
                // 只取文件名
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            }
            if (remark == null) {
                remark = "";
            }
            // The photo and remark go under signOut keys on sign-out and under signIn keys on
            // sign-in. A null remark is sent as "".
            if (oneTimeVisitDto.getSignFlag().equals("0")) {
                data.put("signOutPhoto", fileName);
                data.put("signOutRemark", remark);
            } else {
                data.put("signInPhoto", fileName);
                data.put("signInRemark", remark);
            }
            // data is attached last, so a JsonException raised earlier leaves the returned string
            // holding at most the type field.
            json.put("data", data);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 保存客户的code和name
     *
     * @param context
     * @param code    客户code
     * @param name    客户name
     */
    public static void saveCustomerInfo(Context context, String code, String name) {
        // Keys are prefixed with the stored "id" preference, so an id of "7" gives the key
        // 7_v30_md_customer_name. A null code or name is stored as "".
        PreferenceHelper pm = PreferenceHelper.getInstance(context);
        pm.putString(pm.getString("id") + "_v30_md_customer_name", name == null ? ""
                : name);
        pm.putString(pm.getString("id") + "_v30_md_customer_code", code == null ? ""
                : code);
    }

    /**
     * 记录拜访这个操作
     *
     * @param cusName    记录内容
     * @param requestId  功能类型
     * @param recordId   记录id
     * @param reqContent 请求数据
     */
    private void recordVisitOperation(String cusName, String requestId, long recordId,
            String reqContent) {
        // Every call inserts an operation record with status "-1", type "1" and the label as its
        // content.
        MyOperatorRecord record = new MyOperatorRecord();
        record.setContent(cusName);
        record.setRequestData(reqContent);
        record.setCreatetime(String.valueOf(new Date().getTime()));
        record.setStatus("-1");
        record.setRecordsId(String.valueOf(recordId));
        record.setType("1");
        record.setFunctionType(requestId);
        operatorHandler.insert(record);
        // For non-common requests, reqContent must be JSON whose params.uplinkStr is itself JSON
        // with a data object. That object becomes the chat content, and a JsonException leaves the
        // content empty.
        if (!"common".equals(requestId)) {
            IMMessageInfo chatRecord = new IMMessageInfo();
            chatRecord.setDataType("json");
            chatRecord.setFunctionType("29");
            try {
                JsonObject2 object = new JsonObject2(reqContent);
                String text = object.getJSONObject("params").get("uplinkStr").toString();
                JsonObject2 data = new JsonObject2(text);
                chatRecord.setReqContent(data.getJSONObject("data").toString());
            } catch (JsonException e) {
                e.printStackTrace();
                chatRecord.setReqContent("");
            }
        }
    }

    @Override
    public void onRequestSaved(int recordId, String functionType, String requestData) {
        // A "common" request is labelled as a change to the customer's basic information. Every
        // other request gets a sign-in or sign-out label.
        if ("common".equals(functionType)) {
            recordVisitOperation(visitDate + "修改" + "基本信息", functionType, recordId, requestData);
        } else {
            // Null is turned into "" so that the label never contains the text "null".
            if (address == null || "".equals(address)) {
                address = "";
            }
            if (poiName == null || "".equals(poiName)) {
                poiName = "";
            }
            if ("0".equals(signFlag)) {
                // With neither a POI nor an address, the label ends in 【拍照定位】. Otherwise both go
                // inside the brackets: customer Shop A with POI Mall and no address gives Shop
                // A:结束拜访【Mall,】.
                if (TextUtils.isEmpty(poiName) && TextUtils.isEmpty(address)) {
                    recordVisitOperation(visitDate + ":结束拜访【拍照定位】", functionType, recordId, requestData);
                } else {
                    recordVisitOperation(visitDate + ":结束拜访【" + poiName + "," + address + "】", functionType,
                            recordId, requestData);
                }

            } else {
                if (TextUtils.isEmpty(poiName) && TextUtils.isEmpty(address)) {
                    recordVisitOperation(visitDate + ":开始拜访【拍照定位】", functionType, recordId, requestData);
                } else {
                    recordVisitOperation(visitDate + ":开始拜访【" + poiName + "," + address + "】", functionType,
                            recordId, requestData);
                }
            }
        }
    }
}
