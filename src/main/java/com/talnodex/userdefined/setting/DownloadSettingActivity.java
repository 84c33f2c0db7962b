/*
 * Settings screen with two rows: "Wi-Fi and 3G", stored as "1", and "Wi-Fi" only, stored as "2",
 * saved as a string preference. On creation it reads the stored value and marks the matching row.
 * Tapping a row moves the marker, saves the value and calls LocalDataHelper.refreshDownloadState.
 * Choosing the Wi-Fi row also stops an upgrade download through UpgradeService first.
 * getDownloadSetting is static, so other code can read the same preference without this screen.
 */
package com.talnodex.userdefined.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.util.LocalDataHelper;
import com.talnodex.util.storage.PreferenceHelper;

/**
 * 类描述：设置下载界面
 * @ClassName：DownloadSettingActivity
 */
@NickName("rjxz")
public class DownloadSettingActivity extends UserTrackActivity implements View.OnClickListener
{
    private TextView backText, rightText, titleText;
    
    private RelativeLayout wifi3gLayout, wifiLayout;
    private ImageView wifi3gOpen, wifiOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.downloadsetting);
        initViews();
    }

    /**
     * 初始化界面元素
     */
    private void initViews()
    {
        initTitleBar();
        
        initSettingViews();

    }
    
    /**
     * 初始化设置界面元素
     */
    private void initSettingViews()
    {
        wifi3gLayout = (RelativeLayout) findViewById(R.id.wifi_3g_layout);
        wifiLayout = (RelativeLayout) findViewById(R.id.wifi_layout);
        wifi3gLayout.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        
        wifi3gOpen = (ImageView) findViewById(R.id.wifi_3g_open);
        wifiOpen = (ImageView) findViewById(R.id.wifi_open);

        String option = getDownloadSetting(this);
        // Any value other than "1", including the default "2", marks the Wi-Fi row.
        if ("1".equals(option))
        {
            selectOption(wifi3gOpen); 
        }
        else 
        {
            selectOption(wifiOpen); 
        } 
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar()
    {
        backText = (TextView) findViewById(R.id.top_left_text); 
        rightText = (TextView) findViewById(R.id.top_right_text); 
        titleText = (TextView) findViewById(R.id.top_activity_name); 
        titleText.setText("软件下载");
        // INVISIBLE keeps the right title-bar slot's space so the title stays in place.
        rightText.setVisibility(View.INVISIBLE);
        backText.setText("设置");
        backText.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        // Reports the click to the GrowingIO agent before any branch runs, including clicks on the
        // back text.
        VdsAgent.onClick(this, v);
    	if(v==wifi3gLayout){
			UserTrackLogger.recordTitleClick("all");
            selectOption(wifi3gOpen);
            saveDownloadSetting("1");
            LocalDataHelper.refreshDownloadState();
        } else if (v == wifiLayout) {
			UserTrackLogger.recordTitleClick("wifi");
            // The running download is stopped before the Wi-Fi-only choice is saved and the
            // download state is refreshed.
            UpgradeService.stopDownload(this);
            selectOption(wifiOpen);
            saveDownloadSetting("2");
            LocalDataHelper.refreshDownloadState();
        } else if (v == backText) {
			UserTrackLogger.recordTitleClick("fh");
            goBack();
        }
    }
    
    private void selectOption(View view)
    {
        // Hiding both markers before showing the chosen one keeps exactly one marker visible.
        wifi3gOpen.setVisibility(View.INVISIBLE);
        wifiOpen.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
    }
    
    private void saveDownloadSetting(String option)
    {
        // This key string must stay identical to the one read in getDownloadSetting.
        PreferenceHelper.getInstance(this).putString("download_wift_3g_setting", option);
    }
    
    public static String getDownloadSetting(Context context)
    {
        // Returns "2" (Wi-Fi only) when nothing has been saved yet.
        return PreferenceHelper.getInstance(context).getString("download_wift_3g_setting", "2");
    }
    
    private void goBack()
    {
        finish();
    }
    
}
