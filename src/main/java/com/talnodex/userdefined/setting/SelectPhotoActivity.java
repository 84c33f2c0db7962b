/*
 * Lets the user pick a head image from the camera or the gallery, then hands it to
 * HeadSettingActivity and relays the cropped picture path back to this page's caller. initData
 * reads the incoming SETTING_HEADER and HAS_RETURN_VALUE extras, which are forwarded unchanged to
 * HeadSettingActivity. Three request codes let onActivityResult tell the camera, gallery and
 * head-setting results apart. The head-setting result ends the flow by returning "cutPic" under
 * RESULT_CODE_HEAD_SETTING.
 */
package com.talnodex.userdefined.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.camera.CameraActivity;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

/**
 * 从本地选择照片或拍照获取照片
 */
@NickName("sztx")
public class SelectPhotoActivity extends BaseActivity implements View.OnClickListener {
    private TextView takePhotoBtn;
    private TextView pickPhotoBtn;
    private TextView cancelBtn;
    private String settingHeader;
    private boolean hasReturnValue;
    /**
     * The three request codes need only differ from each other. RESULT_CODE_HEAD_SETTING is the
     * result code this page returns to its own caller.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 12560;
    private static final int REQUEST_CODE_PICK_PHOTO = 12561;
    private static final int REQUEST_CODE_SETTING_HEAD = 12562;
    private static final int RESULT_CODE_HEAD_SETTING = 12563;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * 获取页面跳转过来的数据
     */
    @Override
    public void initData() {
        Intent intent = getIntent();
        settingHeader = intent.getStringExtra("SETTING_HEADER");
        hasReturnValue = intent.getBooleanExtra("HAS_RETURN_VALUE", false);
    }

    @Override
    public void initView() {
        takePhotoBtn = (TextView) findViewById(R.id.btn_take_photo);
        pickPhotoBtn = (TextView) findViewById(R.id.btn_pick_photo);
        cancelBtn = (TextView) findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);
        pickPhotoBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.setting_photo_alert_dialog;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
        case R.id.btn_cancel: // 取消修改头像
            UserTrackLogger.recordTitleClick("qx");
            finish();
            break;
        case R.id.btn_pick_photo:// 选择从本地选择照片
            UserTrackLogger.recordTitleClick("cxcxq");
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            // The return-data extra is requested, but onActivityResult reads only the content Uri
            // from getData.
            pickIntent.putExtra("return-data", true);
            startActivityForResult(pickIntent, REQUEST_CODE_PICK_PHOTO);
            break;
        case R.id.btn_take_photo:// 拍照获取照片
            UserTrackLogger.recordTitleClick("pz");
            Intent intent = new Intent(this, CameraActivity.class);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No branch checks resultCode. A child that finishes without data is skipped by the null
        // checks. The camera path is read from the "imgfilepath" extra.
        if (REQUEST_CODE_TAKE_PHOTO == requestCode && null != data) {// 拍照的结果:传递拍摄的照片路径
            String picPathUri = data.getExtras().getString("imgfilepath");
            Logger.debug("Test", "imgfilepath:" + picPathUri);
            openHeadSettingByPath(picPathUri);
        } else if (REQUEST_CODE_PICK_PHOTO == requestCode) {// 从本地选择的结果
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Logger.debug("Test", "resultCode:" + resultCode + "    uri:" + uri);
                    // The Uri is converted to a string because HeadSettingActivity receives it as
                    // a string extra under INTENT_PIC_URI.
                    openHeadSettingByUri("" + uri);
                }
            }
        } else if (REQUEST_CODE_SETTING_HEAD == requestCode && null != data) {// 设置头像的回调
            // 裁剪后的图片路径
            String cutPictruePat = data.getStringExtra("cutPic");
            Logger.debug("Test", "选择拍照页面:" + cutPictruePat);
            // The reply carries only cutPic, which is null when HeadSettingActivity did not set
            // it. finish then returns control to the caller.
            Intent intent = new Intent();
            intent.putExtra("cutPic", cutPictruePat);
            setResult(RESULT_CODE_HEAD_SETTING, intent);
            finish();
        }
    }

    /**
     * 传入图片的路径
     */
    private void openHeadSettingByPath(String picPath) {
        // This and openHeadSettingByUri differ only in the picture key, INTENT_PIC_PATH or
        // INTENT_PIC_URI. Both use REQUEST_CODE_SETTING_HEAD, so either result ends the flow in
        // onActivityResult.
        Intent intent = new Intent(this, HeadSettingActivity.class);
        intent.putExtra("INTENT_PIC_PATH", picPath);
        intent.putExtra("SETTING_HEADER", settingHeader);
        intent.putExtra("HAS_RETURN_VALUE", hasReturnValue);
        startActivityForResult(intent, REQUEST_CODE_SETTING_HEAD);
    }

    /**
     * 传入图片的 Uri
     */
    private void openHeadSettingByUri(String picUri) {
        Intent intent = new Intent(this, HeadSettingActivity.class);
        intent.putExtra("INTENT_PIC_URI", picUri);
        intent.putExtra("SETTING_HEADER", settingHeader);
        intent.putExtra("HAS_RETURN_VALUE", hasReturnValue);
        startActivityForResult(intent, REQUEST_CODE_SETTING_HEAD);
    }
}
