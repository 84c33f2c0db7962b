/*
 * Older gray-point screen that shows location rates as a chart view or a list, switched by two
 * buttons, over a day, week or month table chosen by three more. getLayout, initView and initData
 * override BaseActivity hooks; initView wires the buttons and builds the PointSummaryManager,
 * which posts loaded or synced points to messageHandler, and initData needs that manager to exist.
 * Each message stores its point list, closes the progress dialog and calls finishRefresh, which
 * redraws chart and table and may show an error dialog. Range buttons reload from the local
 * database, the top refresh button syncs with cancel support, and the warning button passes the
 * range on as pointType.
 */
package com.talnodex.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.GrayPointTableAdapter;
import com.talnodex.customwidget.chartview.BarChartData;
import com.talnodex.customwidget.chartview.BarChartEntry;
import com.talnodex.customwidget.chartview.MyGrayView;
import com.talnodex.dao.GrayPoint;
import com.talnodex.dao.GrayPointSort;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.PointSummaryManager;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.warings.IssueWaringActivity;
import com.talnodex.util.ChartAxisUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@TargetApi(11)
public class GrayChatActivityOld extends BaseActivity implements View.OnClickListener {

    /**
     * Name of the table in use; range buttons set it, and the chart, table, sync and warning
     * intent all read it.
     */
    private String pointTable = "ixnofen_today_point_tb";//初始化为当天

    public TextView backBtn;
    public TextView warningBtn;
    private Button chartImgBtn;
    private Button chartDigitalBtn;
    private Button dayBtn;
    private Button weekBtn;
    private Button monthBtn;
    private TextView refreshDateText;
    private TextView rankingText;
    private MyGrayView grayView;
    private View chartImgLayout;
    private ListView tableList = null;
    private TextView lastUpdateText = null;
    private RelativeLayout tableLayout = null;

    private PointSummaryManager dataManager = null;
    private GrayPointTableAdapter tableAdapter = null;
    private List<GrayPoint> grayPoints = null;

    /**
     * Every message replaces grayPoints with msg.obj before finishRefresh redraws; 1048596 and
     * 1048592 redraw without a dialog, the latter adding a toast that the data is already current,
     * and the other three show an error dialog.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            dissmissProgress();
            grayPoints = (List<GrayPoint>) msg.obj;
            switch (msg.what) {
                case 1048596:
                    finishRefresh(null);
                    break;
                case 1048594:
                    finishRefresh(getString(R.string.report_service_error_exception));
                    break;
                case 1048593:
                    finishRefresh(getString(R.string.report_service_timeout_exception));
                    break;
                case 1048595:
                    finishRefresh(getString(R.string.report_service_no_internetconnect));
                    break;
                case 1048592:
                    finishRefresh(null);
                    Toast toast = Toast.makeText(context, "已经是最新数据", Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                    break;
            }

        }
    };
    /**
     * Attached to the progress dialog only by reloadDataWithCancel, so cancelling it stops the
     * server sync.
     */
    private final DialogHelper.DialogCancelListener cancelListener = new DialogHelper.DialogCancelListener() {
        @Override
        public void onCancel() {
            if (dataManager != null) {
                dataManager.cancelSync();
            }
        }
    };

    //	服务器数据刷新完成处理
    private void finishRefresh(String msg) {
        // Redraws chart, then table, then shows the alert; a null msg means success and no dialog.
        updateChart();
        updateTable();
        if (msg != null) {
            showAlert(msg);
        }
    }

    private void showAlert(String msg) {
        DialogHelper helper = DialogHelper.create(this);
        // The button listener is empty, so the dialog only informs and closes.
        helper.showDialog(getString(R.string.alert_dialog_tip), msg, getString(R.string.friendly_ok), new DialogHelper.DialogButtonListener() {

            @Override
            public void onDialogBottonButtonClick() {
            }

        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog is created here; the first handler message dismisses it.
        createProgress("请稍候…", "正在刷新数据…");
        createIng();

    }

    /**
     * 显示图表
     */
    private void updateChart() {
        BarChartData chartData = grayView.getGh();

        String empLocal = PreferenceHelper.getInstance(getApplicationContext()).getString("employeeCode");
        // An empty stored employeeCode falls back to the org code for this device; the name of
        // that code's parent org becomes the chart title.
        String empCode = "".equals(empLocal) ? dataManager.getOrgCodeByDevice(UserSession.getDeviceCode(context)) : empLocal;
        // 刷新部门标题
        String parentCode = dataManager.getParentCode(empCode);
        String deptName = dataManager.getOrgName(parentCode);
        grayView.getTitle().setText(deptName);

        GrayPointSort grayPointSortInfo = dataManager.getGrayPointSortInfo(pointTable); //获取表
        String lastupdate = dataManager.getTableLastUpdate(pointTable);
        refreshDateText.setText("最近更新:" + lastupdate);

        // 刷新排名
        if (null != grayPointSortInfo.getEntTotal() && null != grayPointSortInfo.getEntRank()) {
            Spanned rankingShow = Html.fromHtml("定位水平：在图搜" + "<font color='#fd6c92'>" + grayPointSortInfo.getEntTotal() + "</font>" + "家企业中排名" + "<font color='#1da0e4'>"
                    + grayPointSortInfo.getEntRank() + "</font>");
            rankingText.setVisibility(View.VISIBLE);
            rankingText.setText(rankingShow);
        } else {
            rankingText.setVisibility(View.INVISIBLE);
        }

        // 刷新图行业企业数据
        float maxValue = 0f;
        String industry = grayPointSortInfo.getIndustryAvgRate();
        // A null, empty or non-numeric average draws as 0, which also keeps it from raising the
        // axis maximum below.
        if (industry == null || industry.equals("") || !DensityUtil.isNumeric(industry)) {
            chartData.setIndustryRate(0);
        } else {
            chartData.setIndustryRate(Float.parseFloat(industry));
        }

        String enterprise = grayPointSortInfo.getEnterpriseAvgRate();
        if (enterprise == null || enterprise.equals("") || !DensityUtil.isNumeric(enterprise)) {
            chartData.setEnterpriseRate(0);
        } else {
            chartData.setEnterpriseRate(Float.parseFloat(enterprise));
        }

        // Entries are rebuilt from scratch on each refresh.
        chartData.getEntries().clear();
        for (GrayPoint point : grayPoints) {
            // 名称过长时截取前5个字符
            String name;
            // Names of 7 or more characters keep their first 5 plus "..", so "ABCDEFG" becomes
            // "ABCDE.."; a 6-character name stays whole.
            if (point.getName().length() >= 7)
                name = point.getName().substring(0, 5) + "..";
            else
                name = point.getName();

            // "---" marks a missing rate: the entry gets -1 and does not count toward maxValue.
            if (point.getGrayPoint().equals("---")) {
                chartData.getEntries().add(new BarChartEntry(name, -1));
            } else {
                float rate = Float.parseFloat(point.getGrayPoint());
                chartData.getEntries().add(new BarChartEntry(name, rate));
                maxValue = rate > maxValue ? rate : maxValue;
            }
        }

        // The axis must also fit the two average lines, not just the bars.
        maxValue = Math.max(maxValue, Math.max(chartData.getIndustryRate(), chartData.getEnterpriseRate()));

        // Above 90 the axis is fixed at 0 to 100 in steps of 10, 11 labels; otherwise
        // ChartAxisUtil builds labels from 0 to the maximum.
        if (maxValue > 90) // 轴的范围（0--100）
        {
            ArrayList<Float> axisValues = new ArrayList<Float>();
            for (int i = 0; i < 11; i++) {
                axisValues.add((float) (i * 10));
            }
            grayView.getXyAxis().setLabels(axisValues);
        } else {
            grayView.getXyAxis().setLabels(ChartAxisUtil.getAxisValues(0, maxValue, 10));
        }
        grayView.replayAnimation();
    }

    /**
     * 显示表格
     */
    private void updateTable() {
        // The adapter gets the same list the chart just drew.
        tableAdapter.setData(grayPoints);
        tableAdapter.notifyDataSetChanged();
        lastUpdateText.setText("最近更新:" + dataManager.getTableLastUpdate(pointTable));
    }

    /**
     * Both enable helpers reset a button group so that only the clicked button is then disabled,
     * marking it as selected.
     */
    private void enableChartButtons() {
        chartDigitalBtn.setEnabled(true);
        chartImgBtn.setEnabled(true);
    }

    private void enableRangeButtons() {
        dayBtn.setEnabled(true);
        weekBtn.setEnabled(true);
        monthBtn.setEnabled(true);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btnChartImg:
                enableChartButtons();
                chartImgBtn.setEnabled(false);
                chartImgLayout.setVisibility(View.VISIBLE);
                tableLayout.setVisibility(View.GONE);
                break;

            case R.id.btnChartDigital:
                enableChartButtons();
                chartDigitalBtn.setEnabled(false);
                chartImgLayout.setVisibility(View.GONE);
                tableLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.btnDay:
                // Each range button closes any open progress before reloadData opens a new one.
                dissmissProgress();
                pointTable = "ixnofen_today_point_tb";
                enableRangeButtons();
                dayBtn.setEnabled(false);

                reloadData();
                break;

            case R.id.btnWeek:
                dissmissProgress();
                pointTable = "ixnofen_week_point_tb";
                enableRangeButtons();
                weekBtn.setEnabled(false);

                reloadData();
                break;

            case R.id.btnMonth:
                dissmissProgress();
                pointTable = "ixnofen_month_point_tb";
                enableRangeButtons();
                monthBtn.setEnabled(false);

                reloadData();
                break;

            default:
                break;
        }
    }


    @Override
    public void initData() {
        // Startup always loads the day table, matching the initial pointTable and the disabled day
        // button.
        dataManager.loadPointsFromDb(0, "ixnofen_today_point_tb");// 启动时只显示当天的数据
    }

    private void reloadData() {
        createProgress("请稍候…", "正在刷新数据…");
        // Range reloads read stored points rather than the server; the result comes back through
        // messageHandler.
        dataManager.loadPointsFromDb(0, pointTable);
    }

    private void reloadDataWithCancel() {
        createProgress("请稍候…", "正在刷新数据…", cancelListener);
        // The refresh button syncs with the server, and the user can cancel it through
        // cancelListener.
        dataManager.syncLocationPoint(0, pointTable);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_gray;
    }

    private void initDataManager() {
        // The manager posts to messageHandler; the adapter starts with no data until updateTable
        // fills it.
        dataManager = new PointSummaryManager(context, messageHandler);
        grayPoints = new ArrayList<GrayPoint>();
        tableAdapter = new GrayPointTableAdapter(null, context);
        tableList.setAdapter(tableAdapter);
    }

    @Override
    public void initView() {
        chartImgLayout = findViewById(R.id.chartImg);
        grayView = (MyGrayView) findViewById(R.id.mygrayview);
        backBtn = (TextView) findViewById(R.id.top_left_imgBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                doBack();
            }
        });

        topTitle = (TextView) findViewById(R.id.top_activity_name);
        topTitle.setText("灰点");
        TextView refreshBtn = (TextView) findViewById(R.id.top_right_btn);
        refreshBtn.setText("刷新");
        refreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                reloadDataWithCancel();
            }
        });
        warningBtn = (TextView) findViewById(R.id.waring_btn);//预警
        warningBtn.setText("警告");
        warningBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent=new Intent();
                intent.setClass(GrayChatActivityOld.this, IssueWaringActivity.class);
                // pointType follows the current table: day gives "0", week "1", anything else "2".
                if(pointTable.equals("ixnofen_today_point_tb")){
                    intent.putExtra("pointType","0");//当日
                }else if(pointTable.equals("ixnofen_week_point_tb")){
                    intent.putExtra("pointType","1");//当周
                }else{
                    intent.putExtra("pointType","2");//当月
                }

                startActivity(intent);
            }
        });
        refreshDateText = (TextView) findViewById(R.id.tvRefreshDate);
        rankingText = (TextView) findViewById(R.id.tvRanking);

        chartImgBtn = (Button) findViewById(R.id.btnChartImg);
        // Chart view and day range start selected, shown by their disabled buttons.
        chartImgBtn.setEnabled(false);
        chartImgBtn.setOnClickListener(this);

        chartDigitalBtn = (Button) findViewById(R.id.btnChartDigital);
        chartDigitalBtn.setOnClickListener(this);

        dayBtn = (Button) findViewById(R.id.btnDay);
        dayBtn.setEnabled(false);
        dayBtn.setOnClickListener(this);
        weekBtn = (Button) findViewById(R.id.btnWeek);
        weekBtn.setOnClickListener(this);
        monthBtn = (Button) findViewById(R.id.btnMonth);
        monthBtn.setOnClickListener(this);

        tableLayout = (RelativeLayout) findViewById(R.id.table_list);
        tableList = (ListView) findViewById(R.id.table_listview);
        lastUpdateText = (TextView) findViewById(R.id.table_lastupdate_time);

        // Must come after tableList is found, since it sets the adapter on it.
        initDataManager();
    }
}
