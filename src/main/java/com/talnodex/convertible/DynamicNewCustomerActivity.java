/*
 * Builds the add-customer form from module metadata, lets the user attach contacts and a location,
 * and submits everything to the server. initData runs a fixed sequence: it reads the control
 * metadata, groups it into card layouts, adds a contact block and starts the Baidu location
 * client. Location fixes, reverse-geocode results and picker results all write the shared address,
 * poiName, latitude and longitude fields, and resultHandler refreshes the location row from them
 * according to the message code. On submit, the controls are validated and serialized with dom4j
 * into a module XML document with an added location item. SubmitThread then sends that document
 * together with the contacts JSON. AddCustomerHandler stores the returned customer in the local
 * database and reports back through a weak reference to the activity.
 */
package com.talnodex.convertible;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactAddActivity;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.cascade.TsEditText;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.customwidget.extras.ListController;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.PointInfo;
import com.talnodex.entity.RequestInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.handler.ReverseGeocoder;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.ContactInfoParser;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FileDirectoryHelper;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbFieldMapper;
import com.talnodex.util.storage.DbHelper;
import com.ixnofen.soslocation.CoordinateConverter;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 新增客户
 */
@NickName("addkh")
public class DynamicNewCustomerActivity extends CarameCallBack {

    /**
     * Log tag for every Logger call in this class, also used as the name of the submit thread.
     */
    private static final String TAG = "DynamicNewCustomerActivity";

    /**
     * Container for the contact rows; updateContactItem appends one inflated row per new contact
     * index.
     */
    LinearLayout contactContainer;
    TextView addContactButton;
    // 联系人
    HashMap contactValues;
    /**
     * Maps a contact's Integer index to its inflated row; contactValues holds the contact JSON
     * string under the same index, so the two maps grow together in updateContactItem, and
     * packContacts reads values by walking indexes 0 to size minus one.
     */
    HashMap contactViews;

    private RelativeLayout locationLayout;

    private ScrollView scrollView;
    /**
     * Filled by SubmitThread with the serialized form XML just before sending; if serialization
     * fails it keeps its previous value, which is empty on the first submit.
     */
    public String xmlData = "";
    public TextView rightText;
    public String draftText = "";
    /**
     * Set by AddCustomerHandler from the code column of the saved customer before the success
     * dialog is posted, so the view-details button can pass it to CustomerDetailActivity.
     */
    public String customerCode = "";

    public TextView titleText;
    public TextView leftText;

    //定位
    private TextView poiNameView;
    private TextView addressView;
    private LocationClient locationClient;
    private LocationReceiver locationListener;
    //地址便利化
    private Point mapPoint = new Point();//屏幕点
    /**
     * Current address and POI name shown in the location row; written by LocationReceiver, by the
     * reverse-geocode result and by the location picker result, and read by submitForm for the
     * location item.
     */
    private String address = "";
    private String poiName = "";
    /**
     * Latitude and longitude in GCJ-02, the coordinate type set on the location client; they stay
     * zero until a fix or a picked point arrives.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Recreated on every reverse-geocode request by initGeoCoder, which releases the previous
     * instance; onDestroy releases the last one.
     */
    private ReverseGeocoder geoCoder;
    /**
     * Routes location work by message code on the thread that created the activity: 10003 carries
     * a reverse-geocode result, 589827 only refreshes the two text views from the current fields,
     * 10012 shows a failure text, and any other code (LocationReceiver sends 1) starts a new
     * reverse-geocode request.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    retryGeocode();
                    break;

                case 10003:
                    //地理解析
                    ReverseGeoCodeResult result = (ReverseGeoCodeResult) msg.obj;
                    // The geocoded address replaces whatever LocationReceiver stored; only the
                    // first POI supplies the name, and an empty or null POI list leaves poiName at
                    // its previous value.
                    address = result.getAddress();

                    if (result.getPoiList() != null) {
                        if (result.getPoiList().size() > 0) {
                            PoiInfo info = result.getPoiList().get(0);
                            poiName = info.name;
                        }
                    }

                // Reached directly from the location picker result, and by fall-through from case
                // 10003, which has no break. Each view is hidden when its text is empty, so an
                // empty poiName leaves only the address line visible.
                case 589827: {
                    if (poiName.isEmpty()) {
                        poiNameView.setVisibility(View.GONE);
                    } else {
                        poiNameView.setVisibility(View.VISIBLE);
                    }
                    if (address.isEmpty()) {
                        addressView.setVisibility(View.GONE);
                    } else {
                        addressView.setVisibility(View.VISIBLE);
                    }
                    poiNameView.setText(poiName);
                    addressView.setText(address);
                }
                break;
                // Shows a failure text in the name line and hides the address line; poiName and
                // address themselves are not changed.
                case 10012:
                    poiNameView.setText("获取地址失败");
                    addressView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void releaseResources() {
    }

    // 请求反向地理编码
    private void requestReverseGeocode() {
        // A fresh geocoder is built for each request, and the one from the previous request is
        // released.
        initGeoCoder();
        // Coordinates are scaled by 100000 and truncated to int, with x taken from longitude and y
        // from latitude: longitude 116.404269 becomes x 11640426. The MapLocation built from them
        // is turned back into a LatLng for the search, so precision beyond five decimal places is
        // dropped.
        mapPoint.set((int) (this.longitude * 1E5), (int) (this.latitude * 1E5));

        geoCoder.reverseGeocode(BaiduMapRenderer.locationToLatLng(new MapLocation(mapPoint.x, mapPoint.y)));
    }

    /**
     * Releases any previous geocoder and installs a new one. Its listener turns a successful
     * reverse result into a 10003 message on resultHandler through handleGeocodeResult, and a null
     * or errored result into a 10012 message posted through uiHandler. Forward geocode results are
     * ignored.
     */
    private void initGeoCoder() {
        if (geoCoder != null) {
            geoCoder.release();
        }

        geoCoder = new ReverseGeocoder(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                Message msg = null;
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // 解析成功
                    handleGeocodeResult(result);
                } else {
                    // 解析失败
                    msg = new Message();
                    msg.obj = "";
                    msg.what = 10012;
                    uiHandler.sendMessage(msg);
                }
            }
        });
    }

    // 重新请求地图
    private void retryGeocode() {
        requestReverseGeocode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate begin");
        // requestWindowFeature must run before setContentView. initViews must precede initData,
        // because initData writes to rightText and titleText, which are found there.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_customer);
        context = getApplicationContext();
        initViews();
        initData();
        Logger.info(TAG, "onCreate end");
    }

    @Override
    public void onDestroy() {
        // Releases the geocoder, stops the repeating location scan and drops the client, so later
        // startLocation calls do nothing.
        super.onDestroy();
        if (geoCoder != null) {
            geoCoder.release();
        }
        releaseResources();
        stopLocation();
        locationClient = null;
    }


    //将View，添加到布局
    public void initViews() {
        // bizLayout receives every dynamic control group, the contact block and the spacer row; it
        // must be assigned before initData runs.
        bizLayout = (LinearLayout) findViewById(R.id.llbiz);
        scrollView = (ScrollView) findViewById(R.id.sl_parent);

        locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
        addressView = (TextView) findViewById(R.id.location_address);
        poiNameView = (TextView) findViewById(R.id.location_poiName);


        // Tapping the location row stops any scan still running, so a later fix cannot overwrite
        // the picked point, and then opens the picker. initData always sets moduleId to 44, so
        // once initData has run the picker opens on every tap.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("dw");
                if (locationClient != null && locationClient.isStarted()) {
                    stopLocation();
                }
                if (moduleId.equals("44")){
                    openLocationPicker();
                }
            }
        });

        rightText = (TextView) findViewById(R.id.top_right_text);
        // inputMethodManager is assigned before the scroll view's touch listener is installed.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        scrollView.setOnTouchListener(new TouchDismissListener());

        leftText = (TextView) findViewById(R.id.top_left_text);
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("fh");
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.top_activity_name);

        // The right title button does not submit directly; it opens the confirmation dialog, whose
        // OK button calls submitForm.
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("tj");
                showSubmitConfirm();
            }
        });
    }

    @Override
    public String getUserTrackPageName() {
        return "addkh";
    }

    @Override
    protected void onResume() {
        // applyGuideLink runs on every resume, so the title icon reflects the preference after the
        // user returns from the guide page.
        applyGuideLink();
        super.onResume();
    }

    /**
     * Chooses the title's right-hand icon by the experience_station_addnewcustomer preference:
     * question_explanationnew while it is false, question_explanation once it is true. Bounds are
     * set from the drawable's minimum size because setCompoundDrawables draws nothing without
     * bounds. The click listener opens the guide in PluginActivity in url mode and sets the
     * preference to true, so the next resume shows the other icon.
     */
    private void applyGuideLink() {
        titleText.setCompoundDrawablePadding(DensityUtil.dip2px(this, 5));
        if (PreferenceUtil.getBoolean("experience_station_addnewcustomer")) {
            Drawable drawableRight = getResources().getDrawable(R.drawable.question_explanation);
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            titleText.setCompoundDrawables(null, null, drawableRight, null);
        } else {
            Drawable drawableRight = getResources().getDrawable(R.drawable.question_explanationnew);
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            titleText.setCompoundDrawables(null, null, drawableRight, null);
        }
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.warnDeprecatedClick(v, "引导");
                Intent intent = new Intent(DynamicNewCustomerActivity.this, PluginActivity.class);
                intent.putExtra("mode", "url");
                intent.putExtra("url", "https://plugin.example/guide/admin.html?mod=xzkh");
                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");
                startActivity(intent);
                if (!PreferenceUtil.getBoolean("experience_station_addnewcustomer")) {
                    PreferenceUtil.putBoolean("experience_station_addnewcustomer", true);
                }
            }
        });
    }

    public void openLocationPicker() {
        // Request code 102 is matched in onActivityResult, which reads the returned PointInfo and
        // converts it to GCJ-02.
        Intent intent = new Intent(this, InitiativeLocationActivity.class);
        intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "xzkhdw");
        intent.putExtra("titleName", titleName);
        startActivityForResult(intent, 102);
    }

    /**
     * 对传递过来的值进行判断
     */
    @Override
    public void initData() {
        // The intent may carry a title, a contact-card text in vcf for prefilling, and a label for
        // the right button; missing extras leave the defaults. The steps then run in a fixed
        // order: control metadata, group boundaries, widget creation, contacts (which hide contact
        // controls and so need the widgets), and finally location.
        String vcf = null;
        Bundle extras = null;
        if ((extras = getIntent().getExtras()) != null) {
            titleName = extras.getString("titleName");
            vcf = extras.getString("vcf");
            if (!TextUtils.isEmpty(extras.getString("btnName"))) {
                rightText.setText(extras.getString("btnName"));
            }
        }
        // The module ids are fixed here regardless of the intent, so the metadata, the XML module
        // attributes and the location column always use module 44 under parent 32.
        moduleId = "44";
        parentModuleId = "32";
        if (TextUtils.isEmpty(titleName)) {
            titleName = getString(R.string.new_customer);
        }
        titleText.setText(titleName);
        initControlInfo();
        buildLayoutGroups();
        loadControllers();

        initContacts(vcf);
        initLocationClient();
        startLocation();
    }


    // 读取控件配置
    public void initControlInfo() {
        Logger.info(TAG, "initCtrlInfo begin");
        // controlInfos and controlElements are read as parallel lists. Later loops take the count
        // from controlInfos and index controlElements, so both must have the same length.
        this.controlInfos = ModuleUtils.getControlInfos(parentModuleId, moduleId);
        this.controlElements = ModuleUtils.getControlElements(parentModuleId, moduleId);
        Logger.info(TAG, "initCtrlInfo end");
    }

    // 构造布局组的分组规则
    public void buildLayoutGroups() {
        // groupStarts lists the first index of each run of controls, and every InfoCtrl or
        // ListController gets a group of its own. With five controls and an InfoCtrl at index 2,
        // the list becomes 0, 2, 3, giving groups 0 to 1, 2, and 3 to 4. Duplicate starts, such as
        // 0, 0, 1 for an InfoCtrl at index 0, or a start equal to the size for one at the last
        // index, yield empty groups that loadControllers leaves out.
        this.groupStarts = new ArrayList<Integer>();
        this.groupStarts.add(0);

        // Widgets are created in this loop only to test their type; loadControllers replaces this
        // array and creates the widgets again.
        this.controllers = new WidgetItem[this.controlInfos.size()];

        for (int iCtrl = 0; iCtrl < this.controlInfos.size(); iCtrl++) {
            WidgetItem widget = WidgetFactory.createWidget(this.controlElements.get(iCtrl));

            if (widget == null) {
                continue;
            }

            if ((widget instanceof InfoCtrl)
                    || (widget instanceof ListController)) {

                groupStarts.add(iCtrl);

                if ((iCtrl + 1) <= this.controlInfos.size()) {
                    groupStarts.add(iCtrl + 1);
                }
            }
        }
    }

    // 初始化所有控件并创建布局组
    public void loadControllers() {
        Logger.info(TAG, "loadControllers begin");

        // Each group ends at the next start, or at the control count for the last group. InfoCtrl
        // and ListController widgets attach straight to bizLayout. The rest go into a card layout,
        // with a divider after each one except labels, contact controls and the group's last
        // control. Slots for which the factory returns null stay null in controllers, and every
        // later loop checks for that.
        controllers = new WidgetItem[this.controlInfos.size()];
        for (int iStart = 0; iStart < groupStarts.size(); iStart++) {
            int iEnd;
            if (iStart + 1 == groupStarts.size()) {
                iEnd = this.controlInfos.size();
            } else {
                iEnd = groupStarts.get(iStart + 1);
            }

            LinearLayout linearLayout = createItemLayout();
            for (int iCtrl = groupStarts.get(iStart); iCtrl < iEnd; iCtrl++) {

                WidgetItem widget = WidgetFactory.createWidget(this.controlElements.get(iCtrl));

                if (widget != null) {
                    if ((widget instanceof InfoCtrl)
                            || (widget instanceof ListController)) {
                        widget.addToLayout(this, bizLayout);
                    } else {
                        widget.addToLayout(this, linearLayout);

                        if (!(widget instanceof LabelControl)) { // Label下面不用加线条
                            if (iCtrl + 1 < iEnd && !isContactControl(widget))
                                linearLayout.addView(widget.createDivider(this));
                        }
                    }
                }
                controllers[iCtrl] = widget;
            }
            // A group holding only an InfoCtrl or a ListController, or an empty group, leaves the
            // card layout without children, so it is not added.
            if (linearLayout.getChildCount() > 0) {
                this.bizLayout.addView(linearLayout);
            }
        }

        Logger.info(TAG, "loadControllers end");
    }

    private LinearLayout createItemLayout() {
        // Builds the vertical, full-width card that holds one group of ordinary controls, using
        // the dynamic_item_layout background.
        LinearLayout retLinearLayout = new LinearLayout(this.context);
        retLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        retLinearLayout.setOrientation(LinearLayout.VERTICAL);
        retLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dynamic_item_layout));
        return retLinearLayout;
    }


    //初始化定位
    public void initLocationClient() {
        // gcj02 is requested so the fixes match the GCJ-02 conversions in submitForm and in the
        // picker result. The 3000 ms scan span makes the client report repeatedly until
        // stopLocation, which LocationReceiver calls after the first GPS or network fix. Address
        // lookup is enabled so getAddrStr can fill the address before reverse geocoding.
        locationClient = new LocationClient(context);
        locationListener = new LocationReceiver();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//可选，设置是否使用gps，默认false
        option.setCoorType("gcj02");
        option.setProdName("com.example.sales.4.0");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度

        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setOpenGps(true);

        option.setScanSpan(3000);//设置发起定位请求的间隔时间为3000ms
        locationClient.setLocOption(option);
    }

    /**
     * 提交前确认
     */
    public void showSubmitConfirm() {
        // OK calls submitForm; Cancel does nothing and leaves the button enabled.
        DialogHelper.getInstance(this)
                .showConfirmDialog(
                        getString(R.string.friendly_tips_title),
                        getString(R.string.submit_tips_msg),
                        getString(R.string.friendly_ok),
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                submitForm();
                            }
                        },
                        getString(R.string.friendly_cancle),
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                            }
                        });
    }

    private void submitForm() {
        // The button is disabled first so a second tap cannot start another submission.
        // showSubmitError enables it again; a successful submit leaves it disabled.
        rightText.setEnabled(false);
        // Validation and the customer-name pass run only while the button is visible and labelled
        // 提交 or 完成. With any other label, such as a custom btnName extra, those steps are skipped
        // and the form is still submitted.
        if (rightText.getVisibility() == View.VISIBLE) {
            CharSequence t = rightText.getText();
            if ("提交".equals(t) || "完成".equals(t)) {
                //校验
                for (WidgetItem controller : controllers) {
                    if (controller != null) {
                        String errorLabel = controller.getErrorMessage(this);
                        if (errorLabel != null) {
                            DialogHelper.getInstance(this).showAlert(getString(R.string.alert_dialog_tip), errorLabel);
                            rightText.setEnabled(true);
                            return;
                        }
                    }
                }
                // The name is taken from the control whose source column is v30_md_customer.name.
                // If several controls match, the last one wins; if none matches, it stays empty.
                // It is handed to every camera widget, including those nested in InfoCtrl and
                // ExpandCtrl, before the XML is built.
                String customerName = "";

                for (WidgetItem controller : controllers) {
                    if (controller != null && controller.sourceMetadataColumnCode != null && controller.sourceMetadataColumnCode.equals("v30_md_customer.name")) {
                        customerName = controller.toElement().attributeValue("value");
                    }
                }
                for (WidgetItem controller : controllers) {
                    if (controller != null) {
                        if (controller instanceof CameraWidget) {
                            ((CameraWidget) controller).setCustomerName(customerName);
                        }
                        if (controller instanceof InfoCtrl) {
                            InfoCtrl infoCtrl = (InfoCtrl) controller;
                            List<WidgetItem> widgetItems = java.util.Arrays.asList(infoCtrl.controls);
                            for (WidgetItem item : widgetItems) {
                                if (item != null && item instanceof CameraWidget) {
                                    ((CameraWidget) item).setCustomerName(customerName);
                                }
                            }
                        }
                        if (controller instanceof ExpandCtrl) {
                            ExpandCtrl expandCtrl = (ExpandCtrl) controller;
                            List<WidgetItem> widgetItems = java.util.Arrays.asList(expandCtrl.controls);
                            for (WidgetItem item : widgetItems) {
                                if (item != null && item instanceof CameraWidget) {
                                    ((CameraWidget) item).setCustomerName(customerName);
                                }
                            }
                        }
                    }
                }
            }
        }
        //清空拍照缓存目录
        FileDirectoryHelper filedir = new FileDirectoryHelper();
        // The photo cache directory under external storage is cleared, and the progress dialog is
        // shown, before the request is assembled. Any failure after this point must go through
        // showSubmitError so the dialog is dismissed.
        filedir.clearDirectory(Environment.getExternalStorageDirectory() + "/talnodex/modfiles/");
        showProgress(getString(R.string.progress_title), getString(R.string.progress_uploading_data));


        // One extra item carries the location. Its column is v30_md_customer.location because
        // moduleId is 44. infoValueJson holds the POI name and address, infoValue holds the
        // address, and value holds the coordinate converted from GCJ-02, written as the first
        // element of the converted pair, then the second.
        List<Map> items = new ArrayList<Map>();
        String colCode = moduleId.equals("44") ? "v30_md_customer.location" : "";
        Map<String, String> itemMap = new HashMap<String, String>();
        itemMap.put("metadata_column_code", colCode);
        itemMap.put("source_metadata_column_code", "");
        itemMap.put("type", "tsEditText");
        // Built by string concatenation. Quotes and backslashes in poiName and address are escaped
        // for the JSON text.
        itemMap.put("infoValueJson", "{\"poiName\":\"" + escapeJson(poiName) + "\",\"address\":\"" + escapeJson(address) + "\"}");
        itemMap.put("infoValue", address);
        itemMap.put("original", "{\"text\":\"备注地址\",\"inputType\":\"default\"}");
        // The coordinates are those of the last fix or picked point; with neither, they are still
        // zero and are converted as such.
        double latlon[] = CoordinateConverter.fromGcj02(latitude, longitude);
        itemMap.put("value", (latlon[0] + "") + "," + (latlon[1] + ""));
        items.add(itemMap);
        Document document = buildXmlDocument(items);
        // A null document means some control produced no element. Its label was saved in
        // errorLabel, but the message shown here is the generic failure text.
        if (document == null) {
            showSubmitError(getString(R.string.add_customer_fail));
            return;
        }
        // Contacts are packed on the UI thread. They are handed, with the document and a copy of
        // the coordinates, to SubmitThread, which does the serialization and the network call.
        String contactJson = packContacts();
        new SubmitThread(document, contactJson, latitude, longitude).start();
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslashes just added for quotes. For example, a"b\c becomes a\"b\\c. A null input returns
     * null, which the string concatenation in submitForm writes as the text null.
     */
    static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // 组装xml
    public Document buildXmlDocument(List<Map> items) {
        // Builds a module root with the id, parent id, type, action add and title, then adds a
        // copy of each control's element in controller order. A control with no element records
        // its label in errorLabel and makes the method return null, though the loop still visits
        // the remaining controls. Each map in items becomes an item element whose attributes come
        // from the map entries, in HashMap iteration order, with each value turned into text by
        // toString.
        Document document = DocumentHelper.createDocument();
        Element modulesEle = document.addElement("module");
        modulesEle.addAttribute("id", moduleId);
        modulesEle.addAttribute("parentModulesId", parentModuleId);
        modulesEle.addAttribute("type", "cus_module");
        modulesEle.addAttribute("actionType", "add");
        modulesEle.addAttribute("name", titleName);

        //添加内容
        for (WidgetItem ctrl : controllers) {
            if (ctrl != null) {
                Element ctrlElement = ctrl.toElement();
                if (ctrlElement != null) {
                    // createCopy yields an element without a parent, so it can be added here even
                    // if the control's own element already belongs to another document.
                    modulesEle.add(ctrlElement.createCopy());
                } else {
                    this.errorLabel = ctrl.getLabel();
                    document = null;
                }
            }
        }
        if (items != null) {
            for (int j = 0; j < items.size(); j++) {
                Element e = modulesEle.addElement("item");
                for (Iterator it = items.get(j).entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it.next();
                    e.addAttribute(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
        return document;
    }

    /**
     * 拍照
     */
    @Override
    public void openCamera(CameraWidget control) {

        try {
            // pendingWidget is set before launching, so that handlePhotoResult, on request code 1,
            // adds the photo to the widget that asked for it.
            pendingWidget = control;
            Intent intent = new Intent();
            intent.setClass(this, CameraActivity.class);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            // makeText returns a Toast, so the instanceof test is true and the toast is shown
            // through VdsAgent.showToast.
            Toast toast = Toast.makeText(context, R.string.toast_carmer, Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast((Toast) toast);
            }
            e.printStackTrace();
        }
    }

    /**
     * 添加附件
     */
    @Override
    public void showOptions(CameraWidget control, String[] infoValues, int requestCode) {
        // Remembers the widget for handlePhotoResult and opens the option dialog with the caller's
        // request code.
        pendingWidget = control;
        showOptionsDialog(DynamicNewCustomerActivity.this, requestCode, infoValues, true);
    }

    //	获得相机以及相册返回值
    public void handlePhotoResult(int requestCode, int resultCode, Intent data) {
        // Called for every activity result and ignores resultCode. Any non-null data on code 1
        // adds the returned image path and poiInfo text to pendingWidget; on code 2 the returned
        // paths are removed from it.
        Bundle bundle;
        String path;
        String address;
        switch (requestCode) {
            //      处理拍照返回值
            case 1:
                if (data != null) {
                    bundle = data.getExtras();
                    path = bundle.getString("imgfilepath");
                    address = bundle.getString("poiInfo");
                    Logger.info(TAG, "onCameraResult add imgfilepath = " + path);
                    pendingWidget.addPhoto(path, address);
                }
                break;
            //处理相册返回值
            case 2:
                if (data != null) {
                    bundle = data.getExtras();
                    bundle.getIntArray("index");
                    String[] imgPaths = bundle.getStringArray("path");
                    pendingWidget.removePhotos(imgPaths);
                }
                break;
        }
    }

    @Override
    public void onControlChanged(WidgetItem item) {

    }

    @Override
    public void onValueSelected(String value) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo handling runs first for every result. Then, once the contact block exists,
        // CardScanHelper may claim the result, using the current row count as the new contact's
        // index, and return. Otherwise: 200 with result 300 updates or adds a contact, 102 applies
        // the picked point, and 2449 (the detail page launched after success) closes this screen.
        // Any other code restarts location when neither a POI name nor an address is known, so a
        // camera result on code 1 before any fix also restarts location.
        handlePhotoResult(requestCode, resultCode, data);
        if (contactViews != null) {
            if (CardScanHelper.handleActivityResult(this, requestCode, resultCode, data, CardScanHelper.TYPE_CONTACT_ADD, contactViews.size())) {
                return;
            }
        }
        if (requestCode == 200 && resultCode == 300) {

            if (data != null) {
                int index = data.getIntExtra("pos", -1);
                String name = data.getStringExtra("name");
                String result = data.getStringExtra("result");
                if (result != null && !result.isEmpty()) {
                    updateContactItem(index, name, result);
                }
            }
        } else if (102 == requestCode && data != null) {
            PointInfo pointInfo = data.getParcelableExtra("pointInfo");
            // The picker's point is converted to GCJ-02 to match the location client's coordinate
            // type. Message 589827 then refreshes the views from the new fields without a reverse
            // geocode.
            double[]ds= CoordinateConverter.toGcj02(pointInfo.getLatitude(), pointInfo.getLongitude());
            latitude = ds[0];
            longitude = ds[1];
            address = pointInfo.getAddress();
            poiName = pointInfo.getPoiName();

            resultHandler.sendEmptyMessage(589827);
        } else if (requestCode == 2449) {
            finish();
        } else if (TextUtils.isEmpty(poiName) && TextUtils.isEmpty(address)) {
            startLocation();
        }
    }

    /**
     * @param message
     * @Description: 提交错误
     */
    public void showSubmitError(String message) {
        // Closes the progress dialog and re-enables the submit button so the user can try again.
        dismissProgress();
        rightText.setEnabled(true);
        rightText.invalidate();
        DialogHelper.getInstance(this)
                .showMessageDialog(
                        null,
                        message,
                        getString(R.string.alert_dialog_btn_positive),
                        null);
    }

    /**
     * @Description: 提交成功
     */
    public void showSubmitSuccess() {
        dismissProgress();
        // Result code 913 with addCus true tells the caller that a customer was added, whichever
        // button is chosen. View details opens the detail page with request 2449, so returning
        // from it finishes this screen.
        setResult(913, new Intent().putExtra("addCus", true));
        DialogHelper.getInstance(this)
                .showConfirmDialog(
                        null,
                        getString(R.string.alert_dialog_msg_success),
                        "查看详情",
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                Intent intent = new Intent();
                                intent.setClass(DynamicNewCustomerActivity.this, CustomerDetailActivity.class);
                                intent.putExtra("code", customerCode);
                                startActivityForResult(intent, 2449);
                            }
                        },
                        "退出",
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                finish();
                            }
                        });
    }

    /**
     * @Description: 返回
     */
    public void handleBackPress() {
        confirmExit();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes to confirmExit. Every key returns false without the superclass
            // handler being called.
            handleBackPress();
        }
        return false;
    }

    // 联系人

    private void initContacts(String vcf) {
        // Contact columns from the dynamic form are hidden and replaced by this block of rows.
        // This needs controllers to be filled, so it runs after loadControllers.
        hideContactControls();
        View contactLay = View.inflate(context, R.layout.customer_contact_ctrl, null);
        bizLayout.addView(contactLay);
        contactValues = new HashMap();
        contactViews = new HashMap();
        contactContainer = (LinearLayout) contactLay.findViewById(R.id.ll_contact);
        addContactButton = (TextView) contactLay.findViewById(R.id.add_contact);
        contactLay.findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // With contacts stored at indexes 0 to 7, a ninth tap only shows a toast.
                // Otherwise the card-scan dialog opens with the row count as the next index.
                if (contactValues.size() >= 8) {
                    ToastUtil.show(context, "最多8个联系人哦～");
                    return;
                }
                UserTrackLogger.recordTitleClick("tjlxr");
                CardScanHelper.showCardScanDialog(DynamicNewCustomerActivity.this, CardScanHelper.TYPE_CONTACT_ADD, contactViews.size());
            }
        });
        addSpacerRow();
        // A valid vcf text fills the name and address controls and adds one contact at the current
        // map size, index 0 on a fresh screen. An invalid text only shows a toast.
        if (!TextUtils.isEmpty(vcf)) {
            ContactInfoParser parser = new ContactInfoParser(vcf);
            if (parser.isValid()) {
                fillNameControl(parser.getCustomerName());
                fillAddressControl(parser.getAddress());
                updateContactItem(contactValues.size(), parser.getContactName(), parser.getContactJson());
            } else {
                showToast("识别出错，请重试");
            }
        }
    }

    private void showToast(String s) {
        Toast toast = Toast.makeText(context, s, Toast.LENGTH_LONG);
        if (!(toast instanceof Toast)) {
            toast.show();
        } else {
            VdsAgent.showToast((Toast) toast);
        }
    }

    /**
     * Only TsEditText contact controls are hidden. Their widgets remain in controllers, so the
     * validation loop and buildXmlDocument still visit them.
     */
    private void hideContactControls() {
        for (WidgetItem item : controllers) {
            if (item != null && isContactControl(item) && item instanceof TsEditText) {
                TsEditText editText = (TsEditText) item;
                editText.setVisibility2(View.GONE);
            }
        }
    }

    /**
     * Reads contactValues by Integer keys 0 to size minus one, so it relies on updateContactItem
     * having stored the indexes without gaps. Each value is parsed as a JSON object and the array
     * text is returned; on any exception the result is the empty string.
     */
    public String packContacts() {
        String contactJson = "";
        try {
            JsonArray array = new JsonArray();
            for (int i = 0; i < contactValues.size(); i++) {
                String value = (String) contactValues.get(i);
                array.put(new JsonObject2(value));
            }
            contactJson = array.toString();
        } catch (Exception ex) {
            Logger.error(TAG, "packContact exception:" + Log.getStackTraceString(ex));
        }
        return contactJson;
    }

    public boolean isContactControl(WidgetItem item) {
        // Matches by the metadata column prefix v30_md_customer.contact_; a null column code never
        // matches.
        return (item.metadataColumnCode != null) && item.metadataColumnCode.startsWith("v30_md_customer.contact_");
    }

    /**
     * Appends a row holding a blank TextView below the contact block as spacing.
     */
    public void addSpacerRow() {
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(this);
        text.setText("  ");
        text.setTextSize(DensityUtil.dip2px(context, 20));
        linear.addView(text);
        bizLayout.addView(linear);
    }

    /**
     * Sets the text of every TsEditText bound to v30_md_customer.name; fillAddressControl does the
     * same for v30_md_customer.address.
     */
    private void fillNameControl(String value) {
        for (WidgetItem item : controllers) {
            if (item != null && (item.metadataColumnCode != null) && item.metadataColumnCode.equals("v30_md_customer.name") && item instanceof TsEditText) {
                TsEditText editText = (TsEditText) item;
                editText.setText2(value);
            }
        }
    }

    private void fillAddressControl(String value) {
        for (WidgetItem item : controllers) {
            if (item != null && (item.metadataColumnCode != null) && item.metadataColumnCode.equals("v30_md_customer.address") && item instanceof TsEditText) {
                TsEditText editText = (TsEditText) item;
                editText.setText2(value);
            }
        }
    }

    /**
     * An index already present only updates the row text and the stored JSON. A new index inflates
     * a row, appends it to contactContainer and records it in both maps. The click listener is
     * replaced each time, so it carries the latest name and value into the edit screen.
     */
    private void updateContactItem(int index, String name, String value) {
        TextView phoneTv = null;
        if (contactViews.containsKey(index)) {
            LinearLayout contactLay = (LinearLayout) contactViews.get(index);
            phoneTv = (TextView) contactLay.findViewById(R.id.phone_tv);
            phoneTv.setText(name);
            contactValues.put(index, value);
        } else {
            LinearLayout contactItem = (LinearLayout) View.inflate(context, R.layout.customer_contact_item, null);
            contactContainer.addView(contactItem);
            phoneTv = (TextView) contactItem.findViewById(R.id.phone_tv);
            phoneTv.setText(name);
            contactValues.put(index, value);
            contactViews.put(index, contactItem);
        }
        phoneTv.setOnClickListener(new ContactClickListener(index, name, value));
    }

    /**
     * Opens ContactAddActivity with request 200 and the row's index, name and JSON; a result code
     * of 300 brings them back to updateContactItem.
     */
    private class ContactClickListener implements View.OnClickListener {
        int contactIndex;
        String contactName;
        String contactResult;

        public ContactClickListener(int index, String name, String result) {
            contactIndex = index;
            contactName = name;
            contactResult = result;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            UserTrackLogger.recordTitleClick("cklxr");
            Intent intent = new Intent(DynamicNewCustomerActivity.this, ContactAddActivity.class);
            intent.putExtra("pos", contactIndex);
            intent.putExtra("name", contactName);
            intent.putExtra("result", contactResult);
            startActivityForResult(intent, 200);
        }
    }


    /**
     * 此线程用于提交表单和联系人数据
     */
    private class SubmitThread extends Thread {

        private Document requestDocument;
        private String contactJson;
        /**
         * The coordinates are copied at construction, so later location updates do not change what
         * AddCustomerHandler stores.
         */
        private double latitude;
        private double longitude;

        public SubmitThread(Document document, String contactJson, double latitude, double longitude) {
            super(TAG);
            this.requestDocument = document;
            this.contactJson = contactJson;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void run() {
            // Serialization and request building run off the UI thread. A failed XML write is only
            // logged, and xmlData keeps its previous value.
            StringWriter stringWriter = new StringWriter();
            RequestParams requestParams = new RequestParams();
            try {
                XMLWriter xmlWriter = new XMLWriter(stringWriter);
                xmlWriter.write(requestDocument);
                xmlWriter.flush();
                xmlWriter.close();
                xmlData = stringWriter.toString();
                stringWriter.close();
            } catch (IOException e) {
                Logger.debug(TAG,
                        "doc write to string fail" + ":" + requestDocument
                                + " cause: " + e.getCause());
            }
            try {
                requestParams.put("deviceId", UserSession.getDeviceId(DynamicNewCustomerActivity.this));
                requestParams.put("tsclientdata", xmlData);
                //添加联系人信息
                requestParams.put("contactJsonArrayStr", contactJson);
            } catch (Exception ex) {
                Logger.debug(TAG,
                        "tsclientdata to json fail" + ":" + xmlData
                                + ex.getCause());
            }
            HttpClient client = new HttpClient();
            // The JSON form of the parameters goes to AddCustomerHandler, which saves it in the
            // operator record. The handler receives parentModuleId as its module id.
            String json = RequestInfo.requestParamsToJson(requestParams);
            client.post(DynamicNewCustomerActivity.this, AppConfig.getAddCustomerUrl(), requestParams, new AddCustomerHandler(DynamicNewCustomerActivity.this, parentModuleId, json, latitude, longitude));
        }
    }

    //定位监听
    class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only GPS and network fixes are used; other result types are ignored, and the client
            // keeps scanning every 3000 ms. A used fix stores the coordinates, replaces an empty
            // or literal null address with a failure text, stops scanning and sends message 1. The
            // default branch in resultHandler handles that message by starting the reverse
            // geocode, which later overwrites the address and POI name.
            VdsAgent.onReceiveLocation(this, location);
            boolean isUseful = false;
            //根据error code判断是否属于正常返回结果
            if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                isUseful = true;
            }
            // 位置有效时保存坐标并触发地址解析
            if (isUseful) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                address = location.getAddrStr();
                if (TextUtils.isEmpty(address) || "null".equals(address)) {
                    address = "地址获取失败";
                }
                Logger.debug(TAG, "定位 location is not null,mLongitude = " + location.getLongitude() + " and mLatitude" + " = " + location.getLatitude());
                stopLocation();
                resultHandler.sendEmptyMessage(1);
            }

        }
    }

    /**
     * 开始定位。
     */
    private void startLocation() {
        //定位
        Logger.debug(TAG, "startLocation");
        // Does nothing when the client is null, as after onDestroy, or when it is already running.
        if ((locationClient != null) && (!locationClient.isStarted())) {
            locationClient.start();
        }
    }

    /**
     * 停止定位。
     */
    private void stopLocation() {
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    //地址便利化
    private void handleGeocodeResult(ReverseGeoCodeResult result) {
        // Wraps the result in a 10003 message, so resultHandler updates the fields and views on
        // its own thread rather than in the geocoder callback.
        Message msg = new Message();
        msg.obj = result;
        msg.what = 10003;
        resultHandler.sendMessage(msg);
    }

    /**
     * 添加新客户处理返回结果
     */
    public static class AddCustomerHandler extends ResponseHandler2 {

        /**
         * The activity is held weakly, so a pending request does not keep a finished screen alive.
         * The application context is kept for strings and for database work, which run even when
         * the activity is gone. Every UI step goes through runOnUiThread and is skipped once the
         * activity has been collected.
         */
        private WeakReference<DynamicNewCustomerActivity> activityRef;
        private Context context;
        private OperatorRecordDao opeRec;
        private String moduleId;
        private String request;
        private double latitude;
        private double longitude;

        public AddCustomerHandler(DynamicNewCustomerActivity activity, String moduleId, String request, double latitude, double longitude) {
            this.moduleId = moduleId;
            this.request = request;
            this.activityRef = new WeakReference<DynamicNewCustomerActivity>(activity);
            this.context = activity.getApplicationContext();
            this.opeRec = new OperatorRecordDao(this.context);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        private void showErrorOnUi(final String errorMsg) {
            final DynamicNewCustomerActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showError(errorMsg);
                    }
                });
            }
        }

        @Override
        public void onFailure(int statusId, Header[] headers, String responseBody, Throwable error) {
            Logger.info(TAG, "new fail: " + responseBody + ", cause: " + Log.getStackTraceString(error));
            showErrorOnUi(context.getString(R.string.network_ungelivable));
        }

        @Override
        public void onSuccess(int statusId, Header[] headers, String responseBody) {
            // The operator record is saved before the body is examined, whatever the result.
            // Result 0 with a successful local insert shows the success dialog, -990 shows the
            // network text, and other codes show the failure text plus desc when present. A body
            // without a result key shows nothing and leaves the progress dialog open; unparseable
            // JSON shows the failure text.
            Logger.info(TAG, "new response: " + responseBody);
            saveOperatorRecord();
            try {
                JsonObject2 json = new JsonObject2(responseBody);
                if (json.has("result")) {
                    int result = json.getInt("result");
                    if (result == 0) {
                        if (dealWithSuccessCustomer(json)) {
                            final DynamicNewCustomerActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyCustomerAdded();
                                    }
                                });
                            }
                        } else {
                            showErrorOnUi(context.getString(R.string.add_customer_fail));
                        }
                    } else if (result == -990) {
                        showErrorOnUi(context.getString(R.string.network_ungelivable));
                    } else {
                        if (json.has("desc")) {
                            Logger.info(TAG, "desc: " + json.getString("desc"));
                            showErrorOnUi(context.getString(R.string.add_customer_fail) + "：" + json.getString("desc"));
                        } else {
                            showErrorOnUi(context.getString(R.string.add_customer_fail));
                        }
                    }
                }
            } catch (JsonException e) {
                Logger.info(TAG, Log.getStackTraceString(e));
                showErrorOnUi(context.getString(R.string.add_customer_fail));
            }
        }

        private void notifyCustomerAdded() {
            DynamicNewCustomerActivity activity = activityRef.get();
            if (activity != null) {
                activity.showSubmitSuccess();
            }
        }

        private void showError(String errorMsg) {
            DynamicNewCustomerActivity activity = activityRef.get();
            if (activity != null) {
                activity.showSubmitError(errorMsg);
            }
        }

        // 插入客户和人员客户关系
        private boolean dealWithSuccessCustomer(JsonObject2 json) {
            // Each key of data is mapped to a v30_md_customer column through DbFieldMapper;
            // unmapped keys are dropped, and the text null becomes empty. The coordinate is stored
            // only when both values are non-zero, written as the second converted element followed
            // by the first, the reverse of the order in the submitted location item. A relation
            // row keyed by the employee code followed by the customer code links the user to the
            // customer. A response without data still returns true; any exception returns false.
            boolean isSuccess = false;
            try {
                if (json.has("data")) {
                    // 插入客户
                    JsonObject2 customerJson = json.getJsonObject("data");
                    Iterator iterator = customerJson.keys();
                    ContentValues inItemValues = new ContentValues();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = customerJson.get(key).toString();
                        String dbKey = DbFieldMapper.getInstance().getColumnName("v30_md_customer", key);
                        if (dbKey != null) {
                            inItemValues.put(dbKey, "null".equals(value) ? "" : value);
                        }
                    }
                    if (latitude != 0 && longitude != 0) {
                        double latlon[] = CoordinateConverter.fromGcj02(latitude, longitude);
                        if (latlon.length == 2) {
                            inItemValues.put("coordinate", (latlon[1] + "") + "," + (latlon[0] + ""));
                        }
                    }
                    inItemValues.put("createon", new Date().getTime());

                    Logger.debug(TAG, "新增界面插入数据库中的id:" + DbHelper.getInstance(context).insert("v30_md_customer", null, inItemValues));

                    // 插入人员客户关系
                    String code = inItemValues.getAsString("code");
                    ContentValues cus_ref_value = new ContentValues();
                    cus_ref_value.put("id", UserSession.getEmployeeCode() + code);
                    cus_ref_value.put("employee_code", UserSession.getEmployeeCode());
                    cus_ref_value.put("customer_code", code);
                    Logger.debug(TAG, "新增人员客户关系表id:" + DbHelper.getInstance(context).insert(
                            "v30_ref_customer_employee", null, cus_ref_value));
                    DynamicNewCustomerActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.customerCode = code;
                    }
                }
                isSuccess = true;
            } catch (Exception e) {
                Logger.debug(TAG,
                        "dealWithSuccessCustomer exception : "
                                + Log.getStackTraceString(e));
            }
            return isSuccess;
        }

        private void saveOperatorRecord() {
            //创建操作记录表数据插入
            String content = com.talnodex.config.ModuleUtils.getModuleName(context, moduleId);
            MyOperatorRecord record = new MyOperatorRecord();
            record.setContent(content);
            record.setCreatetime(String.valueOf(new Date().getTime()));
            record.setStatus("0");
            record.setRecordsId("0");
            record.setType("2");
            record.setRequestData(request);
            record.setFunctionType(moduleId);
            opeRec.save(record);
            //创建IMMessageInfo数据
            IMMessageInfo imInfo = new IMMessageInfo();
            imInfo.setDataType("xml");
            imInfo.setFunctionType(moduleId);
            try {
                JsonObject2 requestJson = new JsonObject2(request);
                JsonObject2 paramsJson = requestJson.getJsonObject("params");
                String data = paramsJson.get("tsclientdata").toString();
                data = CardTextUtil.convert(context, data);
                JsonObject2 imJson = new JsonObject2();
                imJson.put("tsclientdata", data);
                imInfo.setReqContent(imJson.toString());
            } catch (JsonException e) {
                imInfo.setReqContent("");
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
    }
}
