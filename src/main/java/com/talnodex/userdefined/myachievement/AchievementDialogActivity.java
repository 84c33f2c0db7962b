/*
 * Shows one achievement's details as a dialog-styled activity built from intent extras: icon,
 * title, description, an optional credit line and an optional count line. A share button posts a
 * message whose wording depends on the module id range. Tapping outside the centre panel, pressing
 * close, pressing back or any touch-down that reaches the activity closes it with a fade.
 */
package com.talnodex.userdefined.myachievement;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;

/**
 * 显示成就详情并可分享的对话框
 * */
@NickName("wdxz")
public class AchievementDialogActivity extends UserTrackActivity {
    RelativeLayout centerLayout;
    ImageView moduleIcon;
    TextView moduleTitle;
    TextView moduleDescription;
    TextView creditView;
    TextView countsView;
    TextView closeButton;
    TextView shareButton;

    /**
     * Placeholder defaults, overwritten in onCreate from the extras.
     */
    int moduleId = 0;
    String title = "";
    String description = "";
    int creditPoints = 0;
    String countsText = "";
    private Context context;
    private Intent intent;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.achievement_alert_window, null);
        setContentView(rootView);
        context = getApplicationContext();

        intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Missing keys give 0 for getInt and null for getString; countsText alone falls back to an
        // empty string.
        moduleId = bundle.getInt("moduleId");
        creditPoints = bundle.getInt("credit");
        title = bundle.getString("title");
        description = bundle.getString("description");
        countsText = bundle.getString("countsText", "");

        bindViews();
    }

    private void bindViews(){
        centerLayout = (RelativeLayout) rootView.findViewById(R.id.centerLayout);
        moduleIcon = (ImageView) rootView.findViewById(R.id.module_icon);
        moduleTitle = (TextView) rootView.findViewById(R.id.module_title);
        moduleDescription = (TextView) rootView.findViewById(R.id.module_description);
        creditView = (TextView) rootView.findViewById(R.id.credit);
        countsView = (TextView) rootView.findViewById(R.id.counts);
        closeButton = (TextView) rootView.findViewById(R.id.btn_close);
        shareButton = (TextView) rootView.findViewById(R.id.btn_share);

        Drawable icon = AchievementHelper.getIcon(context, moduleId, true);
        moduleIcon.setImageDrawable(icon);
        moduleTitle.setText(title);
        moduleDescription.setText(description);

        String creditViewText = "";
        // The credit line appears only for a positive credit; otherwise creditViewText stays empty
        // and adds nothing to the share text below.
        if(creditPoints > 0){
            creditViewText = " 奖励积分: " + creditPoints;
            creditView.setText(creditViewText);
            creditView.setVisibility(View.VISIBLE);
        }else{
            creditView.setVisibility(View.GONE);
        }

        // An empty count text hides its line instead of showing a blank row.
        if(TextUtils.isEmpty(countsText)){
            countsView.setVisibility(View.GONE);
        }else{
            countsView.setText(countsText);
            countsView.setVisibility(View.VISIBLE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTrackLogger.recordTitleClick("gb");
                closeDialog();
            }
        });
        // Built once here and captured by the share listener. Ids above 2000 use the
        // journey-achievement wording, ids 1001 to 1999 use either the level wording (1004) or the
        // badge wording, and ids 2000 and 1000 or below leave it empty. For example, id 1004 with
        // countsText "Lv3" and no credit gives "我的星途等级升至Lv3, 为自己加油!".
        final StringBuilder builder = new StringBuilder();
        if(moduleId > 2000){
            builder.append("我已完成星途成就 '")
            .append(title)
            .append("'")
            .append(countsText)
            .append(", 为自己加油!");
        }else if(moduleId > 1000 && moduleId < 2000){
            if(moduleId == 1004 ){
                builder.append("我的星途等级升至")
                        .append(countsText)
                        .append(creditViewText)
                        .append(", 为自己加油!");
            }else{
                builder.append("我已拥有星途勋章 '")
                        .append(title)
                        .append("'")
                        .append(countsText)
                        .append(creditViewText)
                        .append(", 为自己加油!");
            }
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTrackLogger.recordTitleClick("fx");
                // The built text is the only non-empty argument passed.
                DensityUtil.share(context, "", "" , builder.toString(), "","","","","");
            }
        });
        /**
         * 在对话框内部拦截点击事件
         */
        centerLayout.setOnClickListener(new View.OnClickListener() {
            // An empty handler is enough: giving the panel a click listener makes it consume taps,
            // so they never reach the root view's close listener.
            @Override
            public void onClick(View v) {
            }
        });
        /**
         * 点击退出对话框
         */
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = true;
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            /**
             * 退出当前的对话框
             */
            closeDialog();
        }else{
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            closeDialog();
        }
        return super.onTouchEvent(event);
    }

    private void closeDialog(){
        finish();
        // Called right after finish so that the fade replaces the default exit animation.
        overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
    };
}
