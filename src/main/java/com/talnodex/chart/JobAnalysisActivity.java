/*
 * Shows a work-analysis report: it fetches per-category planned and actual durations for today,
 * the week and the month from the server and draws them as a pie chart or a bar-and-line chart in
 * a WebView. The first time the window gains focus, it sizes the chart and starts a request on a
 * background thread. ResponseHandler parses the reply into six chart models and posts them to the
 * main thread, filling pieDataMap and histogramDataMap under keys 1, 2 and 3, then sends SET_DATA.
 * The handler picks the entry from the period flags and the chart-type flag, passes it with a
 * local HTML path to initPie or initHistogramWithLine, and loads that page. Period, chart-type and
 * organization choices re-render or re-request, and every failure path shows a dialog whose button
 * re-enables the refresh button.
 */
package com.talnodex.chart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.HistogramWithLineData;
import com.talnodex.customer.dao.HistogramWithLineItem;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.view.OrganizationPopup;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.sync.SyncListener;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * Describe:工作分析报表
 */
public class JobAnalysisActivity extends BaseActivity implements View.OnClickListener , OrganizationPopup.OrganizationSelectListener {
    private Button dayButton;
    private Button weekButton;
    private Button monthButton;
    private Button topRightButton;
    private ImageView topLeftButton;
    /**工作占用时间，时间分布*/
    private Button workPerformedButton;
    private Button timeDistributionButton;
    private Button organizationButton;
    private WebView webView;
    /**
     * Width is taken straight from getScreenWidth; height comes from computeChartHeight. A
     * chartHeight of zero means not yet computed, and onWindowFocusChanged uses it to decide
     * whether to send the first request.
     */
    private int chartWidth;
    private int chartHeight;
    private View parentView;
    private View secondTopView;
    private LinearLayout timeUpdateLayout;
    private TextView refreshDateTextView;
    /**
     * Holds the newest post; each requestReport overwrites it, and onDestroy cancels only this
     * one.
     */
    private RequestHandle requestTask;
    /**
     * Keys are 1 = today, 2 = week, 3 = month, the same keys histogramDataMap uses; all six
     * entries are written together in one main-thread Runnable in onSuccess.
     */
    private HashMap<Integer,PieData> pieDataMap = new HashMap<Integer,PieData>();
    private HashMap<Integer,HistogramWithLineData> histogramDataMap = new HashMap<Integer,HistogramWithLineData>();
    /**是否已经选了时间分布*/
    private boolean  timeDistributionMode = false;
    /**是否已经选了天*/
    private boolean  dayMode = true;
    /**是否已经选了周*/
    private boolean  weekMode = false;
    /**是否已经选了月*/
    private boolean  monthMode = false;
    /**
     * Each element is an object holding one organization "code"; while empty, requestReport leaves
     * the "code" key out of the request.
     */
    private JsonArray requestParams = new JsonArray();

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        dayButton = (Button)findViewById(R.id.btnDay);
        dayButton.setOnClickListener(JobAnalysisActivity.this);
        weekButton = (Button)findViewById(R.id.btnWeek);
        weekButton.setOnClickListener(JobAnalysisActivity.this);
        monthButton = (Button)findViewById(R.id.btnMonth);
        monthButton.setOnClickListener(JobAnalysisActivity.this);
        topRightButton = (Button)findViewById(R.id.top_right_btn);
        topRightButton.setOnClickListener(JobAnalysisActivity.this);
        workPerformedButton = (Button)findViewById(R.id.btnWorkPerformed);
        workPerformedButton.setOnClickListener(JobAnalysisActivity.this);
        timeDistributionButton = (Button)findViewById(R.id.btnTimeDistribution);
        timeDistributionButton.setOnClickListener(JobAnalysisActivity.this);
        topLeftButton = (ImageView)findViewById(R.id.top_left_imgBtn);
        topLeftButton.setOnClickListener(JobAnalysisActivity.this);
        organizationButton = (Button)findViewById(R.id.btnOrganization);
        organizationButton.setOnClickListener(JobAnalysisActivity.this);


        // A disabled button marks the current selection, so the screen starts on today's
        // work-performed chart, matching the initial flag values.
        dayButton.setEnabled(false);
        workPerformedButton.setEnabled(false);
        webView = (WebView)findViewById(R.id.webview_content);
        refreshDateTextView = (TextView)findViewById(R.id.textview_refreshdate);
        parentView = findViewById(R.id.parentview);
        secondTopView = findViewById(R.id.second_top_view);
        timeUpdateLayout = (LinearLayout)findViewById(R.id.time_update_layout);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Exposes a JsBridge instance to page scripts under the name "demo".
        webView.addJavascriptInterface(new JsBridge(),"demo");
        saveHtml();
    }

    /**
     * Message codes for handler; each error code leads to its own dialog.
     */
    private static final int QUERY_NET_FAIL = 2;
    private static final int CHECK_NET_STATE = 3;
    private static final int ANALYSIS_JSON_ERROR = 4;
    private static final int SET_DATA = 35;


    final class JsBridge
    {
        @JavascriptInterface
        public void startActivity(String json){

        }
    }

    /**
     * Runs on the main thread, so background callbacks reach the UI only by sending it messages.
     * Every message first refreshes the date label from the "job_analysis" shared value, showing
     * "暂无数据" when it is empty.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(getShared("job_analysis").equals("")){
                refreshDateTextView.setText("暂无数据");
            }else{
                refreshDateTextView.setText(getShared("job_analysis"));
            }
            switch (msg.what) {
                case CHECK_NET_STATE:
                    DialogHelper.getInstance(JobAnalysisActivity.this).showInfo("提示", "网络未连接，请检查网络设置后重试", "确定", new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            topRightButton.setEnabled(true);
                        }
                    });
                    dissmissProgress();
                    break;
                case QUERY_NET_FAIL:
                    DialogHelper.getInstance(JobAnalysisActivity.this).showInfo("提示", "网络信号差，请刷新或退出再试", "确定", new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            topRightButton.setEnabled(true);
                        }
                    });
                    dissmissProgress();
                    break;
                case ANALYSIS_JSON_ERROR:
                    DialogHelper.getInstance(JobAnalysisActivity.this).showInfo("提示", "服务端异常，无法得到数据", "确定", new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            topRightButton.setEnabled(true);
                        }
                    });
                    dissmissProgress();
                    break;
                case SET_DATA:
                    // Both maps stay empty until the first successful response, so switching
                    // period or chart type before data arrive ends in this alert rather than a
                    // chart.
                    if(pieDataMap.isEmpty() ||  histogramDataMap.isEmpty()){
                        DialogHelper.getInstance(JobAnalysisActivity.this).showAlert("提示", "无法得到数据！", "确定", new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                 topRightButton.setEnabled(true);
                            }
                        });
                        dissmissProgress();
                    }else{
                        if(timeDistributionMode){
                            if(dayMode){
                                // The pie page path passed to initPie is the same one loaded
                                // below, so the chart for the chosen period is prepared before the
                                // WebView opens that file.
                                initPie(pieDataMap.get(1), "/ixnofenClient/local_pie/workAnalysisPie.html", chartWidth, chartHeight);
                            }else if(weekMode){
                                initPie(pieDataMap.get(2), "/ixnofenClient/local_pie/workAnalysisPie.html", chartWidth, chartHeight);
                            }else if(monthMode){
                                initPie(pieDataMap.get(3), "/ixnofenClient/local_pie/workAnalysisPie.html", chartWidth, chartHeight);
                            }
                            webView.loadUrl("file://" + getFilesDir() + "/ixnofenClient/local_pie/workAnalysisPie.html");
                        }else{
                            if(dayMode){
                                // The fourth argument is the bar count: 1 for today and 7 for the
                                // week.
                                initHistogramWithLine(histogramDataMap.get(1), "/ixnofenClient/local_pie/histogram_with_line.html", chartHeight, 1, getScreenWidth());
                            }else if(weekMode){
                                initHistogramWithLine(histogramDataMap.get(2), "/ixnofenClient/local_pie/histogram_with_line.html", chartHeight, 7, getScreenWidth());
                            }else if(monthMode){
                                int size = histogramDataMap.get(3).getHistogramList().size();
                                // Month uses at least 7 bars: 3 categories gives 7, while 12
                                // categories gives 12.
                                size = size<=7?7:size;
                                initHistogramWithLine(histogramDataMap.get(3), "/ixnofenClient/local_pie/histogram_with_line.html", chartHeight, size, getScreenWidth());
                            }
                            webView.loadUrl("file://" + getFilesDir() + "/ixnofenClient/local_pie/histogram_with_line.html");
                    }
                    }
                    break;
            }
        }
    };


    @Override
    public int getLayout() {
        return R.layout.activity_job_analysis;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveHtml();
        createIng();
        // A finished page load ends the success path: it dismisses the progress dialog and
        // re-enables the refresh button disabled in onClick.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                topRightButton.setEnabled(true);
                dissmissProgress();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an in-flight post so its callbacks are not delivered after the activity is gone.
        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
        }
    }

    /**
     * Clears all three period flags and enables all three buttons; each caller then sets one flag
     * and disables its own button to mark it selected.
     */
    private void resetModeButtons(){
        dayMode = false;
        weekMode = false;
        monthMode = false;
        dayButton.setEnabled(true);
        weekButton.setEnabled(true);
        monthButton.setEnabled(true);
    }

    /**
     * Does not touch timeDistributionMode; the callers set it before or after this call.
     */
    private void resetTimeButtons(){
        workPerformedButton.setEnabled(true);
        timeDistributionButton.setEnabled(true);
    }

    /**
     *  处理页面点击事件
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnDay:
                resetModeButtons();
                dayMode = true;
                dayButton.setEnabled(false);
                // The progress dialog is dismissed either by onPageFinished or by one of the
                // handler's error paths.
                createProgress("请稍后", "正在加载数据");
                handler.sendEmptyMessage(SET_DATA);
                break;
            case R.id.btnWeek:
                resetModeButtons();
                weekMode = true;
                weekButton.setEnabled(false);
                createProgress("请稍后", "正在加载数据");
                handler.sendEmptyMessage(SET_DATA);
                break;
            case R.id.btnMonth:
                resetModeButtons();
                monthMode = true;
                monthButton.setEnabled(false);
                createProgress("请稍后", "正在加载数据");
                handler.sendEmptyMessage(SET_DATA);
                break;
            case R.id.btnWorkPerformed:
                // Switching chart type re-renders from the cached maps without a progress dialog.
                timeDistributionMode = false;
                resetTimeButtons();
                workPerformedButton.setEnabled(false);
                handler.sendEmptyMessage(SET_DATA);
                break;
            case R.id.btnTimeDistribution:
                timeDistributionMode = true;
                resetTimeButtons();
                timeDistributionButton.setEnabled(false);
                handler.sendEmptyMessage(SET_DATA);
                break;
            case R.id.btnOrganization:
                OrganizationPopup op = new OrganizationPopup(JobAnalysisActivity.this, false);
                op.setOrganizationSelectListener(this);
                View parent = findViewById(R.id.parentview);
                op.showAtLocation(parent, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
                break;
            case R.id.top_left_imgBtn:
                finish();
                break;
            case R.id.top_right_btn:
                // Stays disabled until a page finishes loading or an error dialog's button is
                // pressed.
                topRightButton.setEnabled(false);
                createProgress("请稍后", "正在刷新数据");
                // requestReport runs off the main thread; it only checks the network and starts
                // the post, and results come back through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the last organization selection held in requestParams, or none if
                        // nothing was chosen.
                        requestReport(requestParams, "", null);
                    }
                }).start();
                break;
        }
    }

    @Override
    public void onOrganizationSelected(Organization org) {
        organizationButton.setText(org.getName());
        // The button text changes for every selection, but a request is sent only when
        // getIsEmployee is not "0"; otherwise the previous data stay on screen.
        if(!org.getIsEmployee().equals("0")){
            String orgCode = org.getCode();
            JsonObject2 jsonObj = new JsonObject2();
            try {
                // With a null code, an empty object is still added, so the array is non-empty and
                // a "code" entry is sent containing {}.
                if (orgCode != null) {
                    jsonObj.put("code", orgCode);
                }
            } catch (JsonException ex) {
                ex.printStackTrace();
            }
            // A new array is assigned rather than the old one cleared; the background thread reads
            // the field when it runs.
            requestParams = null;
            requestParams = new JsonArray();
            requestParams.add(jsonObj);
            createProgress("请稍后", "正在刷新数据");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestReport(requestParams, "", null);
                }
            }).start();
        }
    }

    /**
     * 回调地址选中的机构
     * @param items
     */
    @Override
    public void onGroupSelected(ArrayList<Organization> items) {
        requestParams = null;
        requestParams = new JsonArray();
        // Adds one object per item in list order, keeping duplicates. An empty list leaves the
        // array empty, so the request goes out without any organization filter.
        for(int i=0;i<items.size();i++){
            JsonObject2 jsonObj = new JsonObject2();
            try{
                if(items.get(i).getCode()!=null){
                    jsonObj.put("code", items.get(i).getCode());
                }
            }catch (JsonException ex){
                ex.printStackTrace();
            }
            requestParams.add(jsonObj);
        }
        createProgress("请稍后", "正在刷新数据");
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestReport(requestParams, "", null);
            }
        }).start();
    }

    /**
     * 请求工作分析报表数据
     */
    private void requestReport(JsonArray orgCodes, String ym, SyncListener listener){
        // With no network, nothing is sent and the CHECK_NET_STATE dialog is shown instead.
        if (NetworkUtil2.isNetworkAvailable(this)) {
            JsonObject2 paramsJson = new JsonObject2();
            try {
                paramsJson.put("type", "aah_workAnalysisReport");
                paramsJson.put("deviceId", UserSession.getDeviceId(context));
                // An empty array omits the "code" key, as on the first load from
                // onWindowFocusChanged.
                if(orgCodes.size()!=0){
                    paramsJson.put("code", orgCodes);
                }
                // Both time fields are always sent as empty strings.
                paramsJson.put("time", "");
                paramsJson.put("lastUpdateTime","");
                HttpClient client = SOSApplication.getAppDataHolder();
                RequestParams pairs = new RequestParams();
                // The whole JSON request travels as a single form field, downlinkReqStr, posted to
                // AppConfig.getServerUrl().
                pairs.put("downlinkReqStr", paramsJson.toString());
                requestTask = client.post(getApplicationContext(),
                        AppConfig.getServerUrl(), pairs, new ResponseHandler());
            } catch (JsonException e) {
                e.printStackTrace();
            }
        } else {
            handler.sendEmptyMessage(CHECK_NET_STATE);
        }
    }

    /**
     * 构建圆饼图
     * @param data (数据数组)
     * @return
     * @throws JsonException
     */
    private PieData buildPieData(JsonArray data) throws JsonException{
        // Each array element gives one slice named by "category" and sized by "actualDuration"
        // parsed from a string, so "2.5" becomes 2.5f. A non-numeric value throws
        // NumberFormatException, which onSuccess catches.
        PieData pieF = new PieData();
        pieF.setTitle("工作分析");
        pieF.setSubTitle("工作分析");
        List<PieSerie> seriesF = new ArrayList<PieSerie>();
        for(int i=0;i<data.size();i++){
            JsonObject2 dataObj = data.getJsonObject(i);
            PieSerie serieF = new PieSerie();
            serieF.setName(dataObj.getString("category"));
            serieF.setNum(new Float(dataObj.getString("actualDuration")));
            seriesF.add(serieF);
        }
        pieF.setSeries(seriesF);
        return pieF;
    }

    /**构建直方图*/
    public HistogramWithLineData buildHistogramData(JsonArray data) throws JsonException{
        // Each element gives one bar pair: for example,
        // {"category":"A","planDuration":"4","actualDuration":"3.5"} yields plan 4.0 and reality
        // 3.5. Both strings are parsed the same way as in buildPieData.
        HistogramWithLineData histogramData = new HistogramWithLineData();
        histogramData.setHorizontalAxisTitle("工作分析图");
        histogramData.setVerticalAxisTitle("数值");
        List<HistogramWithLineItem> list = new ArrayList<HistogramWithLineItem>();
        for (int i=0;i<data.size();i++) {
            JsonObject2 json = data.getJsonObject(i);
            HistogramWithLineItem histogramWithLineItem = new HistogramWithLineItem();
            histogramWithLineItem.setName(json.getString("category"));
            String planDuration = json.getString("planDuration");
            histogramWithLineItem.setPlanNum(new Float(planDuration));
            String actualDuration = json.getString("actualDuration");
            histogramWithLineItem.setRealityNum(new Float(actualDuration));
            list.add(histogramWithLineItem);
        }
        histogramData.setHistogramList(list);
        return histogramData;
    }

    private int computeChartHeight(){
        // Subtracts the status bar and three header views from the screen height in pixels before
        // px2dip; for example, 1920 − 72 − 144 − 120 − 96 leaves 1488 px.
        return DensityUtil.px2dip(JobAnalysisActivity.this, getScreenHeight() - getStatusBarHeight(JobAnalysisActivity.this) - parentView.getMeasuredHeight()- secondTopView.getMeasuredHeight() - timeUpdateLayout.getMeasuredHeight());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only while chartHeight is 0, whatever hasFocus is. The header views are measured by
        // then, so their heights are available; if the computed height were 0, the next focus
        // change would repeat the request.
        if(chartHeight==0){
            createProgress("请稍后", "正在刷新数据");
            chartHeight = computeChartHeight();
            chartWidth = getScreenWidth();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first load sends an empty array, so no organization filter is applied.
                    JsonArray dataStr = new JsonArray();
                    requestReport(dataStr, "", null);
                }
            }).start();
        }
    }



    private final class ResponseHandler extends ResponseHandler2 {
        public ResponseHandler() {
            // Because of this setting, the callbacks below touch views and the maps only through
            // handler messages and posts.
            setUsePoolThread(true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseBody, Throwable error) {
            handler.sendEmptyMessage(QUERY_NET_FAIL);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              String responseBody) {
            try {
                JsonObject2 json = new JsonObject2(responseBody);
                // A reply without "data" counts as a server error and leaves both maps unchanged.
                if(!json.has("data")){
                    handler.sendEmptyMessage(ANALYSIS_JSON_ERROR);
                }else{
                    if(json.has("lastUpdateTime")){
                        // Stores the formatted update time under "job_analysis"; handler shows it
                        // at the top of its next message.
                        String date = getFormatedDateStr(json.getString("lastUpdateTime"));
                        addToShared("job_analysis", date);
                    }
                    JsonObject2 dataObj = json.getJsonObject("data");
                    // Parsing happens on the callback thread. Any exception here stops before the
                    // post, so the maps are either fully replaced or left as they were.
                    JsonArray m = dataObj.getJsonArray("month");
                    final PieData monthF =  buildPieData(m);
                    final HistogramWithLineData monthH = buildHistogramData(m);
                    JsonArray w = dataObj.getJsonArray("week");
                    final HistogramWithLineData wdata = buildHistogramData(w);
                    final PieData weekF =  buildPieData(w);
                    JsonArray t = dataObj.getJsonArray("today");
                    final PieData todayF = buildPieData(t);
                    final HistogramWithLineData todayH = buildHistogramData(t);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // All six entries are written in one main-thread Runnable before
                            // SET_DATA is sent, so handleMessage never sees maps from two
                            // different responses.
                            pieDataMap.put(3,monthF);
                            histogramDataMap.put(3,monthH);
                            pieDataMap.put(2,weekF);
                            histogramDataMap.put(2,wdata);
                            pieDataMap.put(1,todayF);
                            histogramDataMap.put(1,todayH);
                            handler.sendEmptyMessage(SET_DATA);
                        }
                    });
                }
            } catch (JsonException | NumberFormatException e) {
                // Malformed JSON and non-numeric durations both lead to the same server-error
                // dialog.
                handler.sendEmptyMessage(ANALYSIS_JSON_ERROR);
            }
        }
    }
}
