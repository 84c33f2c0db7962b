/*
 * Runs the screen for an ongoing customer visit: it reads the customer and plan extras from the
 * launching intent, settles the visit's place, lists the visit's form modules and plugins, and on
 * confirmation submits the visit and returns a result. The place comes from a passed PointInfo, a
 * photo, a place-picker result, or else a live location fix that is then reverse-geocoded. Except
 * for the photo-only start, each of these routes posts to the shared handler, which renders the
 * place name and address. The callbacks share fields such as latitude, longitude, poiName and
 * address, and the confirm step reads them. Tapping a module either slides in its submodule list
 * or opens a form under request code 16, whose completion updates the status text on both lists.
 * Finishing sets result code 785 with an isComplete flag, and a visit is submitted only when it is
 * completed and has a point.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talnodex.application.SOSApplication;
import com.talnodex.convertible.VisitDynamicActivity;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.PromotionModle;
import com.talnodex.dao.Submodule;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.log.Logger;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.ReverseGeocoder;
import com.talnodex.handler.VisitHandler;
import com.talnodex.handler.VisitModuleStore;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.PluginManager;
import com.talnodex.plugin.context.CustomerContext;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.PreferenceHelper;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the title buttons and every row, telling rows apart by
 * identity or by the type of the view's tag. It also receives reverse-geocode callbacks and
 * forwards them to the handler.
 */
@SuppressWarnings("ResourceType")
@NickName("bfzx")
public class CustomerVisitIngActivity extends BaseActivity implements
        OnClickListener, OnGetGeoCoderResultListener {
    private TextView topLeftText;
    private TextView topTitleText;
    private TextView topRightText;
    private TextView addressText, poiNameText;
    private LinearLayout locationLayout;
    private TextView accompanyNameText;
    private LinearLayout accompanyLayout;
    private LinearLayout moduleLayout;
    private LinearLayout submoduleLayout;
    private LinearLayout submodulePluginLayout;
    private LinearLayout accompanyPluginMore;
    /**
     * Launching intent, kept across recreation through onSaveInstanceState; onClick falls back to
     * its "code" extra when customerCode is null.
     */
    private Intent intent;// 数据通信中心
    private LocationClient locationClient;
    private LocationReceiver locationReceiver;// 定位信息接收器
    /**
     * Reused scratch point holding coordinates scaled by 100000 as ints before reverse geocoding.
     */
    private Point point = new Point();
    /**
     * Chosen visit place: null until it is passed in, picked, or built from the current fields at
     * confirm time; finishVisit submits only when it is set.
     */
    private PointInfo pointInfo;
    /**
     * Keeps each module's status text by module id; the row renderers read it and form results
     * write it.
     */
    private VisitModuleStore statusStore;// 模块填写数据存储中心
    private VisitHandler visitSaver;// 拜访提交处理中心
    /**
     * A new instance is created for each lookup and released on either geocode outcome, on a
     * picked place and on destroy.
     */
    private ReverseGeocoder geoCoder;
    private ArrayList<com.talnodex.dao.Module> modules;
    /**
     * "gps" or "network" for a live fix, otherwise whatever the PointInfo carries; copied into a
     * PointInfo built at confirm.
     */
    private String locationType;
    /*
     * 定位信息
     */
    private String address = "";
    private String poiName = "";
    /**
     * Holds map-coordinate values: PointInfo input is converted with toMapCoordinates, and the
     * confirm path converts back with fromMapCoordinates.
     */
    private double latitude = 0D;
    private double longitude = 0D;
    /**
     * Set from the accompany picker result and passed to submitVisit; stays empty when no one was
     * chosen.
     */
    private String accompanyCode = "";
    private String accompanyName = "";
    /**
     * Photo and its description from the launching intent or the picker result, and may be null;
     * when no POI name is known they decide the label in the place row.
     */
    private String visitImg = "";
    private String visitImgDesc = "";

    private String customerCode;
    private String customerName;
    private String visitDate;
    private String planDate;
    private String repairPlanDate;
    private String isTemp;

    /**
     * Can be called more than once: the null check skips release when no geocoder exists, and
     * clearing the field makes the next lookup build a fresh one.
     */
    private void releaseGeoCoder() {
        if (geoCoder != null) {
            geoCoder.release();
        }
        geoCoder = null;
    }

    /**
     * Replaces any geocoder in the field with a new one, then scales coordinates by 100000 and
     * truncates to ints with x carrying longitude. For example, longitude 116.5 and latitude 39.5
     * give point (11650000, 3950000), which BaiduMapRenderer turns into a LatLng.
     */
    private void geocodeLocation() {
        createGeoCoder();

        point.set((int) (longitude * 100000), (int) (latitude * 100000));
        geoCoder.reverseGeocode(BaiduMapRenderer.locationToLatLng(new MapLocation(point.x, point.y)));
    }

    // 定位成功后进行反向地址解析
    private void onLocationReady() {
        geocodeLocation();
    }

    /**
     * Moves every place update and the final submit onto the thread that built the activity, so
     * location and geocode callbacks never touch views directly. Codes: 1 means a live fix is
     * ready, 2 a confirmed finish, 10003 geocode success, 10012 geocode failure, and 786 renders
     * the place row.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onLocationReady();
                    break;
                case 2:
                    // Shows a success toast, then stores the module values before finishVisit
                    // closes the screen.
                    Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show();
                    saveModules();
                    finishVisit(true);
                    break;
                case 10003:// 反向地址解析，经纬度转地址
                    // The first POI, if any, becomes the place name; otherwise poiName keeps its
                    // earlier value, which may be empty.
                    ReverseGeoCodeResult result = (ReverseGeoCodeResult) msg.obj;
                    if (result.getPoiList() != null && result.getPoiList().size() > 0) {
                        PoiInfo poiInfo = result.getPoiList().get(0);
                        poiName = poiInfo.name;
                    }
                    address = result.getAddress();
                    // No break here: after the geocoder is released, this case falls through into
                    // 786, so the new name and address are rendered at once.
                    releaseGeoCoder();
                case 786:
                    // With no POI name, a photo gives the label "拍照定位" (photo location), plus " |
                    // description" when one exists. A description without a photo is shown alone,
                    // and with neither the text is left unchanged. The address line is hidden in
                    // all of these cases.
                    if (TextUtils.isEmpty(poiName)) {
                        if (!TextUtils.isEmpty(visitImg)) {
                            if (!TextUtils.isEmpty(visitImgDesc)) {
                                poiNameText.setText("拍照定位" + " | " + visitImgDesc);
                            } else {
                                poiNameText.setText("拍照定位");
                            }
                        } else if (!TextUtils.isEmpty(visitImgDesc)) {
                            poiNameText.setText(visitImgDesc);
                        }
                        addressText.setVisibility(View.GONE);
                    } else {
                        // A POI name takes priority over photo info; the address line appears only
                        // when the address is non-empty.
                        poiNameText.setVisibility(View.VISIBLE);
                        poiNameText.setText(poiName);
                        if (TextUtils.isEmpty(address)) {
                            addressText.setVisibility(View.GONE);
                        } else {
                            addressText.setVisibility(View.VISIBLE);
                            addressText.setText(address);
                        }
                    }
                    break;
                case 10012:// 反地理解析算法失败
                    // Shows a fixed failure text and hides the address; latitude and longitude
                    // keep the fix, so a confirm can still build a point from them.
                    poiNameText.setText("获取地址失败");
                    addressText.setVisibility(View.GONE);
                    releaseGeoCoder();
                    break;
            }
        }
    };


    private void createGeoCoder() {
        geoCoder = new ReverseGeocoder(this);
    }

    public void showConfirmDialog(String title, String content, String doneBtnLabel, DialogButtonListener doneClickListener, String cancelBtnLabel, DialogButtonListener cancelClickListener) {
        // Thin wrapper over the shared DialogHelper; arguments, including a null title, are passed
        // through as given.
        DialogHelper.getInstance(this).show(title, content, doneBtnLabel, doneClickListener, cancelBtnLabel, cancelClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the intent saved by onSaveInstanceState; the class loader is set to PointInfo's
        // so its parcelable extra can be rebuilt when read.
        if (savedInstanceState != null) {
            intent = (Intent) savedInstanceState.getParcelable("intent");
            if (intent != null) {
                intent.setExtrasClassLoader(PointInfo.class.getClassLoader());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the whole intent, so a recreated activity keeps the same customer, plan and place
        // extras.
        outState.putParcelable("intent", intent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initData() {
        // Depends on intent, statusStore and the view fields, all of which initView sets before
        // calling this.
        pointInfo = intent.getParcelableExtra("pointInfo");
        visitImg = intent.getStringExtra("intent_key_visit_img");
        visitImgDesc = intent.getStringExtra("intent_key_visit_img_desc");
        // A passed point takes priority: its coordinates are converted to map coordinates, and its
        // name, address and type are rendered through message 786 without any location request.
        if (pointInfo != null) {
            double[] loc = CoordinateConverter.toMapCoordinates(pointInfo.getLatitude(), pointInfo.getLongitude());
            latitude = loc[0];
            longitude = loc[1];
            poiName = pointInfo.getPoiName();
            address = pointInfo.getAddress();
            locationType = pointInfo.getLocationType();
            handler.sendEmptyMessage(786);// address渲染
        } else if (pointInfo == null && !TextUtils.isEmpty(visitImg)) {
            // A photo without a point only labels the row and starts no location, so latitude and
            // longitude stay 0 unless the picker later supplies a point.
            poiNameText.setText("拍照定位");
        } else {
            // No place was given, so the client is configured and then started; the fix arrives in
            // LocationReceiver.
            initLocation();
            startLocation();
        }
        // The store supplies both the module list and each row's status text.
        modules = statusStore.getVisitModules();
        renderModules();
        saveCustomerToCache();
        renderPlugins();
    }

    /**
     * 缓存当前客户及其促销信息
     */
    private void saveCustomerToCache() {
        // Only code and name are set before loadPromotion; the promotion read below is whatever
        // that call attaches, and when none is attached the three promotion keys are written as
        // empty strings.
        CustomerModle customerModle = new CustomerModle();
        customerModle.setCode(customerCode);
        customerModle.setName(customerName);
        final CustomerListManager clm = new CustomerListManager(context);
        clm.loadPromotion(customerModle);
        PreferenceHelper ph = PreferenceHelper.getInstance(context);
        // Keys are prefixed with the stored "id" preference, e.g. id "u7" gives
        // "u7_v30_md_customer_name", and null values are written as empty strings.
        ph.putString(ph.getString("id") + "_v30_md_customer_name", customerModle.getName() == null ? "" : customerModle.getName());
        ph.putString(ph.getString("id") + "_v30_md_customer_code", customerModle.getCode() == null ? "" : customerModle.getCode());
        PromotionModle promotionModle = customerModle.getPromotionModle();
        String code = "", startTime = "", endTime = "";
        if (promotionModle != null) {
            code = promotionModle.getCode();
            startTime = promotionModle.getStartTime();
            endTime = promotionModle.getEndTime();
        }
        ph.putString(ph.getString("id") + "_v30_bd_promotion_code", code == null ? "" : code);
        ph.putString(ph.getString("id") + "_v30_bd_promotion_starttime", startTime == null ? "" : startTime);
        ph.putString(ph.getString("id") + "_v30_bd_promotion_endtime", endTime == null ? "" : endTime);
    }

    private void readIntentExtras() {
        // 状态中心初始化
        statusStore = new VisitModuleStore(context);
        visitSaver = new VisitHandler(context);
        intent = this.getIntent();
        customerCode = intent.getStringExtra("customerCode");
        customerName = intent.getStringExtra("customerName");
        // Copies the customer and point into static CustomerContext fields, so code reading that
        // context sees the customer of the most recently opened visit screen.
        CustomerContext.customerCode = customerCode;
        CustomerContext.customerName = customerName;
        CustomerContext.setPointInfo((PointInfo) intent.getParcelableExtra("pointInfo"));
        visitDate = intent.getStringExtra("visitDate");
        isTemp = intent.getStringExtra("isTemp");
        planDate = intent.getStringExtra("planDate");
        repairPlanDate = intent.getStringExtra("repairPlanDate");
    }

    /** The extras read here, for a visit of today that server.CustomerVisitHandler started (the screens of that handler pass the code only). */
    public static Intent visitOfToday(VisitCustomer item) {
        // Today's millis serve as both visitDate and planDate. No point, photo or repairPlanDate
        // is set, so a screen opened with this intent starts live location.
        String today = String.valueOf(DeviceTools.getTodayMills());
        return new Intent().putExtra("customerCode", item.getCustomer().getCode()).putExtra("customerName", item.getCustomer().getName())
                .putExtra("isTemp", item.getTempVisitFalg()).putExtra("visitDate", today).putExtra("planDate", today);
    }

    @Override
    public void initView() {
        // Extras come first, because the title text and the later initData need customerName,
        // intent and the store.
        readIntentExtras();
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topLeftText.setOnClickListener(this);
        topLeftText.setText("拜访");

        topTitleText = (TextView) findViewById(R.id.top_activity_name);
        topTitleText.setText(customerName);

        topRightText = (TextView) findViewById(R.id.top_right_text);
        topRightText.setText("完成");
        topRightText.setOnClickListener(this);

        locationLayout = (LinearLayout) findViewById(R.id.location_layout);
        addressText = (TextView) findViewById(R.id.location_address);
        poiNameText = (TextView) findViewById(R.id.location_poiName);
        locationLayout.setOnClickListener(this);

        accompanyLayout = (LinearLayout) findViewById(R.id.accompany_layout);
        accompanyNameText = (TextView) findViewById(R.id.accompany_name);
        accompanyLayout.setOnClickListener(this);
        // The accompany row is shown only when the config value is 1.
        if (ConfigConstant.getAccompanyVist() == 1) {
            accompanyLayout.setVisibility(View.VISIBLE);
        } else {
            accompanyLayout.setVisibility(View.GONE);
        }

        moduleLayout = (LinearLayout) findViewById(R.id.module_layout);
        submoduleLayout = (LinearLayout) findViewById(R.id.submodule_layout);
        submodulePluginLayout = (LinearLayout) findViewById(R.id.submodule_plugin);
        accompanyPluginMore = (LinearLayout) findViewById(R.id.accompany_plugin_more);
        accompanyPluginMore.setOnClickListener(this);
        // Every view is found before initData runs, since it writes to poiNameText and fills the
        // module and plugin layouts.
        initData();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_visiting_layout;
    }

    // 完成拜访：提交
    // isComplete 表示是否完成拜访
    private void finishVisit(boolean isComplete) {
        // Result 785 carries isComplete. A completed visit clears the customer extras and, if a
        // point exists, submits through a new VisitHandler, while a visit that is left unfinished
        // returns the current code and name.
        Intent finishHandler = new Intent();
        finishHandler.putExtra("isComplete", isComplete);
        Logger.info("Test", "finishHandler:" + isComplete);
        if (isComplete) {
            // 如果完成拜访则清空值
            finishHandler.putExtra("customerCode", "");
            finishHandler.putExtra("customerName", "");
            if (pointInfo != null) {
                new VisitHandler(context).submitVisit(pointInfo, customerCode, customerName, visitDate, planDate, repairPlanDate, isTemp, false, accompanyCode, visitImg, visitImgDesc);
            }
        } else {
            finishHandler.putExtra("customerCode", customerCode);
            finishHandler.putExtra("customerName", customerName);
        }
        setResult(785, finishHandler);
        finish();
    }

    // 保存模板值
    private void saveModules() {
        // Hands the module list back to the store; called only from message 2, the confirmed
        // finish.
        statusStore.resetModuleValues(modules);
    }

    @Override
    public void skip2Location(Activity act, Intent intent) {
        // Opens the place picker under request code 102; onActivityResult reads its point and
        // photo extras.
        intent.setClass(act, InitiativeLocationActivity.class);
        act.startActivityForResult(intent, 102);
    }

    @Override
    public void onClick(View v) {
        // Known views are matched by identity first, then by tag type, so module and submodule
        // rows must carry their model object as their tag.
        if (v.equals(locationLayout)) {
            UserTrackLogger.recordTitleClick("dzdw");
            Intent intent = new Intent();
            intent.putExtra("titleName", "客户拜访");
            // Falls back to the launch intent's "code" extra when no customerCode extra was given.
            intent.putExtra("customerCode", customerCode != null ? customerCode : this.intent.getStringExtra("code"));
            intent.putExtra("intent_key_visit_img", visitImg);
            intent.putExtra("intent_key_visit_img_desc", visitImgDesc);
            intent.putExtra("is_to_take_photo", true);
            skip2Location(this, intent);
        } else if (v.equals(topLeftText)) {
            // While the submodule panel is visible, both title buttons act as a back button to the
            // module list; only from the module list do they leave or finish.
            if (submoduleLayout.getVisibility() == View.VISIBLE) {
                UserTrackLogger.recordTitleClick("fh");
                showModuleList();
            } else {
                UserTrackLogger.recordTitleClick("bf");
                finishVisit(false);
            }
        } else if (v.equals(topRightText)) {
            if (submoduleLayout.getVisibility() == View.VISIBLE) {
                UserTrackLogger.recordTitleClick("fh");
                showModuleList();
            } else {
                UserTrackLogger.recordTitleClick("wc");
                showConfirmDialog(null, "确定结束拜访吗？", "确定", new DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        // Without a passed or picked point, one is built from the current fields,
                        // converting coordinates back from map coordinates and setting distance 0.
                        if (pointInfo == null) {
                            double[] chLoc = CoordinateConverter.fromMapCoordinates(latitude, longitude);
                            pointInfo = new PointInfo();
                            pointInfo.setLatitude(chLoc[0]);
                            pointInfo.setLongitude(chLoc[1]);
                            pointInfo.setAddress(address);
                            pointInfo.setDistance(0);
                            pointInfo.setPoiName(poiName);
                            pointInfo.setLocationType(locationType);
                        }
                        if (handler != null) {
                            // Finishing goes through message 2, so the toast, the save and the
                            // submit all run on the handler.
                            handler.sendEmptyMessage(2);
                        } else {
                            Logger.error("CustomerVisitIngActivity", "locHandler is null");
                        }
                    }
                }, "取消", new DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
            }
        } else if (v.equals(accompanyLayout)) {
            UserTrackLogger.recordTitleClick("pfry");
            openAccompanyList();
        } else if (v == accompanyPluginMore) {
            UserTrackLogger.recordTitleClick("tjgd");
            PluginManager.openMarket(this, 3);
        } else if (v.getTag() instanceof com.talnodex.dao.Module) {
            com.talnodex.dao.Module module = (com.talnodex.dao.Module) v.getTag();
            if (module.getSubModuleList() != null && module.getSubModuleList().size() > 0) {
                showSubmodules(module);
            } else {
                UserTrackLogger.recordTitleClick("ci_" + module.getId());
                openVisitDynamic(module.getText(), module.getId(), null, "29");
            }
        } else if (v.getTag() instanceof Submodule) {
            Submodule submodule = (Submodule) v.getTag();
            UserTrackLogger.recordTitleClick("ci_" + submodule.getId());
            // Submodule forms also pass their parent id, which openVisitDynamic adds only when it
            // is non-null.
            openVisitDynamic(submodule.getText(), submodule.getId(), submodule.getParentId(), "29");
        }
    }

    private void openAccompanyList() {
        // The result returns under request code 257 and is accepted only with RESULT_OK.
        Intent intent = new Intent(this, AccompanyListActivity.class);
        startActivityForResult(intent, 257);
    }

    private void openVisitDynamic(String titleName, String id, String parentId, String modulesid) {
        // Every caller passes "29" as modulesid; the form returns under request code 16 with a
        // "complete" flag and a "moduleId".
        Intent intent = new Intent(this, VisitDynamicActivity.class);
        intent.putExtra("moduleid", id);
        intent.putExtra("modulesid", modulesid);
        if (parentId != null) {
            intent.putExtra("parentid", parentId);
        }
        intent.putExtra("titleName", titleName);
        intent.putExtra("btnName", "完成");
        startActivityForResult(intent, 16);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches: the submodule panel returns to the module list, and
        // otherwise the visit is left with isComplete false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (submoduleLayout.getVisibility() == View.VISIBLE) {
                showModuleList();
                return false;
            } else {
                finishVisit(false);
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showSubmodules(com.talnodex.dao.Module module) {
        // Slides the module list out to the left by its own width and the submodule list in from
        // the right over 500 ms. Visibility changes at once, and the visibility of submoduleLayout
        // is the flag that the back and title buttons check.
        TranslateAnimation animation = new TranslateAnimation(0, -moduleLayout.getWidth(), 0, 0);
        animation.setDuration(500);
        moduleLayout.startAnimation(animation);
        moduleLayout.setVisibility(View.GONE);

        TranslateAnimation animation2 = new TranslateAnimation(moduleLayout.getWidth(), 0, 0, 0);
        animation2.setDuration(500);
        submoduleLayout.startAnimation(animation2);
        submoduleLayout.setVisibility(View.VISIBLE);
        renderSubmodules(module.getSubModuleList());
    }

    private void showModuleList() {
        // Mirror of showSubmodules: the submodule list slides out to the right and the module list
        // slides back in from the left.
        TranslateAnimation animation = new TranslateAnimation(0, submoduleLayout.getWidth(), 0, 0);
        animation.setDuration(500);
        submoduleLayout.startAnimation(animation);
        submoduleLayout.setVisibility(View.GONE);

        TranslateAnimation animation2 = new TranslateAnimation(-submoduleLayout.getWidth(), 0, 0, 0);
        animation2.setDuration(500);
        moduleLayout.startAnimation(animation2);
        moduleLayout.setVisibility(View.VISIBLE);
    }

    private void renderSubmodules(ArrayList<Submodule> subModuleList) {
        List<PluginInfo> plugins = PluginManager.getInstance().getPluginsByType(3);
        if (plugins.size() > 0) {
        }
        // Rows are rebuilt each time a module is opened, so status text is read fresh from the
        // store.
        submoduleLayout.removeAllViews();
        for (int i = 0; i < subModuleList.size(); i++) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.visiting_item_layout, null);

            ImageView iconImage = (ImageView) view
                    .findViewById(R.id.left_imageview);
            // Ids must be numeric strings, as parseInt throws otherwise; the number only picks the
            // icon.
            iconImage.setImageDrawable(getModuleIcon(Integer.parseInt(subModuleList.get(i).getId())));

            TextView tvTitle = (TextView) view.findViewById(R.id.module_name);
            tvTitle.setText(subModuleList.get(i).getText());
            TextView tvValue = (TextView) view.findViewById(R.id.module_status);
            String content = statusStore.getModuleValue(subModuleList.get(i).getId());
            // An empty stored value shows "未填写" (not filled in).
            if (!"".equals(content)) {
                tvValue.setText(content);
            } else {
                tvValue.setText("未填写");
            }
            view.setTag(subModuleList.get(i));
            view.setOnClickListener(this);
            submoduleLayout.addView(view);
            // A divider goes between consecutive rows and never after the last one.
            if (i != subModuleList.size() - 1) {
                View line = createDivider();
                submoduleLayout.addView(line);
            }
        }
    }

    private void renderModules() {
        if (modules != null) {
            // When module 35 is the only entry, no row would be drawn, so the whole panel is
            // hidden.
            if (modules.size() == 1 && modules.get(0).getId().equals("35")) {
                moduleLayout.setVisibility(View.GONE);
            } else {
                moduleLayout.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < modules.size(); i++) {
                // id 为 35 的模块不在列表中显示
                if (modules.get(i).getId().equals("35")) continue;
                View view = LayoutInflater.from(context).inflate(
                        R.layout.visiting_item_layout, null);
                ImageView iconImage = (ImageView) view.findViewById(R.id.left_imageview);
                iconImage.setImageDrawable(getModuleIcon(Integer.parseInt(modules.get(i).getId())));
                TextView tvTitle = (TextView) view.findViewById(R.id.module_name);
                tvTitle.setText(modules.get(i).getText());
                TextView tvValue = (TextView) view.findViewById(R.id.module_status);
                String content = statusStore.getModuleValue(modules.get(i).getId());
                if (!"".equals(content)) {
                    tvValue.setText(content);
                } else {
                    tvValue.setText("未填写");
                }
                view.setTag(modules.get(i));
                view.setOnClickListener(this);
                moduleLayout.addView(view);
                if (i != modules.size() - 1) {
                    View line = createDivider();
                    moduleLayout.addView(line);
                }
            }
        }
    }

    private void renderPlugins() {
        // Each plugin of type 3, the same type the market button opens, gets a row with an empty
        // status, and its icon is loaded by the global image loader using options built from 32 dp
        // and a default image.
        List<PluginInfo> pluginInfoList = PluginManager.getInstance().getPluginsByType(3);
        if (pluginInfoList.size() == 0) {
            submodulePluginLayout.setVisibility(View.GONE);
        } else {
            submodulePluginLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < pluginInfoList.size(); i++) {
                final PluginInfo plugin = pluginInfoList.get(i);
                View view = LayoutInflater.from(context).inflate(R.layout.visiting_item_layout, null);
                ImageView iconImage = (ImageView) view.findViewById(R.id.left_imageview);
                SOSApplication.getGlobalImageLoader().displayImage(plugin.getIcon(),
                        iconImage, ImageOptionsUtil.getImageOptions(DensityUtil.dip2px(this, 32f), R.drawable.plugin_default_image_circle));
                ((TextView) view.findViewById(R.id.module_name)).setText(plugin.getAppname());
                ((TextView) view.findViewById(R.id.module_status)).setText("");
                // The app id is copied to a final local so the anonymous listener can use it after
                // the loop.
                final int appId = plugin.getAppid();
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserTrackLogger.recordTitleClick("pi_" + appId);
                        PluginManager.getInstance().openPlugin(CustomerVisitIngActivity.this, appId);
                    }
                });
                submodulePluginLayout.addView(view);
                if (i != pluginInfoList.size() - 1) {
                    View line_p = createDivider();
                    submodulePluginLayout.addView(line_p);
                }
            }
        }
    }

    public View createDivider() {
        // The divider is 0.5 dp tall, full width and inset 10 dp from the left. Its tag is null,
        // which is why result handling checks row tags for null.
        View view = new View(CustomerVisitIngActivity.this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(CustomerVisitIngActivity.this, 0.5f));
        layoutParams.setMargins(NetworkUtil2.dp2px(context, 10), 0, 0, 0);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getResources().getColor(R.color.ts_line_color));
        return view;
    }

    private Drawable getModuleIcon(int id) {
        // Maps known module ids to icons; any other id gets the same reimbursement icon as 39.
        Drawable drawable = null;
        switch (id) {
            case 36:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_orderform);
                break;
            case 37:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_patrolshop);
                break;
            case 38:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_promotion);
                break;
            case 39:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_reimbursement);
                break;
            case 49:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_score);
                break;
            case 50:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_check);
                break;
            case 1005:
                drawable = getResources().getDrawable(R.drawable.work_icon_accompany_check);
                break;
            default:
                drawable = getResources().getDrawable(R.drawable.work_icon_stdt_reimbursement);
                break;
        }
        return drawable;
    }

    // 定位相关
    public void initLocation() {
        // Requests high-accuracy fixes with GPS on, addresses included and a scan span of 3000 ms,
        // so fixes keep arriving until the receiver stops the client.
        locationClient = new LocationClient(context);
        locationReceiver = new LocationReceiver();
        locationClient.registerLocationListener(locationReceiver);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("gcj02");
        option.setProdName("com.talnodex.sales.4.0");
        option.setLocationMode(LocationMode.Hight_Accuracy);
        option.setIsNeedAddress(true);
        option.setScanSpan(3000);
        option.setOpenGps(true);
        locationClient.setLocOption(option);
    }

    private void startLocation() {
        Logger.info("CustomerVisitIngActivity", "startLocation");
        // Does nothing when the client was never created or is already running.
        if (locationClient != null && !locationClient.isStarted()) {
            locationClient.start();
        }
    }

    private void stopLocation() {
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only GPS and network fix types count; any other type is ignored, and the client
            // keeps scanning.
            boolean isLocationOk = false;
            int locType = location.getLocType();
            if (locType == BDLocation.TypeGpsLocation
                    || locType == BDLocation.TypeNetWorkLocation) {
                isLocationOk = true;
            }

            if (isLocationOk) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                address = location.getAddrStr();
                locationType = locType == BDLocation.TypeGpsLocation ? "gps" : "network";
                // Both null and the literal text "null" are replaced by the fallback "地址获取失败"
                // (failed to get address).
                if ("null".equals(address) || address == null) {
                    address = "地址获取失败";
                }
                Logger.info("CustomerVisitIngActivity", "定位 " + "location is not null"
                        + "," + "mLongitude = " + location.getLongitude()
                        + " and mLatitude = " + location.getLatitude());
                // The client stops after the first good fix, and message 1 moves the geocode step
                // onto the handler.
                stopLocation();
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked point replaces the live route: location stops, queued fix and geocode messages
        // are dropped and the geocoder is released, so a late result cannot overwrite the chosen
        // place.
        if (102 == requestCode && data != null) {
            pointInfo = data.getParcelableExtra("pointInfo");
            visitImg = data.getStringExtra("intent_key_visit_img");
            visitImgDesc = data.getStringExtra("intent_key_visit_img_desc");
            if (pointInfo != null) {
                stopLocation();
                handler.removeMessages(1);
                handler.removeMessages(10003);
                handler.removeMessages(10012);
                releaseGeoCoder();
                double[] loc = CoordinateConverter.toMapCoordinates(pointInfo.getLatitude(), pointInfo.getLongitude());
                latitude = loc[0];
                longitude = loc[1];
                address = pointInfo.getAddress();
                poiName = pointInfo.getPoiName();
            }
            // Renders the row even without a point, so a returned photo or description still
            // shows.
            handler.sendEmptyMessage(786);
        } else if (16 == requestCode && data != null) {
            boolean isCompleted = data.getBooleanExtra("complete", false);
            if (isCompleted) {
                String moduleId = data.getStringExtra("moduleId");
                // Marks the returned module id as "已提交" (submitted), then updates every submodule
                // row whose stored value now says so.
                statusStore.setModuleValue(moduleId, "已提交");
                for (int i = 0; i < submoduleLayout.getChildCount(); i++) {
                    Submodule submodule = (Submodule) submoduleLayout.getChildAt(i).getTag();
                    // Divider children have no tag, which is why the tag is checked for null.
                    if (submodule != null && statusStore.getModuleValue(submodule.getId()).equals("已提交")) {
                        TextView tvValue = (TextView) submoduleLayout.getChildAt(i).findViewById(R.id.module_status);
                        tvValue.setText("已提交");
                    }
                }
                for (int i = 0; i < moduleLayout.getChildCount(); i++) {
                    com.talnodex.dao.Module module = (com.talnodex.dao.Module) moduleLayout.getChildAt(i).getTag();
                    if (module != null) {
                        // A parent module shows the count of its submitted submodules, e.g. 2 of 5
                        // gives "2/5已提交", and that text is also stored as the parent's value; with
                        // none submitted, the text is left unchanged.
                        if (module.getSubModuleList() != null && module.getSubModuleList().size() > 0) {
                            int submitCount = 0;
                            for (Submodule submodule : module.getSubModuleList()) {
                                if (statusStore.getModuleValue(submodule.getId()).equals("已提交")) {
                                    submitCount++;
                                }
                            }
                            TextView tvValue = (TextView) moduleLayout.getChildAt(i).findViewById(R.id.module_status);
                            if (submitCount > 0) {
                                String content = submitCount + "/" + module.getSubModuleList().size() + "已提交";
                                tvValue.setText(content);
                                statusStore.setModuleValue(module.getId(), content);
                            }
                        } else {
                            // A module without submodules shows "已提交" only when its own stored
                            // value says so.
                            if (statusStore.getModuleValue(module.getId()).equals("已提交")) {
                                TextView tvValue = (TextView) moduleLayout.getChildAt(i).findViewById(R.id.module_status);
                                tvValue.setText("已提交");
                            }
                        }
                    }
                }
            }
        } else if (257 == requestCode && resultCode == Activity.RESULT_OK && data != null) {
            // Keeps the chosen accompany code for submitVisit and shows the name in the accompany
            // row.
            accompanyCode = data.getStringExtra("code");
            accompanyName = data.getStringExtra("name");
            accompanyNameText.setText(accompanyName);
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    //反向地址解析，经纬度转地址
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A null or failed result posts 10012 and a success posts 10003 with the result, so all
        // view changes happen on the handler.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Message msg = new Message();
            msg.what = 10012;
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.obj = result;
            msg.what = 10003;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // Drops every pending message, including any queued place update or finish.
            handler.removeCallbacksAndMessages(null);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the geocoder, stops the client and clears it, so later startLocation or
        // stopLocation calls do nothing.
        releaseGeoCoder();
        stopLocation();
        locationClient = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
