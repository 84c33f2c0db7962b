package com.talnodex.userdefined;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.OperatorRecordDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the app's screens (page-tracked): onCreate sets the layout from getLayout(), then calls initView()
 * and initData(). Also holds the shared progress dialog, back handling and small helpers.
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
        initData();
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

    /** Starts the screen's first load; screens that load on their own override it. */
    public void createIng() {
    }

    public void dissmissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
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

    /** Opens the location screen; the result comes back with request code 102. */
    public void skip2Location(Activity act, Intent intent) {
        intent.setClass(act, InitiativeLocationActivity.class);
        act.startActivityForResult(intent, 102);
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
}
