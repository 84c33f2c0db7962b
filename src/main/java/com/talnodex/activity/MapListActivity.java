/*
 * Lets the user pick one of two map options or cancel, and reports the pick to the calling
 * activity. Each option click logs a track event, puts a provider string under the extra
 * "selectMapType", returns it with result code 99 and finishes. Cancel and the back key hide the
 * R.id.view layer and finish without setting a result, so the caller gets the default canceled
 * result.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

@NickName("dtlb")
public class MapListActivity extends UserTrackActivity implements View.OnClickListener {
    private LinearLayout gaodeLayout, baiduLayout;
    private TextView cancelText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, otherwise Android throws
        // when the window is configured.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        initViews();
    }

    public void initViews() {
        gaodeLayout = (LinearLayout) findViewById(R.id.ll_gd);
        baiduLayout = (LinearLayout) findViewById(R.id.ll_tb);
        cancelText = (TextView) findViewById(R.id.tv_cancel);
        gaodeLayout.setOnClickListener(this);
        baiduLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    public int getLayoutId() {
        return R.layout.activity_map_list;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_gd:  // 高德地图
                UserTrackLogger.recordTitleClick("gddt");
                intent = new Intent();
                intent.putExtra("selectMapType", "com.talnodex.sales.gaode");
                // Callers must check for result code 99, not RESULT_OK, before reading
                // selectMapType.
                setResult(99, intent);
                finish();
                break;
            case R.id.ll_tb:  // 百度地图
                UserTrackLogger.recordTitleClick("tbdt");
                intent = new Intent();
                intent.putExtra("selectMapType", "com.talnodex.sales.baidu");
                setResult(99, intent);
                finish();
                break;
            case R.id.tv_cancel:
                UserTrackLogger.recordTitleClick("qx");
                findViewById(R.id.view).setVisibility(View.GONE);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Back finishes the screen but still returns false, so the key is not reported as handled;
        // other keys go to the default handling.
        boolean b = false;
        if (keycode == KeyEvent.KEYCODE_BACK) {
            findViewById(R.id.view).setVisibility(View.GONE);
            finish();
        } else {
            b = super.onKeyDown(keycode, event);
        }
        return b;
    }
}
