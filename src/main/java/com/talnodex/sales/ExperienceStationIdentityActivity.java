/*
 * Shows an introduction screen whose content depends on the "identityFlag" intent extra, which
 * selects the user-tracking page name, the header image and which web page the start button opens.
 * onCreate reads the extras first, then binds the views, so the title and image are set from
 * values already loaded. Every click is routed through onClick, which compares the clicked view
 * with the stored fields: go back, open the experience page in PluginActivity, or open the dialer.
 * The customer-service line is one styled text built from a name and the phone number.
 */
package com.talnodex.sales;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginActivity;

public class ExperienceStationIdentityActivity extends UserTrackActivity implements View.OnClickListener {
    private TextView backButton;
    private TextView titleText;
    private TextView customerServiceView;// 客户服务
    private ImageView topImageView;// 头部图片
    private TextView startExperienceView;// 开始体验
    private TextView learnAllView;// 了解详情
    /**
     * Set from the "titleName" extra; it is null when the extra is absent, and TextView shows null
     * as empty text.
     */
    private String titleName = "";
    /**
     * Flag values 0, 1 and 2 are handled explicitly; 0 is also the default when the extra is
     * missing.
     */
    private int identityFlag = 0;
    // 客户服务电话
    private String customerServicePhone = "400-0000-000";

    @Override
    public String getUserTrackPageName() {
        // Maps 0, 1 and 2 to their own page codes; any other value reports the same code as 0.
        return identityFlag == 0 ? "tywslb" :
                identityFlag == 1 ? "tywszg" :
                        identityFlag == 2 ? "tywsyg" : "tywslb";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById searches the content view.
        setContentView(R.layout.experience_station_identity);
        // Must run before initViews, which uses titleName and identityFlag for the title and
        // header image.
        loadIntentExtras();
        initViews();
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        titleName = intent.getStringExtra("titleName");
        identityFlag = intent.getIntExtra("identityFlag", 0);
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(titleName);
        customerServiceView = (TextView) findViewById(R.id.customerServiceName);
        // Name at 20 dp in dark grey, number at 12 dp in blue, with the number on its own line.
        Spannable spanner = buildCustomerServiceText("示例应用-客户服务", customerServicePhone, 20, 12, "#333333", "#38adff");
        customerServiceView.setText(spanner);
        customerServiceView.setOnClickListener(this);
        learnAllView = (TextView) findViewById(R.id.learnAll);
        learnAllView.setOnClickListener(this);
        startExperienceView = (TextView) findViewById(R.id.startExperience);
        startExperienceView.setOnClickListener(this);
        initPlaceholder();
        initTopImage();
    }

    /**
     * 初始化头部图片
     */
    private void initTopImage() {
        topImageView = (ImageView) findViewById(R.id.topImg);
        // Only flag 0 gets its own header image; 1, 2 and any other value share the second one.
        if (identityFlag == 0) {
            topImageView.setImageResource(R.drawable.experiencestationidentitytopboss);
        } else {
            topImageView.setImageResource(R.drawable.experiencestationidentitytop);
        }

    }

    private void initPlaceholder() {
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this,v);
        // Views are matched by reference against the fields set in initViews, so those fields must
        // be bound before any click arrives.
        if (v == backButton) {
            UserTrackLogger.recordTitleClick("fh");
            finish();
        } else if (v == learnAllView) {// 了解详情
            if (identityFlag == 0) {
            } else {
            }
        } else if (v == startExperienceView) {// 开始体验的跳转
            String src = "";
            // Flag 0 opens the admin page; every other value opens the user page.
            if (identityFlag == 0) {
                src = "https://plugin.vendor.example/experience/admin.html";
            } else {
                src = "https://plugin.vendor.example/experience/user.html";
            }
            if (identityFlag == 0) {
            } else if (identityFlag == 1) {
            } else if (identityFlag == 2) {
            }
            UserTrackLogger.recordTitleClick("ksty");
            Intent intent = new Intent(this, PluginActivity.class);
            // PluginActivity receives a "url" mode plus the address, and "yd" as the page id for
            // its own tracking.
            intent.putExtra("mode", "url");
            intent.putExtra("url", src);
            intent.putExtra(PluginActivity.INTENT_USER_TRACK_PAGE_ID, "yd");
            startActivity(intent);
        } else if (v == customerServiceView) {// 客户服务联系电话
            UserTrackLogger.recordTitleClick("tel");
            // ACTION_DIAL opens the dialer with the number filled in, so no call permission is
            // needed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customerServicePhone)));
        }

    }

    /**
     * 构造客户服务的名称与电话信息
     */
    private Spannable buildCustomerServiceText(String customerServiceName, String customerSerivcePhone, int customerServiceNameTextSize,
                                               int customerServicePhoneTextSize, String customerServiceNameColor, String customerServicePhoneColor) {
        // For a name of 9 characters and a 12-character phone, the name spans 0 to 9 and the phone
        // spans 9 to 21.
        SpannableStringBuilder ssb = new SpannableStringBuilder(customerServiceName + customerSerivcePhone);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // colour arguments must be valid.
        ForegroundColorSpan fcsEay = new ForegroundColorSpan(Color.parseColor(customerServiceNameColor));
        ForegroundColorSpan fcsPhone = new ForegroundColorSpan(Color.parseColor(customerServicePhoneColor));
        // The true flag makes the size device-independent pixels rather than raw pixels.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(customerServiceNameTextSize, true);
        AbsoluteSizeSpan assPhone = new AbsoluteSizeSpan(customerServicePhoneTextSize, true);
        int start = 0;
        int end = customerServiceName.length();
        int phoneLength = customerSerivcePhone.length();

        ssb.setSpan(ass, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(fcsEay, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(assPhone, end, end + phoneLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(fcsPhone, end, end + phoneLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Inserting at the boundary after setting spans: with EXCLUSIVE_EXCLUSIVE neither span
        // grows over the new character, so the phone span shifts to 10 to 22 and the newline stays
        // unstyled.
        ssb.insert(end, "\n");
        return ssb;
    }


}
