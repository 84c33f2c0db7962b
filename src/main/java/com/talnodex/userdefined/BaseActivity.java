package com.talnodex.userdefined;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.customer.dao.HistogramData;
import com.talnodex.customer.dao.HistogramItem;
import com.talnodex.customer.dao.HistogramWithLineData;
import com.talnodex.customer.dao.HistogramWithLineItem;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.customer.dao.ThreeColorChartData;
import com.talnodex.customer.dao.ThreeColorItem;
import com.talnodex.customer.dao.TrendsData;
import com.talnodex.customer.dao.TrendsItem;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.OperatorRecordDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the app's screens (page-tracked): onCreate sets the layout from getLayout(), then calls initView();
 * a screen starts its first load itself, by initData() or by createIng() after its progress dialog. Also holds the shared progress dialog, back handling and small helpers.
 */
public abstract class BaseActivity extends UserTrackActivity {

    private ProgressDialog progressDialog;

    /** This screen; set before getLayout/initView run. */
    protected Context context;
    /** The title bar views that screens look up in initView. */
    protected TextView topTitle;
    protected ImageView leftImgBtn;
    protected TextView topRightBtn;
    /** Writes the operation records of what the user submits on this screen. */
    protected OperatorRecordDao operatorHandler;

    public abstract int getLayout();

    public abstract void initView();

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        operatorHandler = new OperatorRecordDao(this);
        setContentView(getLayout());
        initView();
    }

    /** The screens' request codes above 16 bits (e.g. 3145745), which FragmentActivity refuses, start as Activity starts them. */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            startActivityFromChild(this, intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    public void createProgress(String title, String message) {
        createProgress(title, message, null);
    }

    public void createProgress(String title, String message, DialogInterface.OnCancelListener cancelListener) {
        dissmissProgress();
        progressDialog = new ProgressDialog(getParent() != null ? getParent() : this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelListener != null);
        progressDialog.setOnCancelListener(cancelListener);
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    /** Starts the screen's first load. */
    public void createIng() {
        initData();
    }

    public void dissmissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        DialogHelper.getInstance(this).dismissProgress();
    }

    /** Hides the soft keyboard of the focused view. */
    public void closeSoftInput() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void doBack() {
        finish();
    }

    /** Asks before leaving a screen whose input would be lost. */
    public void backAlert() {
        DialogHelper.getInstance(this).showButtonDialog("提示", "确定放弃本次编辑吗？", "确定",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        finish();
                    }
                });
    }

    /** Asks before submitting the screen's input; confirming calls submitOk. */
    public void submitAlert() {
        DialogHelper.getInstance(this).showButtonDialog("提示", "确定提交吗？", "确定",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        submitOk();
                    }
                });
    }

    /** Submits the screen's input; screens that submit override it. */
    public void submitOk() {
    }

    /** Opens the location screen; the result comes back with request code 102 (photo check-ins) or 4097 (visit and attendance sign-ins). */
    public void skip2Location(Activity act, Intent intent) {
        intent.setClass(act, InitiativeLocationActivity.class);
        act.startActivityForResult(intent, intent.getBooleanExtra("is_to_take_photo", false) ? 102 : 4097);
    }

    public int getScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Copies the chart page files from the assets; chart screens override it with their files. */
    public void saveHtml() {
    }

    public void copyAssetFile(String path, String outPath) {
        AssetManager am = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            File outFile = new File(outPath);
            if (outFile.getParentFile() != null) {
                outFile.getParentFile().mkdirs();
            }
            in = am.open(path);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void addToShared(String key, String info) {
        SharedPreferences pref = getSharedPreferences("PIE", MODE_PRIVATE);
        pref.edit().putString(key, info).commit();
    }

    public String getShared(String key) {
        return getSharedPreferences("PIE", Context.MODE_PRIVATE).getString(key, "");
    }

    /** A server time in milliseconds as "MM-dd HH:mm"; any other text is returned as it is. */
    public String getFormatedDateStr(String millis) {
        try {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(millis)));
        } catch (Exception e) {
            return millis == null ? "" : millis;
        }
    }

    /** Writes the page of a pie chart (one row a slice) to the path in the app's files folder that the screen loads. */
    public void initPie(PieData data, String path, int width, int height) {
        StringBuilder rows = new StringBuilder();
        for (PieSerie s : data.getSeries()) {
            chartRow(rows, s.getName(), s.getNum());
        }
        writeChartPage(path, data.getTitle(), width, height, rows, "", "");
    }

    /** Writes the page of a histogram (one number a column) with xSize columns. */
    public void initHistogram(HistogramData data, String path, int height, int xSize, int width) {
        StringBuilder rows = new StringBuilder();
        if (data.getHistogramList() != null) {
            for (HistogramItem item : data.getHistogramList()) {
                chartRow(rows, item.getName(), item.getNum());
            }
        }
        writeChartPage(path, data.getHorizontalAxisTitle(), Math.max(width, xSize * 60), height, rows,
                data.getVerticalAxisTitle(), "数量");
    }

    /** Writes the page of a plan/actual histogram with xSize columns. */
    public void initHistogramWithLine(HistogramWithLineData data, String path, int height, int xSize, int width) {
        StringBuilder rows = new StringBuilder();
        if (data.getHistogramList() != null) {
            for (HistogramWithLineItem item : data.getHistogramList()) {
                chartRow(rows, item.getName(), item.getPlanNum(), item.getRealityNum());
            }
        }
        writeChartPage(path, data.getHorizontalAxisTitle(), Math.max(width, xSize * 60), height, rows,
                data.getVerticalAxisTitle(), "计划", "实际");
    }

    /** Writes the page of a red/green/blue stacked chart with xSize columns. */
    public void initThreeColorChart(ThreeColorChartData data, String path, int height, int xSize, int width) {
        StringBuilder rows = new StringBuilder();
        if (data.getAllItem() != null) {
            for (ThreeColorItem item : data.getAllItem()) {
                chartRow(rows, item.getName(), item.getRed(), item.getGreen(), item.getBlue());
            }
        }
        writeChartPage(path, data.getTitle(), Math.max(width, xSize * 60), height, rows,
                data.getYTitle(), "红", "绿", "蓝");
    }

    /** Writes the page of a trend chart (top, bottom and area of each column) with xSize columns. */
    public void initTrendsChart(TrendsData data, String path, int height, int xSize, int width) {
        StringBuilder rows = new StringBuilder();
        if (data.getAllItems() != null) {
            for (TrendsItem item : data.getAllItems()) {
                chartRow(rows, item.getName(), item.getTop(), item.getBottom(), item.getArea());
            }
        }
        writeChartPage(path, data.getTitle(), Math.max(width, xSize * 60), height, rows,
                data.getYTitle(), "上", "下", "区域");
    }

    private static void chartRow(StringBuilder rows, String name, Object... values) {
        rows.append("<tr><td>").append(TextUtils.htmlEncode(name == null ? "" : name)).append("</td>");
        for (Object v : values) {
            rows.append("<td>").append(v == null ? "" : v).append("</td>");
        }
        rows.append("</tr>");
    }

    private void writeChartPage(String path, String title, int width, int height, CharSequence rows,
                                String... heads) {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        page.append("<table style=\"min-width:").append(width).append("px;height:").append(height).append("px\">");
        page.append("<caption>").append(TextUtils.htmlEncode(title == null ? "" : title)).append("</caption><tr>");
        for (String head : heads) {
            page.append("<th>").append(TextUtils.htmlEncode(head == null ? "" : head)).append("</th>");
        }
        page.append("</tr>").append(rows).append("</table></body></html>");
        OutputStream out = null;
        try {
            File file = new File(getFilesDir() + path);
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(page.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
