/*
 * Records attendance sign-in and sign-out. A button tap sets type to 0 (in) or 1 (out), disables
 * that button and opens the location screen; the returned location goes to upload, which posts the
 * Handler message that shows and saves the time, address and place name, then sends a JSON request
 * through UploadUtils. When that request is saved, onRequestSaved persists an operator record and
 * sends its location data to the IM group. Saved values are keyed in per-user SharedPreferences
 * with the day of year, and initView reads them back so a same-day revisit shows the earlier
 * entries.
 */
package com.talnodex.userdefined.attendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.PointInfo;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.http.RequestParams;
import com.talnodex.sales.R;
import com.talnodex.server.MyOperatorRecordHandler;
import com.talnodex.statistics.Statistics;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.visit.RepeatAlertDialog;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class AttendanceActivity extends BaseActivity implements View.OnClickListener,
        RepeatAlertDialog.RepeatDialogCallback, UploadUtils.OnRequestSavedListener {
    /**
     * Place-acquisition codes sent with the upload: location type "cell" maps to CELL, "gps" to
     * GPS, and any other value to NETWORK.
     */
    private static final String CELL = "1";
    private static final String GPS = "0";
    protected static final String NETWORK = "2";
    private static final String TAG = "Attendance";
    private Context context;
    public ImageButton signIn;
    public ImageButton signOut;
    private TextView tvCheckInAddress;
    private TextView tvCheckOutAddress;
    private TextView tvCheckInPoiName;
    private TextView tvCheckOutPoiName;
    private TextView tvCheckInTime;
    private TextView tvCheckOutTime;
    /**
     * Formats the shown and stored time without a year; March 5 at 09:07 becomes 03月05日 09:07.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
    private RepeatAlertDialog repeatDialog = null;
    private String address = "";
    private String poiName = "";
    SharedPreferences sp;
    /**
     * When true and repeatDialog exists, onResume shows the dialog once and clears this flag.
     */
    private boolean isShow = false;
    /**
     * Set by upload just before it posts UPLOAD_SUCESS; the handler updates views and preferences
     * only while it is true and then clears it, so each upload causes one update.
     */
    private boolean isUpLoad = false;
    /**
     * 0 for sign-in, 1 for sign-out; set in onClick before the location screen opens and read
     * again when the location result, the handler and the saved-request callback run, so it
     * decides which side of the screen and which record text is used.
     */
    private int type;
    public double latitude;
    public double longitude;

    private final static int UPLOAD_SUCESS = 0x6f;
    /**
     * Built with no Looper argument, so it runs on the thread that created the activity, where the
     * views may be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_SUCESS:
                    if (isUpLoad) {
                        isUpLoad = false;
                        createAlertDialog("操作成功！");
                        // Taken from the device clock when the message is handled, not from the
                        // upload response.
                        serverTime = sdf.format(new Date());
                        if (type == 0) {
                            tvCheckInTime.setText(serverTime);
                            tvCheckInAddress.setText(address);
                            tvCheckInPoiName.setText(poiName);
                            signIn.setImageResource(R.drawable.checked_in);
                            SharedPreferences.Editor et = sp.edit();
                            et.putString("checkInTime", serverTime);
                            et.putString("checkInAddress", address);
                            et.putString("checkInPoiName", poiName);
                            // The day of year is stored with the values; initView shows them again
                            // only while today's day of year equals it, e.g. a sign-in saved on
                            // day 64 is shown on day 64 and not on day 65.
                            et.putInt("checkin", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                            et.commit();
                        } else {
                            tvCheckOutTime.setText(serverTime);
                            tvCheckOutAddress.setText(address);
                            tvCheckOutPoiName.setText(poiName);
                            SharedPreferences.Editor et = sp.edit();
                            et.putString("checkOutTime", serverTime);
                            et.putString("checkOutAddress", address);
                            et.putString("checkOutPoiName", poiName);
                            et.putInt("checkout", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                            et.commit();
                            signOut.setImageResource(R.drawable.checked_out);
                        }
                    }
                    // Both buttons are re-enabled whether or not an upload was pending, undoing
                    // the disable done in onClick.
                    signIn.setEnabled(true);
                    signOut.setEnabled(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Holds the formatted time just shown and saved by the handler.
     */
    private String serverTime = "";

    @Override
    public void initView() {
        context = AttendanceActivity.this.getApplicationContext();
        signIn = (ImageButton) findViewById(R.id.attendance_signIn);
        signOut = (ImageButton) findViewById(R.id.attendance_signOut);
        tvCheckInTime = (TextView) findViewById(R.id.tvCheckInTime);
        tvCheckOutTime = (TextView) findViewById(R.id.tvCheckOutTime);
        tvCheckInAddress = (TextView) findViewById(R.id.tvCheckInAddress);
        tvCheckOutAddress = (TextView) findViewById(R.id.tvCheckOutAddress);
        tvCheckInPoiName = (TextView) findViewById(R.id.tvCheckInPoiName);
        tvCheckOutPoiName = (TextView) findViewById(R.id.tvCheckOutPoiName);
        // The file name includes the user id, so each user on the device keeps separate attendance
        // entries.
        sp = context.getSharedPreferences("atten" + PersistentSharedConfig.getUserId(context),
                Context.MODE_PRIVATE);
        int checkin = sp.getInt("checkin", 0);
        int checkout = sp.getInt("checkout", 0);
        // When nothing was saved the default 0 never equals a real day of year (1 to 366), so the
        // views keep their layout values.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == checkin) {
            signIn.setImageResource(R.drawable.checked_in);
            tvCheckInTime.setText(sp.getString("checkInTime", ""));
            tvCheckInAddress.setText(sp.getString("checkInAddress", ""));
            tvCheckInPoiName.setText(sp.getString("checkInPoiName", ""));
        }
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == checkout) {
            signOut.setImageResource(R.drawable.checked_out);
            tvCheckOutTime.setText(sp.getString("checkOutTime", ""));
            tvCheckOutAddress.setText(sp.getString("checkOutAddress", ""));
            tvCheckOutPoiName.setText(sp.getString("checkOutPoiName", ""));
        }
    }

    @Override
    public int getLayout() {
        return R.layout.more_attendance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // signIn and signOut are assigned only in initView, so these calls depend on it having run
        // during super.onCreate; otherwise they would throw NullPointerException.
        signIn.setOnClickListener(this);
        signOut.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 判断消息弹窗是不是处于可弹出的状态
        if (isShow && repeatDialog != null) {
            repeatDialog.show();
            isShow = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4097 with a non-null Intent is treated as a location result; any other
        // result, such as a cancel, just re-enables both buttons so the user can tap again.
        if (4097 == requestCode && data != null) {
            // 获取经纬度
            PointInfo pointInfo = data.getParcelableExtra("pointInfo");
            String locationType = pointInfo.getLocationType();
            latitude = pointInfo.getLatitude();
            longitude = pointInfo.getLongitude();
            address = pointInfo.getAddress();
            poiName = pointInfo.getPoiName();
            // The int field type from onClick becomes the flag parameter, while locationType fills
            // the String parameter that shadows it.
            upload(locationType, latitude, longitude, type, address, poiName);
        } else {
            signIn.setEnabled(true);
            signOut.setEnabled(true);
        }
    }

    /**
     * 跳转到定位页面获取位置
     */
    public void getLocation() {
        Intent intent = new Intent();
        intent.putExtra("titleName", "考勤");
        skip2Location(AttendanceActivity.this, intent);
    }

    @Override
    public void locationRepeat(int recordId) {
    }

    @Override
    public void LocContinue(int status) {
    }

    /**
     * 签到签退上传
     */
    private void upload(String type, double latitude, double longitude, int flag, String address,
            String poiName) {
        // The address field is refreshed so the handler shows this location, and isUpLoad must be
        // true before the message is sent since the handler ignores it otherwise. The message is
        // handled after this method returns, so the views change without waiting for the upload's
        // outcome.
        this.address = address;
        this.isUpLoad = true;
        handler.sendEmptyMessage(UPLOAD_SUCESS);
        // params is the outer request with type and data; param is the inner data object with the
        // location fields.
        JSONObject params, param;
        params = new JSONObject();
        param = new JSONObject();
        try {
            params.put("type", "chockingIn");
            param.put("lat", latitude);
            param.put("lng", longitude);
            // A null or empty address falls back to the place name.
            if (address != null && !address.isEmpty()) {
                param.put("address", address);
            } else {
                param.put("address", poiName);
            }
            param.put("renderTime", new Date().getTime());
            param.put("deviceId", PersistentSharedConfig.getUserId(context));
            // Example: "gps" gives "0", "cell" gives "1", and "network" or null gives "2".
            String locationType = "cell".equals(type) ? CELL : "gps".equals(type) ? GPS : NETWORK;
            // Only flags 0 and 1 add the flag and acquisition fields; any other value sends
            // neither.
            if (flag == 0) {
                param.put("flag", "0");
                param.put("sign_in_place_acq", locationType);
            } else if (flag == 1) {
                param.put("flag", "1");
                param.put("sign_out_place_acq", locationType);
            }
            params.put("data", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Statistics only records whether the attempt happened online or offline; the upload is
        // handed to UploadUtils in either case.
        if (DeviceTools.isNetworkAvailable(context)) {
            // 联网统计
            Statistics.getUpload(this, true, 0);
        } else {
            // 断网统计
            Statistics.getUpload(this, false, 0);
        }
        UploadUtils uploadUtil = new UploadUtils(context);
        uploadUtil.setOnSavedListener(this);
        // The whole request JSON travels as one multipart string field named uplinkStr, under
        // function type "33", the same value dealOperatorRecord stores on the record.
        RequestParams requestParams = new RequestParams("uplinkStr", params.toString());
        requestParams.setUseMultipart(true);
        uploadUtil.asyncUpload(Config.getUplinkUrl(), "33", requestParams);
    }

    @Override
    public void onRequestSaved(int type, String functionType, String data) {
        // The callback's type argument is the id of the saved request and becomes recordsId, while
        // this.type is still the flag from onClick; address and poiName come from the latest
        // location result.
        dealOperatorRecord(this.type, type, address, data, poiName);
    }

    /**
     * 处理持久化记录
     * 
     * @param type, 签到或者签退
     * @param recordsId, 持久
     *            化后operatorvo的id
     * @param address, 地址名称
     * @param requestData, 上传的请求数据
     */
    private void dealOperatorRecord(int type, long recordsId, String address, String requestData,
            String poiName) {
        MyOperatorRecord vo = new MyOperatorRecord();
        // Null values become empty strings so the content never contains the text null; a sign-in
        // with poiName "Gate A" and no address gives 考勤签到【Gate A,】.
        if (address == null || "".equals(address)) {
            address = "";
        }
        if (poiName == null || "".equals(poiName)) {
            poiName = "";
        }
        if (type == 0) {
            vo.setContent("考勤签到【" + poiName + "," + address + "】");
        } else {
            vo.setContent("考勤签退【" + poiName + "," + address + "】");
        }
        vo.setRequestData(requestData);
        vo.setCreatetime(String.valueOf(System.currentTimeMillis()));
        // The record starts with status "-1" and links to the saved request through recordsId.
        vo.setStatus("-1");
        vo.setFunctionType("33");
        vo.setRecordsId(String.valueOf(recordsId));
        vo.setType("0");
        // 将operatorvo进行持久化操作
        operatorHandler.insertOperRecords(vo);

        // 发送message,实时显示
        IMMessageInfo messageInfo = new IMMessageInfo();
        messageInfo.setDataType("json");
        messageInfo.setFunctionType("28");
        try {
            // requestData must be JSON whose params object holds uplinkStr, itself a JSON string
            // with a data object; only that inner data object, the location fields built in
            // upload, goes to the IM group, and any parse failure sends empty content instead.
            JSONObject paramsObj = new JSONObject(requestData);
            JSONObject param = paramsObj.getJSONObject("params");
            Object uplinkObj = param.get("uplinkStr");
            JSONObject uplinkParams = new JSONObject(uplinkObj.toString());
            messageInfo.setReqContent(uplinkParams.getJSONObject("data").toString());
        } catch (JSONException e) {
            e.printStackTrace();
            messageInfo.setReqContent("");
        }
        new MyOperatorRecordHandler(this).sendInfoToIMGroup(messageInfo);
    }

    @SuppressLint("NewApi")
    public void createAlertDialog(String alertText) {
        // The positive button's callback is empty, so pressing it triggers no further action here.
        AlertDialogWidget widget = AlertDialogWidget.getInstance(this);
        widget.createAlertDialog(null, alertText,
                getString(R.string.alert_dialog_btn_positive),
                new AlertDialogWidget.PopupDialogClick() {

                    @Override
                    public void onDialogBottonButtonClick() {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each button disables itself before locating, blocking a second tap until the handler or
        // a non-location result re-enables both.
        switch (v.getId()) {
            case R.id.attendance_signIn:
                // 第一次开始定位
                signIn.setEnabled(false);
                type = 0;
                getLocation();
                break;
            case R.id.attendance_signOut:
                // 第一次开始定位
                signOut.setEnabled(false);
                type = 1;
                getLocation();
                break;

            default:
                break;
        }
    }

    @Override
    public void LocContinue(List<Map> addresses) {

    }
}
