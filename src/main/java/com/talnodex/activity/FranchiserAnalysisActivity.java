/*
 * Shows dealer statistics as charts in a WebView, in two modes: stock or trend figures over the
 * last 7 or 30 days, or a breakdown such as age, education or funding. Every user choice ends in
 * requestData, which reads the current button and radio-group state into a JSON request for the
 * downlink URL. A ResponseHandler records the selection when it is created, parses the returned
 * "data" array into a chart model, passes it to the matching init method with a local HTML path,
 * and posts a message. The main-thread handler then loads that same page or shows an error dialog.
 * The department code comes from the local database, and the first request waits until the first
 * window focus has measured the chart height.
 */
package com.talnodex.activity;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.HistogramData;
import com.talnodex.customer.dao.HistogramItem;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.customer.dao.ThreeColorChartData;
import com.talnodex.customer.dao.ThreeColorItem;
import com.talnodex.customer.dao.TrendsData;
import com.talnodex.customer.dao.TrendsItem;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.view.OrganizationPopup;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 渠道商用户 统计分析
 */
@TargetApi(9)
public class FranchiserAnalysisActivity extends BaseActivity implements View.OnClickListener,
        OrganizationPopup.OrganizationSelectListener {

    // 折线图柱形图按钮
    private Button chartImgButton;
    // 饼状图按钮
    private Button chartDigitalButton;
    // 最近七天按钮
    private Button lastSevenDayButton;
    // 最近一个月按钮
    private Button lastMonthButton;
    // 告知请求数据按钮
    private Button topRightButton;
    // 告知退出当前页面按钮
    private ImageView topLeftButton;
    // 组织结构选择的layout
    private LinearLayout organizationLayout;
    // 组织结构的名称
    private TextView organizationNameView;
    // 库存
    private RadioGroup stockRadioGroup;
    // 结构
    private RadioGroup structureRadioGroup;
    // 上次更新的时间对应的view
    private TextView refreshDateView; 
    // webview控件 用于显示 echarts 图形数据
    private WebView webView;
    // 显示echart 图形的宽
    private int webViewWidth;
    // 显示echart 图形的高
    private int webViewHeight;
    // 选中组织的code
    private String organizationCode;
    // 数据库操作对象
    private DbHelper dbHelper;
    // 请求对象的管理对象
    private RequestHandle requestHandle;
    // 系统父视图
    private View parentView;
    // 主页隐藏页面
    private View secondTopView;
    // 隐藏图形切换按钮的布局
    private View radioGroupFrame;
    // 更新时间的布局
    private LinearLayout timeUpdateLayout;
    // 显示图形数据的高度
    private int chartHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindListeners dereferences the button and layout fields, so initView must already have
        // assigned them, or this throws NullPointerException. The steps after this also depend on
        // order: dbHelper must be set before queryParentCode, which reads it.
        bindListeners();
        // 初始化操作本地数据库类
        dbHelper = DbHelper.getInstance(context);
        // 查询层级分公司的code
        organizationCode = queryParentCode();
        // 等待对象
        createIng();
        // 保存html
        saveHtml();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // A disabled button marks the current choice. Each chart or day case re-enables its pair,
        // disables the tapped button and refetches. requestData then reads isEnabled and
        // visibility to build the request, so these UI changes must come before the call.
        switch (v.getId()) {
        case R.id.top_left_imgBtn:
            finish();
            break;
        case R.id.top_right_btn:
            // 数据更新 - 请求新数据
            requestData();
            break;
        case R.id.organization_layout:
            // 选择组织
            OrganizationPopup organizationPopup = new OrganizationPopup(this, false);
            organizationPopup.setOrganizationSelectListener(this);
            View view = findViewById(R.id.parentview);
            // The popup is anchored to the root view at the bottom right. The choice comes back
            // through onOrganizationSelected or onGroupSelected.
            organizationPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            break;
        case R.id.chart_digital_btn:
            // 图形切换按钮
            enableChartButtons();
            // Switches to structure mode: stock radios go, structure radios appear and the day
            // buttons are hidden. The day buttons keep their enabled state, so the old range
            // returns when stock mode is chosen again.
            chartDigitalButton.setEnabled(false);
            stockRadioGroup.setVisibility(View.GONE);
            structureRadioGroup.setVisibility(View.VISIBLE);
            setChartButtonsVisible(false);
            // 请求数据
            requestData();
            break;
        case R.id.chart_img_btn:
            // 图形切换按钮
            enableChartButtons();
            // Switches back to stock mode and shows the day buttons again. requestData chooses its
            // branch from stockRadioGroup visibility.
            chartImgButton.setEnabled(false);
            // 切换UI
            stockRadioGroup.setVisibility(View.VISIBLE);
            structureRadioGroup.setVisibility(View.GONE);
            setChartButtonsVisible(true);
            // 请求数据
            requestData();
            break;
        case R.id.last_seven_day_btn:
            // 请求数据 最近七天 | 最近一个月
            enableDayButtons();
            // Seven days selected: requestData will send dayNum 7.
            lastSevenDayButton.setEnabled(false);
            // 请求数据
            requestData();
            break;
        case R.id.last_month_btn:
            // 请求数据 最近七天 | 最近一个月
            enableDayButtons();
            // One month selected: requestData will send dayNum 30.
            lastMonthButton.setEnabled(false);
            // 请求数据
            requestData();
            break;
        default:
            break;
        }
    }

    /**
     * view 绑定监听器
     */
    private void bindListeners() {
        // 图形按钮切换
        chartImgButton.setOnClickListener(this);
        chartDigitalButton.setOnClickListener(this);
        // 请求数据时间区间切换
        lastSevenDayButton.setOnClickListener(this);
        lastMonthButton.setOnClickListener(this);
        // 显示刷新
        topRightButton.setOnClickListener(this);
        // 退出当前页面
        topLeftButton.setOnClickListener(this);
        // 组织切换
        organizationLayout.setOnClickListener(this);
    }

    /**
     * 图形切换按钮初始化
     */
    private void enableChartButtons() {
        // Re-enables both chart buttons. The callers in onClick then disable the one just chosen,
        // which leaves one button disabled as the marker for the mode.
        chartImgButton.setEnabled(true);
        chartDigitalButton.setEnabled(true);
    }

    /**
     * 时间切换按钮初始化
     */
    private void enableDayButtons() {
        // Same pattern for the time range: both are enabled here and the caller disables the
        // chosen one.
        lastSevenDayButton.setEnabled(true);
        lastMonthButton.setEnabled(true);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        // 控件的绑定
        chartImgButton = (Button) findViewById(R.id.chart_img_btn);
        // Starts in stock chart mode. Together with the disabled seven-day button below, this sets
        // the defaults the first requestData reads, so that first load asks for the 7-day stock
        // data.
        chartImgButton.setEnabled(false);
        chartDigitalButton = (Button) findViewById(R.id.chart_digital_btn);
        lastSevenDayButton = (Button) findViewById(R.id.last_seven_day_btn);
        lastMonthButton = (Button) findViewById(R.id.last_month_btn);
        topRightButton = (Button) findViewById(R.id.top_right_btn);
        lastSevenDayButton.setEnabled(false);
        // 父视图
        parentView = findViewById(R.id.parentview);
        secondTopView = findViewById(R.id.second_top_view);
        // 获取图形按钮和图形文字的布局
        radioGroupFrame = findViewById(R.id.radio_group_framelayout);
        timeUpdateLayout = (LinearLayout) findViewById(R.id.time_update_layout);
        // 上次更新时间的控件
        refreshDateView = (TextView) findViewById(R.id.textview_refreshdate);
        topLeftButton = (ImageView) findViewById(R.id.top_left_imgBtn);
        organizationLayout = (LinearLayout) findViewById(R.id.organization_layout);
        organizationNameView = (TextView) findViewById(R.id.organization_name_textview);
        stockRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_stock);
        structureRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_structrue);
        // webview
        webView = (WebView) findViewById(R.id.webview_content);
        // 设置支持js
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置支持缩放
        webView.getSettings().setSupportZoom(true);
        // view显示监听对象
        webView.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    // Runs after every layout pass, so webViewHeight is recomputed whenever the
                    // tree is laid out again.
                    @Override
                    public void onGlobalLayout() {
                        // Integer arithmetic: a measured height of 600 gives 600 / 3 = 200, then
                        // 200 * 2 = 400.
                        webViewHeight = webView.getMeasuredHeight() / 3 * 2;
                        System.out.println("高：" + webViewHeight + "宽" + webViewWidth);
                        // Large views are halved. For example, measured 900 gives 900 / 3 * 2 =
                        // 600, which is over 440, so the result is 300.
                        if (webViewHeight > 440) {
                            webViewHeight = webViewHeight / 2;
                        }
                    }
                });
        // 将java类的实例，赋值给HTML的Javascript框架
        webView.addJavascriptInterface(new JsBridge(), "demo");
        // 结构图形界面的监听类
        structureRadioGroup
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    // Any listed option triggers a new request. The checked id is turned into a
                    // request type in requestData and into a parser and page in
                    // ResponseHandler.onSuccess. A new option needs a case in all three places.
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                        // 问题分布
                        case R.id.problem_distribution_btn:
                            requestData();
                            break;
                        // 资金情况
                        case R.id.funds_status_btn:
                            requestData();
                            break;
                        // 合作方式
                        case R.id.cooperation_way_btn:
                            requestData();
                            break;
                        // 使用状态
                        case R.id.cooperation_status_btn:
                            requestData();
                            break;
                        // 合作时间
                        case R.id.cooperation_time_btn:
                            requestData();
                            break;
                        // 年龄分布
                        case R.id.age_distribute_btn:
                            requestData();
                            break;
                        // 学历背景分布
                        case R.id.education_background_distribute_btn:
                            requestData();
                            break;
                        default:
                            break;
                        }
                    }
                });
        // 库存图形界面监听类
        stockRadioGroup
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    // Selecting stock or trend refetches. requestData maps the checked id to
                    // trendType 1 or 2.
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                        // 存量，事件分析
                        case R.id.radioButtonStock:
                            // 存量
                            requestData();
                            break;
                        case R.id.radioButtonChangeTrend:
                            // 事件趋势
                            requestData();
                            break;
                        }
                    }
                });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_franchiser_analysis;
    }
    

    @Override
    public void onOrganizationSelected(Organization organization) {
        organizationNameView.setText(organization.getName());
        // In both branches organizationCode is taken from getCode. requestData sends it as
        // deptCode.
        if (organization.getIsEmployee().equals("0")) {
            organizationCode = organization.getCode();
        } else {
            organizationCode = organization.getCode();
        }
        // 组织或人员切换
        requestData();
    }

    @Override
    public void onGroupSelected(ArrayList<Organization> list) {
        // Builds one {"code": ...} object per selected organization. If put fails, the stack trace
        // is printed and the empty object is still added to the array.
        JsonArray array = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject2 jsonObject = new JsonObject2();
            try {
                jsonObject.put("code", list.get(i).getCode());
            } catch (JsonException e) {
                e.printStackTrace();
            }
            array.put(jsonObject);
        }
    }

    /**
     * Builds the request only from current UI state and organizationCode, cancels any earlier
     * request, and sends the new one. With no network, or if JSON building fails, it dismisses
     * progress and shows an alert instead.
     */
    private void requestData() {
        if(NetworkUtil2.isNetworkAvailable(this)) {
            // Progress is shown before the deptCode check. On the missing-code path, message 5
            // reaches the handler, which dismisses it.
            createProgress("请稍候…", "正在刷新数据…");
            JsonObject2 obj = new JsonObject2();
            try {
                // "aah_stock" is the default type for stock mode. Structure mode overwrites it
                // below. If no structure radio is checked, the default stays and no reportType is
                // added.
                obj.put("type", "aah_stock");
                obj.put("deviceId", UserSession.getDeviceId(this));
                obj.put("lastUpdateTime", "");
                // An empty code comes from queryParentCode when no row matched or the query
                // failed. In that case no request is sent.
                if (organizationCode != null && !organizationCode.isEmpty()) {
                    obj.put("deptCode", organizationCode);
                } else {
                    handler.sendEmptyMessage(5);
                    return;
                }
                // 如果存量和事件可见 表示是该情况
                if (stockRadioGroup.getVisibility() == View.VISIBLE) {
                    // reportType "2" marks stock mode. trendType is "1" for stock and "2" for
                    // trend, and is omitted when neither radio is checked.
                    obj.put("reportType", "2");
                    if (stockRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonStock) {
                        obj.put("trendType", "1");
                    } else if (stockRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonChangeTrend) {
                        obj.put("trendType", "2");
                    }
                    
                    // The disabled day button is the selected one. Seven-day disabled sends "7",
                    // else month disabled sends "30". If both are enabled, no dayNum is sent.
                    if (!lastSevenDayButton.isEnabled()) {
                        obj.put("dayNum", "7");
                    } else if (!lastMonthButton.isEnabled()) {
                        obj.put("dayNum", "30");
                    }
                } else {
                    // Each structure option replaces "type". This mapping must match the parser
                    // chosen for the same id in ResponseHandler.onSuccess.
                    switch (structureRadioGroup.getCheckedRadioButtonId()) {
                    // 问题分布
                    case R.id.problem_distribution_btn:
                        obj.put("type", "aah_disAnalysisFindProblem");
                        break;
                    // 资金情况
                    case R.id.funds_status_btn:
                        obj.put("type", "aah_custLevels");
                        break;
                    // 合作方式
                    case R.id.cooperation_way_btn:
                        obj.put("type", "aah_cooperation");
                        break;
                    // 使用状态
                    case R.id.cooperation_status_btn:
                        obj.put("type", "aah_usingStatus");
                        break;
                    // 合作时间
                    case R.id.cooperation_time_btn:
                        obj.put("type", "aah_cooperateTimeType");
                        break;
                    // 年龄分布
                    case R.id.age_distribute_btn:
                        obj.put("type", "aah_ageType");
                        break;
                    // 学历背景分布
                    case R.id.education_background_distribute_btn:
                        obj.put("type", "aah_academic");
                        break;
                    default:
                        break;
                    }
                }
                // 启动异步请求类
                HttpClient httpClient = SOSApplication.getAppDataHolder();
                RequestParams requestParams = new RequestParams();
                // The whole JSON object is sent as one string form parameter, downlinkReqStr.
                requestParams.put("downlinkReqStr", obj.toString());
                // The previous request is cancelled before the new one starts, so quick repeated
                // taps do not leave several requests open for the handler.
                if (requestHandle != null) {
                    requestHandle.cancel(true);
                }
                // The ResponseHandler is built here, on the thread running requestData. Its field
                // initializers record the selection as it is at the moment of this request.
                requestHandle = httpClient.request(getApplicationContext(),
                        AppConfig.getDownlinkUrl(), requestParams, new ResponseHandler());
            } catch (JsonException e) {
                // A JSON build failure ends the same way as the offline path: progress dismissed
                // and an alert shown.
                dissmissProgress();
                DialogHelper.getInstance(this).showAlertDialog("温馨提示", "未连接网络",
                        "确定", new DialogHelper.DialogButtonListener() {
                            
                            @Override
                            public void onDialogBottonButtonClick() {
                                
                            }
                        });
                e.printStackTrace();
            }
        } else {
            dissmissProgress();
            DialogHelper.getInstance(this).showAlertDialog("温馨提示",
                    "未连接网络", "确定", new DialogHelper.DialogButtonListener() {
                        
                        @Override
                        public void onDialogBottonButtonClick() {
                            
                        }
                    });
        }
    }
    
    /**
     * Turns a server reply into chart data and a handler message. Every outcome is reported only
     * by posting to handler: 1 to render, 2 on failure or parse error, 4 when no data came back.
     */
    private class ResponseHandler extends ResponseHandler2 {
        /**
         * These three values are read once, when the object is constructed. If the user changes
         * tabs while the request is in flight, the reply is still parsed and rendered for the
         * selection that made it, not for the new one.
         */
        private final boolean stockVisible = stockRadioGroup.getVisibility() == View.VISIBLE;
        private final int stockCheckedId = stockRadioGroup.getCheckedRadioButtonId();
        private final int structureCheckedId = structureRadioGroup.getCheckedRadioButtonId();

        public ResponseHandler() {
            setUsePoolThread(true);
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers, String response,
                Throwable error) {
            // Any transport failure becomes message 2, which hides the WebView and shows a dialog.
            handler.sendEmptyMessage(2);
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] array, String response) {
                try {
                    // The reply must be a JSON object with a "data" array and a "lastUpdateTime"
                    // field. A missing field throws, and the catch below turns that into message
                    // 2.
                    JsonObject2 json = new JsonObject2(response);
                    JsonArray jsonArray = json.getJsonArray("data");
                    // An empty array produces message 4. The update time is not stored and no
                    // chart is prepared.
                    if(jsonArray.length() == 0) {
                        handler.sendEmptyMessage(4);
                    } else {
                        String dateTime = getFormatedDateStr(json
                                .getString("lastUpdateTime"));
                        // The formatted time is stored before rendering. The handler shows this
                        // stored value on every message it receives.
                        addToShared("franchiser_updatetime", dateTime);
                        // 如果存量和事件的控件可见，表示当前界面是 存量|事件
                        if (stockVisible) {
                            int tempHeight = 0;
                            // The item count of the parsed series is passed along with the chart
                            // height and screen width. The page path given here must match the one
                            // the handler loads for the same radio id.
                            if (stockCheckedId == R.id.radioButtonStock) {
                                ThreeColorChartData threeColorChartData = parseStockData(jsonArray);
                                tempHeight = threeColorChartData.getAllItem().size();
                                initThreeColorChart(threeColorChartData,
                                        "/ixnofenClient/local_pie/threecolors.html",
                                        chartHeight, tempHeight, getScreenWidth());
                            } else if (stockCheckedId == R.id.radioButtonChangeTrend) {
                                TrendsData trendsData = parseTrendsData(jsonArray);
                                tempHeight = trendsData.getAllItems().size();
                                initTrendsChart(trendsData,
                                        "/ixnofenClient/local_pie/trendsArea.html",
                                        chartHeight, tempHeight, getScreenWidth());
                            }
                        } else {
                            switch (structureCheckedId) {
                            // 问题分布
                            case R.id.problem_distribution_btn: {
                                // Problem distribution is the only structure option drawn as a
                                // histogram. Every other option uses the pie page.
                                HistogramData histogramData = parseHistogramData(jsonArray);
                                int tempHeight = histogramData.getHistogramList().size();
                                initHistogram(histogramData, "/ixnofenClient/local_pie/histogram.html",
                                        chartHeight, tempHeight, getScreenWidth());
                                break;
                            }
                            // 资金情况
                            case R.id.funds_status_btn: {
                                // The five pie options share one page and one init call. They
                                // differ only in which label key their parser reads.
                                PieData pieData = parseCustLevelsPie(jsonArray);
                                initPie(pieData,
                                        "/ixnofenClient/local_pie/workAnalysisPie.html",
                                        getScreenWidth(), chartHeight);
                                break;
                            }
                            // 合作方式
                            case R.id.cooperation_way_btn: {
                                PieData pieData = parseCooperationPie(jsonArray);
                                initPie(pieData,
                                        "/ixnofenClient/local_pie/workAnalysisPie.html",
                                        getScreenWidth(), chartHeight);
                                break;
                            }
                            // 使用状态
                            case R.id.cooperation_status_btn: {
                                PieData pieData = parseUsingStatusPie(jsonArray);
                                initPie(pieData,
                                        "/ixnofenClient/local_pie/workAnalysisPie.html",
                                        getScreenWidth(), chartHeight);
                                break;
                            }
                            // 合作时间
                            case R.id.cooperation_time_btn: {
                                PieData pieData = parseCooperateTimePie(jsonArray);
                                initPie(pieData,
                                        "/ixnofenClient/local_pie/workAnalysisPie.html",
                                        getScreenWidth(), chartHeight);
                                break;
                            }
                            // 年龄分布
                            case R.id.age_distribute_btn: {
                                PieData pieData = parseAgeTypePie(jsonArray);
                                initPie(pieData,
                                        "/ixnofenClient/local_pie/workAnalysisPie.html",
                                        getScreenWidth(), chartHeight);
                                break;
                            }
                            // 学历背景分布
                            case R.id.education_background_distribute_btn: {
                                PieData pieData = parseAcademicPie(jsonArray);
                                initPie(pieData,
                                        "/ixnofenClient/local_pie/workAnalysisPie.html",
                                        getScreenWidth(), chartHeight);
                                break;
                            }
                            default:
                                break;
                            }
                        }
                        // arg1 carries the checked radio id and arg2 the mode flag. For example,
                        // trend in stock mode posts (1, radioButtonChangeTrend, 1), and the
                        // handler loads trendsArea.html.
                        handler.obtainMessage(1, stockVisible ? stockCheckedId : structureCheckedId,
                                stockVisible ? 1 : 0).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any exception during parsing or chart setup is reported like a network
                    // failure, as message 2.
                    handler.sendEmptyMessage(2);
                    e.printStackTrace();
                }
            
        }
    }

    // 存量解析
    private ThreeColorChartData parseStockData(JsonArray jsonArray)
            throws JsonException {
        // Each row needs historyDate, valueStop, valueIng and valuePotential. A missing key throws
        // JsonException to the caller. Rows keep server order.
        ThreeColorChartData data = new ThreeColorChartData();
        data.setTitle("市场");
        data.setyTitle("存栏量（头）");
        List<ThreeColorItem> allItem = new ArrayList<ThreeColorItem>();
        for(int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 obj = jsonArray.getJsonObject(i);
            String historyDate = obj.getString("historyDate");
            int valueStop = obj.getInt("valueStop");
            int valueIng = obj.getInt("valueIng");
            int valuePotential = obj.getInt("valuePotential");
            ThreeColorItem item = new ThreeColorItem();
            item.setName(historyDate);
            // Colour mapping: valueStop goes to red, valuePotential to green and valueIng to blue.
            // So a row {stop 5, ing 20, potential 8} becomes red 5, green 8, blue 20.
            item.setRed(valueStop);
            item.setGreen(valuePotential);
            item.setBlue(valueIng);
            allItem.add(item);
        }
        data.setAllItem(allItem);
        return data;
    }

    // 趋势解析
    private TrendsData parseTrendsData(JsonArray jsonArray)
            throws JsonException {
        // Each row needs historyDate, growValue, reduceValue and netGrowthValue. The title is left
        // empty and only the y-axis title is set.
        TrendsData data = new TrendsData();
        data.setTitle("");
        data.setyTitle("存栏量");
        List<TrendsItem> allItems = new ArrayList<TrendsItem>();
        for(int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 obj = jsonArray.getJsonObject(i);
            String historyDate = obj.getString("historyDate");
            int up = obj.getInt("growValue");
            int down = obj.getInt("reduceValue");
            int area = obj.getInt("netGrowthValue");
            TrendsItem item = new TrendsItem();
            item.setName(historyDate);
            // reduceValue becomes the bottom series, growValue the top series and netGrowthValue
            // the area.
            item.setBottom(down);
            item.setTop(up);
            item.setArea(area);
            allItems.add(item);
        }
        data.setAllItems(allItems);
        return data;
    }

    /**
     * Looks up this device's parentCode in the local organization table and uses it as the default
     * department for requests.
     */
    private String queryParentCode() {
        String organizationCode = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(
                    "v30_md_organization",
                    new String[] { "parentCode" },
                    "deviceId=?",
                    new String[] { UserSession.getDeviceId(this) }, null,
                    null, null);
            // Only the first matching row is used. Later rows are ignored.
            if (null != cursor && cursor.moveToFirst()) {
                organizationCode = cursor
                        .getString(cursor
                                .getColumnIndex("parentCode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including when the query throws.
            if (null != cursor) {
                cursor.close();
            }
        }
        // Returns "" when there is no row or the query fails. requestData treats that as "no
        // organization" and posts message 5.
        return organizationCode;
    }

    /**
     * 显示或隐藏时间切换按钮
     */
    private void setChartButtonsVisible(boolean visibility) {
        // true shows both day buttons and false removes them from layout (GONE). Their enabled
        // state is left unchanged.
        if (visibility) {
            lastMonthButton.setVisibility(View.VISIBLE);
            lastSevenDayButton.setVisibility(View.VISIBLE);
        } else {
            lastMonthButton.setVisibility(View.GONE);
            lastSevenDayButton.setVisibility(View.GONE);
        }
    }

    /**
     * 将服务返回的json数据解析成PieData对象
     */
    // 饼状图的json解析
    private PieData parseUsingStatusPie(JsonArray jsonArray)
            throws JsonException {
        // Each row becomes one slice, in server order. usingStatusText is the label and count is
        // the value. A missing key throws JsonException.
        PieData pieData = new PieData();
        pieData.setTitle("");
        pieData.setSubTitle("");
        List<PieSerie> seriseList = new ArrayList<PieSerie>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 jsonObj = jsonArray.getJsonObject(i);
            PieSerie pieSerie = new PieSerie();
            String name = jsonObj.getString("usingStatusText");
            pieSerie.setName(name);
            int num = jsonObj.getInt("count");
            pieSerie.setNum(num);
            seriseList.add(pieSerie);
        }
        pieData.setSeries(seriseList);
        return pieData;
    }
    
    /**
     * 将服务返回的json数据解析成PieData对象
     */
    // 饼状图的json解析
    private PieData parseCustLevelsPie(JsonArray jsonArray)
            throws JsonException {
        // Same shape as the other pie parsers, with custLevelsText as the label.
        PieData pieData = new PieData();
        pieData.setTitle("");
        pieData.setSubTitle("");
        List<PieSerie> seriseList = new ArrayList<PieSerie>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 jsonObj = jsonArray.getJsonObject(i);
            PieSerie pieSerie = new PieSerie();
            String name = jsonObj.getString("custLevelsText");
            pieSerie.setName(name);
            int num = jsonObj.getInt("count");
            pieSerie.setNum(num);
            seriseList.add(pieSerie);
        }
        pieData.setSeries(seriseList);
        return pieData;
    }
    
    /**
     * 将服务返回的json数据解析成PieData对象
     */
    // 饼状图的json解析
    private PieData parseCooperationPie(JsonArray jsonArray)
            throws JsonException {
        // Same shape, with cooperationText as the label.
        PieData pieData = new PieData();
        pieData.setTitle("");
        pieData.setSubTitle("");
        List<PieSerie> seriseList = new ArrayList<PieSerie>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 jsonObj = jsonArray.getJsonObject(i);
            PieSerie pieSerie = new PieSerie();
            String name = jsonObj.getString("cooperationText");
            pieSerie.setName(name);
            int num = jsonObj.getInt("count");
            pieSerie.setNum(num);
            seriseList.add(pieSerie);
        }
        pieData.setSeries(seriseList);
        return pieData;
    }
    
    /**
     * 将服务返回的json数据解析成PieData对象
     */
    // 饼状图的json解析
    private PieData parseCooperateTimePie(JsonArray jsonArray)
            throws JsonException {
        // Same shape, with cooperateTimeTypeText as the label.
        PieData pieData = new PieData();
        pieData.setTitle("");
        pieData.setSubTitle("");
        List<PieSerie> seriseList = new ArrayList<PieSerie>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 jsonObj = jsonArray.getJsonObject(i);
            PieSerie pieSerie = new PieSerie();
            String name = jsonObj.getString("cooperateTimeTypeText");
            pieSerie.setName(name);
            int num = jsonObj.getInt("count");
            pieSerie.setNum(num);
            seriseList.add(pieSerie);
        }
        pieData.setSeries(seriseList);
        return pieData;
    }
    
    /**
     * 将服务返回的json数据解析成PieData对象
     */
    // 饼状图的json解析
    private PieData parseAgeTypePie(JsonArray jsonArray)
            throws JsonException {
        // Same shape, with ageTypeText as the label.
        PieData pieData = new PieData();
        pieData.setTitle("");
        pieData.setSubTitle("");
        List<PieSerie> seriseList = new ArrayList<PieSerie>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 jsonObj = jsonArray.getJsonObject(i);
            PieSerie pieSerie = new PieSerie();
            String name = jsonObj.getString("ageTypeText");
            pieSerie.setName(name);
            int num = jsonObj.getInt("count");
            pieSerie.setNum(num);
            seriseList.add(pieSerie);
        }
        pieData.setSeries(seriseList);
        return pieData;
    }
    
    /**
     * 将服务返回的json数据解析成PieData对象
     */
    // 饼状图的json解析
    private PieData parseAcademicPie(JsonArray jsonArray)
            throws JsonException {
        // Same shape, with academicText as the label.
        PieData pieData = new PieData();
        pieData.setTitle("");
        pieData.setSubTitle("");
        List<PieSerie> seriseList = new ArrayList<PieSerie>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 jsonObj = jsonArray.getJsonObject(i);
            PieSerie pieSerie = new PieSerie();
            String name = jsonObj.getString("academicText");
            pieSerie.setName(name);
            int num = jsonObj.getInt("count");
            pieSerie.setNum(num);
            seriseList.add(pieSerie);
        }
        pieData.setSeries(seriseList);
        return pieData;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // chartHeight is 0 only until it is first computed. The first focus change therefore
        // measures the layout and starts the initial load. Later focus changes do nothing, unless
        // the computed height was 0, in which case the next focus change measures and requests
        // again.
        if (chartHeight == 0) {
            // The height must be set before the request, because onSuccess passes chartHeight to
            // every chart init.
            chartHeight = computeChartHeight();
            requestData();
        } 
    }

    
    private int computeChartHeight() {
        // Takes the screen height, subtracts the status bar and the measured heights of the four
        // given views, and converts the remaining pixels to dip. The views must already be laid
        // out, which is why this runs from onWindowFocusChanged.
        return DensityUtil.px2dip(this, getScreenHeight() 
                - getStatusBarHeight(this) 
                - parentView.getMeasuredHeight()
                - secondTopView.getMeasuredHeight()
                - radioGroupFrame.getMeasuredHeight()
                - timeUpdateLayout.getMeasuredHeight());
    }
    
    // 柱形图数据解析
    private HistogramData parseHistogramData(JsonArray jsonArray) throws JsonException {
        // Each row needs "text" and "findProblemCount". Both axis titles are left empty.
        HistogramData histogramData = new HistogramData();
        histogramData.setVerticalAxisTitle("");
        histogramData.setHorizontalAxisTitle("");
        List<HistogramItem> histogramList = new ArrayList<HistogramItem>(); 
        for(int i = 0; i < jsonArray.length(); i++) {
            JsonObject2 obj =  jsonArray.getJsonObject(i);
            HistogramItem item = new HistogramItem();
            item.setName(obj.getString("text"));
            item.setNum(obj.getInt("findProblemCount"));
            histogramList.add(item);
        }
        histogramData.setHistogramList(histogramList);
        return histogramData;
    }
    
    // 为了实现js通信方式专门建立的java对象桥梁
    final class JsBridge {
        // 将java对象与js通信关联的桥梁起始函数
        @JavascriptInterface
        public void startActivity(String str) {
        }
    }

    /**
     * All results from requestData and ResponseHandler arrive here. The handler was created with
     * the activity, so this code runs on the main thread and can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress dialog and refreshes the update-time label,
            // whatever the outcome.
            dissmissProgress();
            // An empty stored time shows "暂无数据" (no data). Otherwise the time saved by the last
            // successful response is shown.
            if(getShared("franchiser_updatetime").equals("")) {
                refreshDateView.setText("暂无数据");
            } else {
                refreshDateView.setText(getShared("franchiser_updatetime"));
            }
            switch (msg.what) {
            // Success: the WebView is shown and the page matching the recorded selection is loaded
            // from the app's files directory. The paths match the ones onSuccess passed to the
            // init methods.
            case 1:
                webView.setVisibility(View.VISIBLE);
                // 如果stockRadioGroup 可见，则当前状态为  存量和事件
                if (msg.arg2 == 1) {
                 // 存量 事件
                    if (msg.arg1 == R.id.radioButtonStock) {
                        // 存量
                        webView.loadUrl("file://"
                                + getFilesDir() +
                                "/ixnofenClient/local_pie/threecolors.html"); 
                    } else if (msg.arg1 == R.id.radioButtonChangeTrend) {
                        // 事件
                        webView.loadUrl("file://"
                                + getFilesDir() +
                                "/ixnofenClient/local_pie/trendsArea.html");
                    }
                } else {
                    // 问题分布
                    if (msg.arg1 == R.id.problem_distribution_btn) {
                        webView.loadUrl("file://"
                                + getFilesDir() +
                                "/ixnofenClient/local_pie/histogram.html");
                    } else {
                        // In structure mode, every id other than problem distribution loads the
                        // pie page, including the case where no radio was checked.
                        webView.loadUrl("file://"
                                + getFilesDir() +
                                "/ixnofenClient/local_pie/workAnalysisPie.html");
                    }
                }
                break;
            // Failure or parse error: the chart is hidden and the user is asked to tap refresh.
            case 2:
                webView.setVisibility(View.INVISIBLE);
                DialogHelper.getInstance(FranchiserAnalysisActivity.this).showAlertDialog("提示", "网络信号差，请点击刷新重新加载",
                      "确定", new DialogHelper.DialogButtonListener() {
                          
                          @Override
                          public void onDialogBottonButtonClick() {
                              
                          }
                      });
                break;
            case 3:
                webView.setVisibility(View.INVISIBLE);
                DialogHelper.getInstance(FranchiserAnalysisActivity.this).showAlertDialog("提示", "网络未连接，请检查网络设置后重试",
                     "确定",  new DialogHelper.DialogButtonListener() {
                          
                          @Override
                          public void onDialogBottonButtonClick() {
                              
                          }
                      });
                break;
            // The server returned an empty data array.
            case 4:
                webView.setVisibility(View.INVISIBLE);
                DialogHelper.getInstance(FranchiserAnalysisActivity.this).showAlertDialog("提示", "没有数据请点击刷现重新加载", "确定", new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
                break;
            // No department code was available, so requestData sent nothing.
            case 5:
                webView.setVisibility(View.INVISIBLE);
                DialogHelper.getInstance(FranchiserAnalysisActivity.this).showAlertDialog("提示", "没有组织结构，无法请求数据", "确定", new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so none reaches the views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        // The in-flight request is cancelled and the handle cleared.
        if (requestHandle != null) {
            requestHandle.cancel(true);
            requestHandle = null;
        }
    }
}
